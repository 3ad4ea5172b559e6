/*
 * Drives a test server the way a second plug-in would: a registered listener logs Fallen's events,
 * FallenAPI is loaded from the services manager, and form, essence and provider calls are checked
 * against real player input. The t.line commands act as chat and key presses, so their order
 * matters: the sneak and jump lines put Alice into skill mode before her key presses cast.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.api.EssenceEarnEvent;
import pelsato.fallen.api.FallenAPI;
import pelsato.fallen.api.FormChangeEvent;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;
import standin.StandinPlayer;

/** The public API as another plug-in uses it. */
class ApiTest {

    /** Another plug-in's listener: it records the events, doubles quest awards and cancels blocked ones. */
    public static final class Other implements Listener {
        final List<String> seen = new ArrayList<>();

        @EventHandler
        public void onChange(FormChangeEvent e) { seen.add(e.getFrom().id() + ">" + e.getTo().id()); }

        @EventHandler
        public void onEarn(EssenceEarnEvent e) {
            // The amount is logged before it is changed, so the log shows the 5 asked for even
            // when 10 is paid.
            seen.add(e.getReason() + " " + e.getAmount());
            if (e.getReason().equals("quest")) e.setAmount(e.getAmount() * 2);
            if (e.getReason().equals("blocked")) e.setCancelled(true);
        }
    }

    private static void killZombie(TestServer t, StandinPlayer by) {
        t.line("spawn zombie");
        // Only a living zombie is picked, so a second call skips the one killed before and finds
        // the newly spawned one.
        LivingEntity z = (LivingEntity) t.server().world().entities().stream()
                .filter(e -> e.getType() == EntityType.ZOMBIE && !e.isDead()).findFirst().orElseThrow();
        // 100 damage kills the zombie at once, with Alice as the killer, so the kill pays her.
        z.damage(100, by);
    }

    @Test
    void anotherPluginReadsFormsAwardsEssenceAndSetsProviders(@TempDir Path dir) throws Exception {
        // Chance 1.0 with min and max both at 2 makes each kill pay exactly 2 essence, so the
        // totals below are exact.
        try (TestServer t = TestServer.start(dir, Map.of("essence.chance", 1.0, "essence.min", 2, "essence.max", 2))) {
            Other other = new Other();
            Bukkit.getPluginManager().registerEvents(other, t.plugin());
            FallenAPI api = Bukkit.getServicesManager().load(FallenAPI.class);
            StandinPlayer alice = t.join("Alice");
            StandinPlayer bob = t.join("Bob");
            StandinPlayer carol = t.join("Carol");
            assertFalse(api.isTransformed(alice));
            t.line("Alice /forms choose lycan");
            assertEquals(Form.LYCAN, api.getActiveForm(alice));
            assertTrue(api.isTransformed(alice));

            api.awardEssence(alice, 5, "quest");
            api.awardEssence(alice, 5, "blocked");
            // 10 is the doubled quest award alone; the cancelled award adds nothing.
            assertEquals(10, api.getEssence(alice, Form.LYCAN));

            // A kill in a banner zone pays essence.banner-zone-multiplier (1.5) times as much.
            killZombie(t, alice);
            // From here every location counts as a banner zone, so the second kill pays 2 x 1.5 =
            // 3.
            api.setBannerZoneProvider(p -> true);
            killZombie(t, alice);
            assertEquals(List.of("human>lycan", "quest 5", "blocked 5", "kill:zombie 2", "kill:zombie 3"), other.seen);
            // 10 + 2 + 3 = 15.
            assertEquals(15, api.getEssence(alice, Form.LYCAN));

            // A restriction provider answering true makes the cast below fail.
            api.setRestrictionProvider(p -> true);
            t.line("Alice sneak on");
            t.line("Alice jump");
            // Key 1 is hotbar slot 0, which casts skill 1; the refusal leaves its charge unspent.
            t.line("Alice key 1");
            assertEquals("You cannot use skills here.", alice.actionBar());
            assertEquals(1, t.plugin().forms().peek(alice).cd(Skill.POUNCE).charges);

            // Howl strengthens allies only; no player is hit.
            api.setRestrictionProvider(null);
            // Only Carol counts as Alice's ally, so Bob is the non-ally bystander.
            api.setAllyProvider((p, o) -> o.equals(carol));
            t.line("Alice key 2");
            assertTrue(carol.hasPotionEffect(PotionEffectType.RESISTANCE));
            assertFalse(bob.hasPotionEffect(PotionEffectType.RESISTANCE));
            assertEquals(20.0, bob.getHealth());
        }
    }
}
