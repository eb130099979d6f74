/*
 * Stand-in for the host application's live value of a running step: two values with their display
 * texts and units.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.Unit;

public class CurrentValues {
    private final double val1;
    private final String disp1;
    private final Unit<?> unit1;
    private final double val2;
    private final String disp2;
    private final Unit<?> unit2;

    public CurrentValues(double val1, String disp1, Unit<?> unit1, double val2, String disp2, Unit<?> unit2) {
        this.val1 = val1;
        this.disp1 = disp1;
        this.unit1 = unit1;
        this.val2 = val2;
        this.disp2 = disp2;
        this.unit2 = unit2;
    }

    public double getVal1() {
        return val1;
    }

    public double getVal2() {
        return val2;
    }

    @Override
    public String toString() {
        return disp1 + " " + (unit1 == null ? "" : unit1) + " / " + disp2 + " " + (unit2 == null ? "" : unit2);
    }
}
