package com.telratec.st_caplink_st2830;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.ST2830StandIn;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javafx.application.Platform;

/**
 * Plays the host for the tests: the FX toolkit started once, the plug-in as ServiceLoader finds
 * it, and its steps run on the instrument stand-in.
 */
final class Host {
    static {
        Platform.startup(() -> { });
    }

    final DevicePluginProvider provider = ServiceLoader.load(DevicePluginProvider.class).findFirst().orElseThrow();
    private final TestPlan testPlan = new TestPlan(1);
    private int firstCommand;

    Host() {
        provider.setSelectedInterface(provider.getSupportedInterfaces().get(0));
    }

    /**
     * The readings the instrument answers with from its next connection on.
     */
    static void readings(String readings) {
        System.setProperty("st2830.readings", readings);
    }

    /**
     * A step of the type made by the host, with Time 0.5 s where it has one, then the given
     * parameter names and values, set as the host sets them.
     */
    DeviceTestStep step(DeviceTestStep.DeviceTestType type, Object... namesAndValues) {
        DeviceTestStep step = DeviceTestStep.getDeviceTestStep(type, provider);
        step.setTestplan(testPlan);
        if (parameter(step, "Time") != null) {
            ST_Caplink.setValue(step, "Time", "0.5");
        }
        for (int i = 0; i < namesAndValues.length; i += 2) {
            ST_Caplink.setValue(step, (String) namesAndValues[i], String.valueOf(namesAndValues[i + 1]));
        }
        return step;
    }

    static DeviceTestParameter parameter(DeviceTestStep step, String name) {
        return Iterables.tryFind(step.getTestParameters(), p -> name.equals(p.getParameterName())).orNull();
    }

    /**
     * Hands the step to the plug-in and starts it; what the instrument receives counts from here.
     */
    boolean start(DeviceTestStep step) {
        provider.setTest(step);
        firstCommand = ST2830StandIn.INSTANCE.getReceived().size();
        return provider.startMeasurement();
    }

    /**
     * Runs the step to its end; returns the commands the instrument received for it.
     */
    List<String> run(DeviceTestStep step) throws InterruptedException {
        assertTrue(start(step));
        ST_Caplink.awaitStep(provider, step);
        return commands();
    }

    List<String> commands() {
        List<String> received = ST2830StandIn.INSTANCE.getReceived();
        return new ArrayList<>(received.subList(firstCommand, received.size()));
    }

    /**
     * Starts the step and returns once it is measuring.
     */
    void startRunning(DeviceTestStep step) throws InterruptedException {
        assertTrue(start(step));
        while (!step.getTestStatusTexts().contains("Running...")) {
            Thread.sleep(10);
        }
    }
}
