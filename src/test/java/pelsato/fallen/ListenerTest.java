/*
 * Drives the hotbar and lifecycle listeners through client-style command lines against a live test
 * server. Most tests start from the same setup: a lycan holding a sword and bread who has entered
 * skill mode. They then check what that mode does to the inventory and how it is undone. The
 * hotbar is replaced by skill panes and claws, key presses cast skills instead of changing slots,
 * and drop and swap cannot move plugin items. Death, a quit and a rejoin after a crash each give
 * back only the real items. The last tests cover the Fiend's orb and the sneak-swap shortcut to
 * the Upgrades screen.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.model.Skill;
import standin.StandinInventory;
import standin.StandinPlayer;

/** The lifecycle and control listeners, driven as a client drives them. */
class ListenerTest {

    /** Alice, a lycan with a sword and bread in her hotbar, in skill mode. */
    private static StandinPlayer lycanInSkillMode(TestServer t) {
        StandinPlayer p = t.join("Alice");
        // Slots 0 and 1 hold real items so the tests can see them hidden under the panes and later
        // given back.
        p.getInventory().setItem(0, new ItemStack(Material.IRON_SWORD));
        p.getInventory().setItem(1, new ItemStack(Material.BREAD, 5));
        t.line("Alice /forms choose lycan");
        // Jumping while sneaking enters skill mode, which the tests below check through the panes
        // it puts in the hotbar.
        t.line("Alice sneak on");
        t.line("Alice jump");
        return p;
    }

    @Test
    void shiftSpaceEntersSkillModeWithPanes(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycanInSkillMode(t);
            assertTrue(t.plugin().forms().peek(p).skillMode);
            // The first two skill slots show lime panes, the third a gray one; the claws sit in
            // slot 3, which also becomes the held slot.
            assertEquals(Material.LIME_STAINED_GLASS_PANE, p.getInventory().getItem(0).getType());
            assertEquals(Material.LIME_STAINED_GLASS_PANE, p.getInventory().getItem(1).getType());
            assertEquals(Material.GRAY_STAINED_GLASS_PANE, p.getInventory().getItem(2).getType());
            assertTrue(t.plugin().hotbar().isClaws(p.getInventory().getItem(3)));
            assertEquals(3, p.getInventory().getHeldItemSlot());
        }
    }

    @Test
    void keyOneCastsTheFirstSkillAndAPaneStaysPut(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycanInSkillMode(t);
            t.line("Alice key 1");
            // Key 1 casts Pounce, the first skill, spending its only charge, while the held slot
            // stays on the claws instead of moving to the pane.
            assertEquals(0, t.plugin().forms().peek(p).cd(Skill.POUNCE).charges);
            assertEquals(3, p.getInventory().getHeldItemSlot());
            // Key 5, a drop and a hand swap must not move any plugin item: slot 4 keeps its item,
            // the off hand stays empty and no item entity lands within five blocks.
            t.line("Alice key 5");
            t.line("Alice drop");
            t.line("Alice swap");
            assertTrue(t.plugin().hotbar().isPluginItem(p.getInventory().getItem(4)));
            assertTrue(p.getInventory().getItemInOffHand().getType().isAir());
            assertTrue(p.getWorld().getNearbyEntities(p.getLocation(), 5, 5, 5).stream().noneMatch(e -> e instanceof Item));
        }
    }

    @Test
    void deathInSkillModeDropsTheRealItemsAndNoPanes(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycanInSkillMode(t);
            // Damage far above the player's health kills her while she is still in skill mode.
            p.damage(100, null);
            List<Material> drops = p.getWorld().getNearbyEntities(p.getLocation(), 3, 3, 3).stream()
                    .filter(e -> e.getType() == EntityType.ITEM)
                    .map(e -> ((Item) e).getItemStack().getType()).toList();
            // The drops are exactly the sword and then the bread; no pane or claw reaches the
            // ground, and death also ends skill mode.
            assertEquals(List.of(Material.IRON_SWORD, Material.BREAD), drops);
            assertFalse(t.plugin().forms().peek(p).skillMode);
        }
    }

    @Test
    void aJoinAfterACrashGivesTheSavedHotbarBack(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            // saveData writes the inventory as it is in skill mode, panes included, so the rejoin
            // has to undo that saved state.
            lycanInSkillMode(t).saveData();
            // The server dies without a quit or a shutdown; the player's saved data has the panes.
            t.crash();
            StandinPlayer again = t.join("Alice");
            // The real hotbar comes back from the saved data: the sword in slot 0, all five bread
            // in slot 1, and every slot from 2 to 35 empty, so no pane or claw survives.
            assertEquals(Material.IRON_SWORD, again.getInventory().getItem(0).getType());
            assertEquals(5, again.getInventory().getItem(1).getAmount());
            for (int i = 2; i < 36; i++) assertNull(again.getInventory().getItem(i));
        }
    }

    @Test
    void quitDropsTheSessionAndRestoresTheHotbar(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = lycanInSkillMode(t);
            // The quit removes the session, so peek returns null, and it restores the hotbar,
            // which leaves the claws slot 3 empty.
            t.line("quit Alice");
            assertNull(t.plugin().forms().peek(p));
            assertEquals(Material.IRON_SWORD, p.getInventory().getItem(0).getType());
            assertNull(p.getInventory().getItem(3));
        }
    }

    @Test
    void theInfernalOrbFiresOnARightClick(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = t.join("Alice");
            // The admin command sets the Fiend form without any chooser; after entering skill mode
            // the main hand holds the orb.
            t.line("/forms admin setform Alice fiend");
            t.line("Alice sneak on");
            t.line("Alice jump");
            assertTrue(t.plugin().hotbar().isInfernalOrb(p.getInventory().getItemInMainHand()));
            t.line("Alice use");
            // Using the orb puts a cooldown on FIRE_CHARGE at once, while the item display entity
            // it spawns is only found after one tick has run.
            assertTrue(p.cooldown(Material.FIRE_CHARGE) > 0);
            t.ticks(1);
            assertTrue(p.getWorld().getNearbyEntities(p.getLocation(), 4, 4, 4).stream()
                    .anyMatch(e -> e.getType() == EntityType.ITEM_DISPLAY));
        }
    }

    @Test
    void shiftFOpensTheUpgrades(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir)) {
            StandinPlayer p = t.join("Alice");
            // A hand swap while sneaking opens the Upgrades screen even though Alice has no form.
            t.line("Alice sneak on");
            t.line("Alice swap");
            assertNotNull(p.openView());
            assertEquals("Fallen: Upgrades",
                    standin.Text.plain(((StandinInventory) p.openView().getTopInventory()).title()));
        }
    }
}
