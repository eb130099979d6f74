/*
 * Stand-in for the host application's turn ratio step.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

public class TurnRatioTest extends DeviceTestStep {
    public TurnRatioTest() {
        super(null);
    }
}
