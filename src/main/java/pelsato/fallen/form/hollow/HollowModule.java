/*
 * Connects the Hollow form to the form framework. start creates one HollowManager, registers the
 * three Hollow skills with it in the given map, and starts its timer. abort and hudLine forward to
 * that manager, so start must run first. A melee hit with the soul scythe turns the owner's
 * thralls onto the struck target.
 */
package pelsato.fallen.form.hollow;

import java.util.Map;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.form.FormModule;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/** Form module of the Hollow: registers its skills and drives the thrall manager. */
public final class HollowModule implements FormModule {

    private final FallenPlugin plugin;
    /**
     * Stays null until start runs.
     */
    private HollowManager hollow;

    public HollowModule(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null if called before start.
     */
    public HollowManager manager() {
        return hollow;
    }

    @Override
    public Form form() {
        return Form.HOLLOW;
    }

    @Override
    public void start(Map<Skill, ActiveSkill> skills) {
        // All three skills share this one manager, so marks from Bone Spear and thralls from
        // Legion feed the same tracking.
        hollow = new HollowManager(plugin);
        skills.put(Skill.BONE_SPEAR, new BoneSpearSkill(plugin, hollow));
        skills.put(Skill.SOUL_HARVEST, new SoulHarvestSkill(plugin, hollow));
        skills.put(Skill.LEGION, new LegionSkill(plugin, hollow));
        hollow.start();
    }

    @Override
    public void abort(Player p, Session s) {
        hollow.abort(p, s);
    }

    @Override
    public Component hudLine(Player p, Session s, long now) {
        return hollow.hudLine(p, s, now);
    }

    /**
     * The charge values are ignored here; the only condition is a soul scythe in the main hand.
     */
    @Override
    public void onMeleeHit(Player p, Session s, LivingEntity target,
            EntityDamageByEntityEvent e, double charge, double fullCharge) {
        // a scythe hit turns the thralls onto the struck target
        if (plugin.hotbar().isSoulScythe(p.getInventory().getItemInMainHand()))
            hollow.focus(p, target);
    }
}
