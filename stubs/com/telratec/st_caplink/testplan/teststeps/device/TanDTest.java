/*
 * Stand-in for the host application's dissipation factor (tan delta) step.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

public class TanDTest extends DeviceTestStep {
    public TanDTest() {
        super(null);
    }
}
