/*
 * Stand-in for the host application: its event bus, data access and current user. Its main is
 * the example that plays the host's part: it loads the device plug-in with ServiceLoader, selects
 * the plug-in's serial interface and runs the test plan file named as its argument on the
 * instrument stand-in, one step a line: the step's class name, then "; name=value" entries.
 */
package com.telratec.st_caplink;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.telratec.st_caplink.communication.ST2830StandIn;
import com.telratec.st_caplink.dao.DAOFactory;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.TestPlan;
import com.telratec.st_caplink.testplan.teststeps.device.CurrentValues;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import javafx.application.Platform;

public class ST_Caplink {
    private static final EventBus EVENT_BUS = new EventBus();
    private static final DAOFactory DAO_FACTORY = new DAOFactory();

    public static EventBus getEventBus() {
        return EVENT_BUS;
    }

    public static DAOFactory getTheDAOFactory() {
        return DAO_FACTORY;
    }

    public static String getCurrentUser() {
        return System.getProperty("user.name");
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("usage: ST_Caplink <test plan file>");
            return;
        }
        Platform.startup(() -> { });
        try {
            DevicePluginProvider provider = ServiceLoader.load(DevicePluginProvider.class).findFirst().orElseThrow();
            provider.setSelectedInterface(provider.getSupportedInterfaces().get(0));
            System.out.println("Plug-in " + provider.getDeviceName() + " " + provider.getPluginVersion());
            TestPlan testPlan = new TestPlan(System.currentTimeMillis());
            List<String> lines = Files.readAllLines(Paths.get(args[0]));
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).replaceFirst("#.*", "").trim();
                if (line.isEmpty()) {
                    continue;
                }
                DeviceTestStep step;
                try {
                    step = readStep(line, provider);
                } catch (IllegalArgumentException e) {
                    System.out.println("line " + (i + 1) + " skipped: " + e.getMessage());
                    continue;
                }
                step.setTestplan(testPlan);
                runAndPrint(provider, step);
            }
        } finally {
            Platform.exit();
        }
    }

    /**
     * A step of the line's class for the provider, with the line's parameter values and limits.
     */
    private static DeviceTestStep readStep(String line, DevicePluginProvider provider) {
        String[] entries = line.split(";");
        String className = entries[0].trim();
        DeviceTestStep.DeviceTestType type = null;
        for (DeviceTestStep.DeviceTestType candidate : DeviceTestStep.DeviceTestType.values()) {
            if (candidate.getStepClass().getSimpleName().equals(className)) {
                type = candidate;
            }
        }
        if (type == null) {
            throw new IllegalArgumentException("unknown step " + className);
        }
        DeviceTestStep step = DeviceTestStep.getDeviceTestStep(type, provider);
        for (int i = 1; i < entries.length; i++) {
            String[] nameAndValue = entries[i].split("=", 2);
            setValue(step, nameAndValue[0].trim(), nameAndValue.length > 1 ? nameAndValue[1].trim() : "");
        }
        return step;
    }

    /**
     * Sets one of the step's parameters (list: the chosen value; numeric: the value in its unit;
     * bool: true or false) or one of its limits, as the host's step editor does.
     */
    public static void setValue(DeviceTestStep step, String name, String value) {
        DeviceTestParameter parameter = Iterables.tryFind(step.getTestParameters(), p -> name.equals(p.getParameterName())).orNull();
        if ("Lower Limit".equals(name)) {
            step.setLowerLimitValue(Double.parseDouble(value));
        } else if ("Upper Limit".equals(name)) {
            step.setUpperLimitValue(Double.parseDouble(value));
        } else if ("Lower Limit Sec".equals(name)) {
            step.setLowerLimitSecParValue(Double.parseDouble(value));
        } else if ("Upper Limit Sec".equals(name)) {
            step.setUpperLimitSecParValue(Double.parseDouble(value));
        } else if (parameter instanceof DeviceTestParameterList) {
            ((DeviceTestParameterList) parameter).setChosenVal(value);
        } else if (parameter instanceof DeviceTestParameterNumeric) {
            ((DeviceTestParameterNumeric) parameter).setSetVal(Double.parseDouble(value));
        } else if (parameter instanceof DeviceTestParameterBool) {
            ((DeviceTestParameterBool) parameter).setVal(Boolean.parseBoolean(value));
        } else {
            throw new IllegalArgumentException("unknown name " + name + " for " + step.getClass().getSimpleName());
        }
    }

    private static void runAndPrint(DevicePluginProvider provider, DeviceTestStep step) throws InterruptedException {
        provider.setTest(step);
        System.out.println();
        System.out.println(step.getClass().getSimpleName() + ": " + provider.getFirstValCaption(step) + " / "
                + provider.getSecondValCaption(step) + ", second unit " + step.getVal2BaseUnit());
        List<String> received = ST2830StandIn.INSTANCE.getReceived();
        int firstCommand = received.size();
        if (provider.startMeasurement()) {
            awaitStep(provider, step);
        }
        System.out.println("  status: " + String.join(" | ", step.getTestStatusTexts()));
        System.out.println("  commands: " + received.subList(firstCommand, received.size()).stream()
                .filter(command -> !command.equals("*TRG") && !command.startsWith("FETC")).collect(Collectors.joining(" | ")));
        List<CurrentValues> values = step.getCurrentValues();
        System.out.println("  live values: " + values.size()
                + (values.isEmpty() ? "" : ", first " + values.get(0) + ", last " + values.get(values.size() - 1)));
        System.out.println("  result: " + step.getFinalTestResult());
    }

    /**
     * Waits as the host does until the started step has its final result, the plug-in has closed
     * the line and the live values queued on the FX thread are in.
     */
    public static void awaitStep(DevicePluginProvider provider, DeviceTestStep step) throws InterruptedException {
        while (step.getFinalTestResult() == null || provider.getSelectedInterface().isConnected()) {
            Thread.sleep(10);
        }
        Thread.sleep(100);
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(latch::countDown);
        latch.await();
    }
}
