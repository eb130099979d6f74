/*
 * Stand-in for the host application's final result of a step.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.Unit;

public class FinalDeviceTestResults {
    private final boolean passed;
    private final double minVal;
    private final double maxVal;
    private final double lastVal;
    private final String evaluatedValueMode;
    private final Unit<?> unit;
    private final long runID;
    private final String user;
    private String otherResult;

    public FinalDeviceTestResults(boolean passed, double minVal, double maxVal, double lastVal, String evaluatedValueMode, Unit<?> unit, long runID, String user) {
        this.passed = passed;
        this.minVal = minVal;
        this.maxVal = maxVal;
        this.lastVal = lastVal;
        this.evaluatedValueMode = evaluatedValueMode;
        this.unit = unit;
        this.runID = runID;
        this.user = user;
    }

    /**
     * A result with no reading, such as that of a step whose connection was lost.
     */
    public FinalDeviceTestResults(boolean passed, double minVal, double maxVal, Unit<?> unit, long runID, String user) {
        this(passed, minVal, maxVal, 0, null, unit, runID, user);
    }

    public boolean isPassed() {
        return passed;
    }

    public double getMinVal() {
        return minVal;
    }

    public double getMaxVal() {
        return maxVal;
    }

    public double getLastVal() {
        return lastVal;
    }

    public String getOtherResult() {
        return otherResult;
    }

    public void setOtherResult(String otherResult) {
        this.otherResult = otherResult;
    }

    @Override
    public String toString() {
        return (passed ? "PASS" : "FAIL") + " min " + minVal + " max " + maxVal + " last " + lastVal + " " + (unit == null ? "" : unit)
                + " (" + evaluatedValueMode + ", run " + runID + ", " + user + ")" + (otherResult == null ? "" : ", " + otherResult);
    }
}
