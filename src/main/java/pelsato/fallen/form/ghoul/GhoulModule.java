/*
 * Sets up the Ghoul form: start creates one VenomManager, gives the same instance to the three
 * active skills it registers, and keeps the blight skill for later use. abort sends the player to
 * the blight skill and then to the venom state, the HUD line comes from the venom manager, and
 * fully charged melee hits with the venom fang reach VenomManager.fangHit. venom and blight stay
 * null until start runs, so start must be called before the other hooks.
 */
package pelsato.fallen.form.ghoul;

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

public final class GhoulModule implements FormModule {

    private final FallenPlugin plugin;
    private VenomManager venom;
    private BlightSkill blight;

    public GhoulModule(FallenPlugin plugin) { this.plugin = plugin; }

    public VenomManager venom() { return venom; }

    @Override public Form form() { return Form.GHOUL; }

    @Override
    public void start(Map<Skill, ActiveSkill> skills) {
        venom = new VenomManager(plugin);
        blight = new BlightSkill(plugin, venom);
        skills.put(Skill.TOXIC_VIAL, new ToxicVialSkill(plugin, venom));
        skills.put(Skill.PESTILENCE, new PestilenceSkill(plugin, venom));
        skills.put(Skill.BLIGHT, blight);
    }

    @Override
    public void abort(Player p, Session s) {
        // Cancels the aura timer first, then lets the venom manager clear its part of the player's
        // state.
        blight.abort(p);
        venom.abort(p, s);
    }

    @Override
    public Component hudLine(Player p, Session s, long now) {
        return venom.hudLine(p, s, now);
    }

    @Override
    public void onMeleeHit(Player p, Session s, LivingEntity target, EntityDamageByEntityEvent e,
                           double charge, double fullCharge) {
        // Only a hit at full charge with the venom fang item in the main hand applies the fang's
        // venom.
        if (charge >= fullCharge && plugin.hotbar().isVenomFang(p.getInventory().getItemInMainHand())) {
            venom.fangHit(p, target);
        }
    }
}
