/*
 * Essence is granted through award, which fires a cancellable EssenceEarnEvent and credits only
 * the amount listeners leave. That amount is added to the player's per-form balance and running
 * totals. It is written to the player's data container on every award, while the disk flush
 * happens at most once per configured interval, timed by a field on the player's Session. onKill
 * checks whether the victim qualifies, always counts the kill, then rolls chance and amount from
 * global or per-type config before handing off to award.
 */
package pelsato.fallen.core;

import java.util.concurrent.ThreadLocalRandom;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.api.BannerZoneProvider;
import pelsato.fallen.api.EssenceEarnEvent;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

/** Awards form-specific Essence, e.g. from kills. The kill reward table is read from
 *  config at call time. */
public final class EssenceService {

    private final FallenPlugin plugin;

    public EssenceService(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    public void award(Player p, int amount, String reason) {
        // Non-positive amounts and players without an active form return before any event fires,
        // so the session read below belongs to an active player.
        if (amount <= 0 || !plugin.forms().isActive(p)) return;
        Session s = plugin.forms().peek(p);
        Form f = s.form;
        EssenceEarnEvent ev = new EssenceEarnEvent(p, f, amount, reason);
        Bukkit.getPluginManager().callEvent(ev);
        // Listeners may cancel or change the amount, so the credited value n comes from the event,
        // not the argument.
        if (ev.isCancelled() || ev.getAmount() <= 0) return;
        int n = ev.getAmount();

        PlayerData d = plugin.store().get(p);
        d.addEssence(f, n);
        d.lifetimeEssence += n;
        d.nightEssence += n;
        d.windowClosed = true;

        // Save to playerdata immediately, but throttle the disk write.
        persist(p, s);

        // The notification goes to the action bar unless the skill HUD is showing.
        Component text = plugin.msg().raw("essence-gain", Msg.n("n", n));
        s.actionText = text;
        // The text and a 2500 ms expiry are recorded on the session even when the skill HUD hides
        // the action bar.
        s.actionUntil = System.currentTimeMillis() + 2500L;
        if (!plugin.skills().hudShowing(s)) p.sendActionBar(text);
        p.playSound(p.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.5f, 1.5f);
    }

    private void persist(Player p, Session s) {
        plugin.store().save(p); // PDC write
        long now = System.currentTimeMillis();
        // Seconds become milliseconds, so the default of 30 gives 30000.
        long every = plugin.getConfig().getLong("essence.disk-save-interval-seconds", 30L) * 1000L;
        // A negative interval disables disk flushes. Zero flushes on every award, since now minus
        // the last flush is always at least 0.
        if (every < 0) return; // disabled
        // With a 30000 ms interval and a last flush at 10000, an award at 35000 skips the flush
        // and one at 40000 performs it.
        if (now - s.lastDiskSaveMs >= every) {
            s.lastDiskSaveMs = now;
            p.saveData(); // flush the player data to disk
        }
    }

    public void onKill(Player killer, LivingEntity victim) {
        if (!plugin.forms().isActive(killer)) return;
        if (!(victim instanceof Enemy)) return;

        // Imps and entities flagged as no-essence grant nothing.
        if (plugin.targeting().isImp(victim)) return;
        if (plugin.targeting().noEssence(victim)) return;

        PlayerData d = plugin.store().get(killer);
        // The kill counters rise before the chance roll, so kills count even when no Essence
        // drops.
        d.nightKills++;
        d.lifetimeKills++;

        double chance = plugin.getConfig().getDouble("essence.chance", 0.35);
        int min = plugin.getConfig().getInt("essence.min", 1);
        int max = plugin.getConfig().getInt("essence.max", 3);
        ConfigurationSection over = plugin.getConfig()
                .getConfigurationSection("essence.types." + victim.getType().getKey().getKey());
        if (over != null) {
            chance = over.getDouble("chance", chance);
            min = over.getInt("min", min);
            max = over.getInt("max", max);
        }

        ThreadLocalRandom r = ThreadLocalRandom.current();
        // With chance 0.35 a roll of 0.5 returns, so roughly 35% of kills pay out.
        if (r.nextDouble() > chance) return;
        // The bound max + 1 makes max inclusive, so min 1 and max 3 give 1 to 3. The min >= max
        // branch avoids nextInt rejecting an empty range.
        int amount = min >= max ? min : r.nextInt(min, max + 1);

        // Banner Zone bonus — only when a provider is registered and the killer stands in a zone.
        BannerZoneProvider bz = plugin.api().bannerZones();
        if (bz != null && bz.isInBannerZone(killer)) {
            // Rounding is half-up, so 3 × 1.5 = 4.5 becomes 5.
            amount = (int) Math.round(amount * plugin.getConfig().getDouble("essence.banner-zone-multiplier", 1.5));
        }

        // If the amount ends at 0 or below, award discards it.
        award(killer, amount, "kill:" + victim.getType().getKey().getKey());
    }

    public boolean ignoredSpawnReason(String reason) {
        // Matching is exact and case-sensitive, and an empty or absent list ignores nothing.
        return plugin.getConfig().getStringList("essence.ignore-spawn-reasons").contains(reason);
    }
}
