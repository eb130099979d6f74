/*
 * Stand-in for the host application's equivalent series resistance step.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.SI;

public class ESRTest extends DeviceTestStep {
    public ESRTest() {
        super(SI.OHM);
    }
}
