/*
 * Checks that FunctionUtils turns a function's display name, such as "Z-Θ°", into its lowercase
 * command string and back, splits it into its two value names and gives each value's unit.
 */
package com.telratec.st_caplink_st2830;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

import org.junit.jupiter.api.Test;

/**
 * The function lookups.
 */
class FunctionUtilsTest {
    private final FunctionUtils functionUtils = new FunctionUtils();

    @Test
    void looksUpCommandStringsLabelsAndUnits() {
        assertTrue(functionUtils.getFunctions().contains("Z-Θ°"));
        assertEquals("ztd", functionUtils.getFunctionCommandString("Z-Θ°"));
        assertEquals("Z-Θ°", functionUtils.getFunctionDispString("ztd"));
        // The display name splits at its dash into the first and second value names, in that
        // order.
        assertArrayEquals(new String[] {"Z", "Θ°"}, functionUtils.getFunctions("ztd"));
        // Θ° maps to degrees of angle, not radians, and each value name gets its own unit.
        assertArrayEquals(new Unit[] {SI.OHM, NonSI.DEGREE_ANGLE}, functionUtils.getUnits("ztd"));
        // getUnits folds case and dashes, so the display name works too.
        assertArrayEquals(new Unit[] {SI.FARAD, null}, functionUtils.getUnits("Cp-D"));
    }
}
