/*
 * Checks the plug-in's pure rule functions with no server running. The cases cover how an unlock
 * cost is split across balances, which cost a tier maps to, which switch decision wins, which
 * swing a hit is measured from, and how each form's skills are ordered.
 */
package pelsato.fallen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import pelsato.fallen.core.Session;
import pelsato.fallen.core.SwitchRules;
import pelsato.fallen.core.SwitchRules.Decision;
import pelsato.fallen.core.UnlockRules;
import pelsato.fallen.model.Form;
import pelsato.fallen.model.Skill;

/** The pure rules the unlock, switch, combat and skill jobs rest on. */
class RulesTest {

    @Test
    void unlockPlanChargesPreferredFirstThenBiggestAndSumsExactly() {
        Map<String, Integer> bank = Map.of("a", 5, "b", 4, "c", 9, "d", -3);
        // With cost 12 and "a" preferred, a pays all 5 first. The largest remaining balance, c
        // with 9, then pays only the 7 still owed, and b is untouched. Copying the key set checks
        // that the plan keeps this payment order.
        assertEquals(List.of("a", "c"), List.copyOf(UnlockRules.plan(12, "a", bank).keySet()));
        assertEquals(Map.of("a", 5, "c", 7), UnlockRules.plan(12, "a", bank));
        // Ties on balance fall back to id order; negative balances never pay.
        assertEquals(Map.of("b", 4, "e", 2), UnlockRules.plan(6, null, Map.of("e", 4, "b", 4, "d", -3)));
        assertEquals(Map.of(), UnlockRules.plan(0, "a", bank));
        // The positive balances sum to 5 + 4 + 9 = 18, one short of 19, so there is no plan, and
        // d's -3 adds nothing. A negative cost is refused the same way.
        assertNull(UnlockRules.plan(19, "a", bank));
        assertNull(UnlockRules.plan(-1, "a", bank));
    }

    @Test
    void costForTierClampsToTheList() {
        List<Integer> costs = List.of(40, 90, -5);
        // Tier 1 reads the first entry, and tier 0 is raised to it.
        assertEquals(40, UnlockRules.costForTier(costs, 0));
        assertEquals(40, UnlockRules.costForTier(costs, 1));
        assertEquals(90, UnlockRules.costForTier(costs, 2));
        // A tier past the end, or any tier on an empty list, costs 0.
        assertEquals(0, UnlockRules.costForTier(costs, 7));
        assertEquals(0, UnlockRules.costForTier(List.of(), 2));
    }

    @Test
    void switchDecisionsComeInTheirOrder() {
        // The three flags are checked in order, so an earlier true wins whatever follows. Only
        // when all three are false do the numbers count: a cost of 0 is free, 49 against 50 falls
        // short, and an exact 50 pays.
        assertEquals(Decision.SAME, SwitchRules.decide(true, true, true, 50, 0));
        assertEquals(Decision.FIRST_FREE, SwitchRules.decide(false, true, true, 50, 0));
        assertEquals(Decision.COOLDOWN, SwitchRules.decide(false, false, true, 50, 0));
        assertEquals(Decision.FREE, SwitchRules.decide(false, false, false, 0, 0));
        assertEquals(Decision.NOT_ENOUGH, SwitchRules.decide(false, false, false, 50, 49));
        assertEquals(Decision.PAY, SwitchRules.decide(false, false, false, 50, 50));
    }

    @Test
    void hitReferenceTellsTheSwingBeforeTheHit() {
        Session s = new Session();
        s.lastSwing = 1000;
        s.prevSwing = 400;
        // A swing less than 60 ms before the hit is the hit's own swing: the one before counts.
        assertEquals(400, s.hitReference(1040));
        // Later hits measure from the last swing, and a hit with no swing counts as one.
        assertEquals(1000, s.hitReference(1100));
        // Expecting 1100 shows that the previous call stored the hit at 1100 as a swing, so these
        // three calls must stay in this order.
        assertEquals(1100, s.hitReference(1500));
    }

    @Test
    void skillsFollowTheirDeclarationOrderPerForm() {
        assertEquals(Skill.POUNCE, Skill.active(Form.LYCAN, 1));
        assertEquals(Skill.BLOOD_MOON, Skill.active(Form.LYCAN, 3));
        assertNull(Skill.active(Form.LYCAN, 4));
        assertNull(Skill.active(Form.LYCAN, 0));
        assertEquals(Skill.CONTAGION, Skill.passive(Form.GHOUL));
        assertNull(Skill.passive(Form.HUMAN));
        for (Form f : Form.monsters()) {
            List<Skill> all = Skill.forForm(f);
            assertEquals(4, all.size());
            assertEquals(Skill.passive(f), all.get(0));
            assertEquals(List.of(Skill.active(f, 1), Skill.active(f, 2), Skill.active(f, 3)), all.subList(1, 4));
        }
    }
}
