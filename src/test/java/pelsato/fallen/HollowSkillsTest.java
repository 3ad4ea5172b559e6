/*
 * Tests the Hollow in skill mode. Kills by Alice raise Vex thralls, which the plugin's hollow
 * manager lists, and keys 1 to 3 cast Bone Spear, Soul Harvest and Legion. The raise helper builds
 * a known set of still thralls and resets Frenzy, so each cast starts from a known state. Branch
 * tests change tier and choice on the stored PlayerData between casts, with cooldowns set to 0 in
 * config and short sleeps between key presses.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Vex;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import standin.BaseEntity;
import standin.StandinPlayer;

/** The Hollow's Soulbound, Bone Spear, Soul Harvest and Legion, cast from the skill hotbar. */
class HollowSkillsTest {

    /** Alice as a Hollow in skill mode, standing on the ground. */
    private static StandinPlayer hollow(TestServer t) {
        return t.inSkillMode("Alice", Form.HOLLOW);
    }

    /** A mob the host spawned on the ground at x, z; unaware so it stays put. */
    private static Mob mob(TestServer t, String type, double x, double z, boolean aware) {
        Mob m = t.mobAt(type, x, z);
        // The aware flag is applied as given; true lets a mob fight back, as the skeleton in the
        // first test does.
        m.setAware(aware);
        return m;
    }

    private static List<Vex> thralls(TestServer t, StandinPlayer p) {
        // The raise helper relies on the last entry of this list being the newest thrall.
        return t.plugin().skills().hollow().thrallsOf(p);
    }

    @Test
    void soulboundRaisesAThrallFromAKillThatHuntsAndPullsMobsOffYou(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = hollow(t);
            // The Hollow form sets max health to 14.
            assertEquals(14, p.getAttribute(Attribute.MAX_HEALTH).getValue());
            // A 100-point hit from Alice kills the zombie outright, and the kill raises one thrall
            // with 10 health and 4 attack.
            mob(t, "zombie", 0.5, 3, false).damage(100, p);
            Vex thrall = thralls(t, p).get(0);
            assertEquals(10, thrall.getHealth());
            assertEquals(4, thrall.getAttribute(Attribute.ATTACK_DAMAGE).getValue());
            Mob skeleton = mob(t, "skeleton", 0.5, 8, true);
            t.ticks(20);
            // Within 20 ticks the thrall and the aware skeleton 8 blocks off target each other, so
            // the skeleton turns away from Alice.
            assertEquals(skeleton, thrall.getTarget());
            assertEquals(thrall, skeleton.getTarget());
            // The thrall keeps fighting after the skeleton strikes back.
            t.ticks(80);
            // Health of at most 12 means at least 8 lost from 20, the size of two of the thrall's
            // 4-point hits.
            assertTrue(skeleton.getHealth() <= 12);
        }
    }

    @Test
    void boneSpearDamagesAndMarksTheLine(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = hollow(t);
            Mob first = mob(t, "zombie", 0.5, 5, false);
            Mob second = mob(t, "skeleton", 0.5, 9, false);
            t.line("Alice key 1");
            // The spear passes the zombie at 5 blocks and reaches the skeleton at 9, taking 5 from
            // each, and marks the last one.
            assertEquals(15, first.getHealth());
            assertEquals(15, second.getHealth());
            assertTrue(t.plugin().skills().hollow().isMarked(second));
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.BONE_SPEAR).charges);
        }
    }

    @Test
    void boneSpearBranchesPierceTheGroundAndRaiseAThrallFromAMarkedKill(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("skills.bone_spear.cooldown", 0))) {
            StandinPlayer p = hollow(t);
            PlayerData d = t.plugin().store().get(p);
            // Aimed down, the line meets the ground before the zombie 8 blocks ahead.
            Mob zombie = mob(t, "zombie", 0.5, 8.5, false);
            // A downward pitch of 15 degrees.
            t.line("Alice look 0 15");
            t.line("Alice key 1");
            assertEquals(20, zombie.getHealth());
            d.setTier(Skill.BONE_SPEAR, 2);
            d.setChoice(Skill.BONE_SPEAR, 1);
            Thread.sleep(300);
            t.line("Alice key 1");
            // Choice 1 at tier 2 lets the line go through the ground, so the same shot now hits
            // for 5.
            assertEquals(15, zombie.getHealth());
            d.setChoice(Skill.BONE_SPEAR, 2);
            // With choice 2, killing the zombie the spear just hit leaves two thralls, one more
            // than a plain kill raises.
            zombie.damage(100, p);
            assertEquals(2, thralls(t, p).size());
        }
    }

    /** A thrall raised from a kill at x, z and held still. */
    private static Vex raise(TestServer t, StandinPlayer p, double x, double z) {
        // Kills a zombie to raise a thrall, takes the last one in the list as the new thrall,
        // makes it unaware, and sets session Frenzy back to 0 so that later casts start from empty
        // Frenzy.
        mob(t, "zombie", x, z, false).damage(100, p);
        List<Vex> all = thralls(t, p);
        Vex v = all.get(all.size() - 1);
        v.setAware(false);
        t.plugin().forms().peek(p).frenzy = 0;
        return v;
    }

    @Test
    void soulHarvestDetonatesTheNearestThrallAndHeals(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = hollow(t);
            t.line("Alice key 2");
            assertEquals("You have no Thrall to consume.", p.actionBar());
            // A refused cast keeps its charge.
            assertEquals(1, t.plugin().forms().peek(p).cd(Skill.SOUL_HARVEST).charges);
            raise(t, p, 0.5, 3);
            // Thralls stand at 3 and 12 blocks, and the zombie stands beside the near one.
            Vex far = raise(t, p, 0.5, 12);
            Mob zombie = mob(t, "zombie", 1.5, 3, false);
            p.setHealth(5);
            Thread.sleep(300);
            t.line("Alice key 2");
            // The near thrall bursts for 6 (zombie 20 to 14) and heals Alice by 3 (5 to 8); the
            // far one stays.
            assertEquals(14, zombie.getHealth());
            assertEquals(8, p.getHealth());
            assertEquals(List.of(far), thralls(t, p));
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.SOUL_HARVEST).charges);
        }
    }

    @Test
    void soulHarvestBranchesConsumeEveryThrallOrLeaveOneBehind(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("skills.soul_harvest.cooldown", 0))) {
            StandinPlayer p = hollow(t);
            PlayerData d = t.plugin().store().get(p);
            d.setTier(Skill.SOUL_HARVEST, 2);
            d.setChoice(Skill.SOUL_HARVEST, 1);
            raise(t, p, 0.5, 3);
            raise(t, p, 0.5, 12);
            p.setHealth(5);
            t.line("Alice key 2");
            // Choice 1 consumes both thralls and heals from 5 to 13.
            assertEquals(13, p.getHealth());
            assertTrue(thralls(t, p).isEmpty());
            d.setChoice(Skill.SOUL_HARVEST, 2);
            Vex old = raise(t, p, 0.5, 3);
            Thread.sleep(300);
            t.line("Alice key 2");
            // Choice 2 consumes the old thrall but leaves one thrall in the list.
            assertEquals(1, thralls(t, p).size());
            assertFalse(old.isValid());
        }
    }

    @Test
    void legionNeedsFullFrenzyAndSummonsEmpoweredThrallsPastTheCap(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = hollow(t);
            t.line("Alice key 3");
            assertEquals("Your ultimate needs full Frenzy.", p.actionBar());
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            List<Vex> legion = thralls(t, p);
            // Full Frenzy summons four thralls at 6 attack, against 4 for a plain thrall, and
            // empties Frenzy.
            assertEquals(4, legion.size());
            assertEquals(6, legion.get(0).getAttribute(Attribute.ATTACK_DAMAGE).getValue());
            assertEquals(0, t.plugin().skills().frenzy(p));
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.LEGION).charges);
            // Legionnaires stay outside the Thrall cap: three kills still raise three Thralls.
            for (int i = 0; i < 3; i++) raise(t, p, 0.5, 6 + i);
            // Four legionnaires plus three raised thralls make seven.
            assertEquals(7, thralls(t, p).size());
        }
    }

    @Test
    void legionBranchesAddTwoAndBurstOnExpiry(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("skills.legion.cooldown", 0,
                "skills.legion.duration-seconds", 0.2, "skills.legion.frenzy-seconds", 0))) {
            StandinPlayer p = hollow(t);
            PlayerData d = t.plugin().store().get(p);
            d.setTier(Skill.LEGION, 2);
            d.setChoice(Skill.LEGION, 1);
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            // Choice 1 at tier 2 adds two, making six.
            assertEquals(6, thralls(t, p).size());
            Thread.sleep(300);
            t.ticks(10);
            // Once the duration has passed, every one is gone from the list.
            assertTrue(thralls(t, p).isEmpty());
            d.setChoice(Skill.LEGION, 2);
            Mob zombie = mob(t, "zombie", 0.5, 2.5, false);
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            // The thralls are made unaware so that only the expiry burst can hurt the zombie 2.5
            // blocks away; health of at most 16 means at least 4 damage.
            thralls(t, p).forEach(v -> v.setAware(false));
            Thread.sleep(300);
            t.ticks(10);
            assertTrue(zombie.getHealth() <= 16);
        }
    }

    @Test
    void thrallsLeashToYouHuntTheNearestOrMarkedAndTheScytheFocusesThem(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = hollow(t);
            Vex thrall = raise(t, p, 0.5, 3);
            t.line("Alice tp 0.5 64 20");
            // With Alice 17 blocks away, the thrall's velocity toward her along z is above 0.3.
            t.ticks(10);
            assertTrue(thrall.getVelocity().getZ() > 0.3);
            t.line("Alice tp 0.5 64 70");
            // After she moves 50 more blocks, the thrall is within 3 blocks of her after 10 ticks.
            t.ticks(10);
            assertTrue(thrall.getLocation().distance(p.getLocation()) < 3);
            Mob near = mob(t, "zombie", 1.5, 70, false);
            Mob far = mob(t, "zombie", 0.5, 67, false);
            t.ticks(10);
            // With no mark, the nearer zombie is the target.
            assertEquals(near, thrall.getTarget());
            // A mark counts the distance half: the marked zombie 3.4 blocks off beats the one at 1.8.
            t.plugin().skills().hollow().mark(far, 5);
            t.ticks(10);
            assertEquals(far, thrall.getTarget());
            // The main hand holds the Soul Scythe; hitting the near zombie by entity id turns the
            // thrall back onto it.
            assertTrue(t.plugin().hotbar().isSoulScythe(p.getInventory().getItemInMainHand()));
            t.line("Alice attack #" + ((BaseEntity) near).id());
            t.ticks(10);
            assertEquals(near, thrall.getTarget());
        }
    }
}
