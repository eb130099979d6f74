/*
 * Stand-in for the host application's boolean parameter: a setting that is on or off.
 */
package com.telratec.st_caplink.spi.parameter;

public class DeviceTestParameterBool extends DeviceTestParameter {
    private boolean val;

    public DeviceTestParameterBool(String parameterName, boolean val) {
        super(parameterName);
        this.val = val;
    }

    public boolean isVal() {
        return val;
    }

    public void setVal(boolean val) {
        this.val = val;
    }

    @Override
    public DeviceTestParameter copy() {
        return new DeviceTestParameterBool(getParameterName(), val);
    }
}
