/*
 * Checks how Tuning reads per-tier values: a list is indexed by tier and clamped at both ends, a
 * single number holds at every tier, and a missing key reads 0.0.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pelsato.fallen.core.Tuning;
import pelsato.fallen.model.Skill;

/** Per-tier values as the plug-in reads them from its config. */
class TuningTest {

    @Test
    void tierIndexesTheListAndIsClamped(@TempDir Path dir) throws Exception {
        try (TestServer t = TestServer.start(dir, Map.of(
                "skills.pounce.damage", List.of(1.0, 2.0, 3.0),
                "skills.howl.radius", 7.5))) {
            Tuning tuning = t.plugin().tuning();
            // Tier -1 clamps to 1.0, tier 1 reads index 1 (2.0), and tier 5 clamps to 3.0.
            assertEquals(1.0, tuning.val(Skill.POUNCE, "damage", -1));
            assertEquals(2.0, tuning.val(Skill.POUNCE, "damage", 1));
            assertEquals(3.0, tuning.val(Skill.POUNCE, "damage", 5));
            assertEquals(7.5, tuning.val(Skill.HOWL, "radius", 3));
            assertEquals(0.0, tuning.val(Skill.HOWL, "no-such-key", 1));
            // Howl's charges come out as 1.
            assertEquals(1, tuning.maxCharges(Skill.HOWL, 0));
        }
    }
}
