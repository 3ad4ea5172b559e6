/*
 * Drives the Forms and Upgrades inventory screens one click at a time and checks the screen
 * contents, the player's messages and the stored PlayerData after each click. The helpers read the
 * open view's title, the item in a slot as a material-and-name string, and an item's lore as plain
 * text. On the Forms screen the tests cover paid switching, unlocking with a second confirming
 * click and the switch cooldown. On the Upgrades screen they cover tiers that must be bought in
 * order from the viewed form's own Essence, a permanent tier-2 branch, the opt-out and dusk
 * toggles, and a respec that refunds everything spent.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static pelsato.fallen.FormsTest.lycan;
import static pelsato.fallen.FormsTest.run;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import standin.ItemCodec;
import standin.StandinInventory;
import standin.StandinPlayer;
import standin.Text;

/** The Forms and Upgrades screens, click by click. */
class MenusTest {

    /**
     * Needs an open view; the title is reduced to plain text so it can be compared as a string.
     */
    private static String title(StandinPlayer p) {
        return Text.plain(((StandinInventory) p.openView().getTopInventory()).title());
    }

    private static String slot(StandinPlayer p, int i) {
        // ItemCodec.describe gives the material and quoted name, the form used by the expected
        // lists below.
        return ItemCodec.describe(p.openView().getTopInventory().getItem(i));
    }

    private static List<String> lore(StandinPlayer p, int i) {
        return p.openView().getTopInventory().getItem(i).getItemMeta().lore().stream().map(Text::plain).toList();
    }

    @Test
    void theFormsScreenSwitchesUnlocksWithAConfirmAndNeverMovesItems(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            p.getInventory().setItem(0, new ItemStack(Material.IRON_SWORD));
            // Frostling is unlocked but Fiend is not, so the screen shows an owned form and a
            // locked one beside the current Lycan.
            t.line("/forms admin unlock Alice frostling");
            t.line("Alice /forms");
            assertEquals("Fallen: Forms", title(p));
            assertEquals(List.of("AMETHYST_SHARD 'Essence: 0'", "BONE 'Lycan'", "SOUL_LANTERN 'Locked: Fiend'",
                    "BLUE_ICE 'Frostling'", "ENCHANTED_BOOK 'Upgrades'", "PAPER 'Human'", "RED_STAINED_GLASS_PANE 'Close'"),
                    List.of(slot(p, 0), slot(p, 10), slot(p, 11), slot(p, 12), slot(p, 47), slot(p, 49), slot(p, 51)));
            assertEquals("Current: Lycan (0 Essence)", lore(p, 0).get(0));
            // A click on the current form's slot or on slot 54 gives no message and leaves the
            // sword in the real inventory.
            assertEquals(List.of(), run(t, p, "Alice click 10", "Alice click 54"));
            assertEquals(Material.IRON_SWORD, p.getInventory().getItem(0).getType());
            // Switching to an owned form costs 5 Essence and unlocking Fiend costs 40; with 0
            // Essence both clicks only report the shortfall.
            assertEquals(List.of("action bar: Changing to Frostling costs 5 Essence; you have 0."), run(t, p, "Alice click 12"));
            assertEquals(List.of("action bar: Unlocking Fiend costs 40 Essence; you have 0."), run(t, p, "Alice click 11"));

            t.line("/forms admin essence give Alice lycan 50");
            // With 50 Essence the first click on the locked Fiend only asks for a confirmation
            // within 5 seconds and adds a third lore line; nothing is unlocked yet.
            assertEquals(List.of("action bar: Click Fiend again within 5 seconds to unlock it for 40 Essence."),
                    run(t, p, "Alice click 11"));
            assertEquals("Click again to confirm.", lore(p, 11).get(2));
            PlayerData d = t.plugin().store().get(p);
            assertFalse(d.unlocked.contains("fiend"));
            // The confirming click unlocks Fiend: 50 - 40 leaves 10 Lycan Essence.
            assertEquals(List.of("action bar: Unlocked Fiend for 40 Essence."), run(t, p, "Alice click 11"));
            assertEquals("SOUL_LANTERN 'Fiend'", slot(p, 11));
            assertEquals(10, d.essence(Form.LYCAN));

            // A click on the now-owned Fiend switches to it for the 5 Essence switch cost.
            assertTrue(run(t, p, "Alice click 11").contains("chat: [Fallen] You are now Fiend. Paid 5 Essence."));
            assertEquals(Form.FIEND, t.plugin().forms().peek(p).form);
            // Going back to Human right away is refused by the 30-second switch cooldown.
            assertEquals(List.of("action bar: You can change form again in 30s."), run(t, p, "Alice click 49"));
            t.plugin().forms().peek(p).switchReadyAt = 0;   // the 30 seconds have passed
            // With the ready time cleared, the Human click now goes through.
            t.line("Alice click 49");
            assertEquals(Form.HUMAN, t.plugin().forms().peek(p).form);
            // Slot 47 opens the Upgrades screen; after reopening Forms, slot 51 closes the view
            // altogether.
            t.line("Alice click 47");
            assertEquals("Fallen: Upgrades", title(p));
            t.line("Alice /forms");
            t.line("Alice click 51");
            assertNull(p.openView());
        }
    }

    /** Alice, a lycan who also owns the fiend, with the Upgrades screen open. */
    private static StandinPlayer upgrades(TestServer t, int essence) {
        StandinPlayer p = lycan(t);
        // Fiend is unlocked so that the Upgrades screen has a second form tab in slot 2.
        t.line("/forms admin unlock Alice fiend");
        t.line("/forms admin essence give Alice lycan " + essence);
        t.line("Alice /skills");
        return p;
    }

    @Test
    void theUpgradesScreenBuysTiersInOrderFromTheViewedFormsEssence(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = upgrades(t, 45);
            PlayerData d = t.plugin().store().get(p);
            assertEquals("Fallen: Upgrades", title(p));
            assertEquals(List.of("BONE 'Lycan'", "SOUL_LANTERN 'Fiend'", "BONE 'Pack Instinct'", "RABBIT_FOOT 'Pounce'",
                    "YELLOW_STAINED_GLASS_PANE 'Tier 1'", "GRAY_STAINED_GLASS_PANE 'Tier 2A: locked'"),
                    List.of(slot(p, 1), slot(p, 2), slot(p, 9), slot(p, 18), slot(p, 20), slot(p, 22)));
            assertEquals(50, d.essence(Form.LYCAN));   // the open_upgrades milestone
            // Slot 25 holds tier 3 of Pounce, which is refused while tier 1 is still unowned.
            assertEquals(List.of("action bar: Buy the previous tier first."), run(t, p, "Alice click 25"));
            // Tier 1 of Pounce is the first purchase, so it also pays the 10 Essence first-upgrade
            // milestone.
            assertEquals(List.of("chat: Milestone: First upgrade (+10 Essence)", "action bar: Pounce upgraded."),
                    run(t, p, "Alice click 20"));
            assertEquals(List.of("action bar: You already own this tier."), run(t, p, "Alice click 20"));
            // Tier 2 is a permanent branch: the first click on slot 23 only asks for confirmation,
            // so the tier stays 1 until the second click records branch 2.
            assertEquals(List.of("action bar: Tier 2 is a permanent choice. Click again to confirm."), run(t, p, "Alice click 23"));
            assertEquals(1, d.tier(Skill.POUNCE));
            t.line("Alice click 23");
            assertEquals(List.of(2, 2), List.of(d.tier(Skill.POUNCE), d.choice(Skill.POUNCE)));
            // Taking branch 2 marks the other branch in slot 22 as not chosen.
            assertEquals("RED_STAINED_GLASS_PANE 'Tier 2A: not chosen'", slot(p, 22));
            // Tier 3 takes the rest: 45 given, plus 5 for opening and 10 for the milestone, is 60,
            // spent on three Pounce tiers, which leaves 0.
            t.line("Alice click 25");
            assertEquals(3, d.tier(Skill.POUNCE));
            assertEquals(0, d.essence(Form.LYCAN));
            // With no Lycan Essence left, Pack Instinct's slot 11 only reports its cost of 10.
            assertEquals(List.of("action bar: Not enough Lycan Essence: this costs 10."), run(t, p, "Alice click 11"));

            // Slot 2 switches to the Fiend's skills, where tier 1 of Soul Siphon is paid from
            // Fiend Essence: the 10 given there drop to 0.
            t.line("Alice click 2");
            assertEquals("SOUL_LANTERN 'Soul Siphon'", slot(p, 9));
            t.line("/forms admin essence give Alice fiend 10");
            t.line("Alice click 11");
            assertEquals(1, d.tier(Skill.SOUL_SIPHON));
            assertEquals(0, d.essence(Form.FIEND));

            // Slot 49 toggles the opt-out; the second click switches it back.
            t.line("Alice click 49");
            assertTrue(d.optOut);
            assertEquals("BARRIER 'Opt out of transforming: ON'", slot(p, 49));
            t.line("Alice click 49");
            // Slots 0, 8 and 46 have no action here and leave the screen open.
            assertEquals(List.of(), run(t, p, "Alice click 0", "Alice click 8", "Alice click 46"));
            assertEquals("Fallen: Upgrades", title(p));
            t.line("Alice click 47");
            assertEquals("Fallen: Forms", title(p));
            t.line("Alice /skills");
            // Slot 45 prints the how-to-play text in chat and closes the view; slot 53 closes it
            // as well.
            List<String> help = run(t, p, "Alice click 45");
            assertEquals("chat: Fallen: how to play", help.get(1));
            assertNull(p.openView());
            t.line("Alice /skills");
            t.line("Alice click 53");
            assertNull(p.openView());
        }
    }

    @Test
    void nightModeUpgradesOfferTheFormsScreenAndTheDuskToggle(@TempDir Path dir) throws Exception {
        // In night mode the Upgrades screen puts the dusk toggle in slot 47 and the way to the
        // Forms screen in slot 46.
        try (TestServer t = TestServer.start(dir, Map.of("form.mode", "night"))) {
            StandinPlayer p = t.join("Alice");
            t.line("Alice /skills");
            // The toggle starts off and flips PlayerData.alwaysAsk, and its label follows the
            // stored value.
            assertEquals("COMPARATOR 'Ask every dusk: OFF'", slot(p, 47));
            t.line("Alice click 47");
            assertTrue(t.plugin().store().get(p).alwaysAsk);
            assertEquals("COMPARATOR 'Ask every dusk: ON'", slot(p, 47));
            t.line("Alice click 46");
            assertEquals("Fallen: Forms", title(p));
        }
    }

    @Test
    void respecRefundsWhatTheScreenSpent(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = upgrades(t, 55);
            // 55 given, 5 for opening and 10 for the first-upgrade milestone make 70, spent on
            // Pack Instinct tier 1 and Pounce tiers 1, 2 (slot 22 clicked twice to confirm) and 3.
            for (String line : List.of("Alice click 11", "Alice click 20", "Alice click 22", "Alice click 22", "Alice click 25")) {
                t.line(line);
            }
            PlayerData d = t.plugin().store().get(p);
            assertEquals(List.of(1, 3), List.of(d.tier(Skill.PACK_INSTINCT), d.tier(Skill.POUNCE)));
            assertEquals(0, d.essence(Form.LYCAN));
            int mark = t.out.size();
            t.line("/forms admin respec Alice");
            // Respec refunds all 70 and clears both the tiers and the branch choices.
            assertEquals("[console] [Fallen] Respecced Alice (Essence refunded).", t.out.get(mark));
            assertEquals(70, d.essence(Form.LYCAN));
            assertTrue(d.tiers.isEmpty() && d.choices.isEmpty());
        }
    }
}
