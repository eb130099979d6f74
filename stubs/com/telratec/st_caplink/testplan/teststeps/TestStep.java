/*
 * Stand-in for the host application's test step: one step of a test plan.
 */
package com.telratec.st_caplink.testplan.teststeps;

import com.telratec.st_caplink.testplan.TestPlan;

public abstract class TestStep {
    private TestPlan testplan;

    public TestPlan getTestplan() {
        return testplan;
    }

    public void setTestplan(TestPlan testplan) {
        this.testplan = testplan;
    }
}
