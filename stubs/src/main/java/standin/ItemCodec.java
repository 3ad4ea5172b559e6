// Part of the Paper stand-in: writes item stacks to bytes (JSON) and back, for the persisted data of
// players and for ItemStack.serializeItemsAsBytes; and describes a stack for the console.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;

public final class ItemCodec {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private ItemCodec() { }

    public static byte[] encode(ItemStack[] items) {
        return StandinServer.GSON.toJson(toJson(items)).getBytes(StandardCharsets.UTF_8);
    }

    public static ItemStack[] decode(byte[] bytes) {
        return fromJson(StandinServer.GSON.fromJson(new String(bytes, StandardCharsets.UTF_8), JsonArray.class));
    }

    static JsonArray toJson(ItemStack[] items) {
        JsonArray a = new JsonArray();
        for (ItemStack it : items) a.add(it == null ? JsonNull.INSTANCE : toJson(it));
        return a;
    }

    static ItemStack[] fromJson(JsonArray a) {
        ItemStack[] out = new ItemStack[a.size()];
        for (int i = 0; i < out.length; i++) out[i] = a.get(i).isJsonNull() ? null : fromJson(a.get(i).getAsJsonObject());
        return out;
    }

    private static JsonObject toJson(ItemStack it) {
        JsonObject o = new JsonObject();
        o.addProperty("type", it.getType().name());
        o.addProperty("amount", it.getAmount());
        if (!it.hasItemMeta()) return o;
        StandinItemMeta m = (StandinItemMeta) it.getItemMeta();
        if (m.name != null) o.add("name", JSON.serializeToTree(m.name));
        if (m.lore != null) {
            JsonArray lore = new JsonArray();
            for (Component c : m.lore) lore.add(JSON.serializeToTree(c));
            o.add("lore", lore);
        }
        if (m.glint != null) o.addProperty("glint", m.glint);
        if (m.unbreakable) o.addProperty("unbreakable", true);
        if (m.color != null) o.addProperty("color", m.color.getRed() << 16 | m.color.getGreen() << 8 | m.color.getBlue());
        JsonArray mods = new JsonArray();
        m.modifiers.forEach((attr, list) -> list.forEach(mod -> {
            JsonObject j = new JsonObject();
            j.addProperty("attribute", attr.name());
            j.addProperty("key", mod.getKey().toString());
            j.addProperty("amount", mod.getAmount());
            j.addProperty("operation", mod.getOperation().name());
            // Any slot group other than main hand is saved as false and read back as a null slot
            // group, whereas Paper keeps a modifier's slot group as it was.
            j.addProperty("mainhand", mod.getSlotGroup() == EquipmentSlotGroup.MAINHAND);
            mods.add(j);
        }));
        if (!mods.isEmpty()) o.add("modifiers", mods);
        if (!m.data.isEmpty()) o.add("data", m.data.save());
        return o;
    }

    private static ItemStack fromJson(JsonObject o) {
        ItemStack it = new ItemStack(Material.valueOf(o.get("type").getAsString()), o.get("amount").getAsInt());
        if (o.size() == 2) return it;
        it.editMeta(meta -> {
            StandinItemMeta m = (StandinItemMeta) meta;
            if (o.has("name")) m.name = JSON.deserializeFromTree(o.get("name"));
            if (o.has("lore")) {
                List<Component> lore = new ArrayList<>();
                for (JsonElement e : o.getAsJsonArray("lore")) lore.add(JSON.deserializeFromTree(e));
                m.lore = lore;
            }
            if (o.has("glint")) m.glint = o.get("glint").getAsBoolean();
            m.unbreakable = o.has("unbreakable");
            if (o.has("color")) {
                int c = o.get("color").getAsInt();
                m.color = Color.fromRGB(c >> 16 & 255, c >> 8 & 255, c & 255);
            }
            if (o.has("modifiers")) {
                for (JsonElement e : o.getAsJsonArray("modifiers")) {
                    JsonObject j = e.getAsJsonObject();
                    m.addAttributeModifier(Attribute.valueOf(j.get("attribute").getAsString()),
                            new AttributeModifier(NamespacedKey.fromString(j.get("key").getAsString()),
                                    j.get("amount").getAsDouble(),
                                    AttributeModifier.Operation.valueOf(j.get("operation").getAsString()),
                                    j.get("mainhand").getAsBoolean() ? EquipmentSlotGroup.MAINHAND : null));
                }
            }
            if (o.has("data")) m.data.load(o.getAsJsonObject("data"));
        });
        return it;
    }

    /** "LIME_STAINED_GLASS_PANE x2 'Pounce'" */
    public static String describe(ItemStack it) {
        if (it == null) return "empty";
        StringBuilder sb = new StringBuilder(it.getType().name());
        if (it.getAmount() != 1) sb.append(" x").append(it.getAmount());
        if (it.hasItemMeta() && it.getItemMeta().displayName() != null) {
            sb.append(" '").append(Text.plain(it.getItemMeta().displayName())).append('\'');
        }
        return sb.toString();
    }
}
