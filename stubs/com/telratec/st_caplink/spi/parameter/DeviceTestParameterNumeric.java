/*
 * Stand-in for the host application's numeric parameter: a value in one of one or two units. The
 * limits per unit are for the host's input fields; the stand-in keeps none.
 */
package com.telratec.st_caplink.spi.parameter;

import javax.measure.unit.Unit;

public class DeviceTestParameterNumeric extends DeviceTestParameter {
    private double setVal;
    private Unit<?> setUnit;

    public DeviceTestParameterNumeric(String parameterName, Unit<?> unit, double minVal, double maxVal, double defaultVal, Unit<?> setUnit) {
        super(parameterName);
        this.setVal = defaultVal;
        this.setUnit = setUnit;
    }

    /**
     * A value in either of two units, e.g. a level in volt or ampere, with limits per unit.
     */
    public DeviceTestParameterNumeric(String parameterName, Unit<?> unit1, Unit<?> unit2, double minVal1, double maxVal1, double minVal2, double maxVal2, double defaultVal, Unit<?> setUnit) {
        this(parameterName, unit1, minVal1, maxVal1, defaultVal, setUnit);
    }

    /**
     * The value converted from its set unit to that unit's standard unit (mV to V, say).
     */
    public double getSetValBase() {
        return setUnit == null ? setVal : setUnit.toStandardUnit().convert(setVal);
    }

    public Unit<?> getSetUnit() {
        return setUnit;
    }

    public void setSetUnit(Unit<?> setUnit) {
        this.setUnit = setUnit;
    }

    public void setSetVal(double setVal) {
        this.setVal = setVal;
    }

    @Override
    public DeviceTestParameter copy() {
        return new DeviceTestParameterNumeric(getParameterName(), setUnit, 0, 0, setVal, setUnit);
    }
}
