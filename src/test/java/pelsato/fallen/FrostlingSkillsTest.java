/*
 * Puts Alice into skill mode as a Frostling and tests each skill. It spawns mobs through
 * FiendSkillsTest.mob, presses hotbar keys 1 to 3, and reads health, potion effects, awareness and
 * cooldown charges. Skills and their upgrades are passed to the host's inSkillMode as skill, tier,
 * choice triples. Some steps move the cooldown state by hand, restoring a charge and clearing its
 * recharge time, so that a skill can be cast twice in one test.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.core.Session;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import standin.StandinPlayer;

/** The Frostling: Frostborn with the Frostblade, Icedust, Glacial Pulse and Winter Storm, cast on the host. */
class FrostlingSkillsTest {

    /**
     * A 200-tick Weakness I, not ambient and with particles, used only to probe whether new
     * effects are accepted.
     */
    private static final PotionEffect WEAKNESS = new PotionEffect(PotionEffectType.WEAKNESS, 200, 0, false, true);

    /** Alice, a Frostling in skill mode with the given skills at tier/choice pairs. */
    private static StandinPlayer frostling(TestServer t, Object... tiers) {
        // Arguments come in threes, so (FROSTBORN, 1, 0) means Frostborn at tier 1 with choice 0.
        return t.inSkillMode("Alice", Form.FROSTLING, tiers);
    }

    private static Session session(TestServer t, StandinPlayer p) {
        return t.plugin().forms().peek(p);
    }

    @Test
    void frostbornShedsEffectsInSnowBurnsHarderAndTheBladeSlows(@TempDir Path dir) throws Exception {
        // The "cold" option gives a place where a storm brings snow; before the storm the effect
        // still lands.
        try (TestServer t = TestServer.start(dir, "cold")) {
            StandinPlayer p = frostling(t, Skill.FROSTBORN, 1, 0);
            // Cold but dry: no snow falls, the effect lands.
            assertTrue(p.addPotionEffect(WEAKNESS));
            t.line("weather storm");
            t.ticks(20);
            // Snow: the effect is stripped and a new one is refused.
            assertFalse(p.hasPotionEffect(PotionEffectType.WEAKNESS));
            assertFalse(p.addPotionEffect(WEAKNESS));
            t.line("spawn fireball 0.5 65 -4");
            t.ticks(10);
            // The hit and the first burn, each half again as hard.
            assertEquals(20 - 6 * 1.5 - 1.5, p.getHealth());
            LivingEntity z = FiendSkillsTest.mob(t, "zombie", 0.5, 2.5);
            t.line("Alice attack zombie");
            // The blade hit takes the zombie from 20 to 13 and leaves Slowness I.
            assertEquals(13.0, z.getHealth());
            assertEquals(0, z.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        }
    }

    @Test
    void icedustFangsDamageSlowAndAtTierOneFreeze(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = frostling(t, Skill.ICEDUST, 1, 0);
            LivingEntity z = FiendSkillsTest.mob(t, "zombie", 0.5, 5);
            ((Mob) z).setAware(true);
            t.line("Alice key 1");
            t.ticks(8);
            // At tier one: 4 damage (20 to 16) with Slowness VII, plus the freeze, which turns the
            // mob's AI off and sets freeze ticks.
            assertEquals(16.0, z.getHealth());
            assertEquals(6, z.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            assertFalse(((Mob) z).isAware());
            assertTrue(z.getFreezeTicks() > 0);
            t.ticks(20);
            // The hold ends; the fangs' Slowness I runs on.
            assertTrue(((Mob) z).isAware());
            assertEquals(0, z.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            // Zero charges left shows the cast spent its one charge.
            assertEquals(0, session(t, p).cd(Skill.ICEDUST).charges);
        }
    }

    @Test
    void glacialPulseRootsThenBurstsTheSlowedAndSlowsTheRest(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = frostling(t);
            LivingEntity slowed = FiendSkillsTest.mob(t, "zombie", 0.5, 3);
            LivingEntity other = FiendSkillsTest.mob(t, "skeleton", 3.5, 0.5);
            slowed.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 0, false, true));
            t.line("Alice key 2");
            // The root is Slowness VII placed on the caster herself.
            assertEquals(6, p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            t.ticks(20);
            // The already-slowed zombie takes the 6-point burst (20 to 14) and its Slowness is
            // consumed. The skeleton is only slowed, and the cast grants one Frenzy.
            assertEquals(14.0, slowed.getHealth());
            assertNull(slowed.getPotionEffect(PotionEffectType.SLOWNESS));
            assertEquals(20.0, other.getHealth());
            assertEquals(0, other.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            assertEquals(1, t.plugin().skills().frenzy(p));
            assertEquals(0, session(t, p).cd(Skill.GLACIAL_PULSE).charges);
            // Tier 3 with branch B: no root, the burst freezes, and each burst takes 2 s off.
            t.plugin().store().get(p).setTier(Skill.GLACIAL_PULSE, 3);
            t.plugin().store().get(p).setChoice(Skill.GLACIAL_PULSE, 2);
            session(t, p).cd(Skill.GLACIAL_PULSE).charges = 1;
            session(t, p).cd(Skill.GLACIAL_PULSE).rechargeEndMs = 0;
            Thread.sleep(260);
            t.line("Alice key 2");
            assertFalse(p.hasPotionEffect(PotionEffectType.SLOWNESS));
            // 6, and 1 for the Frenzy it spends.
            assertEquals(13.0, other.getHealth());
            assertFalse(((Mob) other).isAware());
            // The remaining recharge must be above 8 seconds and at most 9.
            long left = session(t, p).cd(Skill.GLACIAL_PULSE).rechargeEndMs - System.currentTimeMillis();
            assertTrue(left > 8000 && left <= 9000, "left " + left);
        }
    }

    @Test
    void winterStormFollowsSlowsAndCountsAsSnow(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = frostling(t, Skill.WINTER_STORM, 2, 1);
            LivingEntity z = FiendSkillsTest.mob(t, "zombie", 0.5, 5);
            t.line("Alice key 3");
            // Without full Frenzy the ultimate is refused; adding six Frenzy fills it.
            assertTrue(p.seen().contains("[Alice] action bar: Your ultimate needs full Frenzy."));
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            t.ticks(21);
            assertEquals(0, z.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            // Branch A: a pulse every second.
            assertEquals(18.0, z.getHealth());
            assertFalse(p.addPotionEffect(WEAKNESS));
            // After Alice teleports 20 blocks away, a zombie 6 blocks beyond her new spot is
            // slowed within 5 ticks, so the storm moves with her.
            t.line("Alice tp 0.5 64 -20");
            LivingEntity far = FiendSkillsTest.mob(t, "zombie", 0.5, -26);
            t.ticks(5);
            assertTrue(far.hasPotionEffect(PotionEffectType.SLOWNESS));
            assertEquals(0, session(t, p).cd(Skill.WINTER_STORM).charges);
        }
    }
}
