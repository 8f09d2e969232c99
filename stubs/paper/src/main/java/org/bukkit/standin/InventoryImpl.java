// Stand-in for the Paper server (no registry here serves it): an inventory's slots.
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Slots hold copies of what is set; getItem hands out the held stack itself, as the server does. */
class InventoryImpl implements Inventory {
    /**
     * Every item stacks to 64 here; the server uses each item's own maximum, such as 16 for ender
     * pearls and 1 for tools.
     */
    private static final int MAX_STACK = 64;
    private final ItemStack[] items;
    private final InventoryHolder holder;
    final String title;
    final List<HumanEntity> viewers = new CopyOnWriteArrayList<>();

    InventoryImpl(InventoryHolder holder, int size, String title) {
        this.items = new ItemStack[size];
        this.holder = holder;
        this.title = title;
    }

    /** The slots that addItem fills. */
    int storageSize() {
        return items.length;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack item = add[n];
            // A null item throws NullPointerException here, where the server rejects it with
            // IllegalArgumentException.
            int amount = item.getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack held = items[i];
                if (held != null && held.isSimilar(item) && held.getAmount() < MAX_STACK) {
                    int move = Math.min(amount, MAX_STACK - held.getAmount());
                    held.setAmount(held.getAmount() + move);
                    amount -= move;
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] == null) {
                    items[i] = item.clone();
                    items[i].setAmount(Math.min(amount, MAX_STACK));
                    amount -= items[i].getAmount();
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }

    @Override
    public ItemStack[] getContents() {
        return items.clone();
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public List<HumanEntity> getViewers() {
        return new ArrayList<>(viewers);
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
