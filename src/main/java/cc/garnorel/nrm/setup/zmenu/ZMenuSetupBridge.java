/*
 * Connects the plugin's setup and management menus to the zMenu plugin. It builds a fixed table of
 * menu specs from the GUI config, copies bundled YAML templates into zMenu's inventories folder,
 * checks those files on disk, asks zMenu's InventoryManager service to reload, and opens the
 * matching loaded inventory for a player. Every entry point returns false or an error report when
 * zMenu is disabled, absent or fails validation, so callers can fall back to a legacy menu. The
 * only shared state is the spec map built in the constructor; the zMenu plugin and its service are
 * looked up again on each call.
 */
package cc.garnorel.nrm.setup.zmenu;

import cc.garnorel.nrm.config.NRMConfig;
import cc.garnorel.nrm.i18n.I18n;
import cc.garnorel.nrm.zmenu.gui.ZMenuInventoryMatcher;

import fr.maxlego08.menu.api.Inventory;
import fr.maxlego08.menu.api.InventoryManager;
import fr.maxlego08.menu.api.engine.BaseInventory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ZMenuSetupBridge {
    /**
     * Name passed to Bukkit's plugin manager to find zMenu; the found plugin's own getName() is
     * also tried as a lookup namespace when searching loaded inventories.
     */
    private static final String ZMENU_PLUGIN_NAME = "zMenu";

    private final Plugin plugin;
    private final NRMConfig.GuiMenus config;
    /**
     * Built once from the config in declaration order; empty when the config is null, and then
     * validateMenu reports a missing spec for every key.
     */
    private final Map<MenuKey, MenuSpec> menuSpecs;

    public ZMenuSetupBridge(Plugin plugin, NRMConfig.GuiMenus config) {
        this.plugin = plugin;
        this.config = config;
        this.menuSpecs = buildMenuSpecs(config);
    }

    /**
     * A null config counts as disabled, so every open and reload method returns false without
     * touching zMenu.
     */
    public boolean shouldTryZMenu() {
        return config != null && config.zMenuEnabled();
    }

    /**
     * Each openX method below only forwards its fixed MenuKey to openMenu and returns its result.
     */
    public boolean openSetupHub(Player player) {
        return openMenu(player, MenuKey.SETUP_HUB);
    }

    public boolean openAdminManagement(Player player) {
        return openMenu(player, MenuKey.ADMIN_MANAGEMENT);
    }

    public boolean openPathTracing(Player player) {
        return openMenu(player, MenuKey.PATH_TRACING);
    }

    public boolean openShopAdminManage(Player player) {
        return openMenu(player, MenuKey.SHOP_ADMIN_MANAGE);
    }

    public boolean openShopAdminRegionStates(Player player) {
        return openMenu(player, MenuKey.SHOP_ADMIN_REGION_STATES);
    }

    public boolean openAdminRegionList(Player player) {
        return openMenu(player, MenuKey.ADMIN_REGION_LIST);
    }

    public boolean openAdminRegionDetails(Player player) {
        return openMenu(player, MenuKey.ADMIN_REGION_DETAILS);
    }

    public boolean openManage(Player player) {
        return openMenu(player, MenuKey.MANAGE);
    }

    public boolean openEntityLimits(Player player) {
        return openMenu(player, MenuKey.ENTITY_LIMITS);
    }

    public boolean openHotelTools(Player player) {
        return openMenu(player, MenuKey.HOTEL_TOOLS);
    }

    public boolean openBrowse(Player player) {
        return openMenu(player, MenuKey.BROWSE);
    }

    public boolean openDetails(Player player) {
        return openMenu(player, MenuKey.DETAILS);
    }

    /**
     * Returns true only after zMenu actually opened the inventory; false means the caller should
     * use its own fallback.
     */
    public boolean openMenu(Player player, MenuKey key) {
        if (!shouldTryZMenu()) return false;
        Plugin zMenu = Bukkit.getPluginManager().getPlugin(ZMENU_PLUGIN_NAME);
        if (zMenu == null || !zMenu.isEnabled()) {
            warnFallback("zMenu is not installed or not enabled.");
            return false;
        }

        // Templates are written only where no file exists yet, or where the setup hub lacks its
        // publish button, so a reload is needed only when this list is non-empty.
        List<String> installed = installDefaultTemplates(zMenu);
        if (!installed.isEmpty()) {
            reloadZMenu();
        }

        // Validation reads the YAML straight from disk, so it catches broken files even when zMenu
        // still holds an older loaded copy.
        ValidationReport report = validateMenu(zMenu, key);
        if (!report.valid()) {
            report.log(plugin);
            return false;
        }

        MenuSpec spec = menuSpecs.get(key);
        // A valid file that zMenu has not loaded, for example one created after zMenu's last
        // reload, gets one more reload before the open attempt.
        if (spec != null && findLoadedInventory(zMenu, spec).isEmpty()) {
            reloadZMenu();
        }
        return spec != null && openInventory(player, zMenu, spec);
    }

    /**
     * Unlike openMenu, this always reloads after a passing validation and then checks that every
     * templated menu is loaded, not just one; a disabled backend counts as success.
     */
    public ValidationReport prepareAll() {
        if (!shouldTryZMenu()) {
            return ValidationReport.ok("zMenu GUI backend is disabled.");
        }
        Plugin zMenu = Bukkit.getPluginManager().getPlugin(ZMENU_PLUGIN_NAME);
        if (zMenu == null || !zMenu.isEnabled()) {
            return ValidationReport.error("zMenu plugin is not installed or not enabled.", List.of());
        }
        // The install count only changes the wording of the success message; validation and
        // loading checks run either way.
        List<String> installed = installDefaultTemplates(zMenu);
        ValidationReport report = validateAll(zMenu);
        if (!report.valid()) {
            return report;
        }
        reloadZMenu();
        // Lists the inventory names that still cannot be found after the reload, even though their
        // files passed validation.
        List<String> missing = missingLoadedInventories(zMenu);
        if (!missing.isEmpty()) {
            List<String> details = new ArrayList<>();
            details.add("YAML files are valid, but zMenu did not load these inventories:");
            for (String inventory : missing) {
                details.add(inventory);
            }
            details.add("Run /zmenu reload once, then /nrm guicheck. If this persists, zMenu is not rescanning newly created inventory files at runtime.");
            return ValidationReport.error("zMenu NRM menus were not loaded by zMenu.", details);
        }
        String message = installed.isEmpty()
                ? "All zMenu NRM menus passed validation and are loaded."
                : "Installed " + installed.size() + " zMenu NRM menu template(s); all menus passed validation and are loaded.";
        return ValidationReport.ok(message);
    }

    /**
     * Needs only that zMenu is present; it does not check whether zMenu is enabled or whether the
     * backend is turned on in the config.
     */
    public ValidationReport validateAll() {
        Plugin zMenu = Bukkit.getPluginManager().getPlugin(ZMENU_PLUGIN_NAME);
        if (zMenu == null) {
            return ValidationReport.error("zMenu plugin is not installed.", List.of());
        }
        return validateAll(zMenu);
    }

    /**
     * Flattens the result: for each failing menu its message is added, followed by its detail
     * lines, so a single error report lists every broken menu in MenuKey order.
     */
    private ValidationReport validateAll(Plugin zMenu) {
        List<String> errors = new ArrayList<>();
        for (MenuKey key : MenuKey.values()) {
            MenuSpec spec = menuSpecs.get(key);
            // Specs without a bundled resource are skipped; every spec built here sets one, so in
            // practice all twelve keys are checked.
            if (spec == null || spec.resourcePath() == null) continue;
            ValidationReport report = validateMenu(zMenu, key);
            if (!report.valid()) {
                errors.add(report.message());
                errors.addAll(report.details());
            }
        }
        return errors.isEmpty()
                ? ValidationReport.ok("All zMenu NRM menus passed validation.")
                : ValidationReport.error("One or more zMenu NRM menus failed validation.", errors);
    }

    /**
     * Checks only the setup hub file, with the same presence-only precondition as validateAll().
     */
    public ValidationReport validateSetupHub() {
        Plugin zMenu = Bukkit.getPluginManager().getPlugin(ZMENU_PLUGIN_NAME);
        if (zMenu == null) {
            return ValidationReport.error("zMenu plugin is not installed.", List.of());
        }
        return validateMenu(zMenu, MenuKey.SETUP_HUB);
    }

    /**
     * Succeeds only if every menu validates, the InventoryManager service exists, and every
     * templated inventory is found after the reload.
     */
    public boolean reloadAll() {
        if (!shouldTryZMenu()) return false;
        Plugin zMenu = Bukkit.getPluginManager().getPlugin(ZMENU_PLUGIN_NAME);
        if (zMenu == null || !zMenu.isEnabled()) return false;
        installDefaultTemplates(zMenu);
        // Calls the public overload, which looks zMenu up again, rather than reusing the plugin
        // found above.
        ValidationReport report = validateAll();
        if (!report.valid()) {
            report.log(plugin);
            return false;
        }
        return reloadZMenu() && missingLoadedInventories(zMenu).isEmpty();
    }

    /**
     * Does not install templates, so a missing setup hub file fails validation here instead of
     * being recreated.
     */
    public boolean reloadSetupHub() {
        if (!shouldTryZMenu()) return false;
        Plugin zMenu = Bukkit.getPluginManager().getPlugin(ZMENU_PLUGIN_NAME);
        if (zMenu == null || !zMenu.isEnabled()) return false;
        ValidationReport report = validateMenu(zMenu, MenuKey.SETUP_HUB);
        if (!report.valid()) {
            report.log(plugin);
            return false;
        }
        MenuSpec spec = menuSpecs.get(MenuKey.SETUP_HUB);
        if (spec == null) return false;
        return reloadZMenu() && findLoadedInventory(zMenu, spec).isPresent();
    }

    /**
     * The manager is fetched again here because zMenu may register or drop its service
     * independently of this class.
     */
    private boolean openInventory(Player player, Plugin zMenu, MenuSpec spec) {
        InventoryManager manager = inventoryManager().orElse(null);
        if (manager == null) {
            plugin.getLogger().warning("zMenu did not register its InventoryManager service.");
            return false;
        }
        Inventory inventory = findLoadedInventory(zMenu, manager, spec).orElse(null);
        if (inventory == null) {
            warnFallback("zMenu inventory '" + spec.inventoryName() + "' was not loaded.");
            return false;
        }
        manager.openInventory(player, inventory);
        return true;
    }

    /**
     * Returns the inventory names of menus whose file was written or patched; the list is empty
     * when template installation is turned off or the config is null.
     */
    private List<String> installDefaultTemplates(Plugin zMenu) {
        List<String> installed = new ArrayList<>();
        if (config == null || !config.installDefaultZMenuTemplates()) {
            return installed;
        }
        for (MenuSpec spec : menuSpecs.values()) {
            if (spec.resourcePath() == null) continue;
            if (installDefaultTemplate(zMenu, spec)) {
                installed.add(spec.inventoryName());
            }
        }
        return installed;
    }

    /**
     * Existing files are never overwritten; the only change made to an existing file is adding the
     * setup hub's publish button.
     */
    private boolean installDefaultTemplate(Plugin zMenu, MenuSpec spec) {
        if (spec.resourcePath() == null || spec.resourcePath().isBlank()) return false;
        final Path target;
        try {
            // menuPath throws when the configured file name would resolve outside zMenu's
            // inventories folder; that is logged and the menu is skipped.
            target = menuPath(zMenu, spec);
        } catch (IllegalStateException ex) {
            plugin.getLogger().warning(ex.getMessage());
            return false;
        }
        if (Files.exists(target)) {
            // Identity comparison works because both sides come from the same map, so it picks out
            // exactly the setup hub spec.
            if (spec == menuSpecs.get(MenuKey.SETUP_HUB)) {
                return addMissingPublishOverview(target, spec);
            }
            return false;
        }
        // The bundled template is read from this plugin's own jar.
        try (InputStream in = plugin.getResource(spec.resourcePath())) {
            if (in == null) {
                plugin.getLogger().warning("Bundled zMenu template is missing: " + spec.resourcePath());
                return false;
            }
            // The configured subdirectory under inventories may not exist yet on a first install.
            Files.createDirectories(target.getParent());
            String content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Placeholders are translated before writing, so the installed file holds plain text
            // in the current language.
            Files.writeString(target, translateTemplate(content), StandardCharsets.UTF_8);
            plugin.getLogger().info("Installed default zMenu template: " + target);
            return true;
        } catch (IOException ex) {
            plugin.getLogger().warning("Failed to install default zMenu template '" + spec.fileName() + "': " + ex.getMessage());
            return false;
        }
    }

    // Copies the bundled publish-templates button into an existing setup menu that lacks it.
    private boolean addMissingPublishOverview(Path target, MenuSpec spec) {
        try (InputStream in = plugin.getResource(spec.resourcePath())) {
            if (in == null) return false;
            YamlConfiguration current = new YamlConfiguration();
            current.load(target.toFile());
            // An existing button is left untouched, which makes repeated runs a no-op after the
            // first successful patch.
            if (current.contains("items.publish-templates")) return false;

            YamlConfiguration defaults = new YamlConfiguration();
            // The bundled defaults are translated the same way as a fresh install, so the copied
            // button text matches the rest of a newly written menu.
            defaults.loadFromString(translateTemplate(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            ConfigurationSection button = defaults.getConfigurationSection("items.publish-templates");
            if (button == null) return false;

            // getValues(true) returns nested sections as well as their leaves under dotted keys;
            // only leaves are copied, so for example item.material lands at
            // items.publish-templates.item.material.
            for (var entry : button.getValues(true).entrySet()) {
                if (!(entry.getValue() instanceof ConfigurationSection)) {
                    current.set("items.publish-templates." + entry.getKey(), entry.getValue());
                }
            }
            current.save(target.toFile());
            plugin.getLogger().info("Added publishing-template overview to setup menu: " + target);
            return true;
        } catch (IOException | InvalidConfigurationException ex) {
            plugin.getLogger().warning("Could not update setup menu '" + target + "': " + ex.getMessage());
            return false;
        }
    }

    /**
     * The expected path is null when zMenu is absent, leaving the matcher with the candidate names
     * only.
     */
    public boolean isMenu(BaseInventory inventory, MenuKey key) {
        MenuSpec spec = menuSpecs.get(key);
        if (spec == null) return false;
        Plugin zMenu = Bukkit.getPluginManager().getPlugin(ZMENU_PLUGIN_NAME);
        Path expected = zMenu == null ? null : menuPath(zMenu, spec);
        return ZMenuInventoryMatcher.matches(inventory, expected, candidateInventoryNames(spec));
    }

    /**
     * Returns false only when zMenu has not registered its InventoryManager service; otherwise it
     * triggers zMenu's loadInventories and reports true.
     */
    private boolean reloadZMenu() {
        InventoryManager manager = inventoryManager().orElse(null);
        if (manager == null) return false;
        manager.loadInventories();
        return true;
    }

    /**
     * Menus without a bundled resource are ignored here, matching what installDefaultTemplates and
     * validateAll consider.
     */
    private List<String> missingLoadedInventories(Plugin zMenu) {
        List<String> missing = new ArrayList<>();
        for (MenuSpec spec : menuSpecs.values()) {
            if (spec.resourcePath() == null) continue;
            if (findLoadedInventory(zMenu, spec).isEmpty()) {
                missing.add(spec.inventoryName());
            }
        }
        return missing;
    }

    /**
     * Empty when the InventoryManager service is not registered.
     */
    private Optional<Inventory> findLoadedInventory(Plugin zMenu, MenuSpec spec) {
        return inventoryManager().flatMap(manager -> findLoadedInventory(zMenu, manager, spec));
    }

    /**
     * For each candidate name it tries a global lookup, then a lookup scoped to the zMenu plugin,
     * then one scoped to its name; the first hit wins.
     */
    private Optional<Inventory> findLoadedInventory(Plugin zMenu, InventoryManager manager, MenuSpec spec) {
        for (String name : candidateInventoryNames(spec)) {
            Optional<Inventory> inventory = manager.getInventory(name);
            if (inventory.isPresent()) return inventory;

            inventory = manager.getInventory(zMenu, name);
            if (inventory.isPresent()) return inventory;

            inventory = manager.getInventory(zMenu.getName(), name);
            if (inventory.isPresent()) return inventory;
        }
        final Path target;
        try {
            // Normalized to an absolute path so it can be compared with each loaded inventory's
            // file path.
            target = menuPath(zMenu, spec).toAbsolutePath().normalize();
        } catch (IllegalStateException ex) {
            plugin.getLogger().fine(ex.getMessage());
            return Optional.empty();
        }
        // Falls back to scanning every loaded inventory for one backed by the expected file, for
        // when none of the names match.
        for (Inventory inventory : manager.getInventories()) {
            if (inventoryBackedByFile(inventory, target)) return Optional.of(inventory);
        }
        return Optional.empty();
    }

    /**
     * Order sets lookup priority. Example: inventoryName "setup" and fileName "nrm\setup_hub.yml"
     * give ["setup", "nrm/setup_hub.yml", "nrm/setup_hub"].
     */
    private List<String> candidateInventoryNames(MenuSpec spec) {
        List<String> names = new ArrayList<>();
        addCandidateName(names, spec.inventoryName());
        addCandidateName(names, spec.fileName());
        if (spec.fileName() != null) {
            String clean = spec.fileName().trim().replace('\\', '/');
            // Only one suffix is removed; ".yml" is checked before ".yaml", and a name with
            // neither is re-added unchanged, where addCandidateName drops it as a duplicate.
            if (clean.endsWith(".yml")) clean = clean.substring(0, clean.length() - 4);
            if (clean.endsWith(".yaml")) clean = clean.substring(0, clean.length() - 5);
            addCandidateName(names, clean);
        }
        return names;
    }

    /**
     * Blank names are dropped, and names that are equal after trimming and slash conversion are
     * added once.
     */
    private void addCandidateName(List<String> names, String name) {
        if (name == null || name.isBlank()) return;
        String clean = name.trim().replace('\\', '/');
        if (!names.contains(clean)) {
            names.add(clean);
        }
    }

    /**
     * Looked up on every call, so it reflects whether zMenu currently has its service registered.
     */
    private Optional<InventoryManager> inventoryManager() {
        RegisteredServiceProvider<InventoryManager> registration = Bukkit.getServicesManager().getRegistration(InventoryManager.class);
        return registration == null ? Optional.empty() : Optional.of(registration.getProvider());
    }

    private boolean inventoryBackedByFile(Inventory inventory, Path target) {
        // Matches either the exact normalized path or, because Path.endsWith compares trailing
        // name elements, any target whose last element equals the inventory's file name.
        return inventory.getFile().toPath().toAbsolutePath().normalize().equals(target) || target.endsWith(inventory.getFileName());
    }

    /**
     * Returns at the first structural problem (config, spec, path, missing file, unreadable or
     * unparsable YAML); after that all content problems are collected into one report.
     */
    private ValidationReport validateMenu(Plugin zMenu, MenuKey key) {
        if (config == null) {
            return ValidationReport.error("zMenu GUI config is missing.", List.of());
        }
        MenuSpec spec = menuSpecs.get(key);
        if (spec == null) {
            return ValidationReport.error("zMenu menu spec is missing for " + key, List.of());
        }
        final Path file;
        try {
            file = menuPath(zMenu, spec);
        } catch (IllegalStateException ex) {
            return ValidationReport.error(ex.getMessage(), List.of());
        }
        if (!Files.exists(file)) {
            return ValidationReport.error("zMenu menu file does not exist: " + file, List.of());
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(file.toFile());
        } catch (InvalidConfigurationException ex) {
            List<String> details = new ArrayList<>();
            // The parser's underlying message, when present, is kept as a detail line next to the
            // summary.
            if (ex.getCause() != null && ex.getCause().getMessage() != null) {
                details.add(ex.getCause().getMessage());
            }
            return ValidationReport.error("YAML syntax error in " + file + ": " + ex.getMessage(), details);
        } catch (IOException ex) {
            return ValidationReport.error("Could not read zMenu menu file " + file + ": " + ex.getMessage(), List.of());
        }

        // These checks add to a shared list instead of stopping early, so one report shows every
        // problem in the file.
        List<String> errors = new ArrayList<>();
        validateSize(yaml, errors);
        validateDynamicSize(key, yaml, errors);
        validateMaterial(yaml, "fill-item.material", errors);
        validateSlots(yaml, errors);

        ConfigurationSection items = yaml.getConfigurationSection("items");
        if (items == null) {
            errors.add("Missing required section: items");
        } else {
            // Only direct children of items are checked; an item without item.material is skipped
            // by validateMaterial.
            for (String keyName : items.getKeys(false)) {
                validateMaterial(yaml, "items." + keyName + ".item.material", errors);
            }
            // Required-action keys are relative to items, so "admin" checks items.admin.
            for (Map.Entry<String, String> entry : spec.requiredActions().entrySet()) {
                validateRequiredAction(yaml, "items." + entry.getKey(), entry.getValue(), errors);
            }
        }

        return errors.isEmpty()
                ? ValidationReport.ok(spec.displayName() + " validation passed: " + file)
                : ValidationReport.error(spec.displayName() + " validation failed for " + file, errors);
    }

    private Path menuPath(Plugin zMenu, MenuSpec spec) {
        Path root = zMenu.getDataFolder().toPath().resolve("inventories").normalize();
        Path path = root.resolve(config.directory()).resolve(spec.fileName()).normalize();
        if (!path.startsWith(root)) {
            throw new IllegalStateException("Configured zMenu path escapes inventories directory: " + spec.fileName());
        }
        return path;
    }

    private void validateSize(YamlConfiguration yaml, List<String> errors) {
        // A missing size reads as -1 and is reported as "got -1".
        int size = yaml.getInt("size", -1);
        // Accepts multiples of 9 from 9 to 54: 27 passes, 30 fails on the modulo, 63 fails on the
        // upper bound.
        if (size < 9 || size > 54 || size % 9 != 0) {
            errors.add("size must be one of 9, 18, 27, 36, 45, or 54; got " + size);
        }
    }

    /**
     * These four menus place their dynamic controls at fixed slots, so their size is pinned; a
     * wrong size there can produce this error alongside validateSize's.
     */
    private void validateDynamicSize(MenuKey key, YamlConfiguration yaml, List<String> errors) {
        int size = yaml.getInt("size", -1);
        if (key == MenuKey.BROWSE && size != 54) {
            errors.add("Browse must use size 54 because its dynamic pagination controls use slots through 53.");
        }
        if (key == MenuKey.DETAILS && size != 27) {
            errors.add("Details must use size 27 because its dynamic action controls use slots through 26.");
        }
        if (key == MenuKey.ADMIN_REGION_LIST && size != 54) {
            errors.add("Admin Region List must use size 54 because its dynamic pagination controls use slots through 53.");
        }
        if (key == MenuKey.ADMIN_REGION_DETAILS && size != 27) {
            errors.add("Admin Region Details must use size 27 because its dynamic action controls use slots through 26.");
        }
    }

    private void validateSlots(YamlConfiguration yaml, List<String> errors) {
        int size = yaml.getInt("size", -1);
        // With no usable size there is nothing to compare against and validateSize has already
        // reported it; a positive but invalid size such as 30 is still used as the bound.
        if (size <= 0) return;
        ConfigurationSection items = yaml.getConfigurationSection("items");
        if (items == null) return;
        for (String key : items.getKeys(false)) {
            String base = "items." + key;
            // A single slot and a slots list are checked independently, so an item may carry both.
            if (yaml.contains(base + ".slot")) {
                int slot = yaml.getInt(base + ".slot", -1);
                if (slot < 0 || slot >= size) {
                    errors.add(base + ".slot is outside inventory size: " + slot);
                }
            }
            if (yaml.contains(base + ".slots")) {
                for (int slot : yaml.getIntegerList(base + ".slots")) {
                    if (slot < 0 || slot >= size) {
                        errors.add(base + ".slots contains slot outside inventory size: " + slot);
                    }
                }
            }
        }
    }

    private void validateMaterial(YamlConfiguration yaml, String path, List<String> errors) {
        // An absent material key is allowed; a key that is present but blank is an error.
        if (!yaml.contains(path)) return;
        String raw = yaml.getString(path, "");
        if (raw == null || raw.isBlank()) {
            errors.add(path + " is blank.");
            return;
        }
        // The trimmed, upper-cased name goes to Bukkit's Material.matchMaterial; null means it
        // names no known material.
        Material material = Material.matchMaterial(raw.trim().toUpperCase(Locale.ROOT));
        if (material == null) {
            errors.add(path + " has invalid material/block '" + raw + "'.");
        }
    }

    /**
     * The button must exist, and at least one of its action maps must carry a commands list with a
     * matching entry.
     */
    private void validateRequiredAction(YamlConfiguration yaml, String itemPath, String requiredCommand, List<String> errors) {
        if (!yaml.contains(itemPath)) {
            errors.add("Missing required button: " + itemPath);
            return;
        }
        List<Map<?, ?>> actions = yaml.getMapList(itemPath + ".actions");
        boolean found = false;
        for (Map<?, ?> action : actions) {
            Object commands = action.get("commands");
            // Actions whose commands value is not a list are skipped rather than reported
            // separately.
            if (commands instanceof List<?> list) {
                for (Object command : list) {
                    if (matchesRequiredCommand(String.valueOf(command), requiredCommand)) {
                        found = true;
                        break;
                    }
                }
            }
            if (found) break;
        }
        if (!found) {
            errors.add(itemPath + ".actions must include command: " + requiredCommand);
        }
    }

    /**
     * Example: required "nrm setupaction admin" and command "/NRM setupaction admin extra" clean
     * to "NRM setupaction admin extra", which starts with "nrm setupaction admin " ignoring case
     * and matches; "nrm setupaction administrator" does not, because of the required space.
     */
    private boolean matchesRequiredCommand(String command, String requiredCommand) {
        String cleanCommand = cleanCommand(command);
        String cleanRequired = cleanCommand(requiredCommand);
        return cleanCommand.equalsIgnoreCase(cleanRequired)
                || cleanCommand.toLowerCase(Locale.ROOT).startsWith(cleanRequired.toLowerCase(Locale.ROOT) + " ");
    }

    /**
     * Strips any number of leading slashes and surrounding spaces, so "  //nrm x " becomes "nrm
     * x"; null becomes the empty string.
     */
    private String cleanCommand(String command) {
        if (command == null) return "";
        String clean = command.trim();
        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }
        return clean.trim();
    }

    // Replaces {{i18n:key}} placeholders with their translated text.
    private String translateTemplate(String content) {
        // Example: "a {{i18n:menu.title}} b" copies "a ", looks up "menu.title" (offset 7 skips
        // "{{i18n:"), appends the translation, then resumes after "}}". The key is not trimmed,
        // and an opener without a closing "}}" is copied verbatim along with the rest of the text.
        StringBuilder out = new StringBuilder(content.length());
        int idx = 0;
        while (idx < content.length()) {
            int start = content.indexOf("{{i18n:", idx);
            if (start < 0) {
                out.append(content, idx, content.length());
                break;
            }
            int end = content.indexOf("}}", start);
            if (end < 0) {
                out.append(content, idx, content.length());
                break;
            }
            out.append(content, idx, start);
            String source = content.substring(start + 7, end);
            out.append(I18n.t(source));
            idx = end + 2;
        }
        return out.toString();
    }

    /**
     * Logged at fine level when legacy fallback is enabled, since falling back is then expected;
     * otherwise logged as a warning because the player gets no menu.
     */
    private void warnFallback(String reason) {
        if (config != null && config.fallbackToLegacy()) {
            plugin.getLogger().fine(reason + " Falling back to legacy setup menu.");
        } else {
            plugin.getLogger().warning(reason + " Legacy fallback is disabled.");
        }
    }

    /**
     * File and inventory names come from the config while the bundled resource paths are fixed;
     * insertion order fixes the order used for installing templates and listing missing menus.
     */
    private static Map<MenuKey, MenuSpec> buildMenuSpecs(NRMConfig.GuiMenus config) {
        Map<MenuKey, MenuSpec> specs = new LinkedHashMap<>();
        if (config == null) return specs;
        // Both the admin and next buttons must run the same command.
        specs.put(MenuKey.SETUP_HUB, new MenuSpec(
                "Setup Hub",
                config.setupHubFileName(),
                "zmenu/nexusregionmanager/setup_hub.yml",
                config.setupHubInventory(),
                orderedMap(
                        "admin", "nrm setupaction admin",
                        "detect", "nrm setupaction detect",
                        "regions", "nrm setupaction regions",
                        "settings", "nrm setupaction settings",
                        "prices", "nrm setupaction prices",
                        "review", "nrm setupaction review",
                        "close", "nrm setupaction close",
                        "next", "nrm setupaction admin"
                )
        ));
        specs.put(MenuKey.ADMIN_MANAGEMENT, new MenuSpec(
                "Admin Management",
                config.adminManagementFileName(),
                "zmenu/nexusregionmanager/admin_management.yml",
                config.adminManagementInventory(),
                orderedMap(
                        "path-tracing", "nrm setupaction path",
                        "publish-templates", "nrm setupaction publish_templates",
                        "back", "nrm setupaction hub",
                        "location", "nrm setupaction hub"
                )
        ));
        specs.put(MenuKey.PATH_TRACING, new MenuSpec(
                "Path Tracing",
                config.pathTracingFileName(),
                "zmenu/nexusregionmanager/path_tracing.yml",
                config.pathTracingInventory(),
                orderedMap(
                        "back", "nrm setupaction admin",
                        "location", "nrm setupaction hub"
                )
        ));
        specs.put(MenuKey.SHOP_ADMIN_MANAGE, new MenuSpec(
                "Shop Admin Manage",
                config.shopAdminManageFileName(),
                "zmenu/nexusregionmanager/shop_admin_manage.yml",
                config.shopAdminManageInventory(),
                orderedMap(
                        "regions", "nrm adminaction regions",
                        "back", "nrm adminaction close"
                )
        ));
        specs.put(MenuKey.SHOP_ADMIN_REGION_STATES, new MenuSpec(
                "Shop Admin Region States",
                config.shopAdminRegionStatesFileName(),
                "zmenu/nexusregionmanager/shop_admin_region_states.yml",
                config.shopAdminRegionStatesInventory(),
                orderedMap(
                        "purchased", "nrm adminaction regions purchased",
                        "rented", "nrm adminaction regions rented",
                        "unclaimed", "nrm adminaction regions unclaimed",
                        "auction", "nrm adminaction regions auction",
                        "unpublished", "nrm adminaction regions unpublished",
                        "back", "nrm adminaction menu"
                )
        ));
        // An empty action map leaves only size, material and slot checks; this menu's size is
        // pinned in validateDynamicSize.
        specs.put(MenuKey.ADMIN_REGION_LIST, new MenuSpec(
                "Admin Region List",
                config.adminRegionListFileName(),
                "zmenu/nexusregionmanager/admin_region_list.yml",
                config.adminRegionListInventory(),
                Map.of()
        ));
        specs.put(MenuKey.ADMIN_REGION_DETAILS, new MenuSpec(
                "Admin Region Details",
                config.adminRegionDetailsFileName(),
                "zmenu/nexusregionmanager/admin_region_details.yml",
                config.adminRegionDetailsInventory(),
                Map.of()
        ));
        specs.put(MenuKey.BROWSE, new MenuSpec(
                "Browse",
                config.browseFileName(),
                "zmenu/nexusregionmanager/browse.yml",
                config.browseInventory(),
                Map.of()
        ));
        specs.put(MenuKey.DETAILS, new MenuSpec(
                "Details",
                config.detailsFileName(),
                "zmenu/nexusregionmanager/details.yml",
                config.detailsInventory(),
                Map.of()
        ));
        specs.put(MenuKey.MANAGE, new MenuSpec(
                "Manage",
                config.manageFileName(),
                "zmenu/nexusregionmanager/manage.yml",
                config.manageInventory(),
                orderedMap(
                        "members", "nrm manageaction members",
                        "entity-limits", "nrm manageaction entity_limits",
                        "flags", "nrm manageaction flags",
                        "lease-management", "nrm manageaction lease",
                        "renew", "nrm manageaction renew",
                        "hotel-tools", "nrm manageaction hotel_tools",
                        "shop-info", "nrm manageaction shop_info",
                        "tenant-flag-permissions", "nrm manageaction tenant_flags",
                        "toggle-status", "nrm manageaction toggle_status",
                        "toggle-tenant-reset", "nrm manageaction toggle_tenant_reset",
                        "close", "nrm manageaction close"
                )
        ));
        specs.put(MenuKey.ENTITY_LIMITS, new MenuSpec(
                "Entity Limits",
                config.entityLimitsFileName(),
                "zmenu/nexusregionmanager/entity_limits.yml",
                config.entityLimitsInventory(),
                orderedMap("back", "nrm manageaction entity_limits back")
        ));
        specs.put(MenuKey.HOTEL_TOOLS, new MenuSpec(
                "Hotel Tools",
                config.hotelToolsFileName(),
                "zmenu/nexusregionmanager/hotel_tools.yml",
                config.hotelToolsInventory(),
                orderedMap(
                        "clear-cache", "nrm manageaction hotel_tools clear_cache",
                        "back", "nrm manageaction hotel_tools back"
                )
        ));
        return specs;
    }

    /**
     * Arguments are read as key, value pairs; a trailing unpaired argument is dropped by the i + 1
     * bound, a repeated key keeps its last value, and insertion order is preserved for error
     * messages.
     */
    private static Map<String, String> orderedMap(String... pairs) {
        Map<String, String> out = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            out.put(pairs[i], pairs[i + 1]);
        }
        return out;
    }

    /**
     * Declaration order sets the order in which validateAll checks menus and reports their errors.
     */
    public enum MenuKey {
        SETUP_HUB,
        ADMIN_MANAGEMENT,
        PATH_TRACING,
        SHOP_ADMIN_MANAGE,
        SHOP_ADMIN_REGION_STATES,
        ADMIN_REGION_LIST,
        ADMIN_REGION_DETAILS,
        BROWSE,
        DETAILS,
        MANAGE,
        ENTITY_LIMITS,
        HOTEL_TOOLS
    }

    /**
     * requiredActions maps an item key under items to the command its actions must run;
     * resourcePath is the template's location inside this plugin's jar.
     */
    private record MenuSpec(String displayName, String fileName, String resourcePath, String inventoryName, Map<String, String> requiredActions) {
    }

    /**
     * ok reports always carry an empty detail list; error reports take an unmodifiable copy of the
     * given details.
     */
    public record ValidationReport(boolean valid, String message, List<String> details) {
        static ValidationReport ok(String message) {
            return new ValidationReport(true, message, List.of());
        }

        static ValidationReport error(String message, List<String> details) {
            return new ValidationReport(false, message, List.copyOf(details));
        }

        /**
         * A passing report logs its message at info level; a failing one logs the message and each
         * detail as a separate warning line.
         */
        public void log(Plugin plugin) {
            if (valid) {
                plugin.getLogger().info(message);
                return;
            }
            plugin.getLogger().warning(message);
            for (String detail : details) {
                plugin.getLogger().warning(" - " + detail);
            }
        }
    }
}
