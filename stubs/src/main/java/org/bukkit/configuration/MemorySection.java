// Stand-in for Bukkit's MemorySection: a ConfigurationSection over nested maps. A read with an explicit
// default answers that default for a missing path; the other reads fall back to the defaults section.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class MemorySection implements ConfigurationSection {
    protected Map<?, ?> map;
    protected MemorySection defaults;

    protected MemorySection(Map<?, ?> map, MemorySection defaults) {
        this.map = map;
        this.defaults = defaults;
    }

    private Object own(String path) {
        Object cur = map;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) return null;
            cur = m.get(part);
        }
        return cur;
    }

    @Override public Object get(String path) {
        Object v = own(path);
        return v == null && defaults != null ? defaults.get(path) : v;
    }

    @Override public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
    }
    @Override public double getDouble(String path, double def) {
        return own(path) instanceof Number n ? n.doubleValue() : def;
    }
    @Override public int getInt(String path, int def) {
        return own(path) instanceof Number n ? n.intValue() : def;
    }
    @Override public long getLong(String path, long def) {
        return own(path) instanceof Number n ? n.longValue() : def;
    }
    @Override public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }
    @Override public String getString(String path, String def) {
        Object v = own(path);
        return v == null ? def : v.toString();
    }

    private <T> List<T> list(String path, Function<Object, T> convert) {
        List<T> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) {
            for (Object o : l) {
                T t = o == null ? null : convert.apply(o);
                if (t != null) out.add(t);
            }
        }
        return out;
    }

    @Override public List<String> getStringList(String path) {
        return list(path, o -> o instanceof String || o instanceof Number || o instanceof Boolean ? o.toString() : null);
    }
    @Override public List<Integer> getIntegerList(String path) {
        return list(path, o -> o instanceof Number n ? Integer.valueOf(n.intValue()) : parse(o, Integer::valueOf));
    }
    @Override public List<Double> getDoubleList(String path) {
        return list(path, o -> o instanceof Number n ? Double.valueOf(n.doubleValue()) : parse(o, Double::valueOf));
    }

    private static <T> T parse(Object o, Function<String, T> f) {
        // Trims the text before parsing, so " 5 " is kept as 5, while Bukkit's list reads skip
        // such an entry.
        try { return o instanceof String s ? f.apply(s.trim()) : null; } catch (NumberFormatException e) { return null; }
    }

    @Override public ConfigurationSection getConfigurationSection(String path) {
        Object v = own(path);
        MemorySection defSection = defaults == null ? null
                : defaults.getConfigurationSection(path) instanceof MemorySection s ? s : null;
        if (v instanceof Map<?, ?> m) return new MemorySection(m, defSection);
        // Found only in the defaults, the defaults' own section is returned, while Bukkit creates
        // a new section at this path in this configuration.
        return v == null ? defSection : null;
    }
}
