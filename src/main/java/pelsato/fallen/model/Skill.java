/*
 * Defines the fixed catalogue of form skills as enum constants. Each constant carries its form,
 * whether it is active, an icon material, a display name, a description and four tier texts.
 * Declaration order matters: forForm returns skills in that order, and active counts a form's
 * actives in that order to resolve a 1-based slot. In the listing, each form's passive comes first
 * and its ultimate is its third active. tierText maps a tier number and branch choice onto the
 * packed tier array, and id derives a lowercase key from the constant name rather than from the
 * display name.
 */
package pelsato.fallen.model;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Material;

/** The skill catalogue: one passive and three actives per form. */
public enum Skill {

    // ---- LYCAN ----
    PACK_INSTINCT(Form.LYCAN, false, Material.BONE, "Pack Instinct",
            "Speed, night vision and a glow on nearby hostile mobs. Claws add damage on top of your weapon. "
            + "Signature weapon: Claws (slot 4), their hits make enemies bleed. Full-charge hits on a bleeding "
            + "enemy heal you, more the lower your health; healing past full health becomes a temporary shield. "
            + "Price: Slowness I while you are on fire.",
            "More speed and glow range. Bleed lasts longer",
            "Faster still. Claws hit harder (+2 damage)",
            null,
            "Peak speed and claw damage. The longest bleed"),
    /**
     * The first active declared for LYCAN, so active(LYCAN, 1) resolves here. After the
     * description come tier 1, the two tier-2 branches and tier 3, so tierText(2, 1) gives the
     * Bleed text and tierText(2, 2) gives the Shockwave text.
     */
    POUNCE(Form.LYCAN, true, Material.RABBIT_FOOT, "Pounce",
            "Leap forward and knock down the first enemy you hit. Spends Frenzy for extra damage.",
            "Landing grants 2 Frenzy and a burst of Speed. Shorter cooldown",
            "Bleed: struck enemies bleed",
            "Shockwave: landing slams nearby enemies",
            "Hunt: a landed Pounce chains to up to 2 more enemies (60% damage, +1 Frenzy each). Second charge"),
    /**
     * Second LYCAN active. active(LYCAN, 2) skips POUNCE's predecessor PACK_INSTINCT because the
     * counter only rises on actives of the requested form.
     */
    HOWL(Form.LYCAN, true, Material.GOAT_HORN, "Howl",
            "Buffs nearby allies and pulls weak mobs onto you. Spends all Frenzy to heal you, more the "
            + "lower your health, and heals allies in range for a share.",
            "Cows every hostile in range (Slowness and Weakness). Larger radius",
            "Allies gain Speed",
            "Allies gain Strength",
            "Reveals enemies in a wider radius and marks them: you deal extra damage to them for a few seconds"),
    /**
     * Third LYCAN active and the form's ultimate. active(LYCAN, 3) lands here, while active(LYCAN,
     * 4) walks past every constant and returns null.
     */
    BLOOD_MOON(Form.LYCAN, true, Material.REDSTONE, "Blood Moon",
            "Ultimate. Needs full Frenzy. Grow, speed up and heal from your hits for a short window, "
            + "as if already wounded. Your shield grows and holds. Every few full-charge hits Rend the "
            + "target's bleed for extra damage, and every full-charge hit arcs to a second enemy. Kills "
            + "extend it. You are exhausted when it ends.",
            "Longer duration and shorter cooldown",
            "Lifesteal rises to 35%",
            "Each kill takes 1s off Pounce and Howl",
            "No exhaustion. Kills restore Frenzy"),

    // ---- FIEND ----
    SOUL_SIPHON(Form.FIEND, false, Material.SOUL_LANTERN, "Soul Siphon",
            "Kills restore health. Immune to fire. Low maximum health. "
            + "Signature weapon: Infernal Orb (slot 4), right click shoots a bolt of fire.",
            "More healing, sturdier body. Orb fire burns longer",
            "More healing, sturdier body. Orb bolts hit harder (+2 damage)",
            null,
            "Peak healing and health. Orb fire burns longest"),
    /**
     * The constant name gives id() the key "hexbolt", while display() returns "Hexfire". The two
     * are independent, so anything keyed on id() sees the constant name, not the shown name.
     */
    HEXBOLT(Form.FIEND, true, Material.FIRE_CHARGE, "Hexfire",
            "Charge three Fire Charges (they never break blocks) while slowed, then fire them "
            + "in a volley that damages and marks enemies to take extra damage. Heavy damage while "
            + "charging breaks it. Spends Frenzy for extra damage. Killing a marked enemy refunds it.",
            "The bolts set the target ablaze and slow it. Faster bolts, shorter charge and cooldown",
            "Bolts pierce through enemies",
            "The volley chains to nearby enemies",
            "Mark spreads when the target dies"),
    /**
     * The last two tier strings share one source line but are still the second tier-2 branch and
     * tier 3, in that order: "Summons an imp" is tierText(2, 2).
     */
    HELLCIRCLE(Form.FIEND, true, Material.MAGMA_BLOCK, "Hellcircle",
            "Ground circle that burns and slows enemies inside. Spends Frenzy for hotter pulses.",
            "The circle erupts on cast, hurling enemies into the air. Larger circle",
            "Lingers longer",
            "Summons an imp", "Pulls enemies to the center. Ember Step: recast within 4s to teleport into the circle"),
    /**
     * Its tier-3 text is returned by tierText(3, c) for any c, since choice is only consulted for
     * tier 2.
     */
    CATACLYSM(Form.FIEND, true, Material.NETHER_STAR, "Cataclysm",
            "Ultimate. Needs full Frenzy. Channel, then bring the sky down on a target area. Marked "
            + "enemies take extra damage and detonate. Taking a hit while channeling can break it.",
            "Shorter channel and cooldown",
            "Larger blast radius",
            "More damage and the burning ground lasts twice as long",
            "Kills refund 25% of the cooldown. Survivors are marked"),

    // ---- FROSTLING ----
    FROSTBORN(Form.FROSTLING, false, Material.BLUE_ICE, "Frostborn",
            "While it snows on you (or inside your own Winter Storm): immune to every negative "
            + "effect. Fire burns you harder. Signature weapon: Frostblade (slot 4).",
            "Frostblade hits apply Slowness I", "Frostblade hits harder (+2 damage)", null, "Slowness II, and it lasts longer"),
    /**
     * First FROSTLING active. The passive FROSTBORN above it is skipped by active() because
     * isActive() is false for it, so slot 1 is Icedust.
     */
    ICEDUST(Form.FROSTLING, true, Material.SNOWBALL, "Icedust",
            "Fangs of frost run along the ground, damaging and slowing what they touch. "
            + "Spends Frenzy for extra damage.",
            "Enemies hit are held in place for a moment. Shorter cooldown",
            "Fangs run 50% farther",
            "Three fangs in a fan",
            "Second charge"),
    /**
     * Second FROSTLING active, returned by active(FROSTLING, 2).
     */
    GLACIAL_PULSE(Form.FROSTLING, true, Material.POWDER_SNOW_BUCKET, "Glacial Pulse",
            "Root for a moment, then pulse around you: enemies without Slowness get it, slowed enemies take burst damage.",
            "Larger radius. Shorter cooldown",
            "Bigger burst damage",
            "The pulse also freezes enemies in place", "No root. Each burst enemy refunds cooldown"),
    /**
     * Third FROSTLING active. Like every ultimate here, its Frenzy requirement exists only in the
     * description text; no field records it.
     */
    WINTER_STORM(Form.FROSTLING, true, Material.SNOW_BLOCK, "Winter Storm",
            "Ultimate. Needs full Frenzy. A storm follows you and slows every enemy inside. Counts as snow for Frostborn.",
            "Longer storm, larger radius",
            "Enemies inside take damage every second",
            "Slowness II inside the storm",
            "Longest storm, shortest cooldown"),

    // ---- WRAITH ----
    VEILWALK(Form.WRAITH, false, Material.PHANTOM_MEMBRANE, "Veilwalk",
            "Mobs notice you from a shorter range. Signature weapon: Shadow Dagger (slot 4), hits "
            + "from behind are backstabs. Price: Slowness while standing in bright light.",
            "Mobs notice you from even less far. Backstabs hit harder",
            "Faster still. The dagger hits harder (+1 damage)",
            null,
            "Peak stealth and backstab damage. Only very bright light slows you"),
    /**
     * Tier 3 adds a second charge here, as with Icedust and Toxic Vial. The enum stores this only
     * as text and holds no charge count.
     */
    SHADOWSTEP(Form.WRAITH, true, Material.ENDER_PEARL, "Shadowstep",
            "Blink about 8 blocks, behind the target if you aim at one. Your next hit within 3 seconds is a guaranteed backstab.",
            "Longer blink and a Speed burst on arrival. Shorter cooldown",
            "The guaranteed backstab window lasts longer",
            "Enemies where you vanished lose track of you and are slowed",
            "Second charge. Kills made after a Shadowstep refund it"),
    /**
     * Second WRAITH active, returned by active(WRAITH, 2).
     */
    HOLLOW_CLOAK(Form.WRAITH, true, Material.GLASS, "Hollow Cloak",
            "Turn invisible and make mobs lose track of you. Attacking breaks it, and that "
            + "first hit is a guaranteed backstab. Taking damage breaks it too.",
            "Longer cloak. Shorter cooldown",
            "Cloaked movement speed bonus",
            "Breaking the cloak with a hit stuns the target briefly",
            "Longest cloak. Taking damage no longer breaks it"),
    /**
     * Third WRAITH active and the form's ultimate.
     */
    ECLIPSE(Form.WRAITH, true, Material.BLACK_DYE, "Eclipse",
            "Ultimate. Needs full Frenzy. A zone of darkness blinds enemies, then you blink "
            + "between several of them, hitting each one.",
            "Larger zone and a shorter cooldown",
            "Each hit also makes the target bleed",
            "Larger darkness zone and longer blindness",
            "Up to 6 targets. Each kill during Eclipse restores Frenzy"),

    // ---- DRAUGR ----
    GRUDGE(Form.DRAUGR, false, Material.CRYING_OBSIDIAN, "Grudge",
            "Damage you take is banked as Grudge. Signature weapon: Bone Maul (slot 4), a full-charge "
            + "hit spends a quarter of your Grudge as bonus damage. Kills heal you. Price: natural "
            + "regeneration is halved.",
            "Grudge fades more slowly",
            "The Bone Maul hits harder (+2 damage)",
            null,
            "Spent Grudge also heals you. Peak Grudge patience"),
    /**
     * First DRAUGR active. The GRUDGE passive declared before it is what passive(DRAUGR) returns.
     */
    BONEWALL(Form.DRAUGR, true, Material.BONE_BLOCK, "Bonewall",
            "Raise a ward of bone in front of you. It blocks projectiles, repels enemies "
            + "and softens blows from the front. Half the damage it absorbs becomes Grudge.",
            "Lasts longer. Shorter cooldown",
            "Wider wall that throws enemies back harder",
            "The wall bursts into shards when it expires",
            "Longest wall. Blocked hits build more Grudge"),
    /**
     * icon() hands back this Material unchanged.
     */
    GRAVE_SLAM(Form.DRAUGR, true, Material.MACE, "Grave Slam",
            "Slam the ground around you, knocking enemies up. Spends up to half your Grudge "
            + "for extra damage. Hitting three or more builds Frenzy.",
            "Hits harder. Shorter cooldown",
            "Larger radius",
            "Leaves a patch of grave soil that slows enemies",
            "A second, smaller aftershock follows the slam"),
    /**
     * Third DRAUGR active and the form's ultimate, returned by active(DRAUGR, 3).
     */
    RECKONING(Form.DRAUGR, true, Material.WITHER_SKELETON_SKULL, "Reckoning",
            "Ultimate. Needs full Frenzy. Take far less damage while every blow you take is "
            + "banked as Grudge, then release all of it in a shockwave.",
            "Longer window and shorter cooldown",
            "Dread: the shockwave deals 50% more damage",
            "Grave Quake: wider shockwave that slows everything it hits",
            "Kills during the window extend it"),

    // ---- HOLLOW ----
    SOULBOUND(Form.HOLLOW, false, Material.SOUL_CAMPFIRE, "Soulbound",
            "Every hostile you kill raises a Thrall to fight for you (up to 3). Signature weapon: "
            + "Soul Scythe (slot 4), a hit tells your Thralls to focus its target. Price: 3 hearts "
            + "less maximum health, and enemies near your Thralls turn on them.",
            "Thralls last longer",
            "The Soul Scythe hits harder (+2 damage)",
            null,
            "Up to 4 Thralls at once. Less health lost"),
    /**
     * First HOLLOW active. Choice 2 at tier 2 selects the free-Thrall text, and choice 1 selects
     * the wall-piercing text.
     */
    BONE_SPEAR(Form.HOLLOW, true, Material.SPECTRAL_ARROW, "Bone Spear",
            "Hurl a piercing spear that damages and marks every enemy in its line. Thralls "
            + "go for marked enemies first. Spends Frenzy for extra damage.",
            "Longer reach and a shorter cooldown",
            "The spear passes through walls",
            "A marked enemy that dies raises a free Thrall",
            "Marks last longer and the spear hits harder"),
    SOUL_HARVEST(Form.HOLLOW, true, Material.WITHER_ROSE, "Soul Harvest",
            "Consume your nearest Thrall: you heal and it explodes, hurting nearby enemies. Spends Frenzy for extra damage.",
            "More healing and a shorter cooldown",
            "Consume every Thrall at once",
            "The blast leaves a weakened Thrall behind",
            "Larger blast and the heal is doubled"),
    /**
     * Third HOLLOW active and its ultimate, so active(HOLLOW, 3) returns it.
     */
    LEGION(Form.HOLLOW, true, Material.SKELETON_SKULL, "Legion",
            "Ultimate. Needs full Frenzy. Summon a horde of empowered Thralls that ignores your Thrall limit. Spends all Frenzy and each stack adds time.",
            "Longer horde and shorter cooldown",
            "Two more Thralls",
            "Thralls burst when their time runs out",
            "A Thrall that falls during Legion returns once"),

    // ---- GHOUL ----
    CONTAGION(Form.GHOUL, false, Material.SPIDER_EYE, "Contagion",
            "Venom stacks that tick faster and hit harder the longer a target stays sick. Immune "
            + "to Poison, Wither and Hunger. Enemies that die badly poisoned leave Rot Fields, and "
            + "poisoned enemies feed you. Signature weapon: Venom Fang (slot 4), a full-charge hit "
            + "adds a Venom stack. Price: tainted blood, you cannot drink potions or milk or eat "
            + "anything but rotten food.",
            "Venom lasts longer (8 s)",
            "The Venom Fang hits harder (+2 damage)",
            null,
            "Stack cap 12, Rot Fields last longer and a full-charge Fang hit adds 2 stacks"),
    /**
     * First GHOUL active, returned by active(GHOUL, 1).
     */
    TOXIC_VIAL(Form.GHOUL, true, Material.SPLASH_POTION, "Toxic Vial",
            "Throw a vial that arcs through the air. A direct hit adds Venom stacks and it "
            + "bursts into a poison field that adds a stack every second to enemies inside. "
            + "Spends Frenzy for extra stacks on the direct hit.",
            "Larger field and a shorter cooldown",
            "Lingering: the field lasts longer",
            "Weeping: enemies in the field are weakened",
            "A second charge"),
    /**
     * Tier-2 choice 1 returns the Epidemic text and choice 2 the Carrier text.
     */
    PESTILENCE(Form.GHOUL, true, Material.FERMENTED_SPIDER_EYE, "Pestilence",
            "Aim at a poisoned enemy (or the nearest one): half its Venom stacks are copied to every "
            + "enemy around it, with the Venom clocks synced. Refused with no cost if nothing is "
            + "poisoned. Spends Frenzy for extra stacks.",
            "Larger radius and a shorter cooldown",
            "Epidemic: every stack is copied",
            "Carrier: enemies infected this way leave a Rot Field when they die",
            "Infected enemies keep passing a stack to their neighbors for a while"),
    /**
     * The semicolon after this constant ends the constant list. A constant added after it needs
     * the semicolon moved, and its position in the list sets the slot active() gives it.
     */
    BLIGHT(Form.GHOUL, true, Material.POISONOUS_POTATO, "Blight",
            "Ultimate. Needs full Frenzy. A zone follows you: enemies inside gain a Venom stack every "
            + "half second, their Venom pulses twice as fast and Virulence builds twice as fast. It "
            + "speeds up the poison, it adds no burst.",
            "Longer zone and a shorter cooldown",
            "Plague: the stack cap is 20 inside the zone",
            "Miasma: enemies inside are slowed",
            "Kills inside heal you and leave a Rot Field. Shorter cooldown");

    /**
     * The form that owns the skill. forForm, passive and active compare it with ==, which is exact
     * for enum values.
     */
    private final Form form;
    /**
     * True for the three actives of each form and false for its passive.
     */
    private final boolean active;
    private final Material icon;
    /**
     * Shown name, which can differ from the constant name that id() uses.
     */
    private final String display;
    private final String description;
    /** Texts for tier 1, the two tier-2 choices and tier 3. */
    private final String[] tiers;

    /**
     * Receives the four tier texts as separate parameters and packs them in a fixed order that
     * tierText relies on. Passives pass null for the second tier-2 branch.
     */
    Skill(Form form, boolean active, Material icon, String display, String description,
          String t1, String t2a, String t2b, String t3) {
        this.form = form;
        this.active = active;
        this.icon = icon;
        this.display = display;
        this.description = description;
        // Index 0 is tier 1, indexes 1 and 2 are the tier-2 branches, and index 3 is tier 3.
        // Swapping t2a and t2b here would swap which branch choice 2 selects.
        this.tiers = new String[]{t1, t2a, t2b, t3};
    }

    /**
     * Derives the key from the constant name and keeps underscores, so BLOOD_MOON gives
     * "blood_moon".
     */
    public String id() { return name().toLowerCase(); }
    public Form form() { return form; }
    public boolean isActive() { return active; }
    /**
     * Negation of isActive, so every skill is exactly one of active or passive.
     */
    public boolean isPassive() { return !active; }
    public Material icon() { return icon; }
    public String display() { return display; }
    public String description() { return description; }

    /** What investing into this skill does at a tier; choice 2 picks the second tier-2 branch. */
    public String tierText(int tier, int choice) {
        // Tier 1 and tier 3 return before choice is looked at.
        if (tier == 1) return tiers[0];
        if (tier == 3) return tiers[3];
        // Any tier other than 1 or 3, including 0, negative values or values above 3, lands here
        // and is treated as tier 2. Choice 2 gives index 2, and any other choice gives index 1.
        // For a passive, tierText(2, 2) returns the null it was built with, while tierText(2, 1)
        // returns its single tier-2 text, such as Frostborn's +2 damage line.
        return choice == 2 ? tiers[2] : tiers[1];
    }

    /**
     * Builds a new list on each call by scanning every constant in declaration order, so a form's
     * passive precedes its actives here. A form with no constants, or a null argument, matches
     * nothing and yields an empty list.
     */
    public static List<Skill> forForm(Form f) {
        List<Skill> out = new ArrayList<>();
        for (Skill s : values()) if (s.form == f) out.add(s);
        return out;
    }

    /**
     * Returns the first passive of the form in declaration order, or null when none matches, so a
     * caller gets null rather than an exception.
     */
    public static Skill passive(Form f) {
        for (Skill s : values()) if (s.form == f && s.isPassive()) return s;
        return null;
    }

    /**
     * Resolves a 1-based slot among the form's actives. For FIEND, slot 1 is HEXBOLT and slot 3 is
     * CATACLYSM; slot 0, negative slots and slots above the form's active count never match and
     * give null.
     */
    public static Skill active(Form f, int slot) {
        int i = 0;
        for (Skill s : values()) {
            // The && short-circuits, so ++i runs only for actives of the requested form. Moving
            // the increment ahead of the checks would count every constant and shift the slots.
            if (s.form == f && s.isActive() && ++i == slot) return s;
        }
        // Reached when the slot is out of range or the form has no actives.
        return null;
    }
}
