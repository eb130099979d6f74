/*
 * Stand-in for the host application's DC resistance step.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.SI;

public class ResistanceTest extends DeviceTestStep {
    public ResistanceTest() {
        super(SI.OHM);
    }
}
