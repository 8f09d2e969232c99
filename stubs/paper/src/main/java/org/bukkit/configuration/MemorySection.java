// Stand-in for the Paper API (no registry here serves it).
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.configuration.file.FileConfiguration;

/** A section held in memory: values keyed by name, sub-sections nested as further MemorySections. */
public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    /** The root section; only a FileConfiguration is a root. */
    protected MemorySection() {
        // A root that is not a FileConfiguration fails here with a ClassCastException; Bukkit
        // accepts any Configuration and throws IllegalStateException otherwise.
        this.root = (FileConfiguration) this;
        this.path = "";
    }

    protected MemorySection(MemorySection parent, String name) {
        this.root = parent.root;
        this.path = parent.fullPath(name);
    }

    private String fullPath(String relative) {
        return path.isEmpty() ? relative : path + "." + relative;
    }

    @Override
    public String getCurrentPath() {
        return path;
    }

    /** The section holding the given dotted prefix, created on the way when asked. */
    private MemorySection sectionAt(String prefix, boolean create) {
        MemorySection section = this;
        // Paths are always split on '.', while Bukkit uses the separator set in the root's
        // options.
        for (String part : prefix.split("\\.")) {
            Object v = section.map.get(part);
            if (v instanceof MemorySection next) {
                section = next;
            } else if (create) {
                MemorySection next = new MemorySection(section, part);
                section.map.put(part, next);
                section = next;
            } else {
                return null;
            }
        }
        return section;
    }

    private ConfigurationSection getDefaultSection() {
        FileConfiguration defaults = root.getDefaults();
        if (defaults == null) {
            return null;
        }
        return path.isEmpty() ? defaults : defaults.getConfigurationSection(path);
    }

    protected Object getDefault(String relative) {
        FileConfiguration defaults = root.getDefaults();
        return defaults == null ? null : defaults.get(fullPath(relative));
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> result = new LinkedHashSet<>();
        ConfigurationSection defaults = root.options().copyDefaults() ? getDefaultSection() : null;
        if (defaults != null) {
            result.addAll(defaults.getKeys(deep));
        }
        collect(this, "", deep, result, null);
        return result;
    }

    @Override
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> result = new LinkedHashMap<>();
        ConfigurationSection defaults = root.options().copyDefaults() ? getDefaultSection() : null;
        if (defaults != null) {
            result.putAll(defaults.getValues(deep));
        }
        collect(this, "", deep, null, result);
        return result;
    }

    private static void collect(MemorySection section, String prefix, boolean deep, Set<String> keys, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : section.map.entrySet()) {
            String key = prefix + e.getKey();
            if (keys != null) {
                keys.add(key);
            } else {
                values.put(key, e.getValue());
            }
            if (deep && e.getValue() instanceof MemorySection sub) {
                collect(sub, key + ".", true, keys, values);
            }
        }
    }

    @Override
    public boolean contains(String path) {
        return contains(path, false);
    }

    @Override
    public boolean contains(String path, boolean ignoreDefault) {
        return (ignoreDefault ? get(path, null) : get(path)) != null;
    }

    @Override
    public boolean isSet(String path) {
        return root.options().copyDefaults() ? contains(path) : get(path, null) != null;
    }

    @Override
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    @Override
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : sectionAt(path.substring(0, dot), false);
        Object value = section == null ? null : section.map.get(path.substring(dot + 1));
        return value == null ? def : value;
    }

    @Override
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here; Bukkit rejects it with an
        // IllegalArgumentException.
        int dot = path.lastIndexOf('.');
        MemorySection section = dot < 0 ? this : sectionAt(path.substring(0, dot), value != null);
        if (section == null) {
            return;
        }
        String key = path.substring(dot + 1);
        if (value == null) {
            section.map.remove(key);
        } else {
            section.map.put(key, value);
        }
    }

    @Override
    public void addDefault(String path, Object value) {
        root.addDefault(fullPath(path), value);
    }

    @Override
    public ConfigurationSection createSection(String path) {
        // An empty path makes a sub-section keyed "" here, where Bukkit throws an
        // IllegalArgumentException.
        int dot = path.lastIndexOf('.');
        MemorySection parent = dot < 0 ? this : sectionAt(path.substring(0, dot), true);
        String key = path.substring(dot + 1);
        MemorySection result = new MemorySection(parent, key);
        parent.map.put(key, result);
        return result;
    }

    @Override
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            String key = String.valueOf(e.getKey());
            if (e.getValue() instanceof Map<?, ?> m) {
                section.createSection(key, m);
            } else {
                section.set(key, e.getValue());
            }
        }
        return section;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection cs ? cs : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    @Override
    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    @Override
    public int getInt(String path) {
        return getInt(path, getDefault(path) instanceof Number n ? n.intValue() : 0);
    }

    @Override
    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path) {
        return getBoolean(path, getDefault(path) instanceof Boolean b && b);
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, getDefault(path) instanceof Number n ? n.doubleValue() : 0);
    }

    @Override
    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    @Override
    public long getLong(String path) {
        return getLong(path, getDefault(path) instanceof Number n ? n.longValue() : 0);
    }

    @Override
    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    result.add(String.valueOf(o));
                }
            }
        }
        return result;
    }

    @Override
    public List<Integer> getIntegerList(String path) {
        List<Integer> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Number n) {
                    result.add(n.intValue());
                } else if (o instanceof String s) {
                    try {
                        // The string is trimmed first, so " 5" gives 5 here; Bukkit parses it
                        // untrimmed and leaves it out.
                        result.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: left out, as the server does
                    }
                } else if (o instanceof Character c) {
                    result.add((int) c);
                }
            }
        }
        return result;
    }

    @Override
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> result = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Bukkit also names the root's class in this text; the stub gives only the path.
        return getClass().getSimpleName() + "[path='" + path + "']";
    }
}
