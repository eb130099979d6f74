/*
 * Stand-in for the host application's test plan manager.
 */
package com.telratec.st_caplink.testplan;

import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;

public class TestPlanManager {
    private static final TestPlanManager INSTANCE = new TestPlanManager();

    public static TestPlanManager getInstance() {
        return INSTANCE;
    }

    /**
     * A new step of the same class holding copies of the step's parameters and limits.
     */
    public TestStep createCopyOfTestStep(TestStep testStep) {
        return ((DeviceTestStep) testStep).copy();
    }
}
