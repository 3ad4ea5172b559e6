/*
 * Drives a Lycan through a running server built with TestServer, feeding it player lines and then
 * checking the inventory, action bar, XP bar and session state. Cooldowns and Frenzy decay run on
 * wall-clock milliseconds while ticks run at once. The tests therefore sleep to get past the 250
 * ms global cooldown or a recharge, then run a few ticks so the displays refresh.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelsato.fallen.LycanSkillsTest.lycan;
import static pelsato.fallen.LycanSkillsTest.mob;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Mob;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.api.SkillCastEvent;
import pelsato.fallen.core.Session;
import pelsato.fallen.model.Skill;
import standin.StandinPlayer;

/** What every form's skills share: skill mode, charges, the global cooldown, Frenzy, the cast event, the dummy. */
class SkillMechanicsTest {

    /**
     * Returns the plain text of one lore line on the item in a hotbar slot; an empty slot throws.
     */
    private static String lore(StandinPlayer p, int slot, int line) {
        return standin.Text.plain(p.getInventory().getItem(slot).getItemMeta().lore().get(line));
    }

    @Test
    void leavingSkillModeGivesTheHotbarBack(@TempDir Path dir) throws Exception {
        // A zero toggle cooldown lets the second jump leave skill mode at once.
        try (TestServer t = TestServer.start(dir, Map.of("controls.toggle-cooldown-ms", 0))) {
            StandinPlayer p = t.join("Alice");
            // Bread in slot 3 shows that the hotbar is put aside during skill mode and restored
            // unchanged.
            p.getInventory().setItem(3, new ItemStack(Material.BREAD, 5));
            t.line("Alice /forms choose lycan");
            t.line("Alice sneak on");
            t.line("Alice jump");
            assertEquals(Material.SHEARS, p.getInventory().getItem(3).getType());
            t.line("Alice jump");
            assertFalse(t.plugin().forms().peek(p).skillMode);
            assertEquals(5, p.getInventory().getItem(3).getAmount());
            // Slots 0, 1, 2 and 4 were empty before, so they must be empty again.
            for (int i : new int[]{0, 1, 2, 4}) assertEquals(null, p.getInventory().getItem(i));
            assertEquals("Skill mode off.", p.actionBar());
        }
    }

    @Test
    void chargesRechargeOnThePanesAndTheXpBarBehindTheGlobalCooldown(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of("skills.pounce.cooldown", 1, "skills.pounce.max-charges", 2))) {
            StandinPlayer p = lycan(t);
            Session.Cd cd = t.plugin().forms().peek(p).cd(Skill.POUNCE);
            // With two charges, the first press leaves one.
            t.line("Alice key 1");
            assertEquals("Ready x1", lore(p, 0, 1));
            // A second press within the 250 ms global cooldown is dropped.
            t.line("Alice key 1");
            assertEquals(1, cd.charges);
            // Waiting 300 ms clears the global cooldown, so this press spends the last charge and
            // turns the pane red.
            Thread.sleep(300);
            t.line("Alice key 1");
            assertEquals(Material.RED_STAINED_GLASS_PANE, p.getInventory().getItem(0).getType());
            assertEquals("Recharging 1s", lore(p, 0, 1));
            Thread.sleep(500);
            t.ticks(4);
            // The pattern accepts any recharge progress from 20% to 99% at level 0.
            assertTrue(p.xpBar().matches("level 0, [2-9]\\d%"), p.xpBar());
            // Once more than a second has passed a charge is back, so the pane reads ready and the
            // XP bar empties.
            Thread.sleep(600);
            t.ticks(4);
            assertTrue(lore(p, 0, 1).startsWith("Ready x"));
            assertEquals("level 0, 0%", p.xpBar());
        }
    }

    @Test
    void frenzyComesFromFullHitsAndKillsIsSpentByACastAndDecays(@TempDir Path dir) throws Exception {
        // A half-second decay lets the test watch Frenzy drain within its run.
        try (TestServer t = TestServer.start(dir, Map.of("frenzy.decay-seconds", 0.5))) {
            StandinPlayer p = lycan(t);
            Mob a = mob(t, "zombie", 0.5, 2.5);
            t.line("Alice attack zombie");
            assertEquals(1, t.plugin().skills().frenzy(p));
            // A swing right after is weak: no Frenzy for the hit, one for the kill.
            a.setHealth(1);
            // This swing comes only 100 ms after the first one.
            Thread.sleep(100);
            t.line("Alice attack zombie");
            assertTrue(a.isDead());
            assertEquals(2, t.plugin().skills().frenzy(p));
            t.ticks(4);
            assertEquals("Frenzy 2 / 6", standin.Text.plain(p.getInventory().getItem(4).getItemMeta().displayName()));
            // Casting Howl here is expected to empty Frenzy completely.
            t.line("Alice key 2");
            assertEquals(0, t.plugin().skills().frenzy(p));

            Mob b = mob(t, "zombie", 0.5, 2.5);
            b.setHealth(1);
            t.line("Alice attack zombie");
            assertEquals(1, t.plugin().skills().frenzy(p));
            // 600 ms is past the 0.5 s decay, so the single point is gone.
            Thread.sleep(600);
            assertEquals(0, t.plugin().skills().frenzy(p));
        }
    }

    @Test
    void theUltimateNeedsFullFrenzyAndACancelledCastCostsNothing(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            Session s = t.plugin().forms().peek(p);
            // With no Frenzy the ultimate is refused and its one charge is kept.
            t.line("Alice key 3");
            assertEquals("Your ultimate needs full Frenzy.", p.actionBar());
            assertEquals(1, s.cd(Skill.BLOOD_MOON).charges);

            // Cancels only Pounce casts, through the SkillCastEvent.
            t.server().getPluginManager().registerEvents(new Listener() {
                @EventHandler
                public void onCast(SkillCastEvent e) {
                    if (e.getSkill() == Skill.POUNCE) e.setCancelled(true);
                }
            }, t.plugin());
            t.line("Alice key 1");
            assertEquals(1, s.cd(Skill.POUNCE).charges);
            // Z is unchanged at 0.5, which shows the leap never happened.
            assertEquals(0.5, p.getLocation().getZ(), 1e-9);
            // Nor the global cooldown: Howl goes off at once.
            t.line("Alice key 2");
            assertEquals(0, s.cd(Skill.HOWL).charges);
        }
    }

    @Test
    void theDummyTicksOffEachSkillThatHitsItAndCompletesTraining(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            // Op lets Alice use the admin dummy command.
            t.line("op Alice");
            // The dummy is spawned from z 3.5, and then Alice steps back to 0.5 so it stands ahead
            // of her.
            t.line("Alice tp 0.5 64 3.5");
            t.line("Alice /forms admin dummy spawn");
            t.line("Alice tp 0.5 64 0.5");
            t.line("Alice key 1");
            // Ten ticks let Pounce land on the dummy.
            t.ticks(10);
            assertEquals("Training  ✔ Pounce  ✘ Howl", p.actionBar().trim());
            assertFalse(t.plugin().store().get(p).milestones.contains("training_complete"));
            // Once past the global cooldown, Howl is the last training skill left, and hitting the
            // dummy with it earns the milestone and its chat line.
            Thread.sleep(300);
            t.line("Alice key 2");
            assertTrue(t.plugin().store().get(p).milestones.contains("training_complete"));
            assertTrue(p.seen().contains("[Alice] chat: Milestone: Training complete (+15 Essence)"));
        }
    }
}
