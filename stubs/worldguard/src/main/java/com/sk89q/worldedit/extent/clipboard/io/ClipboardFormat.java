// Stand-in for WorldEdit (no registry here serves it).
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.BlockArrayClipboard;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.regions.CuboidRegion;
import com.sk89q.worldedit.world.block.BaseBlock;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

import org.bukkit.Material;

/**
 * A plain text schematic: a header line, the lines "min x y z", "max x y z" and "origin x y z",
 * then the blocks of the box (x fastest, then z, then y) as runs "count MATERIAL".
 */
public final class ClipboardFormat {
    /**
     * Real WorldEdit schematic formats store gzip-compressed NBT, while these files are plain text
     * that only this stub reads back, and a file counts as this format when its first line equals
     * the header.
     */
    private static final String HEADER = "NRM-STANDIN-SCHEMATIC 1";

    private final String name;
    private final Set<String> aliases;

    ClipboardFormat(String name, String... aliases) {
        this.name = name;
        this.aliases = Set.of(aliases);
    }

    public String getName() {
        return name;
    }

    public Set<String> getAliases() {
        return aliases;
    }

    public boolean isFormat(File file) {
        try (BufferedReader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return HEADER.equals(in.readLine());
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    public ClipboardReader getReader(InputStream input) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        return new ClipboardReader() {
            @Override
            public Clipboard read() throws IOException {
                return ClipboardFormat.read(in);
            }

            @Override
            public void close() throws IOException {
                in.close();
            }
        };
    }

    public ClipboardWriter getWriter(OutputStream output) throws IOException {
        Writer out = new BufferedWriter(new OutputStreamWriter(output, StandardCharsets.UTF_8));
        return new ClipboardWriter() {
            @Override
            public void write(Clipboard clipboard) throws IOException {
                ClipboardFormat.write(clipboard, out);
            }

            @Override
            public void close() throws IOException {
                out.close();
            }
        };
    }

    private static void write(Clipboard clipboard, Writer out) throws IOException {
        out.write(HEADER + "\n");
        out.write("min " + coords(clipboard.getMinimumPoint()) + "\n");
        out.write("max " + coords(clipboard.getMaximumPoint()) + "\n");
        out.write("origin " + coords(clipboard.getOrigin()) + "\n");
        Material run = null;
        int count = 0;
        for (BlockVector3 pos : clipboard.getRegion()) {
            Material type = clipboard.getFullBlock(pos).getType();
            // A run ends where the type changes in iteration order, so three stone then two air
            // write "3 STONE" and "2 AIR".
            if (type != run && count > 0) {
                out.write(count + " " + run.name() + "\n");
                count = 0;
            }
            run = type;
            count++;
        }
        if (count > 0) out.write(count + " " + run.name() + "\n");
        out.flush();
    }

    private static Clipboard read(BufferedReader in) throws IOException {
        if (!HEADER.equals(in.readLine())) throw new IOException("Not a stand-in schematic");
        BlockVector3 min = point(in.readLine(), "min");
        BlockVector3 max = point(in.readLine(), "max");
        BlockVector3 origin = point(in.readLine(), "origin");
        BlockArrayClipboard clipboard = new BlockArrayClipboard(new CuboidRegion(min, max));
        clipboard.setOrigin(origin);
        var positions = clipboard.getRegion().iterator();
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank()) continue;
                String[] parts = line.trim().split(" ");
                BaseBlock block = new BaseBlock(Material.valueOf(parts[1]));
                // Runs covering fewer positions than the box leave the rest as air, and an unknown
                // material or bad count becomes an IOException.
                for (int i = Integer.parseInt(parts[0]); i > 0; i--) {
                    if (!positions.hasNext()) throw new IOException("More blocks than the box holds");
                    clipboard.setBlock(positions.next(), block);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Bad block line: " + e.getMessage(), e);
        }
        return clipboard;
    }

    private static String coords(BlockVector3 p) {
        return p.x() + " " + p.y() + " " + p.z();
    }

    private static BlockVector3 point(String line, String key) throws IOException {
        String[] parts = line == null ? new String[0] : line.trim().split(" ");
        if (parts.length != 4 || !parts[0].equals(key)) throw new IOException("Expected '" + key + " x y z', got: " + line);
        try {
            return BlockVector3.at(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
        } catch (NumberFormatException e) {
            throw new IOException("Bad coordinates: " + line, e);
        }
    }
}
