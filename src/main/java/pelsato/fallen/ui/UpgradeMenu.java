/*
 * Builds and drives a six-row chest screen where a player browses the forms they own and buys
 * skill tiers with that form's Essence. `open` picks the starting tab, creates an inventory backed
 * by a `Holder`, and calls `render`, which repaints every slot from the player's stored data.
 * `onClick` recognises the screen by its holder and cancels the click. It then toggles a setting,
 * pages or switches tabs, or maps the slot to a skill row and tier, passes the purchase to the
 * upgrade service, and repaints. The holder keeps per-view state: selected tab, tab page and a
 * pending tier-2 confirmation.
 */
package pelsato.fallen.ui;

import java.util.ArrayList;
import java.util.List;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Msg;
import pelsato.fallen.core.Session;
import pelsato.fallen.core.UpgradeService;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;
import pelsato.fallen.model.Skill;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * The upgrade screen. A form tab bar sits across the top, then one row per skill: its icon
 * on the left and the tiers {@code 1, 2A, 2B, 3} to its right. The bottom row holds help,
 * the forms or form change button, the ask every dusk and opt out switches, the Essence
 * card and a close button.
 */
public final class UpgradeMenu implements Listener {

    /** Tab bar: a previous arrow, up to this many tabs, then a next arrow. */
    private static final int SLOT_TAB_PREV = 0, SLOT_TAB_FIRST = 1, TABS_PER_PAGE = 7;

    /**
     * 1 + 7 = 8, so the next arrow sits directly after the last tab cell in the top row.
     */
    private static final int SLOT_TAB_NEXT = 8;


    /**
     * Bottom row of the 54-slot grid (indices 45 to 53); cells 48, 50 and 52 keep the filler pane.
     */
    private static final int SLOT_HELP = 45, SLOT_FORMS = 46, SLOT_ASK = 47, SLOT_OPTOUT = 49,
            SLOT_INFO = 51, SLOT_CLOSE = 53;


    /**
     * Columns inside a skill row; the cell index is 9 * (row + 1) + column, so the first skill's
     * icon is slot 9.
     */
    private static final int COL_ICON = 0;

    /**
     * Columns 1, 3, 6 and 8 stay filler. For the second skill, tier 2B is slot 18 + 5 = 23.
     */
    private static final int COL_T1 = 2, COL_T2A = 4, COL_T2B = 5, COL_T3 = 7;

    /**
     * Source of the player store, form sessions, unlocks, upgrade costs, messages and config used
     * throughout.
     */
    private final FallenPlugin plugin;

    /** Inventory holder with the selected form tab. {@code tab} is null only for accounts that own nothing. */
    static final class Holder implements InventoryHolder {
        /**
         * Rechecked on each render: if the form is no longer owned, it falls back to the first
         * owned form.
         */
        Form tab;
        /**
         * Zero-based page of the tab bar; `render` clamps it into range, so a stale value after
         * losing forms is corrected.
         */
        int tabPage;
        /**
         * Set after construction because `createInventory` needs the holder first.
         */
        Inventory inv;
        /**
         * Slot awaiting a second click for a tier-2 branch pick; -1 means nothing is pending.
         */
        int confirmSlot = -1;
        /**
         * Milliseconds from `System.currentTimeMillis` when `confirmSlot` was armed.
         */
        long confirmAt;

        @Override
        public Inventory getInventory() {
            // `onClick` and `onDrag` identify this screen by checking the top inventory's holder
            // against this class.
            return inv;
        }
    }

    public UpgradeMenu(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    /** Opens the menu with the current form's tab selected. */
    public void open(Player p) {
        PlayerData d = plugin.store().get(p);
        Session s = plugin.forms().peek(p);
        Form pref = d.preferred();
        List<Form> tabs = plugin.unlocks().owned(d);
        // A monster form whose effects are applied wins over the stored preference, so a
        // transformed player lands on the form in use.
        Form tab = s != null && s.effectsApplied && s.form.isMonster()
                ? s.form
                : pref;
        // An unowned or missing choice falls back to the first owned form, or to null when the
        // player owns none.
        if (tab == null || !tabs.contains(tab)) {
            tab = tabs.isEmpty() ? null : tabs.get(0);
        }

        Holder h = new Holder();
        h.tab = tab;
        // Opens on the page that holds the chosen tab, e.g. index 9 / 7 = page 1.
        h.tabPage = tab == null ? 0 : tabs.indexOf(tab) / TABS_PER_PAGE;
        h.inv = plugin.getServer().createInventory(h, 54, Component.text("Fallen: Upgrades"));
        render(p, h);
        p.openInventory(h.inv);
        // Granted on every open; handling of repeat grants is left to the milestone service.
        plugin.milestones().grant(p, "open_upgrades");
    }

    private void render(Player p, Holder h) {
        PlayerData d = plugin.store().get(p);
        Inventory inv = h.inv;
        // Every slot is cleared and refilled with filler, so cells from a previous tab with more
        // skills or different buttons never linger.
        inv.clear();
        ItemStack filler = item(Material.GRAY_STAINED_GLASS_PANE, Component.text(" "), List.of(), false);
        for (int i = 0; i < 54; i++) {
            inv.setItem(i, filler);
        }

        // Form tab bar: a paged strip of owned forms.
        List<Form> tabs = plugin.unlocks().owned(d);
        // Ceiling division with a floor of one page, so 8 forms give (8 + 6) / 7 = 2 pages and 0
        // forms give 1.
        int pages = Math.max(1, (tabs.size() + TABS_PER_PAGE - 1) / TABS_PER_PAGE);
        h.tabPage = Math.max(0, Math.min(h.tabPage, pages - 1));
        // Only a non-null tab is replaced here; a null tab stays null until a tab cell is clicked
        // or the menu is reopened.
        if (h.tab != null && !tabs.contains(h.tab)) {
            h.tab = tabs.isEmpty() ? null : tabs.get(0);
        }
        for (int i = 0; i < TABS_PER_PAGE; i++) {
            // Index into the full owned list, e.g. page 1, cell 2 is form 9.
            int n = h.tabPage * TABS_PER_PAGE + i;
            if (n >= tabs.size()) {
                break;
            }
            Form f = tabs.get(n);
            inv.setItem(SLOT_TAB_FIRST + i, tabItem(f, f == h.tab, d));
        }
        // Arrows appear only when more than one page exists and only on the side that has another
        // page; otherwise those slots stay filler.
        if (pages > 1) {
            if (h.tabPage > 0) {
                inv.setItem(SLOT_TAB_PREV, item(Material.ARROW, line("Previous forms", NamedTextColor.WHITE), List.of(), false));
            }
            if (h.tabPage < pages - 1) {
                inv.setItem(SLOT_TAB_NEXT, item(Material.ARROW, line("More forms", NamedTextColor.WHITE), List.of(), false));
            }
        }

        // Essence of the viewed form and the total spendable across forms.
        List<Component> info = new ArrayList<>();
        if (h.tab != null) {
            // Essence of the viewed form is what purchases spend; the total across forms is shown
            // below for reference.
            info.add(line(h.tab.display() + ": " + d.essence(h.tab), h.tab.color()));
        }
        info.add(line("All forms: " + plugin.unlocks().spendable(d), NamedTextColor.GOLD));
        info.add(line("Skills are bought with the Essence of the form you are viewing.", NamedTextColor.GRAY));
        info.add(line("Earn Essence from kills while transformed.", NamedTextColor.GRAY));
        inv.setItem(SLOT_INFO, item(Material.AMETHYST_SHARD, line("Essence", NamedTextColor.GOLD), info, false));

        // With no owned form the screen shows only the filler, the Essence card and Close, and
        // skips the skill rows and bottom buttons.
        if (h.tab == null) {
            inv.setItem(SLOT_CLOSE, item(Material.RED_STAINED_GLASS_PANE, line("Close", NamedTextColor.RED), List.of(), false));
            return;
        }

        // One row per skill, at most four: the passive first, then the active skills.
        List<Skill> skills = Skill.forForm(h.tab);
        // This order must match the one rebuilt in `onClick`, or a click would buy a different
        // skill from the one drawn in that row.
        List<Skill> ordered = new ArrayList<>();
        Skill passive = Skill.passive(h.tab);
        if (passive != null) {
            ordered.add(passive);
        }
        for (Skill sk : skills) {
            if (sk.isActive()) {
                ordered.add(sk);
            }
        }
        // Capped at four rows because slots 9 to 44 sit between the tab bar and the bottom row.
        for (int row = 0; row < ordered.size() && row < 4; row++) {
            Skill sk = ordered.get(row);
            // Row 0 starts at slot 9 and row 3 at slot 36.
            int base = 9 * (row + 1);
            inv.setItem(base + COL_ICON, skillIcon(sk, d));
            inv.setItem(base + COL_T1, tierItem(d, sk, 1, 0, h.tab));
            inv.setItem(base + COL_T2A, tierItem(d, sk, 2, 1, h.tab));
            // A passive skill's tier 2 is a single purchase drawn in the 2A column, so 2B stays
            // filler for it.
            if (sk.isActive()) {
                inv.setItem(base + COL_T2B, tierItem(d, sk, 2, 2, h.tab));
            }
            inv.setItem(base + COL_T3, tierItem(d, sk, 3, 0, h.tab));
        }

        inv.setItem(SLOT_HELP, item(Material.BOOK, line("How it works", NamedTextColor.YELLOW), List.of(
                line("Shift + Space toggles skill mode: keys 1-3 cast, key 4 = signature weapon.", NamedTextColor.GRAY),
                line("Skill 3 is every form's ultimate and needs full Frenzy.", NamedTextColor.GRAY),
                line("Shift + F opens this screen. /forms opens your forms.", NamedTextColor.GRAY),
                line("Tier 2 is a permanent A/B choice.", NamedTextColor.GRAY)), false));

        // With permanent forms the dusk toggle is replaced by a form change button.
        if (plugin.forms().permanent()) {
            // With no session the button reports the human form.
            Session cs = plugin.forms().peek(p);
            Form cur = cs != null ? cs.form : Form.HUMAN;
            inv.setItem(SLOT_ASK, item(Material.NETHER_STAR, line("Change form", NamedTextColor.GOLD), List.of(
                    line("Current: " + cur.display(), cur.color()),
                    line("Changing costs a little Essence.", NamedTextColor.GRAY),
                    line("Click to open the Forms screen.", NamedTextColor.GRAY)), false));
        } else {
            // The switch glows while the setting is on. In this branch the Forms button is also
            // drawn; in permanent mode slot 46 stays filler.
            inv.setItem(SLOT_ASK, item(Material.COMPARATOR,
                    line("Ask every dusk: " + (d.alwaysAsk ? "ON" : "OFF"), d.alwaysAsk ? NamedTextColor.GREEN : NamedTextColor.RED),
                    List.of(line("Click to toggle.", NamedTextColor.GRAY)), d.alwaysAsk));

            inv.setItem(SLOT_FORMS, item(Material.NETHER_STAR, line("Forms", NamedTextColor.GOLD), List.of(
                    line("Unlock forms with Essence.", NamedTextColor.GRAY),
                    line("Click to open the Forms screen.", NamedTextColor.GRAY)), false));
        }

        // Drawn in both modes, but only when a tab exists, because of the early return above.
        inv.setItem(SLOT_OPTOUT, item(Material.BARRIER,
                line("Opt out of transforming: " + (d.optOut ? "ON" : "OFF"), d.optOut ? NamedTextColor.RED : NamedTextColor.GREEN),
                List.of(line("Click to toggle.", NamedTextColor.GRAY)), d.optOut));
        inv.setItem(SLOT_CLOSE, item(Material.RED_STAINED_GLASS_PANE, line("Close", NamedTextColor.RED), List.of(), false));
    }

    /**
     * The selected tab glows and reads "Viewing"; each tab also shows that form's own Essence
     * balance.
     */
    private ItemStack tabItem(Form f, boolean selected, PlayerData d) {
        return item(f.icon(), Component.text(f.display(), f.color()).decoration(TextDecoration.ITALIC, false), List.of(
                line(selected ? "Viewing" : "Click to view", NamedTextColor.GRAY),
                line("Essence: " + d.essence(f), NamedTextColor.GOLD)), selected);
    }

    private ItemStack skillIcon(Skill sk, PlayerData d) {
        List<Component> lore = new ArrayList<>();
        lore.add(line(sk.description(), NamedTextColor.GRAY));
        // Distinguishes passive, ultimate (decided by the skill service) and ordinary active
        // skills.
        lore.add(line(!sk.isActive() ? "Passive"
                : plugin.skills().isUltimate(sk) ? "Ultimate: needs full Frenzy" : "Active skill", NamedTextColor.DARK_GRAY));
        lore.add(line("Tier " + d.tier(sk) + " / 3", NamedTextColor.YELLOW));
        return item(sk.icon(), Component.text(sk.display(), sk.form().color())
                .decoration(TextDecoration.ITALIC, false), lore, false);
    }

    /**
     * One column of the grid. {@code choice} is 1 or 2 for the two tier-2 paths, and 0 for
     * the single purchase of the rest of the row.
     */
    private ItemStack tierItem(PlayerData d, Skill sk, int tier, int choice, Form tab) {
        // Each cell gets one of four states from the current tier and the stored branch: owned,
        // not chosen, available or locked.
        int cur = d.tier(sk);
        boolean branching = sk.isActive() && tier == 2;
        // Non-branching tiers ask `tierText` for variant 1, so a passive's tier 2 text always uses
        // the first variant.
        int shownChoice = branching ? choice : 0;
        // For an active skill at tier 3 with branch 1: 2A is owned (3 >= 2, and the branch
        // matches), 2B is "not chosen", and T1 and T3 are owned.
        boolean owned = cur >= tier && (!branching || d.choice(sk) == choice);
        boolean other = branching && cur >= 2 && d.choice(sk) != choice;
        // Only the next tier is buyable, e.g. at tier 1 both 2A and 2B are available and tier 3 is
        // locked.
        boolean available = cur == tier - 1;
        int cost = plugin.upgrades().cost(sk, tier);
        // Affordability uses only the viewed form's Essence, not the cross-form total.
        boolean affordable = d.essence(tab) >= cost;

        String label = tier == 2 && sk.isActive()
                ? "Tier 2" + (choice == 1 ? "A" : "B")
                : "Tier " + tier;
        List<Component> lore = new ArrayList<>();
        lore.add(line(sk.tierText(tier, shownChoice == 0 ? 1 : shownChoice), NamedTextColor.WHITE));
        Material mat;
        Component name;
        if (owned) {
            mat = Material.LIME_STAINED_GLASS_PANE;
            name = line(label + ": owned", NamedTextColor.GREEN);
        } else if (other) {
            mat = Material.RED_STAINED_GLASS_PANE;
            name = line(label + ": not chosen", NamedTextColor.RED);
        } else if (available) {
            mat = affordable ? Material.YELLOW_STAINED_GLASS_PANE : Material.ORANGE_STAINED_GLASS_PANE;
            name = line(label, affordable ? NamedTextColor.YELLOW : NamedTextColor.GOLD);
            lore.add(line("Cost: " + cost + " Essence", affordable ? NamedTextColor.GREEN : NamedTextColor.RED));
            lore.add(line(branching ? "Permanent choice. Click twice to confirm."
                    : "Click to buy.", NamedTextColor.GRAY));
        } else {
            mat = Material.GRAY_STAINED_GLASS_PANE;
            name = line(label + ": locked", NamedTextColor.DARK_GRAY);
            lore.add(line("Cost: " + cost + " Essence", NamedTextColor.DARK_GRAY));
            lore.add(line("Requires the previous tier.", NamedTextColor.DARK_GRAY));
        }
        // Owned cells glow so completed tiers stand out from available ones.
        return item(mat, name, lore, owned);
    }

    private static Component line(String text, TextColor color) {
        // Item names and lore render italic unless italic is explicitly turned off.
        return Component.text(text, color).decoration(TextDecoration.ITALIC, false);
    }

    private static ItemStack item(Material m, Component name, List<Component> lore, boolean glow) {
        ItemStack it = new ItemStack(m);
        it.editMeta(meta -> {
            meta.displayName(name);
            // Lore is only set when there is some, so filler and arrows carry just a name.
            if (!lore.isEmpty()) {
                meta.lore(lore);
            }
            if (glow) {
                meta.setEnchantmentGlintOverride(true);
            }
        });
        return it;
    }

    @EventHandler
    public void onClick(InventoryClickEvent e) {
        // Every click while this screen is on top is cancelled, including clicks in the player's
        // own inventory, so shift-clicks cannot move items in.
        if (!(e.getView().getTopInventory().getHolder() instanceof Holder h)) {
            return;
        }
        e.setCancelled(true);
        if (!(e.getWhoClicked() instanceof Player p) || e.getClickedInventory() == null
                || e.getClickedInventory() != e.getView().getTopInventory()) {
            return;
        }

        int slot = e.getSlot();
        PlayerData d = plugin.store().get(p);
        switch (slot) {
            case SLOT_CLOSE -> {
                p.closeInventory();
                return;
            }
            case SLOT_HELP -> {
                p.closeInventory();
                // Closes the screen first, then sends each configured tutorial line parsed as
                // MiniMessage.
                for (String line : plugin.getConfig().getStringList("messages.tutorial")) {
                    p.sendMessage(MiniMessage.miniMessage().deserialize(line));
                }
                return;
            }
            case SLOT_FORMS -> {
                // In permanent mode this slot holds filler, so the click is ignored.
                if (!plugin.forms().permanent()) {
                    plugin.formsMenu().open(p);
                }
                return;
            }
            case SLOT_ASK -> {
                // With permanent forms this button opens the forms screen.
                if (plugin.forms().permanent()) {
                    plugin.formsMenu().open(p);
                    return;
                }
                // Nor is the dusk toggle drawn without a form to view.
                if (h.tab == null) {
                    return;
                }
                d.alwaysAsk = !d.alwaysAsk;
                plugin.store().save(p);
                render(p, h);
                return;
            }
            case SLOT_OPTOUT -> {
                // Without a form to view the switch is not drawn, so the filler cell ignores clicks.
                if (h.tab == null) {
                    return;
                }
                d.optOut = !d.optOut;
                plugin.store().save(p);
                render(p, h);
                return;
            }
            case SLOT_TAB_PREV -> {
                // Bounds are checked again because the arrow slots stay clickable filler when no
                // arrow is drawn.
                if (h.tabPage > 0) {
                    h.tabPage--;
                    render(p, h);
                }
                return;
            }
            case SLOT_TAB_NEXT -> {
                List<Form> all = plugin.unlocks().owned(d);
                // Advances only if the next page would start inside the list, e.g. 7 forms on page
                // 0: 7 < 7 is false.
                if ((h.tabPage + 1) * TABS_PER_PAGE < all.size()) {
                    h.tabPage++;
                    render(p, h);
                }
                return;
            }
            default -> {
                // Clicking a filler cell past the last tab does nothing.
                if (slot >= SLOT_TAB_FIRST && slot < SLOT_TAB_FIRST + TABS_PER_PAGE) {
                    List<Form> tabs = plugin.unlocks().owned(d);
                    int n = h.tabPage * TABS_PER_PAGE + (slot - SLOT_TAB_FIRST);
                    if (n < tabs.size()) {
                        h.tab = tabs.get(n);
                        // Clears a pending confirmation so the same cell on another form cannot
                        // complete a tier pick armed on the previous one.
                        h.confirmSlot = -1;
                        render(p, h);
                    }
                    return;
                }
            }
        }
        // Slots not handled above fall through to the skill grid, which needs a viewed form.
        if (h.tab == null) {
            return;
        }

        // Slot 23 gives row 1 and column 5, i.e. tier 2B of the second skill. Bottom-row slots
        // give row 4 and are rejected.
        int row = slot / 9 - 1;
        int col = slot % 9;
        if (row < 0 || row > 3) {
            return;
        }
        // Rebuilt in the same passive-then-active order as `render`, so the row index selects the
        // skill drawn there.
        List<Skill> ordered = new ArrayList<>();
        Skill passive = Skill.passive(h.tab);
        if (passive != null) {
            ordered.add(passive);
        }
        for (Skill sk : Skill.forForm(h.tab)) {
            if (sk.isActive()) {
                ordered.add(sk);
            }
        }
        if (row >= ordered.size()) {
            return;
        }
        Skill sk = ordered.get(row);

        int tier;
        int choice = 0;
        switch (col) {
            case COL_T1 -> tier = 1;
            case COL_T2A -> {
                tier = 2;
                choice = 1;
            }
            case COL_T2B -> {
                tier = 2;
                choice = 2;
            }
            case COL_T3 -> tier = 3;
            default -> {
                return;
            }
        }
        // A passive has no 2B cell, so a click on that filler is ignored.
        if (sk.isPassive() && col == COL_T2B) {
            return;
        }

        // The branching tier needs a second click on the same cell within five seconds.
        boolean branching = sk.isActive() && tier == 2;
        long now = System.currentTimeMillis();
        // Confirmation is only asked when the skill is at tier 1, so the click would actually make
        // the pick. A first click, a click on another cell, or a click after more than 5000 ms
        // arms it instead. Clicks at 0 s and 4 s buy; clicks at 0 s and 6 s arm twice.
        if (branching && d.tier(sk) == 1 && (h.confirmSlot != slot || now - h.confirmAt > 5000)) {
            h.confirmSlot = slot;
            h.confirmAt = now;
            p.sendActionBar(plugin.msg().raw("up-confirm"));
            p.playSound(p.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.2f);
            return;
        }
        // Cleared before buying, so every later branch pick must be armed again.
        h.confirmSlot = -1;

        // The service decides whether the purchase succeeds; this code only reports the result and
        // repaints.
        UpgradeService.Result r = plugin.upgrades().buy(p, sk, tier, choice);
        switch (r) {
            case OK -> {
                p.sendActionBar(plugin.msg().raw("up-ok", Msg.t("skill", sk.display())));
                p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 0.7f, 1.3f);
            }
            // The cost is looked up again for the message, using the same skill and tier as the
            // failed purchase.
            case NOT_ENOUGH -> p.sendActionBar(plugin.msg().raw("up-need", Msg.form(h.tab),
                    Msg.n("cost", plugin.upgrades().cost(sk, tier))));
            case NEED_PREVIOUS -> p.sendActionBar(plugin.msg().raw("up-prev"));
            case ALREADY_OWNED -> p.sendActionBar(plugin.msg().raw("up-max"));
            case NEED_CHOICE -> p.sendActionBar(plugin.msg().raw("up-choice"));
            // Any other result is silent, but the screen is still repainted below.
            default -> {
            }
        }
        // Repaints in every case, so Essence, costs and cell states reflect the stored data after
        // the attempt.
        render(p, h);
    }

    @EventHandler
    public void onDrag(InventoryDragEvent e) {
        // Drags over the screen are cancelled entirely, because a drag is reported separately from
        // clicks.
        if (e.getView().getTopInventory().getHolder() instanceof Holder) {
            e.setCancelled(true);
        }
    }
}
