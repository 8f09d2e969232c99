// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.plugin;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** The contents of a plugin.yml. */
public final class PluginDescriptionFile {
    private final String name;
    private final String main;
    private final String version;
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands;
    private final Map<String, Map<String, Object>> permissions;

    public PluginDescriptionFile(Reader reader) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
        // Here a missing name or main throws IllegalArgumentException, and a missing version
        // becomes the string "null". Paper throws InvalidDescriptionException, also when version
        // is absent.
        if (!(loaded instanceof Map<?, ?> map) || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        name = String.valueOf(map.get("name")).replace(' ', '_');
        main = String.valueOf(map.get("main"));
        version = String.valueOf(map.get("version"));
        depend = strings(map.get("depend"));
        softDepend = strings(map.get("softdepend"));
        commands = sections(map.get("commands"));
        permissions = sections(map.get("permissions"));
    }

    /** A single string or a list of them. */
    static List<String> strings(Object value) {
        List<String> out = new ArrayList<>();
        if (value instanceof List<?> list) {
            list.forEach(o -> out.add(String.valueOf(o)));
        } else if (value != null) {
            out.add(String.valueOf(value));
        }
        return out;
    }

    private static Map<String, Map<String, Object>> sections(Object value) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (value instanceof Map<?, ?> map) {
            map.forEach((k, v) -> {
                Map<String, Object> entry = new LinkedHashMap<>();
                if (v instanceof Map<?, ?> m) {
                    m.forEach((mk, mv) -> entry.put(String.valueOf(mk), mv));
                }
                out.put(String.valueOf(k), entry);
            });
        }
        return out;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getDepend() {
        return depend;
    }

    public List<String> getSoftDepend() {
        return softDepend;
    }

    /** Command name to its keys (aliases, permission, usage, ...). */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    /** Permission name to its keys (default, ...). */
    public Map<String, Map<String, Object>> getPermissions() {
        return permissions;
    }

    /** The aliases of a command: a single string or a list. */
    public static List<String> aliases(Map<String, Object> command) {
        // Paper's class has no such helper.
        return strings(command.get("aliases"));
    }
}
