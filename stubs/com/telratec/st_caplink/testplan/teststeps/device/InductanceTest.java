/*
 * Stand-in for the host application's inductance step.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.SI;

public class InductanceTest extends DeviceTestStep {
    public InductanceTest() {
        super(SI.HENRY);
    }
}
