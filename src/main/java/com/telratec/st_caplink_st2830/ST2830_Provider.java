/*
 * Device plugin for an LCR meter that tells the host application which functions, parameters and
 * value captions each test-step type offers, and runs measurements on the meter.
 * getSupportedCommands groups function names from FunctionUtils by test-step class name.
 * getDeviceParameter turns that grouping into the "Function" choice list and adds fixed range,
 * frequency, bias, level, speed, time, correction and offset parameters. setTest stores the
 * current step, derives its second value's base unit from the chosen function and sets the sorter
 * flag. startMeasurement checks the connection on the interface given to setSelectedInterface,
 * runs a TestRunner on a new thread and keeps a copy of the step for the next run, so
 * setSelectedInterface and setTest must come before it.
 */
package com.telratec.st_caplink_st2830;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.bo.Command;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.TestPlanManager;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTestSorter;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.ImpedanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.ResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.TanDTest;
import com.telratec.st_caplink.testplan.teststeps.device.TurnRatioTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Implementation of the DevicePluginProvider for the ST2830 LCR.
 *
 */
public class ST2830_Provider implements DevicePluginProvider {
    /**
     * Set only through setSelectedInterface; startMeasurement uses it for the connection check and
     * hands it to the runner.
     */
    DeviceInterface deviceInterface;
    DeviceTestStep  testStep; //the current teststep
    DeviceTestStep  previousTeststep; //the last teststep if still existing

    /**
     * Replaced by a new runner on each successful startMeasurement; it is null until then, so
     * stopMeasurement has nothing to cancel before a first start.
     */
    TestRunner testRunner;

    /**
     * Source of the function names, their command strings and their units; every lookup in this
     * class goes through this instance or its static map.
     */
    FunctionUtils functionUtils = new FunctionUtils();

    /**
     * Written by setTest for capacity steps: true for a CapacityTestSorter, false for a plain
     * CapacityTest; other step types leave it unchanged.
     */
    private boolean useSorterFunction = false;
    /**
     * Identification query sent by startMeasurement both for the connection test and for
     * auto-detection.
     */
    public final String testMessage = "*IDN?";
    /**
     * Reply the interface expects to the query above before a measurement may start.
     */
    public final String testMessageResponse = "ST2830";

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#getDeviceName()
     */
    @Override
    public String getDeviceName() {
        return "[LCR] ST2830";
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#getPluginVersion()
     */
    @Override
    public String getPluginVersion() {
        return "0.0.1";
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#getSupportedFirmwareVersions()
     */
    @Override
    public List<String> getSupportedFirmwareVersions() {
        return null;
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#getSupportedCommands()
     */
    @Override
    public Map<String, Command> getSupportedCommands() {
        // A new map is built on every call, so callers may change the result freely; keys are
        // simple class names, which getDeviceParameter relies on when it looks up a step by
        // testStep.getClass().getSimpleName().
        Map<String, Command> commands = new HashMap<String, Command>();
        Command tempCommand = new Command(CapacityTest.class.getSimpleName());
        // The field is package-visible and not final, so it is rebuilt here if something has set
        // it to null.
        if(functionUtils == null) {
            functionUtils = new FunctionUtils();
        }
        // Filters by name prefix, so a function such as "Cp-D" or "Cs-Rs" joins the capacity list
        // because it starts with "Cp" or "Cs".
        for(String cmd : functionUtils.getFunctions()) {
            if (cmd.startsWith("Cp")||cmd.startsWith("Cs")) {
                tempCommand.getSubcommands().put(cmd, functionUtils.getFunctionCommandString(cmd));
            }
        }
        commands.put(CapacityTest.class.getSimpleName(), tempCommand);

        // The sorter step gets the same prefix filter as the plain capacity step, so both offer
        // the same function list.
        tempCommand = new Command(CapacityTestSorter.class.getSimpleName());
        for (String cmd : functionUtils.getFunctions()) {
            if (cmd.startsWith("Cp") || cmd.startsWith("Cs")) {
                tempCommand.getSubcommands().put(cmd, functionUtils.getFunctionCommandString(cmd));
            }
        }
        commands.put(CapacityTestSorter.class.getSimpleName(), tempCommand);

        tempCommand = new Command(InductanceTest.class.getSimpleName());
        for (String cmd : functionUtils.getFunctions()) {
            if (cmd.startsWith("Lp") || cmd.startsWith("Ls")) {
                tempCommand.getSubcommands().put(cmd, functionUtils.getFunctionCommandString(cmd));
            }
        }
        commands.put(InductanceTest.class.getSimpleName(), tempCommand);

        tempCommand = new Command(ImpedanceTest.class.getSimpleName());
        for(String cmd : functionUtils.getFunctions()) {
            // The prefix includes the hyphen, so only names of the form "Z-..." are taken for
            // impedance.
            if (cmd.startsWith("Z-")) {
                tempCommand.getSubcommands().put(cmd, functionUtils.getFunctionCommandString(cmd));
            }
        }
        commands.put(ImpedanceTest.class.getSimpleName(), tempCommand);

        tempCommand = new Command(TurnRatioTest.class.getSimpleName());
        // Unlike the groups above, the turn-ratio, dissipation, ESR and resistance groups use
        // fixed function names instead of a prefix filter.
        tempCommand.getSubcommands().put("L2A-N", functionUtils.getFunctionCommandString("L2A-N"));
        tempCommand.getSubcommands().put("L2B-N", functionUtils.getFunctionCommandString("L2B-N"));
        commands.put(TurnRatioTest.class.getSimpleName(), tempCommand);

        tempCommand = new Command(TanDTest.class.getSimpleName());
        tempCommand.getSubcommands().put("Cp-D", functionUtils.getFunctionCommandString("Cp-D"));
        tempCommand.getSubcommands().put("Cs-D", functionUtils.getFunctionCommandString("Cs-D"));
        tempCommand.getSubcommands().put("Lp-D", functionUtils.getFunctionCommandString("Lp-D"));
        tempCommand.getSubcommands().put("Ls-D", functionUtils.getFunctionCommandString("Ls-D"));
        commands.put(TanDTest.class.getSimpleName(), tempCommand);

        tempCommand = new Command(ESRTest.class.getSimpleName());
        tempCommand.getSubcommands().put("Cs-Rs", functionUtils.getFunctionCommandString("Cs-Rs"));
        commands.put(ESRTest.class.getSimpleName(), tempCommand);

        tempCommand = new Command(ResistanceTest.class.getSimpleName());
        tempCommand.getSubcommands().put("DCR", functionUtils.getFunctionCommandString("DCR"));
        commands.put(ResistanceTest.class.getSimpleName(), tempCommand);

        tempCommand = new Command(Correction.class.getSimpleName());
        // Correction is offered every entry of the static function-to-command map, not a filtered
        // subset.
        tempCommand.getSubcommands().putAll(FunctionUtils.functionCommandStringMap);
        commands.put(Correction.class.getSimpleName(), tempCommand);

        return commands;
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#getSupportedInterfaces()
     */
    @Override
    public List<DeviceInterface> getSupportedInterfaces() {
        // Only the serial interface is offered; a new list is returned on each call.
        List<DeviceInterface> interfaces = new ArrayList<DeviceInterface>();
        interfaces.add(DeviceInterface.getDeviceCommuncation(DeviceInterface.DeviceCommuncationType.SERIAL));
        return interfaces;
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#setDeviceSettings(List)
     */
    @Override
    public void setDeviceSettings(List<Pair<String, String>> settingsList) {

    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#setSelectedInterface(DeviceInterface)
     */
    @Override
    public void setSelectedInterface(DeviceInterface selectedInterface) {
        this.deviceInterface = selectedInterface;
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#getSelectedInterface()
     */
    @Override
    public DeviceInterface getSelectedInterface() {
        return this.deviceInterface;
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#getProvidedTests()
     */
    @Override
    public List<DeviceTestStep> getProvidedTests() {
        List<DeviceTestStep> providedTests = new ArrayList<DeviceTestStep>();
        providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.CAPACITY, this));
        providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.INDUCTANCE, this));
        providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.CORRECTION, this));
        providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.TAND, this));
        providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.IMPEDANCE, this));
        providedTests.add(DeviceTestStep.getDeviceTestStep(DeviceTestStep.DeviceTestType.ESR, this));
        return providedTests;
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#setTest(DeviceTestStep)
     */
    @Override
    public void setTest(DeviceTestStep testStep) {
        // The base unit of the second value follows from the chosen function
        if( (testStep instanceof CapacityTest) || (testStep instanceof CapacityTestSorter)) {
            // Only capacity steps touch the flag, so any other step keeps whatever value the last
            // capacity step left.
            if( testStep instanceof CapacityTestSorter) {
                useSorterFunction = true;
            } else {
                useSorterFunction = false;
            }
            // Guava's tryFind returns the first parameter named "Function"; the result is cast and
            // dereferenced at once, so the step must carry a DeviceTestParameterList with that
            // name.
            String str = ((DeviceTestParameterList) Iterables.tryFind(testStep.getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            // Units come from the command string of the chosen function, not from its display
            // name; index 1 matches the index getSecondValCaption uses for capacity steps.
            Unit<?>[] units = functionUtils.getUnits(functionUtils.getFunctionCommandString(str));
            testStep.setVal2BaseUnit(units[1]);
        } else if( testStep instanceof TanDTest ) {
            //val2=[0]
            String str = ((DeviceTestParameterList) Iterables.tryFind(testStep.getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            Unit<?>[] units = functionUtils.getUnits(functionUtils.getFunctionCommandString(str));
            // Here index 0 is used, which matches the first entry getSecondValCaption returns for
            // dissipation steps; the same pairing of unit index and caption index holds for every
            // branch in this method.
            testStep.setVal2BaseUnit(units[0]);
        } else if( testStep instanceof InductanceTest ) {
            //val2=[1]
            String str = ((DeviceTestParameterList) Iterables.tryFind(testStep.getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            Unit<?>[] units = functionUtils.getUnits(functionUtils.getFunctionCommandString(str));
            testStep.setVal2BaseUnit(units[1]);
        } else if( testStep instanceof ImpedanceTest ) {
            //val2=[1]
            String str = ((DeviceTestParameterList) Iterables.tryFind(testStep.getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            Unit<?>[] units = functionUtils.getUnits(functionUtils.getFunctionCommandString(str));
            testStep.setVal2BaseUnit(units[1]);
        } else if( testStep instanceof TurnRatioTest ) {
            //val2=[0]
            String str = ((DeviceTestParameterList) Iterables.tryFind(testStep.getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            Unit<?>[] units = functionUtils.getUnits(functionUtils.getFunctionCommandString(str));
            testStep.setVal2BaseUnit(units[0]);
        } else if( testStep instanceof ESRTest ) {
            //val2[0]
            String str = ((DeviceTestParameterList) Iterables.tryFind(testStep.getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            Unit<?>[] units = functionUtils.getUnits(functionUtils.getFunctionCommandString(str));
            testStep.setVal2BaseUnit(units[0]);
        }
        // The step is stored for every type, including those with no branch above, such as
        // ResistanceTest or Correction, whose val2 base unit is left as it was.
        this.testStep = testStep;
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#startMeasurement()
     */
    @Override
    public boolean startMeasurement() {
        // The connection is tested before any thread starts; if the direct test fails,
        // auto-detection is tried with the same query and expected reply.
        try {
            String msg = getTestMessage();
            String resp = getTestMessageResponse();
            if(!deviceInterface.testConnection(  msg, resp)) {
                if ( !deviceInterface.tryAutoDetect(this, msg, resp)) {
                    // Both checks failed: the step is marked as not detected, an alert is shown
                    // and no runner is created.
                    testStep.setTestStatus("Device not detected");
                    DeviceInterface.showAlertNoConnection(getDeviceName());
                    return false;
                }
            }
        }
        catch(Exception e)  {
            // Any exception, including one from an unset deviceInterface, ends the call with an
            // alert and false, so the previous step copy is left untouched.
            System.out.println("Exception while connecting (ST2830): "+e.getMessage());
            DeviceInterface.showAlertNoConnection(getDeviceName());
            return false;
        }

        // The runner gets the current step, the previous step (null on the first run) and the
        // interface at this moment; later changes to the fields do not reach a runner that is
        // already running.
        testRunner = new TestRunner( this.testStep, this.previousTeststep, deviceInterface);
        Thread testThread = new Thread(testRunner);
        // start returns at once, so true from this method means the measurement was started, not
        // that it has finished.
        testThread.start();
        try{
            // Removes the stored copy of the last step before it is replaced; any exception is
            // dropped, which covers the first run, when there is no previous copy.
            ST_Caplink.getTheDAOFactory().deleteTestStep(this.previousTeststep);
        }catch (Exception e){}
        // The copy is taken after the thread has started and becomes the previous step that the
        // next startMeasurement passes to its runner.
        this.previousTeststep = (DeviceTestStep) TestPlanManager.getInstance().createCopyOfTestStep(this.testStep);
        return true;
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#stopMeasurement()
     */
    @Override
    public void stopMeasurement() {
        // Only sets the cancel flag on the runner from the last start; the thread is neither
        // joined nor interrupted here.
        testRunner.setTestCanceled(true);
    }

    /**
     * @see com.telratec.st_caplink.spi.DevicePluginProvider#getDeviceParameter(TestStep)
     */
    @Override
    public List<DeviceTestParameter> getDeviceParameter(TestStep testStep) {
        // Requires a command group for the step's simple class name; for a CapacityTest this
        // yields the "Cp"/"Cs" names collected in getSupportedCommands.
        List<String> supportedCommands = getSupportedCommands().get(testStep.getClass().getSimpleName()).getSubcommandsList();

        // The first supported function is preselected; an empty group gives an empty list and ""
        // as the chosen value.
        DeviceTestParameterList function =
                new DeviceTestParameterList(
                        "Function",
                        supportedCommands,
                        supportedCommands.size() > 0 ?  supportedCommands.get(0) : ""
                );

        // "Auto" appears both as the first option and as the preselected value.
        DeviceTestParameterList range =
                new DeviceTestParameterList(
                        "Range",
                        new ArrayList(Arrays.asList("Auto", "10OHM", "30OHM", "100OHM", "300OHM", "1KOHM", "3KOHM", "10KOHM", "30KOHM", "100KOHM")),
                        "Auto"
                );

        // Passed as 20, 300000 and 1000 in hertz, with hertz as the unit shown.
        DeviceTestParameterNumeric frequency =
                new DeviceTestParameterNumeric(
                        "Frequency",
                        SI.HERTZ,
                        20,
                        300000,
                        1000,
                        SI.HERTZ
                );

        // Takes two units and two pairs of bounds, -10 to 10 and -0.05 to 0.05, listed in the same
        // order as volt and ampere, then 0 and volt as the unit shown.
        DeviceTestParameterNumeric bias =
                new DeviceTestParameterNumeric(
                        "Bias",
                        SI.VOLT,
                        SI.AMPERE,
                        -10,
                        10,
                        -0.05,
                        0.05,
                        0,
                        SI.VOLT
                );

        // Same layout as the bias: bounds 0.005 to 2.0 and 0.00005 to 0.002 for volt and ampere,
        // then 1.0 and volt.
        DeviceTestParameterNumeric level =
                new DeviceTestParameterNumeric(
                        "Level",
                        SI.VOLT,
                        SI.AMPERE,
                        0.005,
                        2.0,
                        0.00005,
                        0.002,
                        1.0,
                        SI.VOLT
                );

        DeviceTestParameterList speed =
                new DeviceTestParameterList(
                        "Speed",
                        new ArrayList(Arrays.asList("SLOW", "MED", "FAST")),
                        "SLOW"
                );

        // Passed as 0.5, 100000 and 2 in seconds.
        DeviceTestParameterNumeric time =
                new DeviceTestParameterNumeric(
                        "Time",
                        SI.SECOND,
                        0.5,
                        100000,
                        2,
                        SI.SECOND
                );

        DeviceTestParameterList spotCorrection =
                new DeviceTestParameterList(
                        "Spot Correction",
                        new ArrayList(Arrays.asList("OFF", "1", "2", "3")),
                        "OFF"
                );

        // Both unit arguments are null, so this value is handled as a plain number passed as -10,
        // 10 and 0.
        DeviceTestParameterNumeric measSetupOffset =
                new DeviceTestParameterNumeric(
                        "Meas Setup Offset",
                        null,
                        -10,
                        10,
                        0,
                        null
                );

        // The order here is the order the parameters are returned in, with the Function list
        // first.
        return new ArrayList(Arrays.asList(
                    function,
                    range,
                    frequency,
                    bias,
                    level,
                    speed,
                    time,
                    spotCorrection,
                    measSetupOffset
                ));
    }

    /**
     * The first value's label comes from the chosen function in one of two ways. For capacity,
     * sorter, dissipation, inductance and ESR steps, the display name is lowercased and its
     * hyphens removed before getFunctions. For turn-ratio and impedance steps, the command string
     * from getFunctionCommandString is passed instead. Dissipation and ESR steps take index 1 here
     * and index 0 for the second caption, the reverse of the other types.
     */
    @Override
    public String getFirstValCaption(TestStep testStep) {
        if(testStep instanceof CapacityTest) {
            String name = ((DeviceTestParameterList) Iterables.tryFind(((CapacityTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            // For example, a chosen value of "Cp-D" becomes "cpd" before the lookup.
            name = name.toLowerCase().replace("-","");
            return functionUtils.getFunctions( name)[0];
        } else if(testStep instanceof CapacityTestSorter) {
            String name = ((DeviceTestParameterList) Iterables.tryFind(((CapacityTestSorter) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            name = name.toLowerCase().replace("-","");
            return functionUtils.getFunctions(name)[0];
        } else if(testStep instanceof TanDTest) {
            String name = ((DeviceTestParameterList) Iterables.tryFind(((TanDTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            name = name.toLowerCase().replace("-","");
            return functionUtils.getFunctions(name)[1];
        } else if(testStep instanceof InductanceTest) {
            String name = ((DeviceTestParameterList) Iterables.tryFind(((InductanceTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            name = name.toLowerCase().replace("-","");
            return functionUtils.getFunctions(name)[0];
        } else if(testStep instanceof TurnRatioTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((TurnRatioTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            // Logs the command string that the turn-ratio lookup below uses as its key.
            System.out.println("val2Cap: "+functionUtils.getFunctionCommandString(func));
            return functionUtils.getFunctions(functionUtils.getFunctionCommandString(func))[1];
        } else if(testStep instanceof InductanceTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((InductanceTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            System.out.println("val2Cap: "+functionUtils.getFunctionCommandString(func));
            return functionUtils.getFunctions(functionUtils.getFunctionCommandString(func))[0];
        } else if(testStep instanceof ImpedanceTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((ImpedanceTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            System.out.println("val2Cap: "+functionUtils.getFunctionCommandString(func));
            return functionUtils.getFunctions(functionUtils.getFunctionCommandString(func))[0];
        } else if(testStep instanceof ResistanceTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((ResistanceTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            System.out.println("val2Cap: "+functionUtils.getFunctionCommandString(func));
            return functionUtils.getFunctions(functionUtils.getFunctionCommandString(func))[0];
        }else if(testStep instanceof ESRTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((ESRTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            System.out.println("val2Cap: "+functionUtils.getFunctionCommandString(func));
            return functionUtils.getFunctions(functionUtils.getFunctionCommandString(func))[1];
        }
        // Step types not matched above, such as Correction, get an empty caption.
        return "";
    }

    /**
     * Mirrors getFirstValCaption with the indices swapped, so the index used here always equals
     * the unit index setTest chose for the same step type. The result is the label for val2.
     */
    @Override
    public String getSecondValCaption(TestStep testStep) {
        if(testStep instanceof CapacityTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((CapacityTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            func = func.toLowerCase().replace("-","");
            // Logs the normalized name used as the lookup key.
            System.out.println("val2Cap: "+func);
            return functionUtils.getFunctions( func)[1];
        } else if(testStep instanceof CapacityTestSorter) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((CapacityTestSorter) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            func = func.toLowerCase().replace("-","");
            System.out.println("val2Cap: "+func);
            return functionUtils.getFunctions(func)[1];
        } else if(testStep instanceof TanDTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((TanDTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            func = func.toLowerCase().replace("-","");
            System.out.println("val2Cap: "+func);
            // Index 0 lines up with setTest's units[0] for dissipation steps.
            return functionUtils.getFunctions(func)[0];
        } else if(testStep instanceof InductanceTest) {
            String name = ((DeviceTestParameterList) Iterables.tryFind(((InductanceTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            name = name.toLowerCase().replace("-","");
            return functionUtils.getFunctions(name)[1];
        } else if(testStep instanceof TurnRatioTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((TurnRatioTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            System.out.println("val2Cap: "+functionUtils.getFunctionCommandString(func));
            // Turn-ratio steps use index 0, matching the val2 unit setTest takes from units[0].
            return functionUtils.getFunctions(functionUtils.getFunctionCommandString(func))[0];
        } else if(testStep instanceof InductanceTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((InductanceTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            System.out.println("val2Cap: "+functionUtils.getFunctionCommandString(func));
            return functionUtils.getFunctions(functionUtils.getFunctionCommandString(func))[1];
        } else if(testStep instanceof ImpedanceTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((ImpedanceTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            System.out.println("val2Cap: "+functionUtils.getFunctionCommandString(func));
            // Impedance uses the command string as its key and index 1, matching setTest's
            // units[1].
            return functionUtils.getFunctions(functionUtils.getFunctionCommandString(func))[1];
        }else if(testStep instanceof ESRTest) {
            String func = ((DeviceTestParameterList) Iterables.tryFind(((ESRTest) testStep).getTestParameters(), new Predicate<DeviceTestParameter>() {
                public boolean apply(DeviceTestParameter deviceParameter) {
                    return "Function".equals(deviceParameter.getParameterName());
                }
            }).orNull()).getChosenVal();
            func = func.toLowerCase().replace("-","");
            System.out.println("val2Cap: "+func);
            // ESR normalizes the display name as capacity does, but takes index 0, matching
            // setTest's units[0].
            return functionUtils.getFunctions(func)[0];
        }
        // Types without a branch, for example Correction, get an empty label.
        return "";
    }
    
    @Override
    public String getTestMessage() {
        // Called by startMeasurement for both the connection test and auto-detection.
        return testMessage;
    }
    
    @Override
    public String getTestMessageResponse() {
        return testMessageResponse;
    }

    /**
     * Reflects the last capacity step given to setTest, unless it has been changed since through
     * the setter below.
     */
    public boolean isUseSorterFunction() {
        return useSorterFunction;
    }

    /**
     * A later setTest with a capacity step overwrites whatever is set here.
     */
    public void setUseSorterFunction(boolean useSorterFunction) {
        this.useSorterFunction = useSorterFunction;
    }
}
