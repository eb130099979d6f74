/*
 * Stand-in for the host application's list parameter: one value chosen out of several.
 */
package com.telratec.st_caplink.spi.parameter;

import java.util.ArrayList;
import java.util.List;

public class DeviceTestParameterList extends DeviceTestParameter {
    private final List<String> values;
    private String chosenVal;

    public DeviceTestParameterList(String parameterName, List<String> values, String chosenVal) {
        super(parameterName);
        this.values = values;
        this.chosenVal = chosenVal;
    }

    public List<String> getValues() {
        return values;
    }

    public String getChosenVal() {
        return chosenVal;
    }

    public void setChosenVal(String chosenVal) {
        this.chosenVal = chosenVal;
    }

    @Override
    public DeviceTestParameter copy() {
        return new DeviceTestParameterList(getParameterName(), new ArrayList<>(values), chosenVal);
    }
}
