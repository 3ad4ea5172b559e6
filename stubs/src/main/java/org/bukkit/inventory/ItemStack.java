// Stand-in for Bukkit's ItemStack: a material, an amount and optional meta.
package org.bukkit.inventory;

import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.ItemCodec;
import standin.StandinItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private StandinItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }

    public boolean hasItemMeta() { return meta != null && !meta.isEmpty(); }

    /** A copy of the meta (changing it changes nothing); null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StandinItemMeta() : meta.clone();
    }

    public boolean editMeta(Consumer<? super ItemMeta> edit) { return editMeta(ItemMeta.class, edit); }

    public <M extends ItemMeta> boolean editMeta(Class<M> kind, Consumer<? super M> edit) {
        if (type.isAir()) return false;
        if (meta == null) meta = new StandinItemMeta();
        if (!kind.isInstance(meta)) return false;
        edit.accept(kind.cast(meta));
        return true;
    }

    @Override public ItemStack clone() {
        try {
            ItemStack c = (ItemStack) super.clone();
            if (meta != null) c.meta = meta.clone();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] serializeItemsAsBytes(ItemStack[] items) { return ItemCodec.encode(items); }

    public static ItemStack[] deserializeItemsFromBytes(byte[] bytes) { return ItemCodec.decode(bytes); }

    @Override public String toString() { return ItemCodec.describe(this); }
}
