// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.configuration.file;

import java.util.Map;

/** The top-level keys of a plug-in's config.yml. */
public class FileConfiguration {

    /**
     * Only top-level keys are looked up, by exact name; Bukkit also resolves dotted paths into
     * nested sections.
     */
    private final Map<String, Object> values;

    public FileConfiguration(Map<String, Object> values) {
        this.values = values;
    }

    public int getInt(String path, int def) {
        return values.get(path) instanceof Number number ? number.intValue() : def;
    }

    public String getString(String path, String def) {
        Object value = values.get(path);
        return value != null ? value.toString() : def;
    }
}
