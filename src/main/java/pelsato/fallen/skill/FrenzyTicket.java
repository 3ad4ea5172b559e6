package pelsato.fallen.skill;

import org.bukkit.entity.Player;

/**
 * Frenzy stacks reserved for a cast; they are spent at most once, on {@link #commit()}.
 */
public final class FrenzyTicket {

    private final SkillManager manager;
    private final Player player;
    /**
     * Fixed at construction; commit always spends exactly this many stacks.
     */
    private final int stacks;
    private boolean committed;

    public FrenzyTicket(SkillManager manager, Player player, int stacks) {
        this.manager = manager;
        this.player = player;
        this.stacks = stacks;
    }

    public int stacks() {
        return stacks;
    }

    public boolean committed() {
        return committed;
    }

    /**
     * Idempotent: only the first call reaches the manager, and later calls return at once.
     */
    public void commit() {
        if (committed) return;
        committed = true; // before the spend so a re-entrant commit can't double-fire
        manager.spendFrenzy(player, stacks);
    }
}
