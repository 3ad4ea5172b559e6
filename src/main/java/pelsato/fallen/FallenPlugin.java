/*
 * Bootstraps the plugin. onEnable writes the default config, builds every core, skill, form and UI
 * component with a back-reference to the plugin, then wires the event listeners, the public API
 * service, the optional covenant bridge and the command, and finally starts the repeating
 * managers. Components reach one another through the accessor methods here, so the plugin instance
 * serves as their shared registry. onDisable clears hollow skill state, shuts forms down and saves
 * stored data, while reload rereads the config and hands off to the form manager.
 */
package pelsato.fallen;

import pelsato.fallen.api.FallenAPI;
import pelsato.fallen.command.FallenCommand;
import pelsato.fallen.core.DataStore;
import pelsato.fallen.core.DisguiseHook;
import pelsato.fallen.core.EssenceService;
import pelsato.fallen.core.FormManager;
import pelsato.fallen.core.Milestones;
import pelsato.fallen.core.Msg;
import pelsato.fallen.core.NightClock;
import pelsato.fallen.core.PassiveEffects;
import pelsato.fallen.core.SwitchService;
import pelsato.fallen.core.Tuning;
import pelsato.fallen.core.UnlockService;
import pelsato.fallen.core.UpgradeService;
import pelsato.fallen.covenant.CovenantBridge;
import pelsato.fallen.form.fiend.MarkManager;
import pelsato.fallen.form.ghoul.StaggerManager;
import pelsato.fallen.listener.CombatListener;
import pelsato.fallen.listener.ControlListener;
import pelsato.fallen.listener.PlayerListener;
import pelsato.fallen.skill.DummyManager;
import pelsato.fallen.skill.HotbarManager;
import pelsato.fallen.skill.SkillManager;
import pelsato.fallen.skill.Targeting;
import pelsato.fallen.ui.ChoiceUi;
import pelsato.fallen.ui.FormsMenu;
import pelsato.fallen.ui.UpgradeMenu;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class FallenPlugin extends JavaPlugin {

    private Msg msg;
    private Tuning tuning;
    private DataStore store;
    private NightClock clock;
    private FallenAPI api;
    private Milestones milestones;

    private DisguiseHook disguises;
    private PassiveEffects passives;
    private Targeting targeting;
    private MarkManager marks;
    private StaggerManager stagger;
    private DummyManager dummies;
    private EssenceService essence;
    private UpgradeService upgrades;
    private UnlockService unlocks;

    private SkillManager skills;
    private HotbarManager hotbar;
    private FormManager forms;
    private UpgradeMenu menu;
    private FormsMenu formsMenu;
    private SwitchService switches;

    @Override
    public void onEnable() {
        // Writes config.yml from the jar only when it is absent, before anything below reads
        // configuration.
        saveDefaultConfig();
        getLogger().info("Fallen by Mirelock");

        // Each component receives the plugin itself so it can reach its siblings through the
        // accessors below; a sibling constructed later is still null until its own assignment
        // runs.
        this.msg = new Msg(this);
        this.tuning = new Tuning(this);
        this.store = new DataStore(this);
        this.clock = new NightClock(this);
        this.api = new FallenAPI(this);
        this.milestones = new Milestones(this);

        this.disguises = new DisguiseHook(this);
        this.passives = new PassiveEffects(this);
        this.targeting = new Targeting(this);
        this.marks = new MarkManager(this);
        this.stagger = new StaggerManager(this);
        this.dummies = new DummyManager(this);
        this.essence = new EssenceService(this);
        this.upgrades = new UpgradeService(this);
        this.unlocks = new UnlockService(this);
        this.switches = new SwitchService(this);

        this.skills = new SkillManager(this);
        this.hotbar = new HotbarManager(this);
        this.forms = new FormManager(this);
        this.menu = new UpgradeMenu(this);
        this.formsMenu = new FormsMenu(this);
        this.choiceUi = new ChoiceUi(this);

        // Listeners are registered only after every field is assigned, so handlers that fire right
        // away find their dependencies set. The two menus are listeners themselves and are
        // registered as the same instances held in the fields.
        PluginManager pm = Bukkit.getPluginManager();
        pm.registerEvents(new PlayerListener(this), this);
        pm.registerEvents(new ControlListener(this), this);
        pm.registerEvents(new CombatListener(this), this);
        pm.registerEvents(menu, this);
        pm.registerEvents(formsMenu, this);

        // Publishes the API through Bukkit's services manager so other plugins can look it up by
        // FallenAPI.class without depending on this plugin class.
        Bukkit.getServicesManager().register(FallenAPI.class, api, this, ServicePriority.Normal);
        if (CovenantBridge.present()) {
            CovenantBridge.register(this);
        }
        logNightSource();

        FallenCommand.register(this);

        // Start calls come last, after listeners, the API and the command are in place.
        forms.start();
        skills.start();
        marks.start();
        stagger.start();

        // Bukkit fires no join event for players who are already online when the plugin is
        // enabled, as after a server reload, so each one is passed to forms.onJoin here.
        for (Player p : Bukkit.getOnlinePlayers()) {
            forms.onJoin(p);
        }
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because onEnable may have thrown before assigning it. Hollow
        // state is cleared and forms are shut down before saveAll, so the save is the last step.
        if (skills != null && skills.hollow() != null) skills.hollow().clearAll();
        if (forms != null) forms.shutdown();
        if (store != null) store.saveAll();
    }

    /**
     * Rereads config.yml from disk, then returns whatever forms.onConfigReload reports; no other
     * component is notified of the reload here.
     */
    public boolean reload() {
        reloadConfig();
        return forms.onConfigReload();
    }

    /**
     * Only logs. It reads night.source itself for the validity warning, but the source actually
     * used comes from clock. Matching is case-insensitive, so 'Covenant' passes while 'moon'
     * triggers the warning; a missing key defaults to 'world'.
     */
    private void logNightSource() {
        String raw = getConfig().getString("night.source", "world");
        if (raw != null
                && !raw.equalsIgnoreCase("world") && !raw.equalsIgnoreCase("covenant")) {
            getLogger().warning("night.source must be 'world' or 'covenant', got '"
                    + raw + "'. Using world.");
        }
        // Uses equals, so this check relies on configuredSource returning the lowercase spelling.
        if (clock.configuredSource().equals("covenant") && !CovenantBridge.present()) {
            getLogger().warning("night.source is 'covenant' but FallenCovenant"
                    + " is not enabled: using world time instead.");
        }
        // Reports the source the clock settled on, which can differ from the configured one in the
        // case warned about above.
        getLogger().info(clock.covenantSource()
                ? "Night source: FallenCovenant."
                : "Night source: world time (ticks 12000 to 24000).");
    }

    /**
     * Accessors return the instances built in onEnable; each is null before its assignment runs or
     * if enabling failed earlier.
     */
    public Msg msg() {return msg;}

    public Tuning tuning() {return tuning;}

    public DataStore store() {return store;}

    public NightClock clock() {return clock;}

    public FallenAPI api() {return api;}

    public Milestones milestones() {return milestones;}

    public DisguiseHook disguises() {return disguises;}

    public PassiveEffects passives() {return passives;}

    public Targeting targeting() {return targeting;}

    public MarkManager marks() {return marks;}

    public StaggerManager stagger() {return stagger;}

    public DummyManager dummies() {return dummies;}

    public EssenceService essence() {return essence;}

    public UpgradeService upgrades() {return upgrades;}

    public UnlockService unlocks() {return unlocks;}

    public SkillManager skills() {return skills;}

    public HotbarManager hotbar() {return hotbar;}

    public FormManager forms() {return forms;}

    public UpgradeMenu menu() {return menu;}

    public FormsMenu formsMenu() {return formsMenu;}

    /**
     * Declared among the accessors but assigned in onEnable together with the other UI components.
     */
    private ChoiceUi choiceUi;

    public ChoiceUi choiceUi() {return choiceUi;}

    public SwitchService switches() {return switches;}

}
