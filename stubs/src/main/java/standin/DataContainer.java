// Part of the Paper stand-in: a persistent data container, kept as typed values and written to JSON
// with the player, world or item that holds it.
package standin;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.JsonObject;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Values stay in the complex type passed to set; unlike Paper's container, a type's toPrimitive
 * and fromPrimitive are never called.
 */
final class DataContainer implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (!type.getComplexType().isInstance(value)) throw new IllegalArgumentException(value + " is no " + type.getComplexType());
        values.put(key, value instanceof byte[] b ? b.clone() : value);
    }

    @Override public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (!type.getComplexType().isInstance(v)) return null;
        return type.getComplexType().cast(v instanceof byte[] b ? b.clone() : v);
    }

    @Override public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getComplexType().isInstance(values.get(key));
    }

    @Override public void remove(NamespacedKey key) { values.remove(key); }

    boolean isEmpty() { return values.isEmpty(); }

    DataContainer copy() {
        DataContainer c = new DataContainer();
        c.values.putAll(values);
        return c;
    }

    /**
     * Saves only byte[], String, Long and Byte values and throws on any other, which Paper's
     * container would store.
     */
    JsonObject save() {
        JsonObject o = new JsonObject();
        values.forEach((k, v) -> {
            JsonObject e = new JsonObject();
            if (v instanceof byte[] b) { e.addProperty("type", "bytes"); e.addProperty("value", Base64.getEncoder().encodeToString(b)); }
            else if (v instanceof String s) { e.addProperty("type", "string"); e.addProperty("value", s); }
            else if (v instanceof Long l) { e.addProperty("type", "long"); e.addProperty("value", l); }
            else if (v instanceof Byte b) { e.addProperty("type", "byte"); e.addProperty("value", b); }
            else throw new IllegalStateException("Cannot save " + v.getClass());
            o.add(k.toString(), e);
        });
        return o;
    }

    void load(JsonObject o) {
        values.clear();
        if (o == null) return;
        for (String k : o.keySet()) {
            JsonObject e = o.getAsJsonObject(k);
            Object v = switch (e.get("type").getAsString()) {
                case "bytes" -> Base64.getDecoder().decode(e.get("value").getAsString());
                case "string" -> e.get("value").getAsString();
                case "long" -> e.get("value").getAsLong();
                default -> e.get("value").getAsByte();
            };
            values.put(NamespacedKey.fromString(k), v);
        }
    }
}
