/*
 * Robolectric tests of the bit flags. Every Rules value is turned into a NormalizeRules through
 * fromLong, and each field named by a Rules value is read by reflection, so exactly the matching
 * field must be true. An ObjectState built from JSON must expose its state bits, speed and gsm. It
 * must also leave speed at 0 when lon is absent, even though speed is given.
 */
package com.normeren.Models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The access rules and state bits that every car screen rests on. */
@RunWith(RobolectricTestRunner.class)
public class StatesTest {

    @Test
    public void everyRuleBitSetsOnlyItsOwnFlag() throws Exception {
        for (Rules rule : Rules.values()) {
            NormalizeRules rules = NormalizeRules.fromLong(rule.getValue());
            for (Rules other : Rules.values()) {
                // Class.getField sees only public fields, so every name a Rules value gives must
                // be a public boolean field of NormalizeRules, or the test fails with an
                // exception.
                boolean set = NormalizeRules.class.getField(other.getField()).getBoolean(rules);
                assertEquals(rule + " -> " + other, rule == other, set);
            }
        }
    }

    @Test
    public void stateIsParsedInOrderAndStopsAtTheFirstMissingKey() throws Exception {
        ObjectState state = new ObjectState(new JSONObject("{\"state\":65,\"napr\":90,\"lat\":55.75,"
                + "\"lon\":37.61,\"board\":12.6,\"path\":3.5,\"speed\":40,\"gmt\":1700000000,\"gsm\":3}"));
        assertTrue(state.getStates(BitwiseStates.isGuard));
        assertTrue(state.getStates(BitwiseStates.isDoors));
        assertFalse(state.getStates(BitwiseStates.isIgn));
        assertEquals(40, state.speed);
        assertEquals(3, state.gsm);

        state.setStates(BitwiseStates.isGuard);
        assertFalse(state.getStates(BitwiseStates.isGuard));

        ObjectState partial = new ObjectState(new JSONObject("{\"state\":1,\"napr\":0,\"lat\":1.5,\"speed\":9}"));
        assertEquals(1.5, partial.lat, 0);
        assertEquals(0, partial.speed);
    }
}
