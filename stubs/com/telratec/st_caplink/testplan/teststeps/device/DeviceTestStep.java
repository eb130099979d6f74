/*
 * Stand-in for the host application's device test step: a step that a device plug-in runs, with
 * its parameters, limits, status texts, live values and final result.
 */
package com.telratec.st_caplink.testplan.teststeps.device;

import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.testplan.teststeps.TestStep;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.measure.unit.Unit;

public abstract class DeviceTestStep extends TestStep {
    public enum DeviceTestType {
        CAPACITY(CapacityTest.class),
        CAPACITY_SORTER(CapacityTestSorter.class),
        CORRECTION(Correction.class),
        ESR(ESRTest.class),
        IMPEDANCE(ImpedanceTest.class),
        INDUCTANCE(InductanceTest.class),
        RESISTANCE(ResistanceTest.class),
        TAND(TanDTest.class),
        TURN_RATIO(TurnRatioTest.class);

        private final Class<? extends DeviceTestStep> stepClass;

        DeviceTestType(Class<? extends DeviceTestStep> stepClass) {
            this.stepClass = stepClass;
        }

        public Class<? extends DeviceTestStep> getStepClass() {
            return stepClass;
        }
    }

    private final Unit<?> val1BaseUnit;
    private Unit<?> val2BaseUnit;
    private final List<DeviceTestParameter> testParameters = new CopyOnWriteArrayList<>();
    private double lowerLimitValue;
    private double upperLimitValue;
    private double lowerLimitSecParValue;
    private double upperLimitSecParValue;
    private DevicePluginProvider pluginProvider;
    private final List<String> testStatusTexts = new CopyOnWriteArrayList<>();
    /**
     * 0 to 1; the host shows it as a progress bar.
     */
    private volatile double progress;
    private final ObservableList<CurrentValues> currentValues = FXCollections.observableArrayList();
    private volatile FinalDeviceTestResults finalTestResult;

    protected DeviceTestStep(Unit<?> val1BaseUnit) {
        this.val1BaseUnit = val1BaseUnit;
    }

    /**
     * A new step of this type for the provider, with the provider's parameters for it. A correction
     * takes only the provider's Function; its other settings are the host's own.
     */
    public static DeviceTestStep getDeviceTestStep(DeviceTestType type, DevicePluginProvider provider) {
        DeviceTestStep step = newStep(type.getStepClass());
        step.pluginProvider = provider;
        for (DeviceTestParameter parameter : provider.getDeviceParameter(step)) {
            if (!(step instanceof Correction) || "Function".equals(parameter.getParameterName())) {
                step.addToTestParameters(parameter);
            }
        }
        return step;
    }

    private static DeviceTestStep newStep(Class<? extends DeviceTestStep> stepClass) {
        try {
            return stepClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A new step of the same class holding copies of this step's parameters and limits.
     */
    public DeviceTestStep copy() {
        DeviceTestStep copy = newStep(getClass());
        copy.testParameters.clear();
        for (DeviceTestParameter parameter : testParameters) {
            copy.testParameters.add(parameter.copy());
        }
        copy.val2BaseUnit = val2BaseUnit;
        copy.lowerLimitValue = lowerLimitValue;
        copy.upperLimitValue = upperLimitValue;
        copy.lowerLimitSecParValue = lowerLimitSecParValue;
        copy.upperLimitSecParValue = upperLimitSecParValue;
        copy.pluginProvider = pluginProvider;
        copy.setTestplan(getTestplan());
        return copy;
    }

    public List<DeviceTestParameter> getTestParameters() {
        return testParameters;
    }

    public void addToTestParameters(DeviceTestParameter parameter) {
        testParameters.add(parameter);
    }

    public Unit<?> getVal1BaseUnit() {
        return val1BaseUnit;
    }

    public Unit<?> getVal2BaseUnit() {
        return val2BaseUnit;
    }

    public void setVal2BaseUnit(Unit<?> val2BaseUnit) {
        this.val2BaseUnit = val2BaseUnit;
    }

    public List<String> getTestStatusTexts() {
        return testStatusTexts;
    }

    public void setTestStatus(String testStatus) {
        testStatusTexts.add(testStatus);
    }

    public void setProgressProperty(double progress) {
        this.progress = progress;
    }

    /**
     * Which of the values the result stands for; the stand-in always evaluates the last one.
     */
    public String getEvaluatedValueMode() {
        return "LAST";
    }

    /**
     * The live values; the plug-in adds them on the FX thread.
     */
    public ObservableList<CurrentValues> getCurrentValues() {
        return currentValues;
    }

    public FinalDeviceTestResults getFinalTestResult() {
        return finalTestResult;
    }

    public void setFinalTestResult(FinalDeviceTestResults finalTestResult) {
        this.finalTestResult = finalTestResult;
    }

    public double getLowerLimitValue() {
        return lowerLimitValue;
    }

    public void setLowerLimitValue(double lowerLimitValue) {
        this.lowerLimitValue = lowerLimitValue;
    }

    public double getUpperLimitValue() {
        return upperLimitValue;
    }

    public void setUpperLimitValue(double upperLimitValue) {
        this.upperLimitValue = upperLimitValue;
    }

    public double getLowerLimitSecParValue() {
        return lowerLimitSecParValue;
    }

    public void setLowerLimitSecParValue(double lowerLimitSecParValue) {
        this.lowerLimitSecParValue = lowerLimitSecParValue;
    }

    public double getUpperLimitSecParValue() {
        return upperLimitSecParValue;
    }

    public void setUpperLimitSecParValue(double upperLimitSecParValue) {
        this.upperLimitSecParValue = upperLimitSecParValue;
    }

    public DevicePluginProvider getPluginProvider() {
        return pluginProvider;
    }
}
