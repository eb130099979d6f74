/*
 * Stand-in for the host application's capacitor sorting step: it carries the host's own category
 * limits besides the plug-in's parameters.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;

import javax.measure.unit.SI;

public class CapacityTestSorter extends DeviceTestStep {
    public CapacityTestSorter() {
        super(SI.FARAD);
        addToTestParameters(new DeviceTestParameterNumeric("Category 1 - Low Limit", SI.FARAD, 0, 1, 0, SI.FARAD));
        addToTestParameters(new DeviceTestParameterNumeric("Category 1 - Up Limit", SI.FARAD, 0, 1, 0, SI.FARAD));
        addToTestParameters(new DeviceTestParameterNumeric("Category 2 - Low Limit", SI.FARAD, 0, 1, 0, SI.FARAD));
        addToTestParameters(new DeviceTestParameterNumeric("Category 2 - Up Limit", SI.FARAD, 0, 1, 0, SI.FARAD));
        addToTestParameters(new DeviceTestParameterBool("Use Sec Val Limit", false));
        addToTestParameters(new DeviceTestParameterNumeric("Sec Val - Low Limit", null, -1e9, 1e9, 0, null));
        addToTestParameters(new DeviceTestParameterNumeric("Sec Val - Up Limit", null, -1e9, 1e9, 0, null));
    }
}
