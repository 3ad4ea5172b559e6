/*
 * Public facade other plugins use to read a player's form and essence, grant essence and install
 * optional provider hooks. Reads delegate through the plugin to the form manager and data store.
 * Providers are returned as stored, so a getter yields null until one is set.
 */
package pelsato.fallen.api;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.core.Session;
import pelsato.fallen.model.Form;

import org.bukkit.entity.Player;

public final class FallenAPI {

    private final FallenPlugin plugin;

    /**
     * Volatile so a provider set on one thread is seen by readers on other threads.
     */
    private volatile BannerZoneProvider banner;
    private volatile RestrictionProvider restriction;
    private volatile AllyProvider allies;

    public FallenAPI(FallenPlugin plugin) {
        this.plugin = plugin;
    }

    public Form getActiveForm(Player player) {
        Session s = plugin.forms().peek(player);
        // A session whose effects are not yet applied still reports HUMAN, so isTransformed stays
        // false until the change takes effect.
        return (s != null && s.effectsApplied) ? s.form : Form.HUMAN;
    }

    public boolean isTransformed(Player player) {
        return getActiveForm(player).isMonster();
    }

    public int getEssence(Player player, Form form) {
        return plugin.store().get(player).essence(form);
    }

    public void awardEssence(Player player, int amount, String reason) {
        plugin.essence().award(player, amount, reason);
    }

    public void setBannerZoneProvider(BannerZoneProvider provider) {
        this.banner = provider;
    }

    public void setRestrictionProvider(RestrictionProvider provider) {
        this.restriction = provider;
    }

    public void setAllyProvider(AllyProvider provider) {
        this.allies = provider;
    }

    public AllyProvider allies() {
        return allies;
    }

    public BannerZoneProvider bannerZones() {
        return banner;
    }

    public RestrictionProvider restrictions() {
        return restriction;
    }
}
