/*
 * Checks the global id format: a type and a local id joined by '$', so the live type with "42"
 * gives "1$42", which splits back into its type and the number 42; only the live and virtual types
 * pass isValid.
 */
package com.miui.radio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalIdsTest {

    @Test
    public void globalIdJoinsTypeAndIdAndSplitsBack() {
        String live = GlobalIds.toGlobalId("42", GlobalIds.LIVE_TYPE);
        assertEquals("1$42", live);
        assertTrue(GlobalIds.isLive(live));
        assertEquals(42L, GlobalIds.getIdAsLong(live));
        assertEquals(GlobalIds.VIRTUAL_TYPE, GlobalIds.getType(GlobalIds.toGlobalId("7", "2")));
    }

    @Test
    public void onlyLiveAndVirtualIdsAreValid() {
        assertTrue(GlobalIds.isValid("2$7"));
        assertFalse(GlobalIds.isValid("3$7"));
        assertFalse(GlobalIds.isValid(""));
        // A known type with an id that is not a number reads as INVALID_ID instead of throwing.
        assertEquals(GlobalIds.INVALID_ID, GlobalIds.getIdAsLong("2$abc"));
    }
}
