/*
 * Stand-in for the host application's test step parameter: a named setting of a test step.
 */
package com.telratec.st_caplink.spi.parameter;

public abstract class DeviceTestParameter {
    private final String parameterName;

    protected DeviceTestParameter(String parameterName) {
        this.parameterName = parameterName;
    }

    public String getParameterName() {
        return parameterName;
    }

    /**
     * A new parameter with the same name and value, which later changes to this one leave as it is.
     */
    public abstract DeviceTestParameter copy();
}
