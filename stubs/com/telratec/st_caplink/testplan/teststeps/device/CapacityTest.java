/*
 * Stand-in for the host application's capacity step.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.SI;

public class CapacityTest extends DeviceTestStep {
    public CapacityTest() {
        super(SI.FARAD);
    }
}
