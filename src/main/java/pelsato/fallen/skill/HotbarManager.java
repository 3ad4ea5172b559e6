/*
 * Turns the first five hotbar slots into a skill-mode control surface and later puts the player's
 * own items back. On entry, slots 0–4 are cloned into the session and also serialized into the
 * player's persistent data. Slots 0–2 then get skill panes, slot 3 the form's signature weapon,
 * and slot 4 a frenzy gauge. refresh rewrites a slot only when a signature string built from its
 * state differs from the one cached in Session.paneSig. Every item built here carries a string
 * under itemKey, and that tag is how restore, the death paths, recover and scrub tell plugin items
 * from real ones. exit, takeForDeath, restoreOnKeptDeath and recover all clear the persisted copy.
 */
package pelsato.fallen.skill;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/**
 * Skill mode rebuilds the hotbar as a control surface: the three active slots
 * (cast a skill by pressing 1/2/3), the signature weapon, and a frenzy gauge.
 * Entering swaps out the REAL hotbar items; leaving (or death) puts them back.
 */
public final class HotbarManager {

    /**
     * Slot index i holds the pane that casts active skill i + 1, so slots 0, 1 and 2 map to keys
     * 1, 2 and 3.
     */
    public static final int SKILL_SLOTS = 3;
    public static final int WEAPON_SLOT = 3;
    public static final int FRENZY_SLOT = 4;
    /**
     * Covers slots 0–4, which are the skill slots, the weapon slot and the frenzy slot. Saved
     * arrays and s.paneSig are indexed by these same slot numbers, so paneSig needs at least five
     * entries.
     */
    private static final int SAVED = 5;

    private final FallenPlugin plugin;
    /**
     * The string stored under this key is the item's id, such as "skill_2", "frenzy" or "claws".
     * Its mere presence marks the stack as a plugin item.
     */
    private final NamespacedKey itemKey;
    /**
     * Holds the serialized backup of the real hotbar in the player's own persistent data
     * container, so it outlives the Session object.
     */
    private final NamespacedKey savedKey;

    public HotbarManager(FallenPlugin plugin) {
        this.plugin = plugin;
        this.itemKey = new NamespacedKey(plugin, "hotbar_item");
        this.savedKey = new NamespacedKey(plugin, "saved_hotbar");
    }

    /**
     * Any string value under itemKey counts, so panes and signature weapons both match. A null
     * stack or a stack without meta is never a plugin item.
     */
    public boolean isPluginItem(ItemStack item) {
        return item != null && item.hasItemMeta()
                && item.getItemMeta().getPersistentDataContainer().has(itemKey, PersistentDataType.STRING);
    }

    /**
     * The stored id must equal the given id exactly, so a pane tagged "skill_1" never passes as a
     * weapon. When the tag is absent, get returns null and equals gives false.
     */
    private boolean isWeapon(ItemStack item, String id) {
        if (item == null || !item.hasItemMeta()) return false;
        return id.equals(item.getItemMeta().getPersistentDataContainer().get(itemKey, PersistentDataType.STRING));
    }

    public boolean isFrostblade(ItemStack item) { return isWeapon(item, "frostblade"); }
    public boolean isClaws(ItemStack item) { return isWeapon(item, "claws"); }
    public boolean isInfernalOrb(ItemStack item) { return isWeapon(item, "infernal_orb"); }
    public boolean isShadowDagger(ItemStack item) { return isWeapon(item, "shadow_dagger"); }
    public boolean isBoneMaul(ItemStack item) { return isWeapon(item, "bone_maul"); }
    public boolean isSoulScythe(ItemStack item) { return isWeapon(item, "soul_scythe"); }
    public boolean isVenomFang(ItemStack item) { return isWeapon(item, "venom_fang"); }

    /**
     * Only monster forms have slot 3 replaced. For any other form, slot 3 keeps the player's real
     * item, which is also in the backup.
     */
    public boolean hasSignatureWeapon(Form f) { return f != null && f.isMonster(); }

    /** The skill whose tier sets each monster form's signature weapon. */
    public static Skill weaponSkill(Form f) {
        // Any form for which hasSignatureWeapon is true needs a case here, because refresh passes
        // the result straight to d.tier. A null form makes the switch throw NullPointerException.
        return switch (f) {
            case FROSTLING -> Skill.FROSTBORN;
            case LYCAN -> Skill.PACK_INSTINCT;
            case FIEND -> Skill.SOUL_SIPHON;
            case WRAITH -> Skill.VEILWALK;
            case DRAUGR -> Skill.GRUDGE;
            case HOLLOW -> Skill.SOULBOUND;
            case GHOUL -> Skill.CONTAGION;
            default -> null;
        };
    }

    /** Switches skill mode on or off. */
    public void toggle(Player p, Session s) {
        // Leaving through the toggle always restores the real hotbar.
        if (s.skillMode) exit(p, s, true); else enter(p, s);
    }

    // === enter / exit ========================================================

    public void enter(Player p, Session s) {
        // Entering twice would overwrite the backup with the panes now in the slots and lose the
        // real items.
        if (s.skillMode) return;
        long now = System.currentTimeMillis();
        PlayerData d = plugin.store().get(p);

        ItemStack[] saved = new ItemStack[SAVED];
        // Each stack is cloned, so later changes to the live inventory stacks cannot alter the
        // backup. Empty slots stay null.
        for (int i = 0; i < SAVED; i++) {
            ItemStack cur = p.getInventory().getItem(i);
            saved[i] = cur == null ? null : cur.clone();
        }
        s.savedHotbar = saved;
        // The backup is persisted before any slot is overwritten, so recover still has the real
        // items if the session is lost before exit.
        persistSaved(p, saved);

        s.skillMode = true;
        // Clearing the cached signatures makes refresh rebuild every pane on this pass. Strings
        // left over from an earlier session would otherwise match and leave real items standing in
        // the skill and frenzy slots.
        for (int i = 0; i < SAVED; i++) s.paneSig[i] = null;
        // The weapon is set here directly because refresh only writes slot 3 when it is empty or
        // holds a plugin item, and at this point it may still hold a real item.
        if (hasSignatureWeapon(s.form)) p.getInventory().setItem(WEAPON_SLOT, signatureWeapon(s.form, d));
        // refresh writes slots 0–2 and 4 without checking what is in them, so by this point every
        // backed-up slot except possibly 3 holds a plugin item.
        refresh(p, s, now);
        // For a non-monster form, this selects the real item still standing in slot 3.
        p.getInventory().setHeldItemSlot(WEAPON_SLOT);

        p.sendActionBar(plugin.msg().raw("skillmode-on"));
        p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.6f);
    }

    public void exit(Player p, Session s, boolean restore) {
        // Also runs when only the XP display was modified, so the real XP bar
        // is sent back to the client.
        if (!s.skillMode && !s.xpModified) return;
        // Records whether skill mode was actually on, so the action bar message is skipped when
        // only the XP display is being reset.
        boolean was = s.skillMode;
        s.skillMode = false;
        // With restore false, the real items are not put back, yet the backup is still discarded,
        // both in the session and in persistent data.
        if (restore) restore(p, s.savedHotbar);
        s.savedHotbar = null;
        clearPersisted(p);
        if (s.xpModified) {
            // Sends the server's real experience values to the client, replacing whatever display
            // was shown.
            p.sendExperienceChange(p.getExp(), p.getLevel());
            s.xpModified = false;
        }
        if (was && restore) p.sendActionBar(plugin.msg().raw("skillmode-off"));
    }

    /** Put saved items back, but never overwrite a real item standing in the slot. */
    private void restore(Player p, ItemStack[] saved) {
        // Refills a slot when it is empty, air or a plugin item. A null saved entry clears a pane
        // left there. For example, a pane in slot 2 is replaced by saved[2], while a sword the
        // player moved into slot 1 stays, and saved[1] is not returned by this method.
        if (saved == null) return;
        for (int i = 0; i < SAVED; i++) {
            ItemStack cur = p.getInventory().getItem(i);
            if (cur == null || cur.getType().isAir() || isPluginItem(cur)) {
                p.getInventory().setItem(i, saved[i]);
            }
            // else: a real item stands there; it is kept and the saved one
            // is not put back.
        }
    }

    /**
     * Death handling. The real saved items are returned as loot for the death
     * event to drop, and skill mode ends without restoring the hotbar.
     */
    public List<ItemStack> takeForDeath(Player p, Session s) {
        // Only non-air saved stacks are collected. The inventory itself is not touched here, so
        // the panes still in the slots are left to the caller.
        List<ItemStack> out = new ArrayList<>();
        if (s.savedHotbar != null) {
            for (ItemStack it : s.savedHotbar) {
                if (it != null && !it.getType().isAir()) out.add(it);
            }
        }
        // The session and persisted backups are dropped because the saved items now exist only in
        // the returned list.
        s.savedHotbar = null;
        s.skillMode = false;
        clearPersisted(p);
        return out;
    }

    /**
     * Death with a kept inventory: saved items go back into slots that hold a
     * plugin item or nothing. A saved item whose slot now holds a real item is
     * added to the inventory instead, and whatever does not fit is dropped at
     * the player.
     */
    public void restoreOnKeptDeath(Player p, Session s) {
        // The state is cleared before the null check, so skill mode ends even when there is no
        // backup.
        ItemStack[] saved = s.savedHotbar;
        s.savedHotbar = null;
        s.skillMode = false;
        clearPersisted(p);
        if (saved == null) return;

        for (int i = 0; i < SAVED; i++) {
            ItemStack it = saved[i];
            // A saved null or air entry counts as "nothing to give back".
            boolean real = it != null && !it.getType().isAir();
            ItemStack cur = p.getInventory().getItem(i);
            if (cur == null || cur.getType().isAir() || isPluginItem(cur)) {
                // A pane or empty slot gets its saved item, or is cleared when nothing was saved
                // there, so no pane survives in slots 0–4 that could take a saved item.
                p.getInventory().setItem(i, real ? it : null);
            } else if (real) {
                // Keep the item in the slot, but salvage the saved one rather
                // than destroying it.
                for (ItemStack rest : p.getInventory().addItem(it).values()) {
                    p.getWorld().dropItemNaturally(p.getLocation(), rest);
                }
            }
        }
    }

    // === persisted saved hotbar ==============================================
    // Serialization failures are logged and the save step is skipped; skill
    // mode still works, only recovery from the persisted copy is lost.

    private void persistSaved(Player p, ItemStack[] saved) {
        try {
            ItemStack[] copy = new ItemStack[SAVED];
            for (int i = 0; i < SAVED; i++) {
                // Null entries are written as AIR stacks, and recover turns AIR back into empty
                // slots.
                copy[i] = saved[i] == null ? new ItemStack(Material.AIR) : saved[i];
            }
            // Overwrites any earlier backup under savedKey with the five serialized stacks.
            p.getPersistentDataContainer().set(savedKey, PersistentDataType.BYTE_ARRAY,
                    ItemStack.serializeItemsAsBytes(copy));
        } catch (Throwable t) {
            plugin.getLogger().warning("Could not persist saved hotbar for " + p.getName() + ": " + t);
        }
    }

    private void clearPersisted(Player p) {
        // Called on every path that ends skill mode, so a stale backup is not applied by a later
        // recover.
        p.getPersistentDataContainer().remove(savedKey);
    }

    /** Restore the real hotbar from the persisted save. */
    public void recover(Player p) {
        // When no backup exists, nothing is written back, but the persisted key is still removed
        // and the inventory is still scrubbed.
        byte[] bytes = p.getPersistentDataContainer().get(savedKey, PersistentDataType.BYTE_ARRAY);
        ItemStack[] saved = null;
        if (bytes != null) {
            try {
                // If deserialization fails, saved stays null, so the method falls through to scrub
                // and the panes are still removed.
                saved = ItemStack.deserializeItemsFromBytes(bytes);
            } catch (Throwable t) {
                plugin.getLogger().warning("Saved hotbar of " + p.getName() + " is unreadable: " + t);
            }
        }
        if (saved != null) {
            // Math.min keeps a shorter stored array from causing an out-of-range read.
            for (int i = 0; i < Math.min(SAVED, saved.length); i++) {
                // Only write back where a PANE is still standing — never put
                // real items on top of whatever the player already has.
                ItemStack cur = p.getInventory().getItem(i);
                // An empty slot does not count as a pane here, so a slot the player emptied stays
                // empty.
                if (isPluginItem(cur)) {
                    ItemStack it = saved[i];
                    p.getInventory().setItem(i, it == null || it.getType().isAir() ? null : it);
                }
            }
        }
        // The order matters: the write-back must run before scrub, which removes plugin items in
        // every slot, including weapons or panes the player moved out of slots 0–4.
        clearPersisted(p);
        scrub(p);
    }

    /** Remove any plugin panes or weapons left in the inventory. */
    public void scrub(Player p) {
        // Walks every index up to getSize(), not only the hotbar.
        for (int i = 0; i < p.getInventory().getSize(); i++) {
            if (isPluginItem(p.getInventory().getItem(i))) p.getInventory().setItem(i, null);
        }
    }

    // === per-tick refresh ====================================================

    public void refresh(Player p, Session s, long now) {
        // This is a no-op outside skill mode, so it can be called on every tick without checking
        // first.
        if (!s.skillMode) return;
        PlayerData d = plugin.store().get(p);
        SkillManager sm = plugin.skills();

        for (int i = 0; i < SKILL_SLOTS; i++) {
            // A form may have no active skill for a slot. A null skill still gets a pane, named
            // "Empty slot", and uses "-" as the tier part of its signature.
            Skill sk = Skill.active(s.form, i + 1);
            SkillManager.SlotStatus st = sm.slotStatus(p, s, d, sk, now);
            // The pane is rebuilt only when the status signature or the skill tier changes. For
            // example, with a status signature of "X" and tier 2, the cached string is "X|2", and
            // an identical string on the next tick skips the inventory write.
            String sig = st.signature() + "|" + (sk == null ? "-" : d.tier(sk));
            if (sig.equals(s.paneSig[i])) continue;
            s.paneSig[i] = sig;
            // Written regardless of what the slot holds, which keeps the skill slots under plugin
            // control while the mode is on.
            p.getInventory().setItem(i, skillPane(i + 1, sk, st, d));
        }

        if (hasSignatureWeapon(s.form)) {
            // For example, upgrading from tier 1 to 2 changes "w1" to "w2" and triggers exactly
            // one rebuild.
            int tier = d.tier(weaponSkill(s.form));
            String sig = "w" + tier;
            if (!sig.equals(s.paneSig[WEAPON_SLOT])) {
                // The signature is stored even when a real item blocks the slot and nothing is
                // written, so no retry happens until the tier changes again.
                s.paneSig[WEAPON_SLOT] = sig;
                ItemStack cur = p.getInventory().getItem(WEAPON_SLOT);
                // Only replace an empty slot or a plugin item.
                if (cur == null || isPluginItem(cur)) {
                    p.getInventory().setItem(WEAPON_SLOT, signatureWeapon(s.form, d));
                }
            }
        }

        int fz = sm.frenzy(p);
        int max = sm.frenzyMax();
        // For example, a frenzy of 7 out of 10 gives "f7/10". The gauge is rebuilt whenever either
        // number changes and overwrites slot 4 unconditionally.
        String sig = "f" + fz + "/" + max;
        if (!sig.equals(s.paneSig[FRENZY_SLOT])) {
            s.paneSig[FRENZY_SLOT] = sig;
            p.getInventory().setItem(FRENZY_SLOT, frenzyPane(fz, max, s.form));
        }
    }

    // === panes ===============================================================

    private ItemStack skillPane(int slot, Skill sk, SkillManager.SlotStatus st, PlayerData d) {
        // Material and text color both follow the slot state: green for ready, red for cooldown,
        // gray for locked.
        Material mat = switch (st.state()) {
            case READY -> Material.LIME_STAINED_GLASS_PANE;
            case COOLDOWN -> Material.RED_STAINED_GLASS_PANE;
            case LOCKED -> Material.GRAY_STAINED_GLASS_PANE;
        };
        NamedTextColor color = switch (st.state()) {
            case READY -> NamedTextColor.GREEN;
            case COOLDOWN -> NamedTextColor.RED;
            case LOCKED -> NamedTextColor.DARK_GRAY;
        };

        String name = sk == null ? "Empty slot" : sk.display();
        List<Component> lore = new ArrayList<>();
        lore.add(line("Press " + slot + " to cast", NamedTextColor.GRAY));
        if (sk != null) lore.add(line(st.note(), color));
        if (sk != null) lore.add(line("Tier " + d.tier(sk) + " / 3", NamedTextColor.YELLOW));

        // Cooldown remaining shows as stack size so it reads at a glance.
        int amount = st.state() == SkillManager.State.COOLDOWN
                ? (int) Math.max(1, Math.min(64, Math.ceil(st.remaining()))) : 1;
        // The id is "skill_" plus the key number, such as "skill_2". Glint appears only on a ready
        // ultimate.
        return make(mat, line(name, color), lore, amount, "skill_" + slot, st.state() == SkillManager.State.READY && st.ultimate());
    }

    private ItemStack frenzyPane(int fz, int max, Form form) {
        // The gauge is primed once frenzy reaches the max, so a max of 0 always counts as primed.
        boolean primed = fz >= max;
        List<Component> lore = new ArrayList<>();
        lore.add(line("Fully charged hits build Frenzy.", NamedTextColor.GRAY));
        lore.add(line("Skills spend it when they land.", NamedTextColor.GRAY));
        if (primed) lore.add(line("Full: ultimates are ready", NamedTextColor.GOLD));
        // The stack size mirrors the frenzy count, clamped to 1–64. For example, 0 shows as 1 and
        // 100 shows as 64.
        return make(Material.MAGENTA_STAINED_GLASS_PANE,
                line("Frenzy " + fz + " / " + max, primed ? NamedTextColor.GOLD : NamedTextColor.LIGHT_PURPLE),
                lore, Math.max(1, Math.min(64, fz)), "frenzy", primed);
    }

    // === weapons =============================================================
    // Every weapon explains its effects and the price the form charged for it
    // in the lore, so they are always readable on the item itself.

    public ItemStack signatureWeapon(Form f, PlayerData d) {
        // The default branch builds the Frostblade for FROSTLING and for any other form, including
        // non-monster ones, which is why callers check hasSignatureWeapon first.
        return switch (f) {
            case LYCAN -> claws(d);
            case FIEND -> infernalOrb(d);
            case WRAITH -> shadowDagger(d);
            case DRAUGR -> boneMaul(d);
            case HOLLOW -> soulScythe(d);
            case GHOUL -> venomFang(d);
            default -> frostblade(d);
        };
    }

    /**
     * Flavor text is italic dark gray, unlike line, which turns italics off.
     */
    private static Component flavor(String text) {
        return Component.text(text, NamedTextColor.DARK_GRAY)
                .decoration(TextDecoration.ITALIC, true);
    }

    /** The attribute work shared by every melee weapon: unbreakable + vanilla stats. */
    private void meleeStats(ItemStack it, String idPrefix, double dmg, double speed) {
        // Player base attack damage is 1.0 and base attack speed is 4.0, so these offsets make the
        // totals equal dmg and speed. For example, dmg 7 gives +6 and speed 1.6 gives -2.4. Both
        // modifiers apply only in the main hand.
        it.editMeta(meta -> {
            meta.setUnbreakable(true);
            meta.addAttributeModifier(Attribute.ATTACK_DAMAGE,
                    new AttributeModifier(new NamespacedKey(plugin, idPrefix + "_damage"),
                            dmg - 1.0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
            meta.addAttributeModifier(Attribute.ATTACK_SPEED,
                    new AttributeModifier(new NamespacedKey(plugin, idPrefix + "_speed"),
                            speed - 4.0, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
        });
    }

    private ItemStack frostblade(PlayerData d) {
        int tier = d.tier(Skill.FROSTBORN);
        Tuning t = plugin.tuning();
        double dmg = t.val(Skill.FROSTBORN, "weapon-damage", tier);
        // Attack speed is read with flat, which takes no tier, so only damage and the slow values
        // scale with Frostborn's tier.
        double speed = t.flat(Skill.FROSTBORN, "weapon-attack-speed", 1.6);
        int amp = (int) t.val(Skill.FROSTBORN, "weapon-slow-amplifier", tier);
        double secs = t.val(Skill.FROSTBORN, "weapon-slow-seconds", tier);

        List<Component> lore = new ArrayList<>();
        lore.add(line("Signature weapon", NamedTextColor.DARK_AQUA));
        lore.add(flavor("Forged from a winter that never ended."));
        lore.add(Component.empty());
        lore.add(line(String.format(Locale.ROOT, "%s damage, %.1f attack speed", trim(dmg), speed), NamedTextColor.GRAY));
        // A negative amplifier means no slowness at this tier. Potion levels count from amplifier
        // + 1, so amplifier 0 reads as "Slowness 1". The duration is rounded to whole seconds.
        if (amp >= 0) lore.add(line("Hits apply Slowness " + (amp + 1) + " for " + String.format(Locale.ROOT, "%.0f", secs) + "s", NamedTextColor.AQUA));
        else lore.add(line("Upgrade Frostborn to chill what you hit", NamedTextColor.DARK_GRAY));
        lore.add(line("Tier " + tier + " / 3 (upgrade Frostborn)", NamedTextColor.YELLOW));

        ItemStack it = make(Material.DIAMOND_SWORD, line("Frostblade", NamedTextColor.AQUA), lore, 1, "frostblade", true);
        meleeStats(it, "frostblade", dmg, speed);
        return it;
    }

    private ItemStack claws(PlayerData d) {
        int tier = d.tier(Skill.PACK_INSTINCT);
        Tuning t = plugin.tuning();
        double dmg = t.val(Skill.PACK_INSTINCT, "weapon-damage", tier);
        double speed = t.flat(Skill.PACK_INSTINCT, "weapon-attack-speed", 1.2);
        double bleedSecs = t.val(Skill.PACK_INSTINCT, "weapon-bleed-seconds", tier);
        double perPulse = t.flat(Skill.PACK_INSTINCT, "weapon-bleed-damage", 0.25);
        double every = t.flat(Skill.PACK_INSTINCT, "weapon-bleed-interval-seconds", 1.0);

        List<Component> lore = new ArrayList<>();
        lore.add(line("Signature weapon", NamedTextColor.DARK_RED));
        lore.add(flavor("Worn down by every moon it has hunted under."));
        lore.add(Component.empty());
        lore.add(line(String.format(Locale.ROOT, "%s damage, %.1f attack speed", trim(dmg), speed), NamedTextColor.GRAY));
        // All three bleed numbers pass through trim, so 1.0 prints as "1" and 0.25 stays "0.25".
        lore.add(line(String.format(Locale.ROOT, "Full-charge hits make the target bleed: %s damage every %s s for %s s",
                trim(perPulse), trim(every), trim(bleedSecs)), NamedTextColor.RED));
        lore.add(line("Bleed ignores armor. A new hit refreshes it.", NamedTextColor.DARK_GRAY));
        lore.add(line("Price: Slowness I while you are on fire", NamedTextColor.GOLD));
        lore.add(line("Tier " + tier + " / 3 (upgrade Pack Instinct)", NamedTextColor.YELLOW));

        ItemStack it = make(Material.SHEARS, line("Claws", NamedTextColor.DARK_RED), lore, 1, "claws", true);
        meleeStats(it, "claws", dmg, speed);
        return it;
    }

    private ItemStack shadowDagger(PlayerData d) {
        int tier = d.tier(Skill.VEILWALK);
        Tuning t = plugin.tuning();
        double dmg = t.val(Skill.VEILWALK, "weapon-damage", tier);
        double speed = t.flat(Skill.VEILWALK, "weapon-attack-speed", 2.4);
        double bonus = t.val(Skill.VEILWALK, "backstab-bonus", tier);
        int light = (int) t.val(Skill.VEILWALK, "light-threshold", tier);

        List<Component> lore = new ArrayList<>();
        lore.add(line("Signature weapon", NamedTextColor.GRAY));
        lore.add(flavor("It only cuts what is not looking."));
        lore.add(Component.empty());
        lore.add(line(String.format(Locale.ROOT, "%s damage, %.1f attack speed", trim(dmg), speed), NamedTextColor.GRAY));
        // The bonus is a fraction, so 0.5 reads "+50%". The %% prints a literal percent sign.
        lore.add(line(String.format(Locale.ROOT, "Hits from behind are backstabs: +%.0f%% damage", bonus * 100.0), NamedTextColor.DARK_AQUA));
        lore.add(line("Backstabs build Frenzy and shorten cooldowns.", NamedTextColor.LIGHT_PURPLE));
        lore.add(line("Hits from the front build neither.", NamedTextColor.DARK_GRAY));
        lore.add(line("Price: Slowness in light level " + light + " or higher", NamedTextColor.GOLD));
        lore.add(line("Tier " + tier + " / 3 (upgrade Veilwalk)", NamedTextColor.YELLOW));

        ItemStack it = make(Material.IRON_SWORD, line("Shadow Dagger", NamedTextColor.GRAY), lore, 1, "shadow_dagger", true);
        meleeStats(it, "shadow_dagger", dmg, speed);
        return it;
    }

    private ItemStack boneMaul(PlayerData d) {
        int tier = d.tier(Skill.GRUDGE);
        Tuning t = plugin.tuning();
        double dmg = t.val(Skill.GRUDGE, "weapon-damage", tier);
        double speed = t.flat(Skill.GRUDGE, "weapon-attack-speed", 0.8);
        double frac = t.flat(Skill.GRUDGE, "maul-spend-fraction", 0.25);
        double heal = t.val(Skill.GRUDGE, "maul-heal-per-grudge", tier);

        List<Component> lore = new ArrayList<>();
        lore.add(line("Signature weapon", NamedTextColor.DARK_AQUA));
        lore.add(flavor("Every grudge has a weight. This is how you carry it."));
        lore.add(Component.empty());
        lore.add(line(String.format(Locale.ROOT, "%s damage, %.1f attack speed, heavy knockback", trim(dmg), speed), NamedTextColor.GRAY));
        // The fraction becomes a whole percent, so 0.25 reads "25%".
        lore.add(line(String.format(Locale.ROOT, "Full-charge hits spend %.0f%% of your Grudge as bonus damage", frac * 100.0), NamedTextColor.AQUA));
        // The heal line appears only when this tier's heal value is positive.
        if (heal > 0) lore.add(line("Spent Grudge also heals you", NamedTextColor.GREEN));
        lore.add(line("Slow and plain without any Grudge to spend.", NamedTextColor.DARK_GRAY));
        lore.add(line("Price: natural regeneration is halved", NamedTextColor.GOLD));
        lore.add(line("Tier " + tier + " / 3 (upgrade Grudge)", NamedTextColor.YELLOW));

        ItemStack it = make(Material.STONE_AXE, line("Bone Maul", NamedTextColor.DARK_AQUA), lore, 1, "bone_maul", true);
        meleeStats(it, "bone_maul", dmg, speed);
        return it;
    }

    private ItemStack soulScythe(PlayerData d) {
        int tier = d.tier(Skill.SOULBOUND);
        Tuning t = plugin.tuning();
        double dmg = t.val(Skill.SOULBOUND, "weapon-damage", tier);
        double speed = t.flat(Skill.SOULBOUND, "weapon-attack-speed", 1.4);
        double reach = t.flat(Skill.SOULBOUND, "weapon-reach-bonus", 1.0);
        int cap = (int) t.val(Skill.SOULBOUND, "thrall-cap", tier);

        List<Component> lore = new ArrayList<>();
        lore.add(line("Signature weapon", NamedTextColor.GOLD));
        lore.add(flavor("It does not cut flesh. It cuts what holds the soul in."));
        lore.add(Component.empty());
        lore.add(line(String.format(Locale.ROOT, "%s damage, %.1f attack speed, +%s reach", trim(dmg), speed, trim(reach)), NamedTextColor.GRAY));
        lore.add(line("Every hit sends your Thralls after its target", NamedTextColor.YELLOW));
        lore.add(line("Kills raise Thralls, up to " + cap + " at once", NamedTextColor.WHITE));
        lore.add(line("Price: 3 hearts less health, and enemies turn on your Thralls", NamedTextColor.GOLD));
        lore.add(line("Tier " + tier + " / 3 (upgrade Soulbound)", NamedTextColor.YELLOW));

        ItemStack it = make(Material.NETHERITE_HOE, line("Soul Scythe", NamedTextColor.GOLD), lore, 1, "soul_scythe", true);
        meleeStats(it, "soul_scythe", dmg, speed);
        // The reach modifier is added in a second editMeta after meleeStats, so a positive reach
        // gives the scythe three main-hand modifiers. A reach of zero or less adds none.
        if (reach > 0.0) {
            it.editMeta(meta -> meta.addAttributeModifier(Attribute.ENTITY_INTERACTION_RANGE,
                    new AttributeModifier(new NamespacedKey(plugin, "soul_scythe_reach"),
                            reach, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND)));
        }
        return it;
    }

    private ItemStack venomFang(PlayerData d) {
        int tier = d.tier(Skill.CONTAGION);
        Tuning t = plugin.tuning();
        double dmg = t.val(Skill.CONTAGION, "weapon-damage", tier);
        double speed = t.flat(Skill.CONTAGION, "weapon-attack-speed", 1.4);
        int stacks = (int) t.val(Skill.CONTAGION, "fang-stacks", tier);
        double venomSecs = t.val(Skill.CONTAGION, "venom-seconds", tier);
        int cap = (int) t.val(Skill.CONTAGION, "stack-cap", tier);

        List<Component> lore = new ArrayList<>();
        lore.add(line("Signature weapon", NamedTextColor.DARK_GREEN));
        lore.add(flavor("A little rot goes a long way. Give it time."));
        lore.add(Component.empty());
        lore.add(line(String.format(Locale.ROOT, "%s damage, %.1f attack speed", trim(dmg), speed), NamedTextColor.GRAY));
        // One stack reads "stack" and any other count reads "stacks".
        lore.add(line("Full-charge hits add " + stacks + " Venom stack" + (stacks == 1 ? "" : "s")
                + " (cap " + cap + ", lasts " + trim(venomSecs) + " s)", NamedTextColor.GREEN));
        lore.add(line("Venom ticks faster and hits harder the longer it stays on.", NamedTextColor.DARK_GRAY));
        lore.add(line("Weak at the start of a fight. Do not expect a burst.", NamedTextColor.DARK_GRAY));
        lore.add(line("Price: you cannot drink potions or milk, or eat anything but rotten food", NamedTextColor.GOLD));
        lore.add(line("Tier " + tier + " / 3 (upgrade Contagion)", NamedTextColor.YELLOW));

        ItemStack it = make(Material.GOLDEN_SWORD, line("Venom Fang", NamedTextColor.GREEN), lore, 1, "venom_fang", true);
        meleeStats(it, "venom_fang", dmg, speed);
        return it;
    }

    private ItemStack infernalOrb(PlayerData d) {
        int tier = d.tier(Skill.SOUL_SIPHON);
        Tuning t = plugin.tuning();
        double dmg = t.val(Skill.SOUL_SIPHON, "orb-damage", tier);
        double cd = t.flat(Skill.SOUL_SIPHON, "orb-cooldown", 1.7);
        // Ignite time is stored in ticks and shown in seconds at 20 ticks per second, so 60 ticks
        // reads "3".
        double burn = t.val(Skill.SOUL_SIPHON, "orb-ignite-ticks", tier) / 20.0;

        List<Component> lore = new ArrayList<>();
        lore.add(line("Signature weapon", NamedTextColor.DARK_PURPLE));
        lore.add(flavor("A coal from the pit, still hungry."));
        lore.add(Component.empty());
        lore.add(line("Right click: shoot a bolt of fire", NamedTextColor.GOLD));
        lore.add(line(String.format(Locale.ROOT, "%s damage, sets the target ablaze for %s s", trim(dmg), trim(burn)), NamedTextColor.GRAY));
        lore.add(line("Each bolt that lands builds Frenzy", NamedTextColor.LIGHT_PURPLE));
        lore.add(line(String.format(Locale.ROOT, "Cooldown %s s. Never breaks or burns blocks.", trim(cd)), NamedTextColor.DARK_GRAY));
        lore.add(line("Tier " + tier + " / 3 (upgrade Soul Siphon)", NamedTextColor.YELLOW));

        // Unlike the melee weapons, the orb gets no meleeStats, so it carries no attribute
        // modifiers and is not made unbreakable.
        return make(Material.FIRE_CHARGE, line("Infernal Orb", NamedTextColor.GOLD), lore, 1, "infernal_orb", true);
    }

    /** "10" / "2.5" — whole numbers lose the ".0" so damage reads cleanly. */
    private static String trim(double v) {
        // Whole values print without decimals. Other values are printed to two places, then
        // trailing zeros and a trailing dot are stripped. For example, 2.5 gives "2.50" and then
        // "2.5", and 2.999 rounds to "3.00" and then "3". Locale.ROOT guarantees the dot that the
        // regexes expect.
        return v == Math.rint(v) ? String.format(Locale.ROOT, "%.0f", v)
                : String.format(Locale.ROOT, "%.2f", v).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    // === building ============================================================

    private static Component line(String text, NamedTextColor color) {
        // Item names and lore render italic by default, so italics are switched off explicitly.
        return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
    }

    private ItemStack make(Material m, Component name, List<Component> lore, int amount, String id, boolean glow) {
        // The amount is floored at 1, so a stack is never empty.
        ItemStack it = new ItemStack(m, Math.max(1, amount));
        it.editMeta(meta -> {
            meta.displayName(name);
            meta.lore(lore);
            if (glow) meta.setEnchantmentGlintOverride(true);
            // Every stack built here is tagged with its id, which is what isPluginItem and the
            // weapon checks read.
            meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, id);
        });
        return it;
    }
}
