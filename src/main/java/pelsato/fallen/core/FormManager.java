package pelsato.fallen.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.api.FormChangeEvent;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.PlayerData;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Form lifecycle. Two modes, read from config form.mode:
 *
 * <p><b>permanent</b> (default): a player is always either human or a form, with no day/night and no
 * windows. A player who has not chosen yet is shown the choice GUI. Switching goes through
 * {@link SwitchService} (cost and cooldown). While a monster form is active, the boss bar shows it.
 *
 * <p><b>night</b>: the cycle drives everything. Dusk begins a night: the player is shown the choice GUI
 * or takes his preferred form directly. The switch window is the first part of the night; after it
 * closes he is notified once, and dawn returns him to human.
 */
public final class FormManager {
    private final FallenPlugin plugin;
    /**
     * Per-player transient state; session() creates an entry on first use and onQuit drops it, so
     * nothing here outlives a login.
     */
    private final Map<UUID, Session> sessions = new HashMap<>();
    /** Read from config form.mode at startup and again on config reload. */
    private boolean permanentMode;

    public FormManager(FallenPlugin plugin) {
        this.plugin = plugin;
        this.permanentMode = readMode();
    }

    /** "permanent" is the default; anything unrecognised falls back to night (with a warning). */
    private boolean readMode() {
        String v = plugin.getConfig().getString("form.mode", "permanent");
        if (v == null || v.isBlank() || v.equalsIgnoreCase("permanent")) return true;
        if (v.equalsIgnoreCase("night")) return false;
        plugin.getLogger().warning("form.mode must be 'permanent' or 'night', got '" + v + "'. Using night.");
        return false;
    }

    public boolean permanent() { return permanentMode; }
    public String modeName() { return permanentMode ? "permanent" : "night"; }

    /**
     * Creates an empty Session when none exists; use peek() where a missing session must stay
     * missing.
     */
    public Session session(Player p) { return sessions.computeIfAbsent(p.getUniqueId(), x -> new Session()); }
    /**
     * Returns null for a player who has no session yet.
     */
    public Session peek(Player p) { return sessions.get(p.getUniqueId()); }

    public boolean isActive(Player p) {
        Session s = peek(p);
        return s != null && s.effectsApplied && s.form.isMonster();
    }

    public void start() {
        // The config value is floored at 5 ticks (a setting of 1 runs every 5 ticks); the first
        // run comes after 20 ticks.
        long interval = Math.max(5L, plugin.getConfig().getLong("night.check-interval-ticks", 20L));
        Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, interval);
    }

    /** In permanent mode applies the player's form immediately and offers the first-ever choice; in night
     *  mode nothing happens until the clock ticks. */
    public void onJoin(Player p) {
        PlayerData d = plugin.store().get(p);
        plugin.unlocks().grandfather(p);
        Session s = session(p);
        plugin.passives().remove(p);
        if (permanentMode) {
            enterPermanent(p, s, d);
            // Runs 10 ticks later; the online check covers a player who left in the meantime.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                if (p.isOnline()) promptFirstChoice(p);
            }, 10L);   // prompt shortly after joining
        }
    }

    public void onQuit(Player p) {
        // The session is removed before teardown, so a later tick or peek for this player starts
        // from a fresh Session.
        Session s = sessions.remove(p.getUniqueId());
        if (s != null) { if (s.effectsApplied) removeEffects(p, s); hideBar(p, s); }
        plugin.store().saveAndUnload(p);
    }

    public void shutdown() {
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = peek(p);
            if (s == null) continue;
            if (s.effectsApplied) removeEffects(p, s);
            hideBar(p, s);
        }
        plugin.passives().clearGlow();
    }

    /** Ends the night for every online player with an active night; no-op in permanent mode. */
    public void onDawn() {
        if (permanentMode) return;   // no dawn in permanent mode — forms never expire
        for (Player p : Bukkit.getOnlinePlayers()) {
            // session() creates the entry, so every online player gets one here even before his
            // first tick.
            Session s = session(p);
            PlayerData d = plugin.store().get(p);
            if (d.nightActive) endNight(p, s, d, true);
        }
    }

    // --- tick -----------------------------------------------------------

    private void tick() {
        NightClock clock = plugin.clock();
        // The clock advances before isNight and nightId are read, so this pass sees the updated
        // night.
        clock.tickClock();
        boolean night = clock.isNight();
        long nid = clock.nightId();

        List<Player> lycans = new ArrayList<>();
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = session(p);
            PlayerData d = plugin.store().get(p);
            boolean enabled = clock.worldEnabled(p.getWorld());

            if (permanentMode) {
                // A permanent player keeps his form day and night alike.
                if (!s.resumed) enterPermanent(p, s, d);
                // promptFirstChoice checks its own guards, so calling it every tick shows the GUI
                // at most once per session.
                if (enabled) { promptFirstChoice(p); maintain(p, s, d); }
                else if (s.effectsApplied) sync(p, s, d);   // disabled world → human until he steps back in
            } else if (night) {
                // A differing night id means this night has not begun for him; in a disabled world
                // beginNight is skipped and the check repeats on each tick until he is in an
                // enabled world.
                if (d.nightId != nid) {
                    if (enabled) beginNight(p, s, d, nid);
                } else if (!s.resumed) {
                    if (enabled) resumeNight(p, s, d);
                } else {
                    maintain(p, s, d);
                }
            } else {
                if (d.nightActive) endNight(p, s, d, true);   // day has come: close the night
            }
            if (isActive(p) && s.form == Form.LYCAN) lycans.add(p);   // active lycans glow
        }
        // Called every tick, even with an empty list.
        plugin.passives().updateGlow(lycans);
    }

    /** New night: resets the night state, then reports opt-out, shows the choice GUI, or applies the
     *  preferred form directly. */
    private void beginNight(Player p, Session s, PlayerData d, long nid) {
        if (d.nightActive) endNight(p, s, d, false);   // missed a dawn tick; wrap up quietly
        d.nightId = nid;
        d.nightActive = true;
        d.nightPending = false;
        d.nightForm = Form.HUMAN.id();
        d.nightEssence = 0;
        d.nightKills = 0;
        d.windowClosed = false;
        d.windowEndMs = 0L;
        // Marks the session resumed so later ticks of this night go to maintain().
        s.resumed = true;
        s.lockNotified = false;
        s.choiceShown = false;
        s.form = Form.HUMAN;

        Form pref = d.preferred();
        if (pref != null && (!pref.isMonster() || !plugin.unlocks().owns(d, pref))) pref = null; // not usable

        if (d.optOut) {
            // Opted out still gets a window, so a choice made through choose() within it is
            // honoured.
            startWindow(d);
            p.sendMessage(plugin.msg().prefixed("optout"));
        } else if (!d.introSeen) {
            // Never seen the menu: show the intro choice GUI.
            d.nightPending = true;
            // Stops resumeNight from showing the GUI a second time in this session.
            s.choiceShown = true;
            plugin.choiceUi().show(p, true);
        } else if (d.alwaysAsk) {
            // No window is started here; choose() starts it when the GUI pick arrives, and until
            // then windowEndMs stays 0.
            d.nightPending = true;
            s.choiceShown = true;
            plugin.choiceUi().show(p, false);
        } else if (pref == null) {
            // No usable preferred form: offer the chat buttons instead.
            startWindow(d);
            p.sendMessage(plugin.msg().prefixed("no-form"));
            p.sendMessage(plugin.choiceUi().chatButtons(p));
        } else {
            startWindow(d);
            // The form applies now; chat lets him switch to any unlocked form (or human) right away.
            setTonight(p, s, d, pref);
            p.sendMessage(plugin.msg().prefixed("night-auto", Msg.form(pref)));
            Component buttons = Component.empty();
            for (Form other : Form.monsters()) {
                if (other != pref && plugin.unlocks().owns(d, other)) {
                    buttons = buttons.append(button("btn-switch", "/forms choose " + other.id(), Msg.form(other))).append(Component.text("  "));
                }
            }
            buttons = buttons.append(button("btn-human", "/forms choose human"));
            p.sendMessage(buttons);
        }
        // Saved so a restart can resume this night through resumeNight.
        plugin.store().save(p);
    }

    /** Restart resume: re-apply the chosen form, re-prompt if the choice was pending. */
    private void resumeNight(Player p, Session s, PlayerData d) {
        s.resumed = true;
        Form f = Form.byId(d.nightForm);
        // An unknown stored id falls back to human.
        s.form = f == null ? Form.HUMAN : f;
        // A pending choice is re-offered instead of applying effects; returning early leaves him
        // human until he picks.
        if (d.nightPending && !s.choiceShown) {
            s.choiceShown = true;
            plugin.choiceUi().show(p, !d.introSeen);
            return;
        }
        sync(p, s, d);
        if (s.form.isMonster()) p.sendMessage(plugin.msg().prefixed("welcome-back", Msg.form(s.form)));
    }

    /** Keeps a live monster consistent + ticks passives/bar, and announces the window's end. */
    private void maintain(Player p, Session s, PlayerData d) {
        sync(p, s, d);
        // Night mode: notify once when the switch window has closed.
        if (!permanentMode && d.windowEndMs > 0 && !s.lockNotified && !windowOpen(d) && !d.nightPending) {
            s.lockNotified = true;
            p.sendMessage(plugin.msg().prefixed("window-notice"));
        }
        if (s.effectsApplied) {
            plugin.passives().tick(p, s.form, d);
            updateBar(p, s, d);
        }
    }

    /** Wrap-up: stop effects, optionally tell him how the night went, reset the night state. */
    private void endNight(Player p, Session s, PlayerData d, boolean summary) {
        // Uses the stored night form, not the session's, since the session may never have resumed
        // this night.
        Form f = Form.byId(d.nightForm);
        if (f == null) f = Form.HUMAN;
        if (s.effectsApplied) removeEffects(p, s);
        hideBar(p, s);
        if (summary && f.isMonster()) {
            // The form's whole essence pool, not just tonight's gain.
            int balance = d.essence(f);
            p.sendMessage(plugin.msg().prefixed("dawn", Msg.form(f), Msg.n("kills", d.nightKills),
                    Msg.n("essence", d.nightEssence), Msg.n("balance", balance)));
            p.sendMessage(button("btn-upgrades", "/forms upgrades"));
        }
        d.nightActive = false;
        d.nightPending = false;
        s.form = Form.HUMAN;
        // Cleared so the next night goes through beginNight or resumeNight again.
        s.resumed = false;
        s.lockNotified = false;
        plugin.store().save(p);
    }

    // --- window ---------------------------------------------------------

    public boolean windowOpen(PlayerData d) {
        // A windowEndMs of 0 means no window was started and counts as closed; windowClosed
        // overrides the time.
        return !d.windowClosed && d.windowEndMs > 0 && System.currentTimeMillis() < d.windowEndMs;
    }

    private void startWindow(PlayerData d) {
        d.windowClosed = false;
        // The config value is in seconds: 180 gives now + 180000 ms.
        d.windowEndMs = System.currentTimeMillis() + plugin.getConfig().getLong("switch-window-seconds", 180L) * 1000L;
    }

    // --- choice ---------------------------------------------------------

    /** Picks a form (or human). Permanent mode uses the switch rules; night mode uses
     *  tonight/window rules. */
    public void choose(Player p, Form f) {
        if (permanentMode) { choosePermanent(p, f); return; }
        Session s = session(p);
        PlayerData d = plugin.store().get(p);
        Msg m = plugin.msg();

        // Locked forms must be unlocked first; human is always allowed.
        if (f.isMonster() && !plugin.unlocks().owns(d, f)) {
            m.send(p, "form-locked", Msg.form(f), Msg.n("cost", plugin.unlocks().cost(f)));
            p.sendMessage(button("btn-unlock", "/forms unlock " + f.id(), Msg.form(f), Msg.n("cost", plugin.unlocks().cost(f))));
            return;
        }

        // A nightActive flag left from an earlier night id does not count as live.
        boolean live = d.nightActive && plugin.clock().isNight()
                && d.nightId == plugin.clock().nightId();
        if (!live) {
            // Outside a live night, human is refused and the preference is left alone.
            if (!f.isMonster()) { m.send(p, "human-day"); return; }
            d.form = f.id();   // stored as the preference for the next night
            plugin.store().save(p);
            m.send(p, "pref-set", Msg.form(f));
            return;
        }

        if (d.nightPending) {   // GUI night (intro or always-ask)
            d.nightPending = false;
            d.introSeen = true;
            // Only monster forms are stored as the preference; choosing human keeps the old one.
            if (f.isMonster()) d.form = f.id();
            startWindow(d);   // the switch window starts from this choice
            s.lockNotified = false;   // re-arm the window-closed notice
            s.choiceShown = false;
            setTonight(p, s, d, f);
            m.send(p, f.isMonster() ? "became" : "now-human", Msg.form(f));
            if (f.isMonster()) {
                for (String line : plugin.getConfig().getStringList("messages.tutorial")) {
                    p.sendMessage(MiniMessage.miniMessage().deserialize(line));
                }
            }
            plugin.store().save(p);
            return;
        }

        // Comparing with tonight's form, not the preference.
        if (f.id().equals(d.nightForm)) { m.send(p, "already", Msg.form(f)); return; }
        if (!windowOpen(d)) { m.send(p, "locked"); return; }
        if (f.isMonster()) d.form = f.id();   // the night choice persists as the preference
        setTonight(p, s, d, f);
        m.send(p, f.isMonster() ? "became" : "now-human", Msg.form(f));
        plugin.store().save(p);
    }

    /** Tries to unlock a form and reports the outcome. */
    public void unlock(Player p, Form f) {
        Msg m = plugin.msg();
        UnlockService.Outcome o = plugin.unlocks().unlock(p, f);
        switch (o.result()) {
            case OK -> {
                m.send(p, "unlocked", Msg.form(f), Msg.n("cost", o.cost()));
                // Choice still pending: re-show the menu so the new form can be picked.
                PlayerData d = plugin.store().get(p);
                if (d.nightPending) plugin.choiceUi().show(p, !d.introSeen);
                else p.sendMessage(button("btn-become", "/forms choose " + f.id(), Msg.form(f)));
            }
            case ALREADY -> m.send(p, "unlock-already", Msg.form(f));
            case NOT_ENOUGH -> m.send(p, "unlock-short", Msg.form(f), Msg.n("cost", o.cost()), Msg.n("have", o.have()));
            case DISABLED -> m.send(p, "unlock-off");
            case NOT_A_FORM -> m.send(p, "unlock-already", Msg.form(f));
            default -> { }
        }
    }

    /** Admin path: grants the form and applies it per the current mode. */
    public void force(Player p, Form f) {
        Session s = session(p);
        PlayerData d = plugin.store().get(p);
        plugin.unlocks().grant(d, f);   // forcing a form grants it too
        if (permanentMode) {
            // Setting introSeen and a stored form retires the first-choice prompt, even when the
            // forced form is human.
            d.introSeen = true; d.form = f.id(); s.choiceShown = false;
            applyPermanent(p, s, d, f);
            plugin.store().save(p);
            return;
        }
        if (f.isMonster()) d.form = f.id();
        // Outside an active night only the preference changes; the form applies when a night
        // begins.
        if (d.nightActive && plugin.clock().isNight()) {
            d.nightPending = false;
            d.introSeen = true;
            setTonight(p, s, d, f);
        }
        plugin.store().save(p);
    }

    /** Changes tonight's form (sync applies the new effects). Fires FormChangeEvent. */
    private void setTonight(Player p, Session s, PlayerData d, Form form) {
        Form from = s.form;
        // Effects come off before the swap, because sync only applies effects when none are on.
        if (s.effectsApplied) removeEffects(p, s);
        s.form = form;
        d.nightForm = form.id();
        sync(p, s, d);
        // Fires even when the new form equals the old one.
        Bukkit.getPluginManager().callEvent(new FormChangeEvent(p, from, form));
    }

    /** Re-applies passives (call when config/perks/unlocks change). No-op without active effects. */
    public void refreshPassives(Player p) {
        Session s = peek(p);
        if (s != null && s.effectsApplied) plugin.passives().apply(p, s.form, plugin.store().get(p));
        if (s != null && s.skillMode) Arrays.fill(s.paneSig, null);   // tabs may have changed
    }

    // --- permanent mode -------------------------------------------------

    /** True while the player's first form choice is still owed. */
    public boolean firstChoicePending(PlayerData d) { return !d.introSeen || d.form == null; }

    /** Permanent mode: resume. Reads the stored form, falls back to human if there is none or it is not
     *  owned, applies effects quietly. No prompt — that waits for {@link #promptFirstChoice}. */
    private void enterPermanent(Player p, Session s, PlayerData d) {
        // A night-mode save might arrive still flagged nightActive — permanent has no cycle to end.
        d.nightActive = false;
        d.nightPending = false;
        s.resumed = true;
        s.choiceShown = false;
        s.lockNotified = false;
        Form f = d.preferred();
        // An unowned stored monster falls back to human without changing the stored preference.
        if (f == null || (f.isMonster() && !plugin.unlocks().owns(d, f))) f = Form.HUMAN;
        applyPermanent(p, s, d, f);
    }

    /** Shows the first-choice GUI once in permanent mode, unless opted out, dead, or in a disabled world. */
    private void promptFirstChoice(Player p) {
        if (!permanentMode) return;
        Session s = session(p);
        PlayerData d = plugin.store().get(p);
        // choiceShown keeps the per-tick calls from reopening the GUI within one session.
        if (!firstChoicePending(d) || d.optOut || s.choiceShown || p.isDead()) return;
        if (!plugin.clock().worldEnabled(p.getWorld())) return;
        s.choiceShown = true;
        plugin.choiceUi().show(p, true);
    }

    /** Applies a permanent form (no window/clock). Fires FormChangeEvent when the form changes. */
    private void applyPermanent(Player p, Session s, PlayerData d, Form f) {
        Form from = s.form;
        // The same form keeps its effects; only a change removes them before sync reapplies.
        if (from != f && s.effectsApplied) removeEffects(p, s);
        s.form = f;
        sync(p, s, d);
        // Unlike setTonight, fires only on an actual change.
        if (from != f) Bukkit.getPluginManager().callEvent(new FormChangeEvent(p, from, f));
    }

    /** Permanent-mode player choice: owned forms only. The decision (same form, cooldown, not enough,
     *  pay, first free) comes from {@link SwitchRules} via the switch service. */
    private void choosePermanent(Player p, Form f) {
        Session s = session(p);
        PlayerData d = plugin.store().get(p);
        Msg m = plugin.msg();
        if (f.isMonster() && !plugin.unlocks().owns(d, f)) {
            m.send(p, "perm-locked", Msg.form(f), Msg.n("cost", plugin.unlocks().cost(f)));
            return;
        }
        SwitchService sw = plugin.switches();
        long now = System.currentTimeMillis();
        // Only a monster choice can count as the free first pick; human never does.
        boolean first = f.isMonster() && firstChoicePending(d);
        SwitchRules.Decision dec = sw.decide(s, d, f, first, now);
        int cost = sw.cost(f);
        switch (dec) {
            case SAME -> { m.send(p, "perm-already", Msg.form(f)); return; }
            case COOLDOWN -> { m.send(p, "switch-cooldown", Msg.n("seconds", sw.secondsLeft(s, now))); return; }
            case NOT_ENOUGH -> { m.send(p, "switch-short", Msg.form(f), Msg.n("cost", cost), Msg.n("have", plugin.unlocks().spendable(d))); return; }
            default -> {
                // Only the PAY decision charges; FIRST_FREE and other outcomes skip payment.
                if (dec == SwitchRules.Decision.PAY && !sw.pay(d, cost)) {
                    // Payment failed: nothing was charged, no cooldown.
                    m.send(p, "switch-short", Msg.form(f), Msg.n("cost", cost), Msg.n("have", plugin.unlocks().spendable(d)));
                    return;
                }
                // The free first choice starts no cooldown.
                if (dec != SwitchRules.Decision.FIRST_FREE) sw.startCooldown(s, now);
                d.introSeen = true;   // the first actual choice retires the prompt
                d.form = f.id();
                s.choiceShown = false;
                applyPermanent(p, s, d, f);
                if (dec == SwitchRules.Decision.PAY) m.send(p, "switch-paid", Msg.form(f), Msg.n("cost", cost));
                else m.send(p, "perm-became", Msg.form(f));
                plugin.store().save(p);
                p.saveData();   // persist the player data right away
            }
        }
    }

    /** Permanent mode: re-applies the stored form and re-offers the first choice if it is still owed. */
    public void reloadStoredForm(Player p) {
        if (!permanentMode) return;
        enterPermanent(p, session(p), plugin.store().get(p));
        promptFirstChoice(p);
    }

    /** Mode switch at runtime: tears down live effects, clears transient night state, and reseeds
     *  every online player per the new mode. Returns true if the mode actually changed. */
    public boolean onConfigReload() {
        boolean permanent = readMode();
        // An unchanged mode does nothing and returns false.
        if (permanent == permanentMode) return false;
        permanentMode = permanent;
        for (Player p : Bukkit.getOnlinePlayers()) {
            Session s = session(p);
            PlayerData d = plugin.store().get(p);
            if (s.effectsApplied) removeEffects(p, s);
            d.nightActive = false; d.nightPending = false;
            // Long.MIN_VALUE makes the next night tick call beginNight, unless the clock reports
            // that same id.
            d.nightForm = Form.HUMAN.id(); d.nightId = Long.MIN_VALUE;
            d.windowClosed = false; d.windowEndMs = 0L;
            s.form = Form.HUMAN; s.resumed = false; s.choiceShown = false; s.lockNotified = false;
            // Permanent mode resumes the stored form at once; enterPermanent sets resumed again.
            if (permanentMode) { enterPermanent(p, s, d); promptFirstChoice(p); }
            else sync(p, s, d);   // night mode: human until the next night begins
            plugin.store().save(p);
        }
        return true;
    }

    // --- sync / bar -----------------------------------------------------

    /** Effects are wanted for a monster form in an enabled world while alive, and additionally not opted
     *  out (permanent mode) or at night (night mode). */
    public void sync(Player p, Session s, PlayerData d) {
        boolean timeOk = permanentMode ? !d.optOut : plugin.clock().isNight();
        // For example, a monster player in a disabled world or while dead has his effects removed
        // on the next sync.
        boolean desired = s.form.isMonster() && timeOk
                && plugin.clock().worldEnabled(p.getWorld()) && !p.isDead();
        // Acts only on a change of state, so repeated calls do nothing while it already matches.
        if (desired && !s.effectsApplied) {
            applyEffects(p, s, d);
        } else if (!desired && s.effectsApplied) {
            removeEffects(p, s);
        }
    }

    private void applyEffects(Player p, Session s, PlayerData d) {
        plugin.passives().apply(p, s.form, d);
        plugin.disguises().apply(p, s.form);
        // Set before the bar is shown and filled.
        s.effectsApplied = true;
        showBar(p, s);
        updateBar(p, s, d);
        // 30 particles centred one block above the feet.
        p.getWorld().spawnParticle(Particle.SOUL, p.getLocation().add(0, 1.0, 0), 30, 0.4, 0.6, 0.4, 0.02);
        p.playSound(p.getLocation(), s.form == Form.LYCAN ? Sound.ENTITY_WOLF_GROWL
                : s.form == Form.FROSTLING ? Sound.ENTITY_PLAYER_HURT_FREEZE
                : s.form == Form.WRAITH ? Sound.ENTITY_PHANTOM_AMBIENT
                : s.form == Form.DRAUGR ? Sound.ENTITY_WITHER_SKELETON_AMBIENT
                : s.form == Form.HOLLOW ? Sound.ENTITY_VEX_AMBIENT
                : s.form == Form.GHOUL ? Sound.ENTITY_ZOMBIE_AMBIENT : Sound.ENTITY_EVOKER_CAST_SPELL, 1f, 0.8f);
    }

    private void removeEffects(Player p, Session s) {
        // Skill mode and transient states end before the passives and disguise come off.
        plugin.skills().exitSkillMode(p, s);
        plugin.skills().endTransientStates(p, s);
        plugin.passives().remove(p);
        plugin.disguises().remove(p);
        s.effectsApplied = false;
        hideBar(p, s);
    }

    private void showBar(Player p, Session s) {
        // With the bar disabled s.bar stays null, so updateBar and hideBar do nothing.
        if (!plugin.getConfig().getBoolean("bossbar.enabled", true)) return;
        // One bar per session, created on first use and reused afterwards.
        if (s.bar == null) s.bar = BossBar.bossBar(Component.empty(), 1f, BossBar.Color.PURPLE, BossBar.Overlay.PROGRESS);
        p.showBossBar(s.bar);
    }

    private void hideBar(Player p, Session s) {
        if (s.bar != null) p.hideBossBar(s.bar);
    }

    private void updateBar(Player p, Session s, PlayerData d) {
        if (s.bar == null) return;
        if (permanentMode) {
            // No clock to ride: the essence pool is the meter, bar always full.
            s.bar.name(plugin.msg().raw("bossbar-permanent", Msg.form(s.form), Msg.n("essence", d.essence(s.form))));
            s.bar.progress(1f);
        } else {
            NightClock clock = plugin.clock();
            long ticks = clock.remainingTicks();
            // 20 ticks per second: 2460 ticks gives 123 s, shown as "2:03".
            int secs = (int) (ticks / 20);
            String time = String.format("%d:%02d", secs / 60, secs % 60);
            // Clamped to 0..1; the divisor is at least 1, so a night length of 0 cannot divide by
            // zero. 6000 of 12000 ticks gives 0.5.
            float prog = (float) Math.max(0.0, Math.min(1.0, ticks / (double) Math.max(1L, clock.nightLength())));
            s.bar.name(plugin.msg().raw("bossbar", Msg.form(s.form),
                    Msg.n("essence", d.nightEssence), Msg.t("time", time)));
            s.bar.progress(prog);
        }
        s.bar.color(s.form == Form.LYCAN ? BossBar.Color.RED
                : s.form == Form.FROSTLING ? BossBar.Color.BLUE
                : s.form == Form.WRAITH ? BossBar.Color.WHITE
                : s.form == Form.DRAUGR ? BossBar.Color.GREEN
                : s.form == Form.HOLLOW ? BossBar.Color.YELLOW
                : s.form == Form.GHOUL ? BossBar.Color.GREEN : BossBar.Color.PURPLE);
    }

    /** A chat button: click runs {@code command}, hover shows it. */
    public Component button(String key, String command, TagResolver... r) {
        // The label comes from the messages section; the hover shows the exact command that a
        // click runs.
        return plugin.msg().raw(key, r)
                .color(NamedTextColor.GOLD)
                .clickEvent(ClickEvent.runCommand(command))
                .hoverEvent(HoverEvent.showText(
                        Component.text(command, NamedTextColor.GRAY)));
    }
}
