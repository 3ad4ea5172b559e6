/*
 * Exercises the Ghoul on the host. Contagion is tested as the passive of a form set by admin
 * command, and the three skills are cast from skill mode. Venom is read through the plugin's
 * VenomManager, whose stack counts are the main measure. Mobs are spawned unaware so they stay
 * where placed. Refused casts are checked to keep their charge, and real-time sleeps sit between
 * casts made back to back.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Mob;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.form.ghoul.VenomManager;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import standin.StandinPlayer;

/** The Ghoul's Contagion, Toxic Vial, Pestilence and Blight, cast from the skill hotbar. */
class GhoulSkillsTest {

    /** Alice, a Ghoul in skill mode with the given skills at tier/choice pairs. */
    private static StandinPlayer ghoul(TestServer t, Object... tiers) {
        // Arguments come in skill, tier, choice threes, as in (TOXIC_VIAL, 2, 2).
        return t.inSkillMode("Alice", Form.GHOUL, tiers);
    }

    /** A mob the host spawned on the ground at x, z, unaware so it stays put. */
    private static Mob mob(TestServer t, String type, double x, double z) {
        Mob m = t.mobAt(type, x, z);
        // Unaware mobs keep still, so the distances the tests rely on hold.
        m.setAware(false);
        return m;
    }

    private static VenomManager venom(TestServer t) {
        return t.plugin().skills().venom();
    }

    @Test
    void contagionBlocksPoisonAndFoodAndTheFangStacksVenomThatPulses(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = t.join("Alice");
            // setform gives the form directly, without skill mode, so Contagion is tested before
            // any hotbar skills exist.
            t.line("/forms admin setform Alice ghoul");
            // Poison is refused outright.
            p.addPotionEffect(new PotionEffect(PotionEffectType.POISON, 100, 0, false, true, true));
            assertFalse(p.hasPotionEffect(PotionEffectType.POISON));
            // The give lines fill slot 0 with rotten flesh and slot 1 with bread. Key 2 selects
            // the bread, which is refused and stays; key 1 selects the flesh, which is eaten and
            // empties slot 0.
            t.line("Alice give rotten_flesh");
            t.line("Alice give bread");
            t.line("Alice key 2");
            t.line("Alice use");
            assertEquals("Your tainted blood rejects it. Only rotten food.", p.actionBar());
            assertEquals(Material.BREAD, p.getInventory().getItem(1).getType());
            t.line("Alice key 1");
            t.line("Alice use");
            assertNull(p.getInventory().getItem(0));
            // Skill mode is entered afterwards so that the attack uses the fang.
            t.skillMode("Alice");
            Mob zombie = mob(t, "zombie", 0.5, 2.5);
            t.line("Alice attack zombie");
            // One hit adds one stack; 45 ticks later the pulse has lowered health below the
            // reading taken right after the hit.
            assertEquals(1, venom(t).stacksOf(zombie));
            double after = zombie.getHealth();
            t.ticks(45);
            assertTrue(zombie.getHealth() < after);
        }
    }

    @Test
    void toxicVialHitsDirectlyAndLeavesAFieldThatStacks(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = ghoul(t);
            Mob hit = mob(t, "zombie", 0.5, 5);
            Mob beside = mob(t, "zombie", 2.5, 5.5);
            t.line("Alice key 1");
            // The charge is spent when the key is pressed, before the vial lands.
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.TOXIC_VIAL).charges);
            t.ticks(8);
            // The direct hit gives 3 stacks within 8 ticks. Fifteen more ticks in the field add
            // one stack to it and one to the zombie 2 blocks away.
            assertEquals(3, venom(t).stacksOf(hit));
            t.ticks(15);
            assertEquals(4, venom(t).stacksOf(hit));
            assertEquals(1, venom(t).stacksOf(beside));
        }
    }

    @Test
    void toxicVialWeepingFieldWeakens(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // Tier 2 with choice 2 gives the field Weakness.
            StandinPlayer p = ghoul(t, Skill.TOXIC_VIAL, 2, 2);
            Mob zombie = mob(t, "zombie", 0.5, 5);
            t.line("Alice key 1");
            t.ticks(25);
            assertTrue(zombie.hasPotionEffect(PotionEffectType.WEAKNESS));
        }
    }

    @Test
    void pestilenceCopiesHalfTheStacksToNeighboursOrIsRefused(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = ghoul(t);
            Mob origin = mob(t, "zombie", 0.5, 6);
            t.line("Alice key 2");
            // With nothing poisoned the cast is refused; the origin then receives 5 stacks.
            assertEquals("No poisoned enemy in range.", p.actionBar());
            venom(t).addStacks(p, origin, 5, null);
            Thread.sleep(300);
            t.line("Alice key 2");
            assertEquals("No enemies near the target to infect.", p.actionBar());
            // Both refusals leave the one charge in place.
            assertEquals(1, t.plugin().forms().peek(p).cd(Skill.PESTILENCE).charges);
            Mob near = mob(t, "skeleton", 3.5, 7);
            Thread.sleep(300);
            t.line("Alice key 2");
            // Half of 5 comes out as 3 on the skeleton 3 blocks to the side.
            assertEquals(3, venom(t).stacksOf(near));
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.PESTILENCE).charges);
        }
    }

    @Test
    void pestilenceEpidemicCopiesEveryStack(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = ghoul(t, Skill.PESTILENCE, 2, 1);
            Mob origin = mob(t, "zombie", 0.5, 6);
            Mob near = mob(t, "skeleton", 3.5, 7);
            venom(t).addStacks(p, origin, 5, null);
            t.line("Alice key 2");
            // Choice 1 at tier 2 copies all 5 stacks.
            assertEquals(5, venom(t).stacksOf(near));
        }
    }

    @Test
    void blightNeedsFullFrenzyThenStacksEveryoneInsideTheZone(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = ghoul(t);
            Mob inside = mob(t, "zombie", 0.5, 4);
            Mob outside = mob(t, "zombie", 0.5, 12);
            t.line("Alice key 3");
            assertEquals("Your ultimate needs full Frenzy.", p.actionBar());
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.BLIGHT).charges);
            t.ticks(41);
            // After 41 ticks the zombie 4 blocks off holds 4 stacks; the one 12 blocks off is
            // outside the zone and holds none.
            assertEquals(4, venom(t).stacksOf(inside));
            assertEquals(0, venom(t).stacksOf(outside));
        }
    }

    @Test
    void blightMiasmaSlowsAndPlagueRaisesTheCap(@TempDir Path dir) throws Exception {
        // A zero cooldown lets the ultimate be cast twice in one test.
        try (TestServer t = TestServer.start(dir, Map.of("skills.blight.cooldown", 0))) {
            StandinPlayer p = ghoul(t, Skill.BLIGHT, 2, 2);
            PlayerData d = t.plugin().store().get(p);
            Mob zombie = mob(t, "zombie", 0.5, 4);
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            t.ticks(1);
            assertTrue(zombie.hasPotionEffect(PotionEffectType.SLOWNESS));
            // Switches to choice 1 and refills Frenzy; after the second cast, adding 30 stacks
            // stops at a cap of 20.
            d.setChoice(Skill.BLIGHT, 1);
            t.plugin().skills().addFrenzy(p, 6);
            Thread.sleep(300);
            t.line("Alice key 3");
            venom(t).addStacks(p, zombie, 30, null);
            assertEquals(20, venom(t).stacksOf(zombie));
        }
    }
}
