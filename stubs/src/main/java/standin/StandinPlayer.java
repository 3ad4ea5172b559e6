// Part of the Paper stand-in: an online player. He is shown chat, action bars, titles, boss bars,
// inventories and dialogs (printed, and kept for tests), and the console host moves him, makes him attack,
// press keys, sneak, jump, use, drop, click and die as a client would. His data is kept on disk.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.google.gson.JsonObject;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Input;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAnimationEvent;
import org.bukkit.event.player.PlayerAnimationType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInputEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlotGroup;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class StandinPlayer extends Living implements Player {
    private final StandinServer server;
    private final String name;
    private boolean op;
    private final StandinPlayerInventory inventory = new StandinPlayerInventory(this);
    private StandinView view;
    private StandinDialog dialog;
    private final Set<BossBar> bossBars = new LinkedHashSet<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final Map<Material, Long> cooldowns = new HashMap<>();
    private final List<String> seen = new ArrayList<>();
    private String actionBar = "";
    private boolean sneaking;
    private float exp, shownExp;
    private int level, shownLevel;
    private long lastSwing = Long.MIN_VALUE / 2;
    private long respawnAt = -1;

    StandinPlayer(StandinServer server, StandinWorld world, String name, UUID id, boolean op) {
        super(world, EntityType.PLAYER, id, world.spawnLocation(), 0.6, 1.8, 20);
        this.server = server;
        this.name = name;
        this.op = op;
        attribute(Attribute.ATTACK_DAMAGE, 1);
        attribute(Attribute.ATTACK_SPEED, 4);
        attribute(Attribute.SNEAKING_SPEED, 0.3);
        attribute(Attribute.ENTITY_INTERACTION_RANGE, 3);
    }

    // --- what he is shown --------------------------------------------------------------

    private void show(String kind, String text) {
        String line = "[" + name + "] " + kind + ": " + text;
        seen.add(line);
        server.show(line);
    }

    /** Every line this player has been shown, oldest first. */
    public List<String> seen() { return seen; }

    @Override public void sendMessage(Component message) { show("chat", Text.plain(message)); }

    /** Printed only when the text changes, as the bar is sent again every few ticks. */
    @Override public void sendActionBar(Component message) {
        String text = Text.plain(message);
        if (text.equals(actionBar)) return;
        actionBar = text;
        if (!text.isEmpty()) show("action bar", text);
    }

    public String actionBar() { return actionBar; }

    @Override public void showTitle(Title title) {
        show("title", Text.plain(title.title()) + " / " + Text.plain(title.subtitle()));
    }

    @Override public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) show("boss bar", "shown");
    }

    @Override public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) show("boss bar hidden", Text.plain(bar.name()));
    }

    public Set<BossBar> bossBars() { return bossBars; }

    @Override public void showDialog(DialogLike d) {
        // Only a StandinDialog can be shown; any other DialogLike fails this cast with a
        // ClassCastException.
        dialog = (StandinDialog) d;
        StringBuilder sb = new StringBuilder(Text.plain(dialog.title()));
        for (Component body : dialog.body()) sb.append(" | ").append(Text.plain(body));
        List<Component> buttons = dialog.buttonLabels();
        for (int i = 0; i < buttons.size(); i++) sb.append(" [").append(i + 1).append("] ").append(Text.plain(buttons.get(i)));
        show("dialog", sb.toString());
    }

    @Override public void closeDialog() {
        if (dialog != null) show("dialog", "closed");
        dialog = null;
    }

    public StandinDialog dialog() { return dialog; }

    /** Clicks button n (1-based) of the dialog he is shown. */
    public void clickDialog(int n) {
        if (dialog == null) { show("info", "no dialog is open"); return; }
        StandinDialog d = dialog;
        if (n < 1 || n > d.buttonLabels().size()) { show("info", "the dialog has no button " + n); return; }
        d.click(n - 1, this);
        if (d.closesOnClick() && dialog == d) dialog = null;
    }

    // --- the player as a client drives him ----------------------------------------------------

    /** A melee swing at an entity: the swing, then, within reach, a hit whose damage falls with an
     *  uncharged swing as in Minecraft. */
    public void attack(Entity target) {
        server.getPluginManager().callEvent(new PlayerAnimationEvent(this, PlayerAnimationType.ARM_SWING));
        long now = server.currentTick();
        double delay = 20 / Math.max(0.01, getAttribute(Attribute.ATTACK_SPEED).getValue());
        double charge = Math.min(1, (now - lastSwing + 0.5) / delay);
        lastSwing = now;
        if (isDead() || !(target instanceof Living l) || target == this) return;
        double reach = getAttribute(Attribute.ENTITY_INTERACTION_RANGE).getValue();
        double gap = Math.hypot(l.x() - x, l.z() - z) - l.width() / 2;
        if (gap > reach) { show("info", target.getName() + " is out of reach"); return; }
        double damage = meleeDamage() * (0.2 + charge * charge * 0.8);
        l.damage(damage, this);
    }

    /** The movement keys changed: the input event fires. */
    private void input(boolean jump, boolean sneak) {
        Input in = new Input() {
            @Override public boolean isJump() { return jump; }
            @Override public boolean isSneak() { return sneak; }
        };
        server.getPluginManager().callEvent(new PlayerInputEvent(this, in));
    }

    public void sneak(boolean on) {
        if (on == sneaking) return;
        sneaking = on;
        input(false, on);
    }

    /** Space pressed and let go; he leaves the ground when he stands on it. */
    public void jump() {
        input(true, sneaking);
        if (isOnGround() && !isDead()) velocity.setY(0.42);
        input(false, sneaking);
    }

    /** A number key: selects that hotbar slot (0-8) unless the held-item event is cancelled. */
    public void selectSlot(int slot) {
        int prev = inventory.getHeldItemSlot();
        if (slot == prev) return;
        PlayerItemHeldEvent ev = new PlayerItemHeldEvent(this, prev, slot);
        server.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) inventory.setHeldItemSlot(slot);
    }

    /** The F key: the hands swap their items unless the event is cancelled. */
    public void swapHands() {
        ItemStack main = inventory.getItemInMainHand(), off = inventory.getItemInOffHand();
        PlayerSwapHandItemsEvent ev = new PlayerSwapHandItemsEvent(this, off, main);
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return;
        inventory.setItemInMainHand(ev.getMainHandItem());
        inventory.setItemInOffHand(ev.getOffHandItem());
    }

    /** A right click: at the block he looks at within reach, else at the air. Food and potions are
     *  consumed, blocks placed against the block clicked. */
    public void use() {
        ItemStack item = inventory.getItemInMainHand();
        ItemStack held = item.getType().isAir() ? null : item;
        Location eye = getEyeLocation();
        RayTraceResult hit = world.rayTraceBlocks(eye, eye.getDirection(), 4.5, null, false);
        Action action = hit == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK;
        PlayerInteractEvent ev = new PlayerInteractEvent(this, action, held, hit == null ? null : hit.getHitBlock());
        server.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || held == null) return;
        // Eating is instant and only takes one item; Minecraft's eating time, hunger restored and
        // food effects are not applied.
        if (held.getType().isEdible()) {
            PlayerItemConsumeEvent ce = new PlayerItemConsumeEvent(this, held);
            server.getPluginManager().callEvent(ce);
            if (ce.isCancelled()) return;
            held.setAmount(held.getAmount() - 1);
            if (held.getAmount() <= 0) inventory.setItemInMainHand(null);
            show("info", "consumed " + held.getType());
        } else if (held.getType().isBlock() && hit != null) {
            Vector back = hit.getHitPosition().subtract(eye.getDirection().multiply(0.1));
            Block at = world.getBlockAt((int) Math.floor(back.getX()), (int) Math.floor(back.getY()), (int) Math.floor(back.getZ()));
            BlockPlaceEvent pe = new BlockPlaceEvent(at, held, this);
            server.getPluginManager().callEvent(pe);
            if (pe.isCancelled()) return;
            world.place(at, held.getType());
            held.setAmount(held.getAmount() - 1);
            if (held.getAmount() <= 0) inventory.setItemInMainHand(null);
            show("info", "placed " + held.getType() + " at " + at.getX() + " " + at.getY() + " " + at.getZ());
        }
    }

    /** The Q key: one of the held items is thrown, unless the drop event is cancelled. */
    public void drop() {
        ItemStack held = inventory.getItemInMainHand();
        if (held.getType().isAir()) return;
        ItemStack one = held.clone();
        one.setAmount(1);
        held.setAmount(held.getAmount() - 1);
        if (held.getAmount() <= 0) inventory.setItemInMainHand(null);
        StandinItem thrown = (StandinItem) world.dropItemNaturally(getEyeLocation(), one);
        PlayerDropItemEvent ev = new PlayerDropItemEvent(this, thrown);
        server.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) { show("info", "dropped " + ItemCodec.describe(one)); return; }
        thrown.remove();
        held.setAmount(held.getAmount() + 1);
        if (inventory.getItem(inventory.getHeldItemSlot()) == null) inventory.setItemInMainHand(held);
    }

    /** A click on a slot: below the open inventory's size it is that inventory's slot, above it his own
     *  inventory's (slot less the size); with nothing open, his own. Unless the click event is cancelled,
     *  the item moves across, as a shift-click moves it. */
    public void click(int raw) {
        Inventory top = view == null ? null : view.getTopInventory();
        Inventory clicked = top != null && raw < top.getSize() ? top : inventory;
        int slot = clicked == top ? raw : raw - (top == null ? 0 : top.getSize());
        if (slot < 0 || slot >= clicked.getSize()) { show("info", "no slot " + raw); return; }
        InventoryView v = view != null ? view : new StandinView(this, new StandinInventory(this, 9, null));
        InventoryClickEvent ev = new InventoryClickEvent(v, clicked, slot);
        server.getPluginManager().callEvent(ev);
        ItemStack item = clicked.getItem(slot);
        if (ev.isCancelled() || item == null) return;
        Inventory to = clicked == inventory ? top : inventory;
        int free = to == null ? inventory.firstFree(slot < 9 ? 9 : 0, slot < 9 ? 36 : 9)
                : ((StandinInventory) to).firstFree(0, to.getSize());
        if (free < 0) return;
        clicked.setItem(slot, null);
        to = to == null ? inventory : to;
        to.setItem(free, item);
        show("info", "moved " + ItemCodec.describe(item));
    }

    public void look(float yaw, float pitch) { this.yaw = yaw; this.pitch = pitch; }

    // --- life and death -------------------------------------------------------------

    @Override void tick() {
        super.tick();
        if (isDead() && respawnAt >= 0 && server.currentTick() >= respawnAt) respawn();
        // One point comes back every 80 ticks with no hunger involved; in Minecraft natural
        // regeneration needs a full enough food bar and costs saturation.
        if (!isDead() && age % 80 == 0 && health < maxHealth()) {
            EntityRegainHealthEvent ev = new EntityRegainHealthEvent(this, 1.0, EntityRegainHealthEvent.RegainReason.SATIATED);
            server.getPluginManager().callEvent(ev);
            if (!ev.isCancelled()) health = Math.min(maxHealth(), health + ev.getAmount());
        }
    }

    /** He dies where he is: the death event, his items dropped unless the world keeps inventories;
     *  a second later he is back at the spawn with full health. */
    @Override protected void die() {
        dead = true;
        health = 0;
        boolean keep = world.keepInventory();
        List<ItemStack> drops = new ArrayList<>();
        if (!keep) {
            for (ItemStack it : inventory.contents()) if (it != null) drops.add(it);
            if (!inventory.getItemInOffHand().getType().isAir()) drops.add(inventory.getItemInOffHand());
        }
        // The death event is given no experience to drop, where Minecraft drops some according to
        // a player's level.
        PlayerDeathEvent ev = new PlayerDeathEvent(this, drops, 0, keep);
        server.getPluginManager().callEvent(ev);
        if (!ev.getKeepInventory()) {
            inventory.clear();
            for (ItemStack drop : ev.getDrops()) world.dropItemNaturally(getLocation(), drop);
        }
        effects.clear();
        fireTicks = 0;
        absorption = 0;
        closeInventory();
        show("info", "died");
        respawnAt = server.currentTick() + 20;
    }

    private void respawn() {
        dead = false;
        respawnAt = -1;
        health = maxHealth();
        velocity = new Vector();
        // He comes back at the world spawn with no PlayerRespawnEvent, so listeners cannot choose
        // the respawn location as in Bukkit, and he does not wait for a client to press respawn.
        teleport(world.spawnLocation());
        show("info", "respawned");
    }

    // --- persistence ------------------------------------------------------------------

    @Override public void saveData() {
        // Only persistent data, the inventory with the off hand and the held slot are written;
        // location, health and experience are not kept, unlike Bukkit's saveData, which writes the
        // whole player.
        JsonObject o = new JsonObject();
        o.add("data", data.save());
        ItemStack[] all = inventory.contents();
        ItemStack[] withOff = java.util.Arrays.copyOf(all, all.length + 1);
        withOff[all.length] = inventory.getItemInOffHand().getType().isAir() ? null : inventory.getItemInOffHand();
        o.add("inventory", ItemCodec.toJson(withOff));
        o.addProperty("held", inventory.getHeldItemSlot());
        StandinServer.writeJson(server.playerFile(getUniqueId()), o);
    }

    void load(JsonObject o) {
        if (o == null) return;
        data.load(o.getAsJsonObject("data"));
        ItemStack[] items = ItemCodec.fromJson(o.getAsJsonArray("inventory"));
        for (int i = 0; i < items.length - 1; i++) inventory.setItem(i, items[i]);
        inventory.setItemInOffHand(items[items.length - 1]);
        inventory.setHeldItemSlot(o.get("held").getAsInt());
    }

    // --- the Player interface ------------------------------------------------------------

    @Override protected List<AttributeModifier> heldModifiers(Attribute a) {
        ItemStack held = inventory.getItemInMainHand();
        if (!held.hasItemMeta() || ((StandinItemMeta) held.getItemMeta()).modifiers(a).isEmpty()) return weapon(held.getType(), a);
        List<AttributeModifier> out = new ArrayList<>();
        for (AttributeModifier m : ((StandinItemMeta) held.getItemMeta()).modifiers(a)) {
            if (m.getSlotGroup() == null || m.getSlotGroup() == EquipmentSlotGroup.MAINHAND) out.add(m);
        }
        return out;
    }

    /** A plain weapon's own damage and speed, as offsets from a player's 1 and 4; an item's own
     *  modifiers replace them. */
    private static List<AttributeModifier> weapon(Material m, Attribute a) {
        double[] stats = switch (m) {
            case IRON_SWORD -> new double[]{6, 1.6};
            case DIAMOND_SWORD -> new double[]{7, 1.6};
            case GOLDEN_SWORD -> new double[]{4, 1.6};
            case STONE_AXE -> new double[]{9, 0.8};
            // Only these four items have base stats here; any other item, a wooden or netherite
            // sword included, adds nothing, unlike Minecraft, where each weapon and tool has its
            // own.
            default -> null;
        };
        if (stats == null || a != Attribute.ATTACK_DAMAGE && a != Attribute.ATTACK_SPEED) return List.of();
        double amount = a == Attribute.ATTACK_DAMAGE ? stats[0] - 1 : stats[1] - 4;
        return List.of(new AttributeModifier(org.bukkit.NamespacedKey.minecraft("base_" + a.name().toLowerCase(java.util.Locale.ROOT)),
                amount, AttributeModifier.Operation.ADD_NUMBER, EquipmentSlotGroup.MAINHAND));
    }

    @Override protected double eyeHeight() { return sneaking ? 1.27 : 1.62; }

    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String permission) { return server.permissionDefault(permission, op); }
    void setOp(boolean op) { this.op = op; }

    @Override public boolean isOnline() { return server.getPlayer(getUniqueId()) == this; }
    @Override public boolean isSneaking() { return sneaking; }
    @Override public GameMode getGameMode() { return GameMode.SURVIVAL; }
    @Override public PlayerInventory getInventory() { return inventory; }

    @Override public InventoryView openInventory(Inventory inv) {
        if (view != null) closeInventory();
        // No InventoryOpenEvent fires, so a listener cannot cancel the opening as it can in
        // Bukkit.
        view = new StandinView(this, inv);
        StringBuilder sb = new StringBuilder("'" + Text.plain(inv instanceof StandinInventory si ? si.title() : null)
                + "' (" + inv.getSize() + " slots)");
        int filler = 0;
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack it = inv.getItem(i);
            if (it == null) continue;
            // Unnamed panes that only fill the screen are counted, not listed.
            if (ItemCodec.describe(it).endsWith("' '")) { filler++; continue; }
            sb.append("\n    [").append(i).append("] ").append(ItemCodec.describe(it));
        }
        if (filler > 0) sb.append("\n    (").append(filler).append(" blank filler panes)");
        show("opened", sb.toString());
        return view;
    }

    public InventoryView openView() { return view; }

    @Override public void closeInventory() {
        if (view == null) return;
        // No InventoryCloseEvent fires here, though Bukkit fires one when a player's inventory is
        // closed.
        view = null;
        show("info", "inventory closed");
    }

    @Override public void setCooldown(Material material, int ticks) { cooldowns.put(material, server.currentTick() + ticks); }

    /** Ticks left on the item cooldown of a material. */
    public long cooldown(Material material) {
        return Math.max(0, cooldowns.getOrDefault(material, 0L) - server.currentTick());
    }

    @Override public float getExp() { return exp; }
    @Override public int getLevel() { return level; }

    /** What the XP bar shows; the real values stay. */
    @Override public void sendExperienceChange(float progress, int level) {
        shownExp = progress;
        shownLevel = level;
    }

    public String xpBar() { return String.format(java.util.Locale.ROOT, "level %d, %.0f%%", shownLevel, shownExp * 100); }

    /**
     * A scoreboard that answers every lookup with null and keeps nothing, unlike Bukkit's, which
     * holds teams and objectives.
     */
    @Override public Scoreboard getScoreboard() { return entry -> null; }

    @Override public void hideEntity(Plugin plugin, Entity entity) { hidden.add(entity.getUniqueId()); }
    @Override public void showEntity(Plugin plugin, Entity entity) { hidden.remove(entity.getUniqueId()); }

    /** Whether this player cannot see the entity. */
    public boolean hides(Entity entity) { return hidden.contains(entity.getUniqueId()); }

    // Sounds and particles are a renderer's work: accepted and dropped.
    @Override public void playSound(Location loc, Sound sound, float volume, float pitch) { }
    @Override public void spawnParticle(Particle particle, Location loc, int count, double dx, double dy, double dz, double extra) { }
}
