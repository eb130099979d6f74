/*
 * Stand-in for the host application's impedance step.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import javax.measure.unit.SI;

public class ImpedanceTest extends DeviceTestStep {
    public ImpedanceTest() {
        super(SI.OHM);
    }
}
