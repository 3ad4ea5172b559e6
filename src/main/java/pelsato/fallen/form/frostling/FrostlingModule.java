package pelsato.fallen.form.frostling;

import java.util.Map;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.form.FormModule;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;

/**
 * The Frostling: registers the Ice Dust / Glacial Pulse / Winter Storm skills and routes
 * Frostblade melee hits to the passives.
 */
public final class FrostlingModule implements FormModule {

    private final FallenPlugin plugin;
    private WinterStormSkill winterStorm; // held so abort() can stop the storm loop + clear its state

    public FrostlingModule(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public Form form() {
        return Form.FROSTLING;
    }

    @Override
    public void start(Map<Skill, ActiveSkill> skills) {
        FrostEffects frost = new FrostEffects(plugin);
        // All three skills share one FrostEffects, so they share one set of paused mobs.
        winterStorm = new WinterStormSkill(plugin, frost);
        skills.put(Skill.ICEDUST, new IcedustSkill(plugin, frost));
        skills.put(Skill.GLACIAL_PULSE, new GlacialPulseSkill(plugin, frost));
        skills.put(Skill.WINTER_STORM, winterStorm);
    }

    @Override
    public void abort(Player p, Session s) {
        // Only Winter Storm needs stopping here. The delayed tasks of the other skills check
        // online and dead status themselves.
        winterStorm.abort(p); // Winter Storm runs a repeating task — stop it now
    }

    @Override
    public void onMeleeHit(Player p, Session s, LivingEntity target, EntityDamageByEntityEvent e, double charge, double fullCharge) {
        // Frostblade on-hit effects
        if (plugin.hotbar().isFrostblade(p.getInventory().getItemInMainHand()))
            plugin.passives().frostbladeHit(p, target);
    }
}
