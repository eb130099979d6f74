/*
 * Stand-in for the host application's test plan: the steps run in one run, known by its run ID.
 */
package com.telratec.st_caplink.testplan;

public class TestPlan {
    private final long runID;

    public TestPlan(long runID) {
        this.runID = runID;
    }

    public long getRunID() {
        return runID;
    }
}
