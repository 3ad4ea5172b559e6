package pelsato.fallen.model;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.Material;

/**
 * The forms a player can take: HUMAN, the default, and the seven monsters. The declaration order
 * of the monsters is their display order in every menu, button row and listing.
 */
public enum Form {

    HUMAN("Human", NamedTextColor.GRAY, Material.PAPER),
    LYCAN("Lycan", NamedTextColor.RED, Material.BONE),
    FIEND("Fiend", NamedTextColor.DARK_PURPLE, Material.SOUL_LANTERN),
    FROSTLING("Frostling", NamedTextColor.AQUA, Material.BLUE_ICE),
    WRAITH("Wraith", NamedTextColor.WHITE, Material.PHANTOM_MEMBRANE),
    DRAUGR("Draugr", NamedTextColor.DARK_AQUA, Material.CRYING_OBSIDIAN),
    HOLLOW("Hollow", NamedTextColor.YELLOW, Material.SOUL_CAMPFIRE),
    GHOUL("Ghoul", NamedTextColor.GREEN, Material.SPIDER_EYE);

    /** Every form but HUMAN, in declaration order. */
    private static final Form[] MONSTERS = Arrays.stream(values())
            .filter(Form::isMonster)
            .toArray(Form[]::new);

    private final String display;
    private final TextColor color;
    private final Material icon;

    Form(String display, TextColor color, Material icon) {
        this.display = display;
        this.color = color;
        this.icon = icon;
    }

    /**
     * The stable key stored in player data and used in config paths and commands. It comes from
     * the constant name, as Skill.id() does, so renaming a constant changes its id.
     */
    public String id() { return name().toLowerCase(Locale.ROOT); }
    /** Plain name, e.g. "Lycan". */
    public String display() { return display; }
    /** The display name styled in the form's colour. */
    public Component displayName() { return Component.text(display, color); }
    public TextColor color() { return color; }
    /** Menu item for the form. */
    public Material icon() { return icon; }

    /**
     * The literals that name this form in commands. Chat buttons run {@code /forms choose <id>},
     * so the list holds id(); ids are distinct across forms.
     */
    public List<String> commandIds() { return List.of(id()); }

    public boolean isMonster() { return this != HUMAN; }

    /** The seven monster forms in declaration order, as a fresh array. */
    public static Form[] monsters() { return MONSTERS.clone(); }

    /** The form with this id, or null for a null or unknown id. */
    public static Form byId(String id) {
        if (id == null) return null;
        for (Form f : values()) if (f.id().equals(id)) return f;
        return null;
    }
}
