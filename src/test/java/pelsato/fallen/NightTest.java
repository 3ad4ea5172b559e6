/*
 * Plays the night mode, in which forms last only from dusk to dawn, against the test server. Night
 * comes from the admin command, from world time read after a config reload, or from the covenant
 * plugin's events. Each test joins players, moves the night with a command or a time change, runs
 * ticks so the periodic check can act, and then reads the players' chat and the plugin's
 * active-form state. The tests cover the dusk dialog, the dawn summary, the form reused on later
 * nights, the switch window closing on earned Essence or on its timeout, a restart during the
 * night and the ask-every-dusk toggle. Further tests cover the permission on admin commands and
 * the wolf disguise sent only when the disguises plugin is loaded.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import com.fallenserver.fallencovenant.api.service.FormService;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;
import standin.DisguisesStandin;
import standin.StandinPlayer;

/** Night mode, its two night sources, the admin commands and the disguises, as the host plays them. */
class NightTest {

    /**
     * essence.chance at 1.0 lets the test rely on the zombie kill earning Essence, which is what
     * closes the switch window.
     */
    private static final Map<String, Object> NIGHT = Map.of("form.mode", "night", "essence.chance", 1.0);

    /** Dusk or dawn by the admin command, then one pass of the night check. */
    private static void night(TestServer t, boolean on) {
        t.line("/forms admin night " + (on ? "on" : "off"));
        t.ticks(20);
    }

    private static String since(StandinPlayer p, int mark) {
        // The lines are joined with newlines, so one contains check can match a message and the
        // chat line that follows it.
        return String.join("\n", TestServer.since(p, mark));
    }

    private static boolean active(TestServer t, StandinPlayer p) {
        return t.plugin().forms().isActive(p);
    }

    private static long count(String text, String part) {
        // Pattern.quote makes the part literal, and limit -1 keeps trailing empty pieces, so
        // pieces minus one counts every occurrence: "a.b." split on "." gives "a", "b" and "",
        // that is 3 - 1 = 2.
        return text.split(Pattern.quote(part), -1).length - 1L;
    }

    @Test
    void duskOffersTheChoiceAndDawnEndsTheForm(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, NIGHT)) {
            StandinPlayer alice = t.join("Alice");
            StandinPlayer bob = t.join("Bob");
            // Before any dusk, a check pass leaves Alice without a form.
            t.ticks(20);
            assertFalse(active(t, alice));
            night(t, true);
            assertTrue(since(alice, 0).contains("Night falls and something stirs"));
            // Dialog button 1 gives Alice Lycan; Bob's button 8 keeps him Human for the night.
            alice.clickDialog(1);
            bob.clickDialog(8);
            t.ticks(1);
            assertTrue(active(t, alice));
            assertTrue(since(bob, 0).contains("You stay Human tonight."));

            int mark = alice.seen().size();
            night(t, false);
            assertFalse(active(t, alice));
            // The dawn summary reports kills, Essence earned and balance, followed by a chat link
            // to the upgrades.
            assertTrue(since(alice, mark).contains("Dawn. Your night as Lycan: 0 kills, 0 Essence. Balance: 0.\n"
                    + "[Alice] chat: [Upgrades] [/forms upgrades]"), since(alice, mark));

            // His preferred form at once with switch buttons; no usable form gives the chat buttons.
            mark = alice.seen().size();
            int bobMark = bob.seen().size();
            // At the second dusk Alice is Lycan at once, with a chat button back to Human, while
            // Bob is offered chat buttons for the forms.
            night(t, true);
            assertTrue(active(t, alice));
            assertTrue(since(alice, mark).contains("Night falls. You become Lycan.\n[Alice] chat: [Human] [/forms choose human]"));
            assertTrue(since(bob, bobMark).contains("Choose a form for tonight:\n[Bob] chat: [Become Lycan] [/forms choose lycan]"));
            // Inside the switch window, choosing Human ends the form and choosing Lycan brings it
            // back.
            t.line("Alice /forms choose human");
            assertFalse(active(t, alice));
            t.line("Alice /forms choose lycan");
            assertTrue(active(t, alice));
            // Essence earned closes the switch window.
            t.line("spawn zombie");
            LivingEntity zombie = (LivingEntity) t.server().world().entities().stream()
                    .filter(e -> e.getType() == EntityType.ZOMBIE).findFirst().orElseThrow();
            // The kill is credited to Alice, so her later switch to Human is refused and the form
            // stays active.
            zombie.damage(100, alice);
            t.line("Alice /forms choose human");
            assertTrue(active(t, alice));

            // A restart in mid-night resumes the form.
            t.restart();
            alice = t.join("Alice");
            t.ticks(20);
            assertTrue(active(t, alice));
            assertTrue(since(alice, 0).contains("Welcome back. You are still Lycan."));

            // With ask on the choice screen comes every dusk.
            t.line("Alice /forms ask on");
            night(t, false);
            assertTrue(since(alice, 0).contains("Dawn. Your night as Lycan: 1 kills"));
            night(t, true);
            assertTrue(since(alice, 0).contains("Night falls. Choose your form for tonight."));
            assertNotNull(alice.dialog());
            assertFalse(active(t, alice));
        }
    }

    @Test
    void theSwitchWindowClosesAfterItsTime(@TempDir Path dir) throws Exception {
        // A one-second switch window.
        try (TestServer t = TestServer.start(dir, Map.of("form.mode", "night", "switch-window-seconds", 1))) {
            StandinPlayer alice = t.join("Alice");
            t.line("/forms admin unlock Alice fiend");
            night(t, true);
            alice.clickDialog(1);
            t.ticks(1);
            // The sleep lets more than the second pass in real time before the 40 check ticks; the
            // closed-window message is then expected twice, and Fiend is refused.
            Thread.sleep(1100);
            t.ticks(40);
            t.line("Alice /forms choose fiend");
            assertEquals(2, count(since(alice, 0), "The switch window has closed."), since(alice, 0));
            assertTrue(active(t, alice));
            assertEquals(Form.LYCAN, t.plugin().forms().peek(alice).form);
        }
    }

    @Test
    void modeChangesAtRunTimeOnReload(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer alice = t.join("Alice");
            t.line("Alice /forms choose lycan");
            assertTrue(active(t, alice));
            Path config = dir.resolve("plugins/Fallen/config.yml");
            // The new mode is written to the config file on disk; the reload reads it, announces
            // night mode and ends Alice's permanent form.
            Files.writeString(config, Files.readString(config).replace("mode: permanent", "mode: night"));
            t.line("/forms admin reload");
            assertTrue(t.out.contains("[console] [Fallen] Form mode is now night."), String.join("\n", t.out));
            assertFalse(active(t, alice));
            // Moving the world time to 11990 and running 40 ticks starts the time-driven night,
            // and Alice's Lycan returns without a dialog.
            t.line("time 11990");
            t.ticks(40);
            assertTrue(active(t, alice));
        }
    }

    @Test
    void covenantEventsDriveTheNight(@TempDir Path dir) throws Exception {
        // The host also loads the covenant plugin, and night.source makes its events, not the
        // plugin's own check, decide the night.
        try (TestServer t = TestServer.start(dir, Map.of("form.mode", "night", "night.source", "covenant"), "covenant")) {
            StandinPlayer alice = t.join("Alice");
            StandinPlayer bob = t.join("Bob");
            // The FormService looked up through Bukkit's services manager answers whether a player
            // UUID is currently a monster.
            FormService service = Bukkit.getServicesManager().load(FormService.class);
            // World time past 12000 is not yet FallenCovenant's night.
            t.line("time 12500");
            t.ticks(40);
            assertFalse(active(t, alice));
            t.line("time 13000");
            t.ticks(40);
            alice.clickDialog(1);
            t.ticks(1);
            assertTrue(active(t, alice));
            assertTrue(service.isMonster(alice.getUniqueId()));
            assertFalse(service.isMonster(bob.getUniqueId()));
            // At 23000 the night ends: Alice is no longer a monster and gets the dawn summary.
            t.line("time 23000");
            t.ticks(40);
            assertFalse(service.isMonster(alice.getUniqueId()));
            assertTrue(since(alice, 0).contains("Dawn. Your night as Lycan"));
            // The next night begins on FallenCovenant's NightStartEvent.
            int mark = alice.seen().size();
            // The next covenant night gives Alice Lycan straight away, without a dialog click.
            t.line("time 13000");
            t.ticks(40);
            assertTrue(service.isMonster(alice.getUniqueId()));
            assertTrue(since(alice, mark).contains("Night falls. You become Lycan."));
        }
    }

    @Test
    void adminCommandsNeedThePermission(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer alice = t.join("Alice");
            StandinPlayer bob = t.join("Bob");
            // Only Alice is op, so Bob's admin command is not even recognized.
            t.line("op Alice");
            t.line("Bob /forms admin essence give Bob lycan 5");
            assertTrue(since(bob, 0).contains("Unknown or incomplete command"));
            t.line("Alice /forms admin essence give Bob lycan 50");
            t.line("Alice /forms admin essence set Bob fiend 7");
            // An unknown player name only gets a No matching player. reply.
            t.line("Alice /forms admin essence give Nobody lycan 5");
            t.line("Alice /forms admin unlock Bob fiend");
            t.line("Alice /forms admin setform Bob fiend");
            PlayerData d = t.plugin().store().get(bob);
            assertEquals(50, d.essence(Form.LYCAN));
            assertEquals(7, d.essence(Form.FIEND));
            assertTrue(since(alice, 0).contains("No matching player."));
            assertEquals(Form.FIEND, t.plugin().api().getActiveForm(bob));

            // A tier-1 Pounce purchase made through the upgrades service is undone by respec,
            // which refunds exactly cost(POUNCE, 1).
            t.plugin().upgrades().buy(bob, Skill.POUNCE, 1, 0);
            int lycan = d.essence(Form.LYCAN);
            t.line("Alice /forms admin respec Bob");
            assertEquals(0, d.tier(Skill.POUNCE));
            assertEquals(lycan + t.plugin().upgrades().cost(Skill.POUNCE, 1), d.essence(Form.LYCAN));
            // reset clears Essence, ends the form and opens the choice dialog again.
            t.line("Alice /forms admin reset Bob");
            assertEquals(0, d.essence(Form.LYCAN));
            assertFalse(active(t, bob));
            assertNotNull(bob.dialog());

            t.line("Alice /forms admin night on");
            // A second night on is refused while the night is already running.
            t.line("Alice /forms admin night on");
            assertTrue(since(alice, 0).contains("It is already night."));
            // Exactly one armor stand appears as the dummy, and the remove reports it before the
            // reload message.
            t.line("Alice /forms admin dummy spawn");
            assertEquals(1, t.server().world().entities().stream().filter(e -> e.getType() == EntityType.ARMOR_STAND).count());
            t.line("Alice /forms admin dummy remove");
            t.line("Alice /forms admin reload");
            assertTrue(since(alice, 0).contains("Removed 1 dummies.\n[Alice] chat: [Fallen] Config reloaded."));
        }
    }

    @Test
    void aFormPutsOnItsDisguiseOnlyWithLibsDisguises(@TempDir Path dir) throws Exception {
        // With the disguises plugin loaded, choosing Lycan sends it a wolf disguise command and
        // going back to Human sends an undisguise.
        try (TestServer t = TestServer.start(dir, Map.of(), "disguises")) {
            t.join("Alice");
            t.line("Alice /forms choose lycan");
            t.line("/forms admin setform Alice human");
            DisguisesStandin libs = (DisguisesStandin) t.server().plugins().stream()
                    .filter(p -> p instanceof DisguisesStandin).findFirst().orElseThrow();
            assertEquals(List.of("disguiseplayer Alice wolf", "undisguiseplayer Alice"), libs.received());
        }
        // A subfolder keeps this second server's data apart from the first; without the disguises
        // plugin no disguise command reaches the console output.
        try (TestServer t = TestServer.start(dir.resolve("plain"))) {
            t.join("Alice");
            t.line("Alice /forms choose lycan");
            t.line("/forms admin setform Alice human");
            assertTrue(t.out.stream().noneMatch(l -> l.contains("disguise")), String.join("\n", t.out));
        }
    }
}
