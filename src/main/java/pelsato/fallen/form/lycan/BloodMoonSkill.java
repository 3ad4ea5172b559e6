package pelsato.fallen.form.lycan;

import java.time.Duration;
import java.util.Locale;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Msg;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import pelsato.fallen.skill.ActiveSkill;
import pelsato.fallen.skill.FrenzyTicket;
import pelsato.fallen.skill.Telegraph;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;

/** Blood Moon: a timed momentum window — kills extend it up to a cap and feed Frenzy. */
public final class BloodMoonSkill implements ActiveSkill {

    private static final Skill SK = Skill.BLOOD_MOON;
    private static final Color BLOOD = Color.fromRGB(0xAA, 0x0A, 0x0A);
    private final FallenPlugin plugin;

    public BloodMoonSkill(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /** Whether the player's Blood Moon is currently active. */
    public boolean active(Session s) {
        // An ended Blood Moon sets this to 0, which is always in the past.
        return s != null && s.bloodMoonUntil > System.currentTimeMillis();
    }

    /** Claw damage multiplier while Blood Moon is active, 1.0 otherwise. */
    public double clawMultiplier(Session s) {
        return active(s) ? plugin.tuning().flat(SK, "claw-multiplier", 1.5) : 1.0;
    }

    /**
     * Blood Moon lifesteal ratio for the current branch. Branch A replaces the base ratio with its own.
     */
    public double lifesteal(Player p, Session s) {
        if (!active(s)) return 0;
        PlayerData d = plugin.store().get(p);
        int tier = d.tier(SK);
        // Branch A replaces the base ratio; it is not added on top. With the defaults this gives
        // 0.35 instead of 0.20.
        if (tier >= 2 && d.choice(SK) == 1) return plugin.tuning().flat(SK, "lifesteal-branch-a", 0.35);
        return plugin.tuning().flat(SK, "lifesteal", 0.20);
    }

    @Override
    public void cast(Player player, PlayerData data, int tier, int choice, FrenzyTicket ticket) {
        Session s = plugin.forms().peek(player);
        if (s == null) return;
        Tuning T = plugin.tuning();

        // Commit the Frenzy ticket and refill the charge on cast.
        ticket.commit();
        plugin.skills().grantFullCharge(player);

        long now = System.currentTimeMillis();
        // A duration of 25 s against a 20 s cap gives an end time of now plus 20000 ms.
        long durMs = (long) (T.val(SK, "duration-seconds", tier) * 1000);
        long capMs = (long) (T.flat(SK, "max-duration-seconds", 20) * 1000);
        s.bloodMoonUntil = now + Math.min(durMs, capMs);
        // This is a hard ceiling for the whole window. Kill extensions in onKill() never push past
        // it.
        s.bloodMoonMaxUntil = now + capMs;
        // Reset the momentum counters so this Blood Moon starts from zero.
        s.bloodMoonKills = 0;
        s.rendCount = 0;
        s.exhaustedUntil = 0;

        plugin.passives().applyBloodMoon(player);
        // The cooldown stays held until end() releases it.
        plugin.skills().holdCooldown(player, SK);
        // Blood Moon clears slowness and weakness.
        player.removePotionEffect(PotionEffectType.SLOWNESS);
        player.removePotionEffect(PotionEffectType.WEAKNESS);

        // Roar + ignition + title.
        World w = player.getWorld();
        Location at = player.getLocation();
        w.playSound(at, Sound.ENTITY_WOLF_AMBIENT, 2.5F, 0.6F);
        w.playSound(at, Sound.ENTITY_RAVAGER_ROAR, 1.5F, 0.7F);
        w.spawnParticle(Particle.DUST, at.clone().add(0, 1, 0), 80, 0.8, 1.0, 0.8, 0, new Particle.DustOptions(BLOOD, 1.8F));
        w.spawnParticle(Particle.CRIT, at.clone().add(0, 1, 0), 40, 0.8, 1.0, 0.8, 0.4);
        player.showTitle(Title.title(Component.text("BLOOD MOON", NamedTextColor.DARK_RED),
                Component.text("The hunt is on", NamedTextColor.RED),
                Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(900), Duration.ofMillis(400))));

        // Duration timer + red FX, ends naturally or if Lycan is abandoned.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                Session cur = plugin.forms().peek(player);
                // A different session means this timer no longer drives the window, so it stops
                // without calling end().
                if (!player.isOnline() || cur != s) {
                    cancel();
                    return;
                }
                if (cur.bloodMoonUntil == 0) {
                    cancel();   // already ended elsewhere
                    return;
                }
                long now = System.currentTimeMillis();
                // Leaving Lycan, dying or losing form effects ends the window early, and no
                // exhaustion is applied.
                if (player.isDead() || !cur.effectsApplied || cur.form != Form.LYCAN) {
                    end(player, cur, false);
                    cancel();
                    return;
                }
                if (now >= cur.bloodMoonUntil) {
                    end(player, cur, true);
                    cancel();
                    return;
                }
                // keep down the slow/weak effects Blood Moon melts away
                player.removePotionEffect(PotionEffectType.SLOWNESS);
                player.removePotionEffect(PotionEffectType.WEAKNESS);
                World w2 = player.getWorld();
                Location at = player.getLocation();
                // Particles run every 4 ticks; the ring and the timer run every 20 ticks, about
                // once a second.
                if (ticks % 4 == 0) {
                    w2.spawnParticle(Particle.DUST, at.clone().add(0, 1.2, 0), 6, 0.5, 0.9, 0.5, 0, new Particle.DustOptions(BLOOD, 1.4F));
                }
                if (ticks % 20 == 0) {
                    Telegraph.ring(at, 1.6, BLOOD, 1.5F);
                    // Timer in the action bar, only when no HUD is showing it.
                    if (!plugin.skills().hudShowing(cur)) {
                        // %.0f rounds half up, so 7.4 s shows as 7 and 7.5 s shows as 8.
                        // Locale.ROOT keeps the number format independent of the server locale.
                        double left = Math.max(0, (cur.bloodMoonUntil - now) / 1000.0);
                        player.sendActionBar(plugin.msg().raw("blood-moon-timer",
                                Msg.t("time", String.format(Locale.ROOT, "%.0f", left))));
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /** Each kill during Blood Moon: extend the window, pitch-rise the audio, optional branch-B refund. */
    public void onKill(Player player, Session s) {
        Tuning T = plugin.tuning();
        PlayerData d = plugin.store().get(player);
        int tier = d.tier(SK);
        int choice = d.choice(SK);

        long ext = (long) (T.flat(SK, "kill-extend-seconds", 2) * 1000);
        // With the end at now+19 s, the cap at now+20 s and a 2 s extension, the end becomes
        // now+20 s.
        s.bloodMoonUntil = Math.min(s.bloodMoonMaxUntil, s.bloodMoonUntil + ext);
        s.bloodMoonKills++;
        // Kill confirmation: pitch rises with each kill of this Blood Moon.
        float pitch = Math.min(2.0F, 0.8F + 0.1F * s.bloodMoonKills);
        player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8F, pitch);

        if (tier >= 2 && choice == 2) {
            double sec = T.flat(SK, "kill-cooldown-refund-seconds", 1);
            plugin.skills().reduceCooldown(player, Skill.POUNCE, sec);
            plugin.skills().reduceCooldown(player, Skill.HOWL, sec);
        }
        // The tuned value is truncated to an int, and a value of 0 or less grants no Frenzy.
        int kf = (int) T.val(SK, "kill-frenzy", tier);
        if (kf > 0) plugin.skills().addFrenzy(player, kf);
    }

    /** End Blood Moon: clear the window, release the held cooldown, and on a natural end apply exhaustion. */
    public void end(Player player, Session s, boolean natural) {
        // This runs before the guard, so the passive is removed even when the window has already
        // ended or there is no session.
        plugin.passives().removeBloodMoon(player);
        if (s == null || s.bloodMoonUntil == 0) return;
        // Clear first so this can't run twice.
        s.bloodMoonUntil = 0;
        s.bloodMoonMaxUntil = 0;
        // Restart the gorge timer from the end of Blood Moon.
        s.gorgeAt = System.currentTimeMillis();
        // For an offline player the window is cleared, but the held cooldown is not released and
        // no exhaustion is applied.
        if (!player.isOnline()) return;

        // Release the cooldown held during Blood Moon.
        plugin.skills().releaseHold(player, s, SK);

        if (natural && !player.isDead()) {
            PlayerData d = plugin.store().get(player);
            // Exhaustion length scales with the Blood Moon tier (0 disables it).
            double pen = plugin.tuning().val(SK, "exhaustion-seconds", d.tier(SK));
            World w = player.getWorld();
            w.playSound(player.getLocation(), Sound.ENTITY_WOLF_WHINE, 1.2F, 0.6F);
            w.spawnParticle(Particle.SMOKE, player.getLocation().add(0, 1, 0), 25, 0.5, 0.8, 0.5, 0.02);
            if (pen > 0) {
                int ticks = (int) (pen * 20);
                s.exhaustedUntil = System.currentTimeMillis() + (long) (pen * 1000);
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, ticks, 0, false, true, true));
                player.sendActionBar(plugin.msg().raw("blood-moon-exhausted"));
            } else {
                player.sendActionBar(plugin.msg().raw("blood-moon-ended"));
            }
        }
    }
}
