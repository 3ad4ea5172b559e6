package pelsato.fallen.form.draugr;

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
import org.bukkit.inventory.ItemStack;

/**
 * The Draugr form. The module's jobs are: register the three Draugr skills, hand the
 * {@link DraugrManager} to those skills once it exists, forward abort, kill and full-charge bone maul
 * hits to the manager, and surface the grudge line for the HUD.
 */
public final class DraugrModule implements FormModule {
    private final FallenPlugin plugin;
    private DraugrManager draugr;

    public DraugrModule(FallenPlugin plugin) { this.plugin = plugin; }

    /** The Draugr manager. Null until {@link #start} runs. */
    public DraugrManager manager() { return draugr; }

    @Override
    public Form form() { return Form.DRAUGR; }

    @Override
    public void start(Map<Skill, ActiveSkill> skills) {
        // The manager is built before the skills so each one gets the live instance. It starts
        // only after all three are registered.
        draugr = new DraugrManager(plugin);
        skills.put(Skill.BONEWALL, new BonewallSkill(plugin, draugr));
        skills.put(Skill.GRAVE_SLAM, new GraveSlamSkill(plugin, draugr));
        skills.put(Skill.RECKONING, new ReckoningSkill(plugin, draugr));
        draugr.start();
    }

    /**
     * This, onKillPost and hudLine dereference the manager, so they assume start has already run.
     */
    @Override
    public void abort(Player p, Session s) { draugr.abort(p, s); }

    @Override
    public boolean onKillPost(Player killer, Session s, long now, boolean wasMarked) {
        draugr.onKill(killer, s);
        // Always returns false. The kill is only forwarded to the manager.
        return false;
    }

    @Override
    public Component hudLine(Player p, Session s, long now) {
        return draugr.hudLine(s, now);
    }

    @Override
    public void onMeleeHit(Player p, Session s, LivingEntity target, EntityDamageByEntityEvent e,
                           double charge, double fullCharge) {
        ItemStack hand = p.getInventory().getItemInMainHand();
        // Only a swing at or above full charge with the bone maul in the main hand reaches the
        // manager. Weaker swings and other items do nothing here.
        if (charge >= fullCharge && plugin.hotbar().isBoneMaul(hand)) draugr.maulHit(p, s, target, e);
    }
}
