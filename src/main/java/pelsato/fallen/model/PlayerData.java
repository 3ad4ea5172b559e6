package pelsato.fallen.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Everything Fallen keeps about one player, stored as JSON by Gson (see DataStore). Gson fills
 * the public fields, and a field missing from the JSON keeps its initializer below.
 */
public final class PlayerData {

    /** Preferred (night mode) or permanent form id; null until the first choice. */
    public String form;
    /** Tonight's form id. */
    public String nightForm;
    /** Essence per form id. */
    public Map<String, Integer> essence = new HashMap<>();
    /** Bought tier per skill id. */
    public Map<String, Integer> tiers = new HashMap<>();
    /** Tier-2 branch (1 or 2) per skill id. */
    public Map<String, Integer> choices = new HashMap<>();
    /** Ids of the monster forms unlocked. */
    public Set<String> unlocked = new HashSet<>();
    /** Ids of the milestones already rewarded. */
    public Set<String> milestones = new HashSet<>();

    public int lifetimeEssence;
    public int lifetimeKills;
    public int nightEssence;
    public int nightKills;

    /**
     * The night this data was last set up for. A fresh player starts at Long.MIN_VALUE, which the
     * clock never reports for a night, so his first night always begins.
     */
    public long nightId = Long.MIN_VALUE;
    /** A night is in progress for this player. */
    public boolean nightActive;
    /** The choice GUI is still owed tonight. */
    public boolean nightPending;
    /** End of the switch window (epoch ms); 0 means no window was started. */
    public long windowEndMs;
    /** The switch window was closed early. */
    public boolean windowClosed;
    /** The intro choice was shown or a first choice made. */
    public boolean introSeen;
    /** Show the choice GUI every dusk. */
    public boolean alwaysAsk;
    /** Never transform. */
    public boolean optOut;

    public PlayerData() {}

    /** The form of the stored {@code form} id, or null when none (or unknown) is stored. */
    public Form preferred() { return Form.byId(form); }

    /** Essence held for a form, 0 if none. */
    public int essence(Form f) {
        return get(essence, f.id());
    }

    /** Adds a signed amount to a form's essence. */
    public void addEssence(Form f, int delta) {
        // A null map can come from JSON that holds null, so it is replaced here.
        if (essence == null) essence = new HashMap<>();
        essence.put(f.id(), essence(f) + delta);
    }

    /** The bought tier of a skill, 0 when none was bought. */
    public int tier(Skill s) {
        return get(tiers, s.id());
    }

    public void setTier(Skill s, int tier) {
        if (tiers == null) tiers = new HashMap<>();
        tiers.put(s.id(), tier);
    }

    /** The tier-2 branch taken for a skill: 1 or 2, 0 for none. */
    public int choice(Skill s) {
        return get(choices, s.id());
    }

    public void setChoice(Skill s, int choice) {
        if (choices == null) choices = new HashMap<>();
        choices.put(s.id(), choice);
    }

    private static int get(Map<String, Integer> map, String key) {
        // JSON can hold null for the whole map or for one entry; both read as 0.
        if (map == null) return 0;
        Integer v = map.get(key);
        return v == null ? 0 : v;
    }
}
