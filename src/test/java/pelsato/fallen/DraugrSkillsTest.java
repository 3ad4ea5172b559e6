/*
 * Runs each Draugr skill on a test server against zombies and checks the exact health, Grudge,
 * Frenzy, velocity and charge figures that result. Each test puts Alice in skill mode as a Draugr
 * at one tier and branch, and makes the zombies unaware so they stay where they were placed. Skill
 * durations set in seconds are let run out with Thread.sleep before the ticks that process their
 * end.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.core.Session;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import standin.StandinPlayer;

/** The Draugr: Grudge, the Bone Maul, Bonewall, Grave Slam and Reckoning against mobs. */
class DraugrSkillsTest {

    /** Alice, a Draugr in skill mode, every Draugr skill at the tier and branch. */
    private static StandinPlayer draugr(TestServer t, int tier, int choice) {
        // Tier 0 and choice 0 mean no tier bought and no branch taken.
        return t.inSkillMode("Alice", Form.DRAUGR, tier, choice);
    }

    private static Session session(TestServer t, Player p) { return t.plugin().forms().peek(p); }

    @Test
    void grudgeBanksHitsTheMaulSpendsItKillsHealAndRegenIsHalved(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = draugr(t, 0, 0);
            Mob z = t.mobAt("zombie", 0.5, 2.5);
            z.setAware(false);
            // Two blows of 4 drop Alice from 20 to 12 and bank 8 Grudge.
            p.damage(4, z);
            p.damage(4, z);
            assertEquals(8.0, session(t, p).grudge, 1e-9);
            p.attack(z);   // 8 + a quarter of the Grudge
            // 8 + 8 / 4 = 10 damage leaves the zombie at 10, and the 2 Grudge spent leaves 6.
            assertEquals(10.0, z.getHealth(), 1e-9);
            assertEquals(6.0, session(t, p).grudge, 1e-9);
            t.ticks(1);
            // The maul also throws the zombie along +z.
            assertTrue(z.getVelocity().getZ() > 0.6);
            // A second zombie, killed behind her, triggers the kill heal.
            t.mobAt("zombie", 0.5, -2.5).damage(100, p);
            assertEquals(15.0, p.getHealth(), 1e-9);   // 12 + 3
            t.ticks(80);
            // Over 80 ticks her health rises by only 0.5, the halved regeneration being checked.
            assertEquals(15.5, p.getHealth(), 1e-9);
        }
    }

    @Test
    void bonewallErasesShotsAndSoftensBlowsFromTheFront(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = draugr(t, 0, 0);
            Mob z = t.mobAt("zombie", 2.0, 3.5);
            z.setAware(false);
            t.line("Alice key 1");
            // The cast spends Bonewall's charge.
            assertEquals(0, session(t, p).cd(Skill.BONEWALL).charges);
            t.line("spawn fireball 0.5 65.5 10.5");
            t.ticks(20);
            // Full health and no fireball within 12 blocks show the shot was erased, not just
            // blocked.
            assertEquals(20.0, p.getHealth(), 1e-9);
            assertTrue(p.getWorld().getNearbyEntities(p.getLocation(), 12, 12, 12).stream()
                    .noneMatch(e -> e.getType() == EntityType.FIREBALL));
            // Grudge already stands at 2 before any blow lands on Alice.
            assertEquals(2.0, session(t, p).grudge, 1e-9);
            // The zombie, placed at z 3.5, ends beyond 4.5 once the wall is up.
            assertTrue(z.getLocation().getZ() > 4.5);   // pushed off the wall
            p.damage(5, z);
            // Of the 5 from the front, 2 reach her health: 20 to 18.
            assertEquals(18.0, p.getHealth(), 1e-9);
            // 2 taken, and half the 3 absorbed.
            assertEquals(5.5, session(t, p).grudge, 1e-9);
        }
    }

    @Test
    void bonewallBranchBBurstsIntoShardsWhenItEnds(@TempDir Path dir) throws Exception {
        // A 0.1 s duration lets the wall end within the test; the 150 ms sleep passes it, and the
        // two ticks let the burst happen.
        try (TestServer t = TestServer.start(dir, Map.of("skills.bonewall.duration-seconds", 0.1))) {
            StandinPlayer p = draugr(t, 2, 2);
            Mob z = t.mobAt("zombie", 0.5, 5.5);
            z.setAware(false);
            t.line("Alice key 1");
            Thread.sleep(150);
            t.ticks(2);
            // The shards take 6 off the zombie at z 5.5 and apply Slowness II (amplifier 1).
            assertEquals(14.0, z.getHealth(), 1e-9);
            assertEquals(1, z.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        }
    }

    @Test
    void graveSlamSpendsHalfTheGrudgeAndKnocksUpEveryMobAround(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = draugr(t, 0, 0);
            Mob a = t.mobAt("zombie", 2.5, 0.5);
            Mob b = t.mobAt("zombie", -1.5, 0.5);
            // Zombie c never strikes Alice but is still hit by the slam.
            Mob c = t.mobAt("zombie", 0.5, 3.5);
            // Two blows of 5 bank 10 Grudge, so the slam spends 5.
            p.damage(5, a);
            p.damage(5, b);
            t.plugin().skills().addFrenzy(p, 2);
            t.line("Alice key 2");
            // 6 + 5 Grudge x 0.6 + 3 Frenzy (one from the blows taken).
            for (Mob m : new Mob[]{a, b, c}) {
                // 6 + 3 + 3 = 12 off 20 leaves 8.
                assertEquals(8.0, m.getHealth(), 1e-9);
                assertEquals(0.6, m.getVelocity().getY(), 1e-9);
            }
            assertEquals(5.0, session(t, p).grudge, 1e-9);
            assertEquals(1, t.plugin().skills().frenzy(p));   // three hit
            assertEquals(0, session(t, p).cd(Skill.GRAVE_SLAM).charges);
        }
    }

    @Test
    void graveSlamAtTierThreeAftershocksAndBranchBLeavesASlowingPatch(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = draugr(t, 3, 2);
            Mob z = t.mobAt("zombie", 0.5, 2.0);
            // Full knockback resistance keeps the zombie in place for the aftershock.
            z.getAttribute(Attribute.KNOCKBACK_RESISTANCE).setBaseValue(1.0);
            z.setAware(false);
            t.line("Alice key 2");
            // The first slam deals 8, with no Grudge or Frenzy to add.
            assertEquals(12.0, z.getHealth(), 1e-9);
            // After 16 ticks the aftershock takes 4.8 more: 12 - 4.8 = 7.2.
            t.ticks(16);
            assertEquals(7.2, z.getHealth(), 1e-9);   // 8 x 0.6
            // The Slowness comes from branch B's patch under the zombie.
            assertTrue(z.hasPotionEffect(PotionEffectType.SLOWNESS));
        }
    }

    @Test
    void reckoningCutsDamageBanksItAllAndReleasesAShockwave(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("skills.reckoning.duration-seconds", 0.5))) {
            StandinPlayer p = draugr(t, 0, 0);
            Mob z = t.mobAt("zombie", 0.5, 3.5);
            z.setAware(false);
            // 100 health keeps the zombie alive through the shockwave, so its loss can be read.
            z.getAttribute(Attribute.MAX_HEALTH).setBaseValue(100);
            z.setHealth(100);
            // These 6 Frenzy are added to the shockwave below.
            t.plugin().skills().addFrenzy(p, 6);
            t.line("Alice key 3");
            assertEquals(0, session(t, p).cd(Skill.RECKONING).charges);
            p.damage(10, z);
            // Reckoning cuts the blow of 10 to 3 taken: 20 to 17.
            assertEquals(17.0, p.getHealth(), 1e-9);
            assertEquals(10.0, session(t, p).grudge, 1e-9);   // above the per-hit cap of 6
            // The sleep lets the 0.5 s duration pass before the ticks process its end.
            Thread.sleep(550);
            // The shockwave deals 24, so 100 - 24 = 76.
            t.ticks(4);
            // 8 + 10 Grudge + 6 Frenzy.
            assertEquals(76.0, z.getHealth(), 1e-9);
            assertEquals(0.0, session(t, p).grudge, 1e-9);
            // reckoningUntil no longer positive means the state was cleared when it ended.
            assertFalse(session(t, p).reckoningUntil > 0);
        }
    }
}
