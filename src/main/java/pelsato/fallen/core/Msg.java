package pelsato.fallen.core;

import pelsato.fallen.FallenPlugin;
import pelsato.fallen.model.Form;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;

/**
 * MiniMessage messages read from the config's "messages." section, plus placeholder helpers.
 */
public final class Msg {
    private final FallenPlugin plugin;
    private final MiniMessage mm = MiniMessage.miniMessage();

    public Msg(FallenPlugin plugin) { this.plugin = plugin; }

    /** A messages entry as a component; the key itself when the entry is missing. */
    public Component raw(String key, TagResolver... resolvers) {
        // Looked up under "messages." + key.
        String s = plugin.getConfig().getString("messages." + key);
        // A missing entry shows the key text, so a typo in a key appears in chat instead of
        // failing.
        if (s == null) s = key;
        // The text, key fallback included, is parsed as MiniMessage with the given placeholders.
        return mm.deserialize(s, resolvers);
    }

    public Component prefixed(String key, TagResolver... resolvers) {
        // The prefix entry follows the same fallback, so a missing prefix shows the word "prefix".
        return raw("prefix").append(raw(key, resolvers));
    }

    public void send(CommandSender to, String key, TagResolver... resolvers) {
        to.sendMessage(prefixed(key, resolvers));
    }

    /** The form's display name as the "form" placeholder. */
    public static TagResolver form(Form f) {
        // A component placeholder, so the display name keeps its own styling.
        return Placeholder.component("form", f.displayName());
    }
    /**
     * Unparsed: the number is inserted as plain text, so no tags in it are interpreted.
     */
    public static TagResolver n(String name, Number v) { return Placeholder.unparsed(name, String.valueOf(v)); }
    /**
     * Unparsed as well: tags inside v appear literally.
     */
    public static TagResolver t(String name, String v) { return Placeholder.unparsed(name, v); }
    /** A ready-made component slot (e.g. a clickable button). */
    public static TagResolver c(String name, Component v) { return Placeholder.component(name, v); }
}
