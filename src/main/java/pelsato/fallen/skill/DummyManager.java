/*
 * Spawns training dummies as armour stands tagged under a plugin key, and removes the tagged ones
 * found near a point. It also records which skills each player has landed on a dummy. On each
 * dummy hit, notifyHit adds the skill to the player's set and rebuilds a checklist of the active
 * skills for the relevant form. The checklist goes to the player's session for the HUD, or
 * straight to the action bar. The milestone is granted on the hit that completes that checklist.
 * Progress is kept in memory by player UUID, and this class never removes entries.
 */
package pelsato.fallen.skill;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

/** Training dummies and per-player skill checklist tracking. */
public final class DummyManager {

    private final FallenPlugin plugin;
    /**
     * Marker key; a dummy is any entity holding a BYTE value under it, and Targeting relies on
     * isDummy to let dummies count as targets.
     */
    private final NamespacedKey key;
    /**
     * Skills each player has landed on a dummy; the EnumSet ignores repeat hits, and sets are
     * created lazily on the first hit.
     */
    private final Map<UUID, EnumSet<Skill>> progress = new HashMap<>();

    public DummyManager(FallenPlugin plugin) {
        this.plugin = plugin;
        this.key = new NamespacedKey(plugin, "dummy");
    }

    public boolean isDummy(Entity e) {
        // Only the presence of a BYTE entry matters; the stored value is never read.
        return e.getPersistentDataContainer().has(key, PersistentDataType.BYTE);
    }

    public void spawn(Location loc) {
        // Setup runs inside the spawn callback, so the stand is already tagged and configured when
        // it enters the world.
        loc.getWorld().spawn(loc, ArmorStand.class, s -> {
            s.setArms(true);
            s.setBasePlate(false);
            s.setGravity(false);
            s.setPersistent(true);
            // Invulnerable so skill hits never destroy it, and with gravity off and persistence on
            // it stays where it was placed across reloads.
            s.setInvulnerable(true);
            s.customName(Component.text("Training Dummy", NamedTextColor.GOLD));
            s.setCustomNameVisible(true);
            s.getEquipment().setChestplate(new ItemStack(Material.LEATHER_CHESTPLATE));
            s.getPersistentDataContainer().set(key, PersistentDataType.BYTE, (byte) 1);
        });
    }

    public int removeNear(Location loc, double r) {
        int n = 0;
        // The search is a box, not a sphere: r = 5 covers a 10-block cube around loc, so corner
        // entities up to about 8.7 blocks away are removed too.
        for (Entity e : loc.getWorld().getNearbyEntities(loc, r, r, r)) {
            if (isDummy(e)) { e.remove(); n++; }
        }
        return n;
    }

    /** Called on dummy hit. Shows the skill checklist; grants the training milestone once all are done. */
    public void notifyHit(Player p, Skill hit) {
        EnumSet<Skill> done = progress.computeIfAbsent(p.getUniqueId(), u -> EnumSet.noneOf(Skill.class));
        // True only the first time this skill lands, so re-hitting a finished checklist never
        // grants the milestone again.
        boolean fresh = done.add(hit);
        // Particles above the targeted entity, or above the player if nothing is targeted.
        Entity looked = p.getTargetEntity(20);
        Location at = looked != null ? looked.getLocation().add(0, 2.0, 0)
                : p.getLocation().add(0, 2.0, 0);
        p.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, at, 8, 0.3, 0.3, 0.3, 0);

        TextComponent.Builder b = Component.text();
        b.append(Component.text("Training  ", NamedTextColor.GOLD));
        int total = 0, got = 0;
        Session cur = plugin.forms().peek(p);
        // The checklist follows the player's current monster form; in no session or human form, it
        // uses the form that owns the skill just landed.
        Form shown = (cur != null && cur.form.isMonster()) ? cur.form : hit.form();
        for (Skill s : Skill.forForm(shown)) {
            // Passive skills never count, and ultimates count only when dummies.count-ultimates is
            // true; for example, 5 skills with 1 passive and 1 ultimate give total 3 by default.
            if (!s.isActive() || (plugin.skills().isUltimate(s) && !plugin.getConfig().getBoolean("dummies.count-ultimates", false))) continue;
            total++;
            boolean landed = done.contains(s);
            if (landed) got++;
            b.append(Component.text((landed ? "✔ " : "✘ ") + s.display() + "  ",
                    landed ? NamedTextColor.GREEN : NamedTextColor.DARK_GRAY));
        }
        Component msg = b.build();
        Session sess = plugin.forms().peek(p);
        // The message is parked on the session for 3000 ms so the skill HUD can show it; the
        // action bar is sent directly only when there is no session or the HUD is not showing.
        if (sess != null) { sess.actionText = msg; sess.actionUntil = System.currentTimeMillis() + 3000L; }
        if (sess == null || !plugin.skills().hudShowing(sess)) p.sendActionBar(msg);

        // Both conditions are needed: with 4 counted skills and 3 done, landing the fourth makes
        // got 4 = total on a fresh hit.
        if (fresh && got == total) plugin.milestones().grant(p, "training_complete");
    }
}
