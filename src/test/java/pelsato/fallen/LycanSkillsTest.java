package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.attribute.Attribute;
import org.bukkit.entity.Mob;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.core.Session;
import pelsato.fallen.model.Skill;
import standin.StandinPlayer;

/** The Lycan's passive, claws and three skills, cast from the skill hotbar at mobs the host spawned. */
class LycanSkillsTest {

    /** Alice, a lycan in skill mode with the claws in her hand, standing on the ground. */
    static StandinPlayer lycan(TestServer t) {
        StandinPlayer p = t.join("Alice");
        t.line("Alice /forms choose lycan");
        t.skillMode("Alice");
        return p;
    }

    /** A mob of the type at X 0.5, Z z that neither walks nor is knocked back. */
    static Mob mob(TestServer t, String type, double x, double z) {
        Mob m = t.mobAt(type, x, z);
        m.setAware(false);
        m.getAttribute(Attribute.KNOCKBACK_RESISTANCE).setBaseValue(1);
        return m;
    }

    @Test
    void packInstinctGivesSpeedSightGlowClawBleedHealAndSlowsOnFire(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            Mob z = mob(t, "zombie", 0.5, 2.5);
            t.ticks(20);
            assertEquals(0.11, p.getAttribute(Attribute.MOVEMENT_SPEED).getValue(), 1e-9);
            assertTrue(p.hasPotionEffect(PotionEffectType.NIGHT_VISION));
            assertTrue(z.isGlowing());

            // The first swing is fully charged: the claws' 7 damage and a bleed of 0.25 a second.
            t.line("Alice attack zombie");
            assertEquals(13.0, z.getHealth(), 1e-9);
            t.ticks(20);
            assertEquals(12.75, z.getHealth(), 1e-9);
            // A full-charge hit on the bleeding zombie heals; at full health the heal becomes a shield.
            Thread.sleep(800);
            t.ticks(20);
            t.line("Alice attack zombie");
            assertEquals(1.0, p.getAbsorptionAmount(), 1e-9);

            z.remove();
            t.line("spawn fireball");
            t.ticks(10);
            assertTrue(p.getFireTicks() > 0);
            assertEquals(0, p.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
        }
    }

    @Test
    void pounceLeapsKnocksDownTheFirstEnemyAndStartsItsCooldown(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            Mob z = mob(t, "zombie", 0.5, 3.5);
            t.line("Alice key 1");
            t.ticks(10);
            assertTrue(p.getLocation().getZ() > 2.0);
            assertEquals(14.0, z.getHealth(), 1e-9);
            assertEquals(5, z.getPotionEffect(PotionEffectType.SLOWNESS).getAmplifier());
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.POUNCE).charges);
            assertEquals(Material.RED_STAINED_GLASS_PANE, p.getInventory().getItem(0).getType());
        }
    }

    @Test
    void howlSpendsFrenzyToHealBuffsAndPullsWeakMobs(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            Mob z = mob(t, "zombie", 0.5, 2.5);
            t.line("Alice attack zombie");
            assertEquals(1, t.plugin().skills().frenzy(p));
            p.setHealth(15);
            t.line("Alice key 2");
            // One Frenzy heals 1 + (2 - 1) * ferocity, ferocity being (1 - 15/20) / 0.75.
            assertEquals(15 + 1 + 1 / 3.0, p.getHealth(), 1e-9);
            assertEquals(0, t.plugin().skills().frenzy(p));
            assertTrue(p.hasPotionEffect(PotionEffectType.RESISTANCE));
            assertSame(p, z.getTarget());
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.HOWL).charges);
        }
    }

    @Test
    void bloodMoonNeedsFullFrenzyEmpowersTheClawsAndEndsInExhaustion(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("frenzy.max", 1, "skills.blood_moon.duration-seconds", 1))) {
            StandinPlayer p = lycan(t);
            Mob z = mob(t, "zombie", 0.5, 2.5);
            Mob other = mob(t, "zombie", 1.5, 3.5);
            t.line("Alice attack zombie");
            t.line("Alice key 3");
            Session s = t.plugin().forms().peek(p);
            assertTrue(s.cd(Skill.BLOOD_MOON).held);
            assertEquals(1.15, p.getAttribute(Attribute.SCALE).getValue(), 1e-9);

            // The cast grants a full-charge swing: claws x1.5, 20% lifesteal, and an arc of half the
            // blow to the zombie beside; the bleed heal adds 1 + 2 * 0.5 (the Blood Moon's ferocity floor).
            t.ticks(20);
            double before = z.getHealth();
            p.setHealth(15);
            t.line("Alice attack zombie");
            t.ticks(1);
            assertEquals(before - 10.5, z.getHealth(), 1e-9);
            assertEquals(20.0 - 5.25, other.getHealth(), 1e-9);
            assertEquals(15 + 2.1 + 2.0, p.getHealth(), 1e-9);

            Thread.sleep(1100);
            t.ticks(2);
            assertFalse(s.cd(Skill.BLOOD_MOON).held);
            assertEquals(1.0, p.getAttribute(Attribute.SCALE).getValue(), 1e-9);
            assertTrue(p.hasPotionEffect(PotionEffectType.SLOWNESS));
            assertEquals(0, s.cd(Skill.BLOOD_MOON).charges);
        }
    }
}
