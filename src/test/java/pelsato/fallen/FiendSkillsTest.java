/*
 * Casts each Fiend skill on a test server and checks the health, fire, effects, marks, Frenzy and
 * charges that follow, using unaware mobs so positions stay fixed. Casts go through key lines in
 * skill mode and the Infernal Orb through the use line; t.ticks advances the server, while
 * Thread.sleep lets cooldowns measured in real time pass. Hexbolt's orbs are counted as item
 * displays, since FireChargeVisual spawns each orb model as one.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.core.Session;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import standin.StandinPlayer;

/** The Fiend: Soul Siphon with the Infernal Orb, Hexbolt, Hellcircle and Cataclysm, cast on the host. */
class FiendSkillsTest {

    /** Alice, a Fiend in skill mode with the given skills at tier/choice pairs. */
    private static StandinPlayer fiend(TestServer t, Object... tiers) {
        // Pass a skill followed by its tier and branch, e.g. Skill.HEXBOLT, 3, 2 for tier 3,
        // branch B.
        return t.inSkillMode("Alice", Form.FIEND, tiers);
    }

    /** A mob spawned at x z that stands still. */
    static LivingEntity mob(TestServer t, String type, double x, double z) {
        Mob m = t.mobAt(type, x, z);
        // Unaware, the mob neither moves nor attacks, so damage and distances stay as set.
        m.setAware(false);
        return m;
    }

    private static Session session(TestServer t, StandinPlayer p) {
        return t.plugin().forms().peek(p);
    }

    @Test
    void soulSiphonLowHealthFireImmunityOrbAndKillHeal(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = fiend(t);
            // A Fiend starts at 12 health here.
            assertEquals(12.0, p.getHealth());
            t.line("spawn fireball 0.5 65 -4");
            // 30 ticks let the fireball from z -4 reach Alice and its fire run its course.
            t.ticks(30);
            // The fireball's hit lands; the fire it lit does not burn a Fiend.
            assertEquals(6.0, p.getHealth());
            assertEquals(0, p.getFireTicks());
            LivingEntity z = mob(t, "zombie", 0.5, 8);
            t.line("Alice use");
            // Eight ticks cover the orb's flight to the zombie at z 8.
            t.ticks(8);
            // 4 from the orb, 1 from the fire it lit.
            assertEquals(15.0, z.getHealth());
            // The fire lit by the orb is still burning.
            assertTrue(z.getFireTicks() > 0);
            // The hit earns one Frenzy.
            assertEquals(1, t.plugin().skills().frenzy(p));
            // At 1 health the next orb hit kills, which brings out the kill heal.
            z.setHealth(1);
            t.line("Alice use");
            t.ticks(8);
            // The cooldown holds the second shot back; once it is over the orb kills and heals.
            assertFalse(z.isDead());
            // The cooldown runs in real time, so a 1.7 s sleep lets it end.
            Thread.sleep(1700);
            t.line("Alice use");
            t.ticks(8);
            assertTrue(z.isDead());
            // The kill heals 3: 6 to 9.
            assertEquals(9.0, p.getHealth());
        }
    }

    @Test
    void hexboltChargesThenFiresAMarkingVolley(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = fiend(t);
            LivingEntity z = mob(t, "zombie", 0.5, 8);
            t.line("Alice key 1");
            // Charging slows Alice with Slowness III (amplifier 2) and marks Hexbolt as held.
            assertEquals(2, p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            assertTrue(session(t, p).cd(Skill.HEXBOLT).held);
            t.ticks(25);
            // After 25 ticks three orb models exist as item displays.
            assertEquals(3, count(t, EntityType.ITEM_DISPLAY));
            // The next 25 ticks end the charge and land the volley: 3.5 + 4.2 + 4.2 = 11.9, where
            // 4.2 = 3.5 x 1.2, leaving 8.1.
            t.ticks(25);
            // Three bolts of 3.5; the first marks, so the next two land 20% harder.
            assertEquals(20 - 3.5 - 2 * 4.2, z.getHealth(), 1e-9);
            // The zombie keeps the mark after the volley.
            assertTrue(t.plugin().marks().bonus(z) > 0);
            // Firing clears the held state, spends the charge and lifts the Slowness.
            assertFalse(session(t, p).cd(Skill.HEXBOLT).held);
            assertEquals(0, session(t, p).cd(Skill.HEXBOLT).charges);
            assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS));
        }
    }

    @Test
    void hexboltFizzlesOnHeavyDamageAndRefundsHalf(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = fiend(t);
            t.line("Alice key 1");
            // 20 ticks into the charge, before the volley fires.
            t.ticks(20);
            // 7 damage with no source breaks the charge.
            p.damage(7, null);
            Session s = session(t, p);
            // hexChargeUntil back at 0 means no charge is pending.
            assertEquals(0L, s.hexChargeUntil);
            // The recharge end is read against the wall clock; between 5 and 6 s remain after the
            // refund.
            long left = s.cd(Skill.HEXBOLT).rechargeEndMs - System.currentTimeMillis();
            assertTrue(left > 5000 && left <= 6000, "left " + left);
            t.ticks(2);
            // Two ticks later the orb models are gone.
            assertEquals(0, count(t, EntityType.ITEM_DISPLAY));
            assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS));
        }
    }

    @Test
    void hexboltBranchesChainAndSpreadAndAMarkedKillRefunds(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // Tier 3, branch B.
            StandinPlayer p = fiend(t, Skill.HEXBOLT, 3, 2);
            LivingEntity z = mob(t, "zombie", 0.5, 8);
            // The skeleton stands 4 blocks to the side of the zombie.
            LivingEntity side = mob(t, "skeleton", 4.5, 8);
            t.line("Alice key 1");
            // 40 ticks charge and fire the volley; the skeleton, never aimed at, loses 3 to the
            // chain.
            t.ticks(40);
            // The volley chains once to the skeleton beside it.
            assertEquals(17.0, side.getHealth(), 1e-9);
            assertTrue(t.plugin().marks().bonus(side) > 0);
            // A second zombie 3 blocks to the -x side of the first, to receive the passed mark.
            LivingEntity far = mob(t, "zombie", z.getLocation().getX() - 3, z.getLocation().getZ());
            // 100 damage from Alice kills the marked zombie.
            z.damage(100, p);
            // Tier 3: the dead zombie's mark passed on; the kill of a marked enemy refunded Hexbolt.
            assertTrue(t.plugin().marks().bonus(far) > 0);
            // Hexbolt, spent by the volley, is back to 1 charge.
            assertEquals(1, session(t, p).cd(Skill.HEXBOLT).charges);
        }
    }

    @Test
    void hellcirclePulsesBurnAndSlow(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = fiend(t);
            // Yaw 0 and pitch 20 aim Alice down at the ground ahead on +z, so the circle lands
            // over the zombie at z 5.
            t.line("Alice look 0 20");
            LivingEntity z = mob(t, "zombie", 0.5, 5);
            t.line("Alice key 2");
            t.ticks(16);
            // 16 ticks of pulses take 2 off, set the zombie burning and apply Slowness II.
            assertEquals(18.0, z.getHealth());
            assertTrue(z.getFireTicks() > 0);
            assertEquals(1, z.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            assertEquals(0, session(t, p).cd(Skill.HELLCIRCLE).charges);
        }
    }

    @Test
    void hellcircleBranchesImpLingerAndEmberStep(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // Tier 3, branch B.
            StandinPlayer p = fiend(t, Skill.HELLCIRCLE, 3, 2);
            t.line("Alice look 0 20");
            LivingEntity z = mob(t, "zombie", 0.5, 5);
            // 5 damage first, from 12 to 7, so the heal on the recast shows.
            p.damage(5, null);
            // The cast's eruption takes the zombie from 20 to 14 at once.
            t.line("Alice key 2");
            // Tier 1 erupts; branch B brings an imp that hunts the zombie.
            assertEquals(14.0, z.getHealth());
            t.ticks(10);
            // The imp is found as a vex in the world.
            Mob imp = (Mob) t.server().world().entities().stream()
                    .filter(e -> e.getType() == EntityType.VEX).findFirst().orElseThrow();
            assertEquals(z, imp.getTarget());
            // A short wait in real time comes before the recast.
            Thread.sleep(260);
            t.line("Alice key 2");
            // Tier 3: the recast steps into the circle, with speed and a little health.
            assertEquals(4.9, p.getLocation().getZ(), 0.3);
            assertEquals(1, p.getPotionEffect(PotionEffectType.SPEED).getAmplifier());
            // The recast restores 2 health: 7 to 9.
            assertEquals(9.0, p.getHealth());
        }
    }

    @Test
    void cataclysmNeedsFullFrenzyThenChannelsAndStrikes(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = fiend(t);
            // Pitch 10 aims Alice slightly down toward the witch at z 9.
            t.line("Alice look 0 10");
            LivingEntity w = mob(t, "witch", 0.5, 9);
            t.line("Alice key 3");
            // Without full Frenzy the cast is refused with an action bar message.
            assertTrue(p.seen().contains("[Alice] action bar: Your ultimate needs full Frenzy."));
            // Adding 6 fills Frenzy, and the second press starts the channel.
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            // Channelling holds Alice with Slowness VI (amplifier 5).
            assertEquals(5, p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            t.ticks(39);
            // At 39 ticks the witch still has all 26 health; the strike lands on tick 40 and takes
            // 20.
            assertEquals(26.0, w.getHealth());
            t.ticks(1);
            assertEquals(6.0, w.getHealth());
            // The strike also throws the witch upward.
            assertTrue(w.getVelocity().getY() > 0);
            // The blast throws the witch out; whatever stands in the circle then burns.
            LivingEntity z = mob(t, "zombie", 0.5, 9);
            // A zombie placed where the witch stood burns within 10 ticks, so the circle stays
            // after the strike.
            t.ticks(10);
            assertTrue(z.getFireTicks() > 0);
            assertEquals(0, session(t, p).cd(Skill.CATACLYSM).charges);
            // The cast spends its charge and all Frenzy.
            assertEquals(0, t.plugin().skills().frenzy(p));
        }
    }

    @Test
    void cataclysmFizzlesOnHeavyDamageAndMarksSurvivorsAtTierThree(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // Tier 3, branch A.
            StandinPlayer p = fiend(t, Skill.CATACLYSM, 3, 1);
            t.line("Alice look 0 10");
            // A warden's 500 health survives the strike, so the tier 3 mark can be seen on it.
            LivingEntity w = mob(t, "warden", 0.5, 9);
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            // 7 damage during the channel breaks it; the warden stays at 500 through 60 ticks.
            p.damage(7, null);
            t.ticks(60);
            assertEquals(500.0, w.getHealth());
            assertTrue(p.seen().contains("[Alice] action bar: Cataclysm broken. Part of the cooldown is refunded."));
            t.plugin().skills().addFrenzy(p, 6);
            Thread.sleep(260);
            // The charge is set by hand so the recast does not wait out the refunded cooldown.
            session(t, p).cd(Skill.CATACLYSM).charges = 1;
            t.line("Alice key 3");
            // Here the strike has landed by 31 ticks, against 40 at no tier.
            t.ticks(31);
            // The strike takes 20 again: 500 to 480.
            assertEquals(480.0, w.getHealth());
            assertTrue(t.plugin().marks().bonus(w) > 0);
        }
    }

    private static long count(TestServer t, EntityType type) {
        // Counts the entities of one type in the test world.
        return t.server().world().entities().stream().filter(e -> e.getType() == type).count();
    }
}
