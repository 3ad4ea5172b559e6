/*
 * Puts Alice in Wraith form on a running server and checks each skill against zombies spawned at y
 * 64. The assertions rest on worked numbers: a zombie starts at 20 health, and a backstab deals
 * base damage times 1.5. Short sleeps between casts get past the 250 ms global cooldown, and ticks
 * after a cast let delayed strikes and periodic checks take effect.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.core.Session;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import standin.StandinPlayer;

/** The Wraith: Veilwalk, the Shadow Dagger, Shadowstep, Hollow Cloak and Eclipse against mobs. */
class WraithSkillsTest {

    /** Alice, a Wraith at night (no light slowness) in skill mode, every Wraith skill at the tier and branch. */
    private static StandinPlayer wraith(TestServer t, int tier, int choice) {
        // Night is set before the form is taken, so the form starts out of the light.
        t.line("time 14000");
        return t.inSkillMode("Alice", Form.WRAITH, tier, choice);
    }

    private static Session session(TestServer t, Player p) { return t.plugin().forms().peek(p); }

    /**
     * Turns the entity to face along the vector from it to the player, so her next hit lands from
     * the front.
     */
    private static void faceTowards(LivingEntity e, Player p) {
        e.teleport(e.getLocation().setDirection(p.getLocation().subtract(e.getLocation()).toVector()));
    }

    @Test
    void veilwalkHidesBeyondTheNoticeRangeAndSlowsInLight(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = t.join("Alice");
            t.line("/forms admin setform Alice wraith");
            // Forty ticks let the periodic light check apply.
            t.ticks(40);
            // Sky light 15 by day, threshold 12.
            assertTrue(p.hasPotionEffect(PotionEffectType.SLOWNESS));
            assertEquals(0.4, p.getAttribute(Attribute.SNEAKING_SPEED).getValue(), 1e-9);
            t.line("time 14000");
            t.ticks(40);
            assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS));
            // Notice range 12, 7.2 while sneaking; the mobs' own follow range is 16.
            Mob far = t.mobAt("zombie", 0.5, 14.5);
            Mob near = t.mobAt("zombie", 0.5, -9.5);
            t.line("Alice sneak on");
            t.ticks(20);
            // Seen from her start at z 0.5, the near zombie is 10 blocks off. That is inside the
            // 12-block range but beyond 7.2, so sneaking keeps her unnoticed until she stands.
            assertNull(near.getTarget());
            t.line("Alice sneak off");
            t.ticks(20);
            assertEquals(p, near.getTarget());
            assertNull(far.getTarget());
            // With awareness off the zombie cannot retarget her by itself, so moving 13 blocks
            // away, past the notice range, must be what clears its target.
            near.setAware(false);
            t.line("Alice tp 0.5 64 " + (near.getLocation().getZ() + 13));
            t.ticks(20);
            assertNull(near.getTarget());
        }
    }

    @Test
    void aDaggerHitFromBehindIsABackstabAndOnlyItBuildsFrenzy(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = wraith(t, 0, 0);
            Mob z = t.mobAt("zombie", 0.5, 14.5);   // faces +Z, away from her
            t.line("Alice tp 0.5 64 12.5");
            // From behind, 4 base damage times 1.5 takes the zombie from 20 down to 14 and gives 2
            // Frenzy.
            p.attack(z);
            assertEquals(14.0, z.getHealth(), 1e-9);   // 4 x 1.5
            assertEquals(2, t.plugin().skills().frenzy(p));
            // 450 ms clears the weak-swing window, so the next hit lands in full.
            Thread.sleep(450);
            t.ticks(10);
            z.teleport(new Location(p.getWorld(), 0.5, 64, 14.5));
            faceTowards(z, p);
            // Faced toward her, the hit deals a plain 4 (14 to 10), and Frenzy stays at 2.
            p.attack(z);
            assertEquals(10.0, z.getHealth(), 1e-9);
            assertEquals(2, t.plugin().skills().frenzy(p));
        }
    }

    @Test
    void shadowstepLandsBehindTheAimedMobAndOpensABackstabWindow(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = wraith(t, 0, 0);
            // Looking straight down leaves no landing spot, so the charge is refunded.
            t.line("Alice look 0 90");
            t.line("Alice key 1");   // no room to land: refunded
            assertEquals("No room to blink there.", p.actionBar());
            assertEquals(1, session(t, p).cd(Skill.SHADOWSTEP).charges);
            // 260 ms is just past the 250 ms global cooldown.
            Thread.sleep(260);
            t.line("Alice look 0 0");
            Mob z = t.mobAt("zombie", 0.5, 6.5);
            faceTowards(z, p);
            t.line("Alice key 1");
            // She lands at z 7.8, 1.3 past the zombie at 6.5, turned to yaw 180 so she faces back
            // at it.
            assertEquals(7.8, p.getLocation().getZ(), 1e-6);
            assertEquals(180.0, p.getLocation().getYaw(), 1e-3);
            Session.Cd cd = session(t, p).cd(Skill.SHADOWSTEP);
            assertEquals(0, cd.charges);
            long end = cd.rechargeEndMs;
            // Even though the zombie is turned toward her, the hit inside the window is a 6-point
            // backstab, and it moves the recharge end 1000 ms earlier.
            faceTowards(z, p);
            p.attack(z);
            assertEquals(14.0, z.getHealth(), 1e-9);
            assertEquals(end - 1000, cd.rechargeEndMs);   // the backstab's hit chain
        }
    }

    @Test
    void shadowstepBranchBSlowsWhereYouLeftAndAKillRefundsIt(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = wraith(t, 3, 2);
            // A zombie already targeting her from behind loses her when she blinks and gets
            // Slowness II, while she gains Speed II.
            Mob behind = t.mobAt("zombie", 0.5, -1.5);
            behind.setTarget(p);
            Mob z = t.mobAt("zombie", 0.5, 6.5);
            // At 8 health the zombie dies to the 10-damage tier-3 backstab, and the kill returns
            // the spent charge, taking charges from 1 to 2.
            z.setHealth(8);
            t.line("Alice key 1");
            assertNull(behind.getTarget());
            assertEquals(1, behind.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            assertEquals(1, p.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
            assertEquals(1, session(t, p).cd(Skill.SHADOWSTEP).charges);
            p.attack(z);   // 5 x 2 at tier 3
            assertTrue(z.isDead());
            assertEquals(2, session(t, p).cd(Skill.SHADOWSTEP).charges);
        }
    }

    @Test
    void hollowCloakHidesYouUntilYouStrikeOrAreHit(@TempDir Path dir) throws Exception {
        // A zero cooldown leaves only the global cooldown between the two casts.
        try (TestServer t = TestServer.start(dir, Map.of("skills.hollow_cloak.cooldown", 0))) {
            StandinPlayer p = wraith(t, 0, 0);
            StandinPlayer bob = t.join("Bob");
            // Bob stays 40 blocks away to show the cloak hides her from players as well.
            t.line("Bob tp 0.5 64 -40");
            Mob z = t.mobAt("zombie", 0.5, 2.5);
            z.setTarget(p);
            t.line("Alice key 2");
            assertTrue(p.hasPotionEffect(PotionEffectType.INVISIBILITY));
            assertTrue(bob.hides(p));
            assertNull(z.getTarget());
            t.ticks(20);
            assertNull(z.getTarget());
            p.attack(z);   // from the front, yet the opener is a backstab
            assertEquals(14.0, z.getHealth(), 1e-9);
            assertFalse(p.hasPotionEffect(PotionEffectType.INVISIBILITY));
            assertFalse(bob.hides(p));
            // Recasts after the global cooldown; this time, taking a hit is what breaks the cloak.
            Thread.sleep(260);
            t.line("Alice key 2");
            assertTrue(p.hasPotionEffect(PotionEffectType.INVISIBILITY));
            p.damage(1, z);
            assertFalse(p.hasPotionEffect(PotionEffectType.INVISIBILITY));
        }
    }

    @Test
    void hollowCloakAtTierThreeSurvivesDamageAndBranchBStuns(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = wraith(t, 3, 2);
            Mob z = t.mobAt("zombie", 0.5, 2.5);
            t.line("Alice key 2");
            // At tier 3 a hit taken leaves her invisible. Her own strike still ends the cloak, and
            // branch B's strike applies Slowness VII as a stun.
            p.damage(1, z);
            assertTrue(p.hasPotionEffect(PotionEffectType.INVISIBILITY));
            p.attack(z);
            assertEquals(6, z.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            assertFalse(p.hasPotionEffect(PotionEffectType.INVISIBILITY));
        }
    }

    @Test
    void eclipseBlindsThenStrikesEachMobFromBehindWhileYouTakeNoDamage(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = wraith(t, 0, 0);
            // Two zombies stand 2 blocks to each side of her on x.
            Mob a = t.mobAt("zombie", 2.5, 0.5);
            Mob b = t.mobAt("zombie", -2.5, 0.5);
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            assertTrue(a.hasPotionEffect(PotionEffectType.BLINDNESS));
            assertTrue(b.hasPotionEffect(PotionEffectType.SLOWNESS));
            assertEquals(0, t.plugin().skills().frenzy(p));
            // 5 damage taken during Eclipse leaves her at 20.
            p.damage(5, a);
            assertEquals(20.0, p.getHealth(), 1e-9);
            t.ticks(10);
            assertEquals(-0.8, p.getLocation().getZ(), 1e-6);   // 1.3 behind the nearest
            // Fifteen more ticks let both strikes land: 20 minus 18 leaves each zombie at 2, and
            // the charge stays spent.
            t.ticks(15);
            // (6 + 6 Frenzy) x 1.5 each.
            assertEquals(2.0, a.getHealth(), 1e-9);
            assertEquals(2.0, b.getHealth(), 1e-9);
            assertEquals(0, session(t, p).cd(Skill.ECLIPSE).charges);
        }
    }

    @Test
    void eclipseWithNoMobNearIsRefundedAndBranchAMakesItsHitsBleed(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = wraith(t, 2, 1);
            t.plugin().skills().addFrenzy(p, 6);
            // With no mob in range, the charge and all 6 Frenzy are kept.
            t.line("Alice key 3");
            assertEquals(1, session(t, p).cd(Skill.ECLIPSE).charges);
            assertEquals(6, t.plugin().skills().frenzy(p));
            assertTrue(p.actionBar().contains("No enemies in range"), p.actionBar());
            // A zombie 3 blocks ahead gives the second cast a target, and ten ticks let the strike
            // land and start the bleed.
            Mob z = t.mobAt("zombie", 0.5, 3.5);
            Thread.sleep(260);
            t.line("Alice key 3");
            t.ticks(10);
            assertTrue(t.plugin().skills().isBleeding(z));
        }
    }
}
