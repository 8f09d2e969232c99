/*
 * Translates message keys or raw English text through line-parsed language files under the
 * plugin's "languages" data folder, then renders the result as an Adventure component using
 * MiniMessage or legacy section codes. reload builds three maps: the bundled english resource, the
 * english file on disk merged over it, and the selected language merged over that. component and
 * translate read these maps through resolve, which tries exact, prefix and number/UUID-tokenized
 * lookups before render applies arguments. Unresolved identifier-like keys collect in a shared set
 * that flushDiscovered may append to the english file. configure must run before reload for its
 * backfill flag to take effect.
 */
package cc.garnorel.nrm.i18n;

import cc.garnorel.nrm.bootstrap.NexusRegionManagerPlugin;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.ChatColor;

public final class LanguageService {
    private static final String DEFAULT_LANGUAGE = "english";
    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();
    /**
     * Group 1 holds an optional closing slash and group 2 the tag body; the body may not contain
     * another angle bracket, so nested brackets split into separate matches.
     */
    private static final Pattern TAG_PATTERN = Pattern.compile("<(/?)([^<>]+?)>");
    private static final Pattern HEX_TAG_PATTERN = Pattern.compile("#[0-9a-fA-F]{6}");
    private static final Set<String> KNOWN_MINIMESSAGE_TAGS = createKnownMiniMessageTags();
    // Matches a row like  'key': 'value'  or  'key': # 'value'  (the latter marks an untranslated entry)
    private static final Pattern TRANSLATION_ROW = Pattern.compile("^\\s*'((?:[^']|'')*)'\\s*:\\s*(#\\s*)?'((?:[^']|'')*)'\\s*$");
    private static final Set<String> TRANSLATION_SECTIONS = Set.of("translations:", "messages:");
    // UUIDs and numbers are treated as variable parts of a message
    private static final Pattern PLACEHOLDER_TOKEN = Pattern.compile("([0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}|-?\\d+(?:\\.\\d+)?)");

    private final NexusRegionManagerPlugin plugin;
    /**
     * Concurrent because resolve adds to it from unsynchronized render calls while flushDiscovered
     * clears it under the instance lock.
     */
    private final Set<String> discovered = ConcurrentHashMap.newKeySet();

    private boolean backfillMissingKeys;
    private boolean writeRuntimeDiscoveredKeys;

    /**
     * Fields below are replaced wholesale by reload; resolve reads whichever map references are
     * current without locking.
     */
    private String currentLanguage = DEFAULT_LANGUAGE;
    private Map<String, String> bundledDefaultMap = Map.of();
    /**
     * English file from disk merged over bundledDefaultMap; used as the second lookup tier in
     * resolveLiteral and resolvePrefix.
     */
    private Map<String, String> defaultMap = Map.of();
    /**
     * Same instance as defaultMap when english is selected, otherwise the selected file merged
     * over defaultMap.
     */
    private Map<String, String> activeMap = Map.of();

    public LanguageService(NexusRegionManagerPlugin plugin) {
        this.plugin = plugin;
    }

    public synchronized void configure(boolean backfillMissingKeys, boolean writeRuntimeDiscoveredKeys) {
        this.backfillMissingKeys = backfillMissingKeys;
        this.writeRuntimeDiscoveredKeys = writeRuntimeDiscoveredKeys;
    }

    /**
     * Order matters: the folder and english file must exist before loading, the bundled map must
     * be loaded before english is backfilled from it, and the selected language is backfilled from
     * defaultMap so new keys receive the english text from disk.
     */
    public synchronized void reload(String configuredLanguage) {
        ensureLanguageFolder();
        ensureDefaultLanguageFile();

        bundledDefaultMap = loadBundledDefaultMap();

        if (backfillMissingKeys) {
            backfillLanguageFile(DEFAULT_LANGUAGE, bundledDefaultMap);
        }

        String selected = sanitizeLanguage(configuredLanguage);
        LanguageLoad defaultLoad = loadLanguageMap(DEFAULT_LANGUAGE, bundledDefaultMap);
        defaultMap = defaultLoad.translations();

        if (selected.equals(DEFAULT_LANGUAGE)) {
            activeMap = defaultMap;
        } else {
            if (backfillMissingKeys) {
                backfillLanguageFile(selected, defaultMap);
            }
            LanguageLoad activeLoad = loadLanguageMap(selected, defaultMap);
            activeMap = activeLoad.translations();
            // A missing or unparsable selected file leaves activeMap as a copy of defaultMap, so
            // currentLanguage reports english rather than the requested name.
            if (activeLoad.fellBack()) {
                selected = DEFAULT_LANGUAGE;
            }
        }
        currentLanguage = selected;
    }

    public String currentLanguage() {
        return currentLanguage;
    }

    /**
     * Null and empty input both give an empty component instead of reaching resolve.
     */
    public Component component(String keyOrSource, Object... args) {
        if (keyOrSource == null) return Component.empty();
        if (keyOrSource.isEmpty()) return Component.empty();

        Resolved resolved = resolve(keyOrSource, args);
        return render(resolved.template(), resolved.args());
    }

    public String translate(String keyOrSource, Object... args) {
        if (keyOrSource == null) return null;
        // The component is flattened to a section-sign string, so MiniMessage formatting in the
        // template comes back as legacy codes.
        if (keyOrSource.isEmpty()) return keyOrSource;
        return LEGACY_SECTION.serialize(component(keyOrSource, args));
    }

    /**
     * Lines are translated without arguments; null stays null and an empty list becomes an
     * immutable empty list.
     */
    public List<String> translate(List<String> source) {
        if (source == null || source.isEmpty()) return source == null ? null : List.of();
        List<String> out = new ArrayList<>(source.size());
        for (String line : source) out.add(translate(line));
        return out;
    }

    /**
     * With writing disabled the collected keys are simply discarded; otherwise they are appended
     * to the english file, failures are logged only at fine level, and the set is cleared either
     * way so keys are not retried.
     */
    public synchronized void flushDiscovered() {
        if (discovered.isEmpty()) return;

        if (!writeRuntimeDiscoveredKeys) {
            discovered.clear();
            return;
        }

        try {
            appendDiscoveredKeys(languageFile(DEFAULT_LANGUAGE));
        } catch (Exception e) {
            plugin.getLogger().fine("Could not append discovered language keys: " + e.getMessage());
        } finally {
            discovered.clear();
        }
    }

    // Tries an exact match, then a prefix template, then a tokenized key with numbers/UUIDs as arguments
    private Resolved resolve(String source, Object... args) {
        // Prefix and tokenized matches replace the caller's args with their own: "Deleted 3
        // regions" against a key "Deleted {0} regions" renders with the single arg "3". When
        // nothing matches, both the tokenized key and the source are offered for discovery and the
        // source renders as its own template.
        String exact = resolveLiteral(source);
        if (exact != null) {
            return new Resolved(exact, args);
        }

        PrefixMatch prefix = resolvePrefix(source);
        if (prefix != null) {
            return new Resolved(prefix.template(), new Object[] { prefix.tail() });
        }

        Tokenized tokenized = tokenize(source);
        if (tokenized != null) {
            String tokenResolved = resolveLiteral(tokenized.key());
            if (tokenResolved != null) {
                return new Resolved(tokenResolved, tokenized.tokens().toArray(String[]::new));
            }
            discoverIfStable(tokenized.key());
        }

        discoverIfStable(source);
        return new Resolved(source, args);
    }

    /**
     * Lookup order is active exact, active with section colors stripped, default exact, default
     * stripped; the stripped lookups run only when stripping changed the text.
     */
    private String resolveLiteral(String source) {
        String exact = activeMap.get(source);
        if (exact != null) return exact;

        String plain = ChatColor.stripColor(source);
        if (plain != null && !plain.equals(source)) {
            String plainVal = activeMap.get(plain);
            if (plainVal != null) return plainVal;
        }

        String fallback = defaultMap.get(source);
        if (fallback != null) return fallback;

        if (plain != null && !plain.equals(source)) {
            String fallbackPlain = defaultMap.get(plain);
            if (fallbackPlain != null) return fallbackPlain;
        }
        return null;
    }

    /**
     * The default map is searched only when no active-map key qualifies.
     */
    private PrefixMatch resolvePrefix(String source) {
        PrefixMatch active = resolvePrefix(source, activeMap);
        if (active != null) return active;
        return resolvePrefix(source, defaultMap);
    }

    // Finds the longest key that prefixes the source and whose template takes {0} for the remaining tail
    private PrefixMatch resolvePrefix(String source, Map<String, String> map) {
        // Scans every entry on each call. A key must be strictly shorter than the source, and its
        // template must contain {0}, which receives the remainder. Example: key "Owner: " and
        // source "Owner: abc" give tail "abc". The longest key wins, and ties keep the first in
        // iteration order.
        String bestKey = null;
        String bestTemplate = null;

        for (Map.Entry<String, String> e : map.entrySet()) {
            String key = e.getKey();
            String value = e.getValue();
            if (key == null || key.isBlank() || value == null || !value.contains("{0}")) continue;
            if (!source.startsWith(key) || source.length() == key.length()) continue;
            if (bestKey == null || key.length() > bestKey.length()) {
                bestKey = key;
                bestTemplate = value;
            }
        }

        if (bestKey == null) return null;
        return new PrefixMatch(bestTemplate, source.substring(bestKey.length()));
    }

    /**
     * Ampersand codes become section codes first. If any section code is present, the legacy
     * serializer is used with raw arguments. Otherwise arguments are escaped and MiniMessage
     * parses the text only when it contains both angle brackets. A MiniMessage failure falls back
     * to the legacy path with raw arguments.
     */
    private Component render(String template, Object... args) {
        if (template == null) return Component.empty();

        String normalizedTemplate = ChatColor.translateAlternateColorCodes('&', template);
        if (normalizedTemplate.indexOf(ChatColor.COLOR_CHAR) >= 0) {
            return LEGACY_SECTION.deserialize(applyArgs(normalizedTemplate, false, args));
        }

        String withArgs = applyArgs(normalizedTemplate, true, args);
        if (withArgs.indexOf('<') >= 0 && withArgs.indexOf('>') >= 0) {
            try {
                return MINI_MESSAGE.deserialize(escapeUnknownTags(withArgs));
            } catch (Exception ignored) {
                return LEGACY_SECTION.deserialize(applyArgs(normalizedTemplate, false, args));
            }
        }

        return LEGACY_SECTION.deserialize(applyArgs(normalizedTemplate, false, args));
    }

    /**
     * Placeholders are replaced one index at a time, so a value for {0} that itself contains "{1}"
     * is then replaced by the next argument. Templates without '{' are returned untouched.
     */
    private static String applyArgs(String template, boolean miniMessageArgs, Object... args) {
        if (args == null || args.length == 0 || template == null || template.indexOf('{') < 0) {
            return template;
        }
        String out = template;
        for (int i = 0; i < args.length; i++) {
            String value = miniMessageArgs ? escapeMiniMessageArg(args[i]) : legacyArg(args[i]);
            out = out.replace("{" + i + "}", value);
        }
        return out;
    }

    private static String legacyArg(Object arg) {
        return arg == null ? "" : String.valueOf(arg);
    }

    /**
     * Arguments carrying color codes are converted to MiniMessage tags and returned unescaped so
     * their formatting applies. Plain text has backslashes escaped before brackets, so the added
     * escape backslashes are not doubled. If conversion fails, the section-coded text is escaped
     * and shown literally.
     */
    private static String escapeMiniMessageArg(Object arg) {
        if (arg == null) return "";
        String value = String.valueOf(arg);
        String legacyAmp = ChatColor.translateAlternateColorCodes('&', value);
        if (legacyAmp.indexOf(ChatColor.COLOR_CHAR) >= 0) {
            try {
                return MINI_MESSAGE.serialize(LEGACY_SECTION.deserialize(legacyAmp));
            } catch (Exception ignored) {
                value = legacyAmp;
            }
        }
        return value
            .replace("\\", "\\\\")
            .replace("<", "\\<")
            .replace(">", "\\>");
    }

    private void ensureLanguageFolder() {
        File folder = new File(plugin.getDataFolder(), "languages");
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * saveResource is called with overwrite false and only when the file is absent, so edits to an
     * existing english file are kept.
     */
    private void ensureDefaultLanguageFile() {
        File english = languageFile(DEFAULT_LANGUAGE);
        if (english.exists()) return;

        plugin.saveResource("languages/" + DEFAULT_LANGUAGE + ".yml", false);
    }

    private File languageFile(String name) {
        return new File(new File(plugin.getDataFolder(), "languages"), name + ".yml");
    }

    /**
     * Trims and lowercases the name and drops every character outside a-z, 0-9, underscore and
     * hyphen, so "../French" becomes "french" and stays inside the languages folder.
     */
    private String sanitizeLanguage(String configuredLanguage) {
        if (configuredLanguage == null || configuredLanguage.isBlank()) {
            return DEFAULT_LANGUAGE;
        }
        String cleaned = configuredLanguage.trim().toLowerCase(Locale.ROOT);
        return cleaned.replaceAll("[^a-z0-9_-]", "");
    }

    /**
     * A missing resource or a parse error yields an empty map, leaving only the disk file to
     * supply english text.
     */
    private Map<String, String> loadBundledDefaultMap() {
        try (InputStream in = plugin.getResource("languages/" + DEFAULT_LANGUAGE + ".yml")) {
            if (in == null) return Map.of();
            try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return Collections.unmodifiableMap(sortMap(readTranslations(reader)));
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to parse bundled default language file: " + e.getMessage());
            return Map.of();
        }
    }

    /**
     * Entries from the file override the fallback, and the merged result is sorted and
     * unmodifiable. fellBack is true only for a non-english name whose file is missing or fails to
     * parse.
     */
    private LanguageLoad loadLanguageMap(String name, Map<String, String> fallback) {
        File file = languageFile(name);
        if (!file.exists()) {
            if (!DEFAULT_LANGUAGE.equals(name)) {
                plugin.getLogger().warning("Language file not found: " + file.getName() + ". Falling back to " + DEFAULT_LANGUAGE + ".");
            }
            return new LanguageLoad(Collections.unmodifiableMap(new LinkedHashMap<>(fallback)), !DEFAULT_LANGUAGE.equals(name));
        }

        try {
            Map<String, String> out = readTranslations(file);
            LinkedHashMap<String, String> merged = new LinkedHashMap<>(fallback);
            merged.putAll(out);
            return new LanguageLoad(Collections.unmodifiableMap(sortMap(merged)), false);
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to parse language file " + file.getName() + ". Falling back to " + DEFAULT_LANGUAGE + ".");
            return new LanguageLoad(Collections.unmodifiableMap(new LinkedHashMap<>(fallback)), !DEFAULT_LANGUAGE.equals(name));
        }
    }

    /**
     * Appends only keys absent from the file, using baseline text, and does nothing when the file
     * is absent or complete. The appended rows are indented two spaces and are read back only if
     * the file's last top-level section is translations: or messages:.
     */
    private void backfillLanguageFile(String name, Map<String, String> baseline) {
        if (baseline == null || baseline.isEmpty()) return;
        File file = languageFile(name);
        if (!file.exists()) return;

        try {
            Map<String, String> existing = readTranslations(file);
            List<String> missing = new ArrayList<>();
            for (String key : baseline.keySet()) {
                if (!existing.containsKey(key)) missing.add(key);
            }
            if (missing.isEmpty()) return;

            List<String> lines = new ArrayList<>();
            lines.add("");
            lines.add("");
            lines.add("  # ----- Auto-added missing translation keys -----");
            lines.add("  # Added by NRM during startup/reload. Existing translations were not overwritten.");
            for (String key : missing) {
                String value = baseline.getOrDefault(key, key);
                lines.add("  '" + escapeSingleQuoted(key) + "': '" + escapeSingleQuoted(value) + "'");
            }
            Files.write(file.toPath(), lines, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
        } catch (Exception e) {
            plugin.getLogger().fine("Could not backfill language file " + file.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Each new key is written with itself as the value, in case-insensitive order, skipping keys
     * the file already has; nothing is written when all are present.
     */
    private void appendDiscoveredKeys(File file) throws Exception {
        if (!file.exists()) return;
        Map<String, String> existing = readTranslations(file);
        List<String> lines = new ArrayList<>();
        for (String key : sortKeys(discovered)) {
            if (existing.containsKey(key)) continue;
            lines.add("  '" + escapeSingleQuoted(key) + "': '" + escapeSingleQuoted(key) + "'");
        }
        if (lines.isEmpty()) return;

        List<String> block = new ArrayList<>();
        block.add("");
        block.add("");
        block.add("  # ----- Runtime-discovered translation keys -----");
        block.addAll(lines);
        Files.write(file.toPath(), block, StandardCharsets.UTF_8, StandardOpenOption.APPEND);
    }

    private static Map<String, String> readTranslations(File file) throws Exception {
        return readTranslations(java.nio.file.Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }

    /**
     * Reads the whole stream and splits on any line break; the -1 limit keeps trailing empty
     * lines, which the parser skips anyway.
     */
    private static Map<String, String> readTranslations(InputStreamReader reader) throws Exception {
        List<String> lines = new ArrayList<>();
        try (InputStreamReader readerToClose = reader) {
            char[] buf = new char[4096];
            StringBuilder sb = new StringBuilder();
            int read;
            while ((read = reader.read(buf)) >= 0) sb.append(buf, 0, read);
            java.util.Collections.addAll(lines, sb.toString().split("\\R", -1));
        }
        return readTranslations(lines);
    }

    /**
     * A line-based subset of YAML. Only single-quoted rows inside a translations: or messages:
     * section are read, and rows not matching TRANSLATION_ROW, such as double-quoted ones, are
     * ignored. A later duplicate key overwrites an earlier one, and a commented value maps the key
     * to itself.
     */
    private static Map<String, String> readTranslations(List<String> lines) {
        Map<String, String> out = new LinkedHashMap<>();
        boolean inTranslations = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;

            if (!inTranslations) {
                if (TRANSLATION_SECTIONS.contains(trimmed)) {
                    inTranslations = true;
                }
                continue;
            }

            // A new top-level section ends the current translation section
            if (!line.startsWith(" ") && trimmed.endsWith(":")) {
                // A top-level header such as "settings:" switches parsing off until another
                // translation header appears.
                inTranslations = TRANSLATION_SECTIONS.contains(trimmed);
                continue;
            }

            Matcher m = TRANSLATION_ROW.matcher(line);
            if (!m.matches()) continue;

            String key = unescapeSingleQuoted(m.group(1));
            boolean commented = m.group(2) != null;
            String value = unescapeSingleQuoted(m.group(3));
            // Keys that are blank after unescaping are skipped, so an empty key never matches
            // every source in resolvePrefix.
            if (key.isBlank()) continue;

            out.put(key, commented ? key : value);
        }
        return out;
    }

    private static String unescapeSingleQuoted(String s) {
        return s == null ? "" : s.replace("''", "'");
    }

    private static String escapeSingleQuoted(String s) {
        return s == null ? "" : s.replace("'", "''");
    }

    /**
     * Keys differing only in case keep their incoming relative order because List.sort is stable.
     */
    private static LinkedHashMap<String, String> sortMap(Map<String, String> in) {
        LinkedHashMap<String, String> sorted = new LinkedHashMap<>();
        for (String k : sortKeys(in.keySet())) {
            sorted.put(k, in.get(k));
        }
        return sorted;
    }

    private static List<String> sortKeys(Iterable<String> keys) {
        List<String> out = new ArrayList<>();
        for (String key : keys) out.add(key);
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    // Escapes angle-bracket tags that MiniMessage does not know, so they render as plain text
    private static String escapeUnknownTags(String input) {
        // Example: "<red><region>" becomes "<red>\<region>". A tag already preceded by an odd
        // number of backslashes is copied unchanged so it is not escaped twice.
        Matcher matcher = TAG_PATTERN.matcher(input);
        StringBuilder out = new StringBuilder(input.length());
        int last = 0;
        while (matcher.find()) {
            out.append(input, last, matcher.start());
            String full = matcher.group(0);
            String raw = matcher.group(2) == null ? "" : matcher.group(2).trim();
            if (isKnownMiniMessageTag(raw) || isEscaped(input, matcher.start())) {
                out.append(full);
            } else {
                out.append('\\').append(full);
            }
            last = matcher.end();
        }
        out.append(input.substring(last));
        return out.toString();
    }

    /**
     * Counts consecutive backslashes before index; with an even count, for example two, the
     * backslashes escape each other and the bracket is live.
     */
    private static boolean isEscaped(String input, int index) {
        int count = 0;
        for (int i = index - 1; i >= 0 && input.charAt(i) == '\\'; i--) count++;
        return count % 2 == 1;
    }

    /**
     * Arguments after a colon or space are dropped before lookup, so "gradient:red:blue" checks
     * "gradient", and "#ff0000" passes as a hex color.
     */
    private static boolean isKnownMiniMessageTag(String rawTag) {
        if (rawTag.isEmpty()) return false;
        String base = rawTag;
        int colon = base.indexOf(':');
        if (colon >= 0) base = base.substring(0, colon);
        int space = base.indexOf(' ');
        if (space >= 0) base = base.substring(0, space);
        String normalized = base.trim().toLowerCase(Locale.ROOT);
        if (normalized.isEmpty()) return false;
        if (HEX_TAG_PATTERN.matcher(normalized).matches()) return true;
        return KNOWN_MINIMESSAGE_TAGS.contains(normalized);
    }

    /**
     * Any tag name outside this set, other than a hex color, is escaped by escapeUnknownTags and
     * shown as text.
     */
    private static Set<String> createKnownMiniMessageTags() {
        Set<String> tags = new HashSet<>();
        Collections.addAll(tags,
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray", "grey",
            "dark_gray", "dark_grey", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
            "bold", "italic", "underlined", "strikethrough", "obfuscated",
            "reset", "newline", "rainbow", "gradient", "transition", "color",
            "font", "keybind", "lang", "translatable", "hover", "click", "insert", "selector", "score", "nbt");
        return Collections.unmodifiableSet(tags);
    }

    // Replaces numbers and UUIDs with {0}, {1}, ... and collects the replaced values
    private static Tokenized tokenize(String source) {
        // Placeholders are numbered in order of appearance. Null is returned when nothing matches,
        // so resolve skips the second lookup.
        Matcher m = PLACEHOLDER_TOKEN.matcher(source);
        StringBuilder sb = new StringBuilder();
        List<String> tokens = new ArrayList<>();
        int last = 0;
        int idx = 0;
        while (m.find()) {
            sb.append(source, last, m.start());
            sb.append('{').append(idx).append('}');
            tokens.add(m.group(1));
            idx++;
            last = m.end();
        }
        if (tokens.isEmpty()) return null;
        sb.append(source.substring(last));
        return new Tokenized(sb.toString(), tokens);
    }

    /**
     * Only keys made solely of lowercase letters, digits, underscores, dots and hyphens are
     * recorded; "region.created" is kept, while sentences and tokenized keys with braces are not.
     */
    private void discoverIfStable(String key) {
        if (key == null || key.isBlank()) return;
        if (key.matches("[a-z0-9_.-]+")) {
            discovered.add(key);
        }
    }

    /**
     * args is either the caller's array or the array built by a prefix or tokenized match.
     */
    private record Resolved(String template, Object[] args) {
    }

    private record PrefixMatch(String template, String tail) {
    }

    private record Tokenized(String key, List<String> tokens) {
    }

    private record LanguageLoad(Map<String, String> translations, boolean fellBack) {
    }
}
