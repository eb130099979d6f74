/*
 * Stand-in for the host application's open/short correction step: the host's own cable length,
 * type and spot frequency; of the plug-in's parameters it takes only the Function.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;

import java.util.ArrayList;
import java.util.Arrays;

import javax.measure.unit.SI;

public class Correction extends DeviceTestStep {
    public Correction() {
        super(null);
        addToTestParameters(new DeviceTestParameterList("Cable Length", new ArrayList<>(Arrays.asList("0", "1", "2", "4")), "1"));
        addToTestParameters(new DeviceTestParameterList("Type", new ArrayList<>(Arrays.asList("OPEN", "SHORT",
                "SPOT1:OPEN", "SPOT1:SHORT", "SPOT2:OPEN", "SPOT2:SHORT", "SPOT3:OPEN", "SPOT3:SHORT")), "OPEN"));
        addToTestParameters(new DeviceTestParameterNumeric("SPOT Frequency", SI.HERTZ, 20, 300000, 1000, SI.HERTZ));
    }
}
