/*
 * Drives the plugin's /forms commands on a TestServer by feeding it console and player lines, then
 * checks the messages a player saw, their stored PlayerData and the form held by their session.
 * Each test starts a fresh server in a JUnit temp folder inside try-with-resources, and only the
 * unlock test deliberately starts a second server. The run helper turns a player's log into "kind:
 * text" strings for exact comparison. The lycan helper puts Alice past the first prompt, and the
 * data and form helpers read the plugin's store and session. After a join, tests wait some ticks
 * so the first prompt can appear before any choice is made.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.attribute.Attribute;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.api.EssenceEarnEvent;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import standin.DisguisesStandin;
import standin.EventBus;
import standin.StandinPlayer;
import standin.Text;

/** The form jobs of /forms in permanent mode, played as a player plays them. */
class FormsTest {

    /** What the player was shown while the lines ran, as "kind: text". */
    static List<String> run(TestServer t, StandinPlayer p, String... lines) {
        // The log size before the lines run marks where this call's output begins, so earlier
        // messages never leak into the result.
        int mark = p.seen().size();
        for (String l : lines) t.line(l);
        // Each entry loses its leading player tag at the first "] ": "[Alice] chat: [Fallen] You
        // are now Lycan." becomes "chat: [Fallen] You are now Lycan.", because the first "] " is
        // the one closing the player's name.
        return TestServer.since(p, mark).stream().map(s -> s.substring(s.indexOf("] ") + 2)).toList();
    }

    /** Alice, joined and past the first prompt, as a lycan. */
    static StandinPlayer lycan(TestServer t) {
        StandinPlayer p = t.join("Alice");
        // Fifteen ticks is the same wait the chat-button test uses before checking the prompt, so
        // the choice below comes after it.
        t.ticks(15);
        t.line("Alice /forms choose lycan");
        return p;
    }

    /**
     * Reads the player's record from the plugin's store; tests check its Essence pools, flags,
     * tiers and unlocks.
     */
    private static PlayerData data(TestServer t, StandinPlayer p) { return t.plugin().store().get(p); }

    /**
     * The form held by the player's live session, as opposed to the stored record that data reads.
     */
    private static Form form(TestServer t, StandinPlayer p) { return t.plugin().forms().peek(p).form; }

    @Test
    void theFirstJoinShowsTheDialogOnceWithTheOwnedFormsAndAButtonChooses(@TempDir Path dir) throws Exception {
        // The "disguises" option brings up a plugin registered as LibsDisguises, which is read
        // back below to see which disguise command the choice sent.
        try (TestServer t = TestServer.start(dir, "disguises")) {
            StandinPlayer p = t.join("Alice");
            // Unlocking Fiend before the prompt appears is what puts a second button in the
            // dialog.
            t.line("/forms admin unlock Alice fiend");
            t.ticks(60);
            // Sixty ticks give the prompt time to repeat if it would; exactly one dialog line must
            // have been logged.
            assertEquals(1, p.seen().stream().filter(l -> l.startsWith("[Alice] dialog: Choose your form")).count());
            assertEquals(List.of("Lycan · Hunter", "Fiend · Fire caster"),
                    p.dialog().buttonLabels().stream().map(Text::plain).toList());
            // Second button in the order checked above, so this picks Fiend.
            t.line("Alice dialog 2");
            t.ticks(1);
            assertEquals(Form.FIEND, form(t, p));
            assertTrue(t.plugin().forms().isActive(p));
            // Twelve is the Fiend's max health once the form is active.
            assertEquals(12.0, p.getAttribute(Attribute.MAX_HEALTH).getValue());
            assertEquals(1, p.bossBars().size());
            DisguisesStandin dis = (DisguisesStandin) ((EventBus) t.server().getPluginManager()).plugin("LibsDisguises");
            // Exactly one command reached the disguise plugin, turning Alice into a blaze.
            assertEquals(List.of("disguiseplayer Alice blaze"), dis.received());
            // The choice is made: a new session offers no prompt.
            t.line("quit Alice");
            // Rejoining under the same name reuses the stored choice; forty ticks is well past the
            // prompt delay.
            p = t.join("Alice");
            t.ticks(40);
            assertNull(p.dialog());
        }
    }

    @Test
    void withoutTheDialogTheChoiceComesAsChatButtons(@TempDir Path dir) throws Exception {
        // Turning ui.use-dialog off makes the prompt fall back to chat lines.
        try (TestServer t = TestServer.start(dir, Map.of("ui.use-dialog", false))) {
            StandinPlayer p = t.join("Alice");
            t.line("/forms admin unlock Alice wraith");
            t.ticks(15);
            List<String> shown = p.seen();
            assertNull(p.dialog());
            assertTrue(shown.contains("[Alice] chat: Choose your form"), shown.toString());
            // Locked forms still appear in the chat list with their unlock price.
            assertTrue(shown.stream().anyMatch(l -> l.endsWith("frail. (locked: 40 Essence)")), shown.toString());
            // Only owned forms get a button: Lycan with no unlock, and Wraith through the admin
            // unlock above; each button shows its command.
            assertTrue(shown.contains("[Alice] chat: [Become Lycan] [/forms choose lycan]  "
                    + "[Become Wraith] [/forms choose wraith]  "), shown.toString());
            assertTrue(run(t, p, "Alice /forms choose wraith").contains("chat: [Fallen] You are now Wraith."));
        }
    }

    @Test
    void chooseTakesTheFreeFirstPickThenPaysWithACooldown(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = t.join("Alice");
            t.ticks(15);
            // Choosing a locked form is refused, and the message names the unlock price instead.
            assertEquals(List.of("chat: [Fallen] Fiend is locked. Unlock it in /forms for 40 Essence."),
                    run(t, p, "Alice /forms choose fiend"));
            // The first pick is free and shows the form's boss bar before the confirmation.
            assertEquals(List.of("boss bar: shown", "chat: [Fallen] You are now Lycan."),
                    run(t, p, "Alice /forms choose lycan"));
            assertEquals(List.of("chat: [Fallen] You are already Lycan."), run(t, p, "Alice /forms choose lycan"));
            t.line("/forms admin unlock Alice fiend");
            // Once a form is held, changing costs 5 Essence; with 0 the change is refused and the
            // session stays Lycan.
            assertEquals(List.of("chat: [Fallen] Changing to Fiend costs 5 Essence; you have 0."),
                    run(t, p, "Alice /forms choose fiend"));
            assertEquals(Form.LYCAN, form(t, p));
            // The 5 is taken from the Lycan pool: 12 given minus 5 paid leaves the 7 checked next.
            t.line("/forms admin essence give Alice lycan 12");
            assertTrue(run(t, p, "Alice /forms choose fiend").contains("chat: [Fallen] You are now Fiend. Paid 5 Essence."));
            assertEquals(7, data(t, p).essence(Form.LYCAN));
            // A paid change starts a 30-second cooldown, so switching straight back is refused and
            // Fiend is kept.
            assertEquals(List.of("chat: [Fallen] You can change form again in 30s."), run(t, p, "Alice /forms choose lycan"));
            assertEquals(Form.FIEND, form(t, p));
        }
    }

    @Test
    void unlockListsTheFormsAndPaysFromThePreferredFormThenTheBiggest(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            // The form rows come first, Lycan marked unlocked and Ghoul with its 160 price at
            // index 6, followed by the row of buttons for owned forms.
            List<String> list = run(t, p, "Alice /forms unlock");
            assertEquals("chat: Lycan  unlocked", list.get(0));
            assertEquals("chat: Ghoul  160 Essence", list.get(6));
            assertEquals("chat: [Become Lycan] [/forms choose lycan]  ", list.get(7));
            assertEquals(List.of("chat: [Fallen] Unlocking Fiend costs 40 Essence; you have 0."),
                    run(t, p, "Alice /forms unlock fiend"));
            // Pools after these lines: Lycan 10, Frostling 25, Wraith 30; Frostling and Wraith are
            // owned but Fiend is not.
            t.line("/forms admin unlock Alice frostling");
            t.line("/forms admin unlock Alice wraith");
            t.line("/forms admin essence give Alice lycan 10");
            t.line("/forms admin essence give Alice frostling 25");
            t.line("/forms admin essence give Alice wraith 30");
            // Paying the 40: first the current form's pool, where Lycan 10 leaves 30 owed, then
            // the biggest remaining pool, Wraith 30 ahead of Frostling 25. Lycan and Wraith end at
            // 0 and Frostling keeps 25.
            assertEquals(List.of("chat: [Fallen] Unlocked Fiend for 40 Essence.", "chat: [Become Fiend] [/forms choose fiend]"),
                    run(t, p, "Alice /forms unlock fiend"));
            PlayerData d = data(t, p);
            assertEquals(List.of(0, 25, 0), List.of(d.essence(Form.LYCAN), d.essence(Form.FROSTLING), d.essence(Form.WRAITH)));
            assertTrue(t.plugin().unlocks().owns(d, Form.FIEND));
            // Unlocking an owned form is refused rather than charged again.
            assertEquals(List.of("chat: [Fallen] You already own Fiend."), run(t, p, "Alice /forms unlock fiend"));
        }
        // A separate subfolder gives this second server its own data; with unlock.enabled off
        // every form counts as open.
        try (TestServer t = TestServer.start(dir.resolve("off"), Map.of("unlock.enabled", false))) {
            assertEquals(List.of("chat: [Fallen] All forms are open; nothing needs unlocking."),
                    run(t, lycan(t), "Alice /forms unlock ghoul"));
        }
    }

    @Test
    void statusHelpAskAndOptOut(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            List<String> status = run(t, p, "Alice /forms status");
            assertEquals("chat: Form: Lycan", status.get(0));
            // Status row two is Fiend, showing its price while locked, its Essence pool and each
            // of its four skills at tier 0.
            assertEquals("chat: Fiend [locked: 40] Essence 0 | Soul Siphon T0  Hexfire T0  Hellcircle T0  Cataclysm T0  ",
                    status.get(2));
            // Help from the console goes to the server output: eight lines counted from the mark,
            // the first a title, and the player receives the same eight.
            int mark = t.out.size();
            t.line("/forms help");
            assertEquals("[console] Fallen: how to play", t.out.get(mark));
            assertEquals(8, t.out.size() - mark);
            assertEquals(8, run(t, p, "Alice /forms help").size());

            // "ask on" sets the stored alwaysAsk flag.
            assertEquals(List.of("chat: [Fallen] You will be asked to choose a form every dusk."), run(t, p, "Alice /forms ask on"));
            assertTrue(data(t, p).alwaysAsk);
            assertEquals(List.of("chat: [Fallen] You opted out. You will not transform."), run(t, p, "Alice /forms optout on"));
            // After twenty ticks the opt-out has taken effect: no active form, no boss bar, and
            // movement speed back at 0.1, the default walking value, so the form's attribute
            // changes are undone.
            t.ticks(20);
            assertFalse(t.plugin().forms().isActive(p));
            assertTrue(p.bossBars().isEmpty());
            assertEquals(0.1, p.getAttribute(Attribute.MOVEMENT_SPEED).getValue(), 1e-9);
            // Opting back in reactivates the form within twenty ticks and clears optOut.
            assertEquals(List.of("chat: [Fallen] You take part again and can transform."), run(t, p, "Alice /forms optout off"));
            t.ticks(20);
            assertTrue(t.plugin().forms().isActive(p));
            assertFalse(data(t, p).optOut);
        }
    }

    /** Records each award and cancels it while {@code cancel} is set. */
    public static final class Awards implements Listener {
        /**
         * One entry per award as "form amount reason", such as "lycan 2 kill:zombie".
         */
        final List<String> seen = new ArrayList<>();
        boolean cancel;

        @EventHandler
        public void on(EssenceEarnEvent e) {
            seen.add(e.getForm().id() + " " + e.getAmount() + " " + e.getReason());
            // The flag is read at each event, so flipping it between kills affects only later
            // awards.
            e.setCancelled(cancel);
        }
    }

    /**
     * Spawns the mob near Alice, takes the first entity of that type within 5 blocks, and drops it
     * to 1 health so a single attack kills it. The type name is upper-cased to match EntityType.
     * It then waits 4 ticks before the caller's checks, and orElseThrow fails the test if no such
     * mob was found.
     */
    private static void kill(TestServer t, StandinPlayer p, String type) {
        t.line("spawn " + type);
        LivingEntity mob = (LivingEntity) p.getWorld().getNearbyEntities(p.getLocation(), 5, 5, 5).stream()
                .filter(e -> e.getType() == EntityType.valueOf(type.toUpperCase())).findFirst().orElseThrow();
        mob.setHealth(1);
        t.ticks(20);
        t.line("Alice attack " + type);
        assertTrue(mob.isDead());
        t.ticks(4);
    }

    @Test
    void anActiveFormsKillOfAnEnemyEarnsEssenceAndMilestonesPayOnce(@TempDir Path dir) throws Exception {
        // A chance of 1.0, with min and max both 2, makes every award exactly 2 Essence.
        try (TestServer t = TestServer.start(dir, Map.of("essence.chance", 1.0, "essence.min", 2, "essence.max", 2))) {
            StandinPlayer p = lycan(t);
            Awards awards = new Awards();
            // The listener only sees awards once it is registered with the plugin manager under
            // the plugin.
            t.server().getPluginManager().registerEvents(awards, t.plugin());
            kill(t, p, "zombie");
            PlayerData d = data(t, p);
            assertEquals(2, d.essence(Form.LYCAN));
            assertEquals(List.of("lycan 2 kill:zombie"), awards.seen);
            assertTrue(p.seen().contains("[Alice] action bar: +2 Essence"));
            assertEquals(1, d.lifetimeKills);
            // A cow is not counted as an enemy kill, so lifetimeKills stays 1.
            kill(t, p, "cow");
            assertEquals(1, d.lifetimeKills);
            // With the award cancelled, the skeleton kill still counts toward lifetimeKills, but
            // the pool stays at 2.
            awards.cancel = true;
            kill(t, p, "skeleton");
            assertEquals(2, d.lifetimeKills);
            assertEquals(2, d.essence(Form.LYCAN));
            awards.cancel = false;
            // Opening /skills twice pays the milestone only once: 2 plus 5 gives the 7 checked
            // below.
            assertEquals(List.of("chat: Milestone: Opened the upgrades screen (+5 Essence)"),
                    run(t, p, "Alice /skills", "Alice close", "Alice /skills").stream().filter(l -> l.startsWith("chat")).toList());
            assertEquals(7, d.essence(Form.LYCAN));
            // Human kills earn nothing.
            t.line("Alice /forms choose human");
            kill(t, p, "zombie");
            assertEquals(2, d.lifetimeKills);
            assertEquals(2, awards.seen.size());
            // A milestone earned while human lands in a monster pool, not a "human" one.
            run(t, p, "/forms admin essence give Alice lycan 3", "Alice /skills", "Alice click 20");
            assertEquals(10, d.essence(Form.LYCAN));
            assertEquals(0, d.essence(Form.HUMAN));
        }
    }

    @Test
    void formEssenceTiersUnlocksAndFlagsSurviveARejoinAndARestart(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycan(t);
            // Sets state in each stored area: an owned unlock, Essence, a skill tier bought by
            // clicking slot 11 in /skills, and the alwaysAsk flag.
            t.line("/forms admin unlock Alice fiend");
            t.line("/forms admin essence give Alice lycan 30");
            t.line("Alice /skills");
            t.line("Alice click 11");
            t.line("Alice close");
            t.line("Alice /forms ask on");
            for (int round = 0; round < 2; round++) {
                // The first round only rejoins within the same server. The second restarts it from
                // the same folder, so the values must come back from what the plugin saved.
                if (round == 0) t.line("quit Alice"); else t.restart();
                p = t.join("Alice");
                t.ticks(40);
                PlayerData d = data(t, p);
                assertEquals("lycan", d.form);
                assertEquals(Form.LYCAN, form(t, p));
                assertTrue(t.plugin().forms().isActive(p));
                assertEquals(35, d.essence(Form.LYCAN));
                assertEquals(1, d.tier(Skill.PACK_INSTINCT));
                assertTrue(d.unlocked.contains("fiend"));
                assertTrue(d.alwaysAsk);
                // Although alwaysAsk is on, a rejoin followed by forty ticks shows no dialog.
                assertNull(p.dialog());
            }
        }
    }
}
