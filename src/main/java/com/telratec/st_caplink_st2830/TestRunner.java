/*
 * Runs one device test step on an LCR instrument reached through a DeviceInterface and turns the
 * readings into a FinalDeviceTestResults. For a measuring step, run sends setup commands, skipping
 * those that match the previous step. It then starts a TimeCounter thread that raises testTimeIsUp
 * when the step's "Time" has passed, and meanwhile triggers readings and hands each batch of
 * queued replies to a parsing thread. Parsing updates the shared minVal, maxVal, lastVal, secVal
 * and binNr fields and the step's live values. Correction steps instead send correction commands
 * and wait on the same timer. EventBus events set testCanceled, which the loop, the timer and the
 * correction wait all poll.
 */
package com.telratec.st_caplink_st2830;

import com.google.common.collect.Iterables;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.gui.events.EventApplicationClosed;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterBool;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTestSorter;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.CurrentValues;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;
import com.telratec.st_caplink.testplan.teststeps.device.ImpedanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.ResistanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.TanDTest;
import com.telratec.st_caplink.testplan.teststeps.device.TurnRatioTest;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Configures the ST2830 for the test step, then triggers measurements and collects the
 * returned values until the test time is up or the test is cancelled.
 */
public class TestRunner implements Runnable {
        /**
         * Only firstRunPrimeFetch logs through this logger.
         */
        private static final Logger logger = Logger.getLogger(TestRunner.class.getName());



    /**
     * Maps a function name taken from a step parameter to the command text sent after "FUNC:IMP".
     */
    FunctionUtils functionUtils = new FunctionUtils();

    private final DeviceTestStep testStep;
    private final DeviceInterface deviceInterface;
    /**
     * Shared by the trigger loop, the TimeCounter thread, the parsing threads and the EventBus
     * handlers, so it is atomic. A reading with a nonzero status also sets it, which ends the loop
     * early.
     */
    private final AtomicBoolean testCanceled = new AtomicBoolean();
    /**
     * Set by a limit or bin violation, a nonzero status or an unanswered correction; any of these
     * makes the final result not passed.
     */
    private final AtomicBoolean testFailed = new AtomicBoolean();
    /**
     * Only TimeCounter sets this to true, after the time runs out or a cancel arrives; the trigger
     * loop and runCorrection stop on it.
     */
    private final AtomicBoolean testTimeIsUp = new AtomicBoolean();

    /**
     * English symbols keep '.' as the decimal separator in formatted values whatever the default
     * locale is.
     */
    DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.ENGLISH);
    /**
     * One integer digit and up to five fraction digits, e.g. 0.0001234567 becomes "1.23457E-4".
     */
    private final DecimalFormat scientificFormat = new DecimalFormat("0.#####E0", symbols);
    private final DecimalFormat decimalFormat = new DecimalFormat("0.#####", symbols);

    /**
     * These sentinels start at opposite ends of the double range, so the first reading replaces
     * both; run checks them to tell whether any reading arrived.
     */
    Double maxVal = -Double.MAX_VALUE;
    Double minVal = Double.MAX_VALUE;
    /**
     * Largest secondary value seen. It starts at 0.0, so negative secondaries never replace it. It
     * is reported after the ';' in a sorter result.
     */
    Double secVal = 0.0d;
    Double lastVal = 0.0d;
    /**
     * Once a reading stores bin 0 here, it stays 0, because later updates require binNr != 0. Bins
     * 1, 2, 0, 1 leave 1, 2, 0, 0, and the sorter result is "OUT".
     */
    int binNr = 1;
    /**
     * Set false by firstRunPrimeFetch. Since it is per instance, each new runner primes once, on
     * its first three-argument setComparator call.
     */
    boolean firstRun = true;
    /**
     * Registered in the constructors so the cancel handlers below receive events; run unregisters
     * it in its finally block.
     */
    EventBus eventBus = ST_Caplink.getEventBus();
    /**
     * Stays null when the two-argument constructor is used; then setCommonParameters sends every
     * setting.
     */
    DeviceTestStep previousTeststep = null;


    /**
     * Builds a runner with no previous step, so every setting is sent to the device.
     */
    public TestRunner(DeviceTestStep testStep, DeviceInterface deviceInterface){
        eventBus.register(this);
        this.testStep = testStep;
        this.deviceInterface = deviceInterface;
    }

    /**
     * The previous step's settings are compared with this step's, so only the differing settings
     * are resent.
     */
    public TestRunner(DeviceTestStep testStep, DeviceTestStep previousTeststep, DeviceInterface deviceInterface){
        eventBus.register(this);
        this.testStep = testStep;
        this.deviceInterface = deviceInterface;
        this.previousTeststep = previousTeststep;
    }

    @Override
    public void run(){
        // Connecting comes first because every later step sends messages or reads the reply queue.
        deviceInterface.connectToInterface();
        testStep.setTestStatus("Preparing Device...");
        // The flags are reset here, so a cancel event received between construction and this point
        // does not stop the run.
        testTimeIsUp.set(false);
        testCanceled.set(false);
        testFailed.set(false);



        try {
            // A Correction step skips the setup and trigger loop and goes through runCorrection,
            // which ends on the same time-up flag.
            if(!(testStep instanceof Correction)){
                setParametersForTest();
                testStep.setTestStatus("Running...");

                // The timer must be running before the loop, because only it ends the loop when no
                // cancel arrives.
                TimeCounter timeCounter = new TimeCounter();
                timeCounter.start();
                // Each pass sends one trigger, waits briefly for a reply, then starts a parsing
                // thread, until the time runs out or the test is cancelled.
                while(!testTimeIsUp.get() && !testCanceled.get()){   //check if time is up

                    deviceInterface.sendMessage("*TRG");

                    // Turn ratio steps also ask for the result explicitly after each trigger;
                    // their replies have their own format, handled in addMeasValuesToTest.
                    if(testStep instanceof TurnRatioTest){
                        deviceInterface.sendMessage("FETCH?");
                    }
                    // A countdown of 1000 polls with a 1 ms sleep each gives a wait of at least
                    // about one second. The wait also stops on time-up or cancel. An interrupt is
                    // printed and polling goes on.
                    int timeout = 1000;
                    while(deviceInterface.getAllMessages().size() == 0){
                        try {
                            timeout--;
                            Thread.sleep(1);
                            if(testTimeIsUp.get() || testCanceled.get() || timeout <= 0){
                                break;
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }



                    // Parsing runs on its own thread, so the next *TRG is not held up by it. The
                    // wait above only ensures at least one message is queued, or that about 1000
                    // polls have passed. addMeasValuesToTest is synchronized, so these threads
                    // parse one after another.
                    new Thread(() -> {addMeasValuesToTest();}).start();
                }

                //Run one last time, in case values came through after loop exited; it runs here,
                //after any parse still running, so the results below include every queued reading
                addMeasValuesToTest();
            } else {
                runCorrection();
            }

            // Turn ratio results are rounded to whole numbers, e.g. 9.6 becomes 10. Without any
            // reading the sentinels are left as they are.
            if(testStep instanceof TurnRatioTest && maxVal != -Double.MAX_VALUE){
                minVal = (double) (int) Math.round(minVal);
                maxVal = (double) (int) Math.round(maxVal);
                lastVal = (double) (int) Math.round(lastVal);
            }

            // Both branches only matter when no reading arrived, as in a correction run. minVal
            // takes maxVal's -Double.MAX_VALUE, and the next branch then keeps it, so both report
            // -Double.MAX_VALUE while lastVal stays 0.0.
            if(minVal == Double.MAX_VALUE){
                minVal = maxVal;
            }

            if(maxVal == -Double.MAX_VALUE){
                maxVal = minVal;
            }

            // The step's evaluation mode is passed through unchanged with the min, max and last
            // values.
            String evalMode = testStep.getEvaluatedValueMode();

            // The result passes only if the test was neither cancelled nor failed. A reading with
            // nonzero status sets both flags, so it always fails the result.
            FinalDeviceTestResults finalDeviceTestResult = new FinalDeviceTestResults(!testCanceled.get() && !testFailed.get(), minVal, maxVal, lastVal, evalMode, testStep.getVal1BaseUnit(), testStep.getTestplan().getRunID(), ST_Caplink.getCurrentUser());

            // Bins 0, 1 and 2 become "OUT", "Category 1" and "Category 2", followed by ';' and
            // secVal. binNr 2 with secVal 0.015 gives "Category 2;0.015". Any other bin number
            // sets no other result.
            if(testStep instanceof CapacityTestSorter){
                if(binNr == 0){
                    finalDeviceTestResult.setOtherResult("OUT;"+secVal);
                } else if(binNr == 1){
                    finalDeviceTestResult.setOtherResult("Category 1;"+secVal);
                } else if(binNr == 2){
                    finalDeviceTestResult.setOtherResult("Category 2;"+secVal);
                }
            }
            testStep.setFinalTestResult(finalDeviceTestResult);


            System.out.println("Ended LCR-Test");
        } catch (Exception e) {
            e.printStackTrace();
            testStep.setTestStatus("Connection Lost");
            testStep.setFinalTestResult(new FinalDeviceTestResults(false, 0.0, 0.0, testStep.getVal1BaseUnit(),testStep.getTestplan().getRunID(), ST_Caplink.getCurrentUser()));
            return;
        } finally {
            // The finally block runs after the return in the catch too, so queued replies are
            // dropped, the interface is disconnected and the runner leaves the EventBus on every
            // path.
            deviceInterface.clearMessages();
            deviceInterface.disconnectToInterface();
            eventBus.unregister(this);
        }
    }


    /**
     * Sends the correction commands for the step's "Type" and "Cable Length", with short pauses
     * between commands. It then times the correction through the TimeCounter, using a "Time"
     * parameter added for this purpose only.
     */
    private void runCorrection() {
        testStep.setTestStatus("Wait for correction...");

        // "Cable Length" and "Type" are required: a missing one gives null here and the next line
        // throws, and run's catch handles that.
        DeviceTestParameterList deviceTestParameterList = (DeviceTestParameterList) Iterables.tryFind(testStep.getTestParameters(), deviceParameter ->
                "Cable Length".equals(deviceParameter.getParameterName())).orNull();
        String len = deviceTestParameterList.getChosenVal();
        deviceTestParameterList = (DeviceTestParameterList) Iterables.tryFind(testStep.getTestParameters(), deviceParameter ->
                "Type".equals(deviceParameter.getParameterName())).orNull();
        String correctionType = deviceTestParameterList.getChosenVal();

        // These defaults hold when the lookups fail. Both lookups share one try, so if "SPOT
        // Frequency" throws, "Function" is never read and stays "Cp-D".
        double frqSpot = 1000;
        String function = "Cp-D";
        try{
            frqSpot = getNumDeviceTestParameterValFromTeststep(testStep, "SPOT Frequency");
            function = getStrDeviceTestParameterValFromTeststep(testStep, "Function");
        } catch (Exception e){
            e.printStackTrace();
        }

        try{

            deviceInterface.sendMessage("CORR:LENG " + len);
            Thread.sleep(50);
            deviceInterface.sendMessage("APER SLOW");
            Thread.sleep(50);
            deviceInterface.sendMessage("FUNC:IMP "+functionUtils.getFunctionCommandString(function));
            deviceInterface.sendMessage("CORR:OPEN:STAT ON");
            deviceInterface.sendMessage("CORR:SHORT:STAT ON");
            Thread.sleep(50);
            // "OPEN", "SHORT" and the "SPOTn:..." types compared below all pass this test, so all
            // three spot states are switched off before the type-specific commands.
            if(!correctionType.startsWith("CORR:SPOT")){
                deviceInterface.sendMessage("CORR:SPOT1:STAT OFF");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT2:STAT OFF");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT3:STAT OFF");
                Thread.sleep(50);
            }
            // Only the full OPEN and SHORT corrections wait for the device to answer;
            // waitForCorrection sets testFailed if no answer comes.
            if (correctionType.equals("OPEN")){
                deviceInterface.sendMessage("CORR:OPEN");
                waitForCorrection();
            } else if (correctionType.equals("SHORT")) {
                deviceInterface.sendMessage("CORR:SHORT");
                waitForCorrection();
            } else if(correctionType.startsWith("SPOT1")){
                deviceInterface.sendMessage("CORR:SPOT1:STAT ON");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT2:STAT OFF");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT3:STAT OFF");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT1:FREQ "+frqSpot+"HZ");
                Thread.sleep(50);
                if(correctionType.equals("SPOT1:SHORT")){
                    deviceInterface.sendMessage("CORR:SPOT1:SHORT");
                } else if (correctionType.equals("SPOT1:OPEN")){
                    deviceInterface.sendMessage("CORR:SPOT1:OPEN");
                }
            } else if(correctionType.startsWith("SPOT2")){
                deviceInterface.sendMessage("CORR:SPOT1:STAT OFF");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT2:STAT ON");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT3:STAT OFF");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT2:FREQ "+frqSpot+"HZ");
                Thread.sleep(50);
                if(correctionType.equals("SPOT2:SHORT")){
                    deviceInterface.sendMessage("CORR:SPOT2:SHORT");
                } else if (correctionType.equals("SPOT2:OPEN")){
                    deviceInterface.sendMessage("CORR:SPOT2:OPEN");
                }
            } else if(correctionType.startsWith("SPOT3")){
                deviceInterface.sendMessage("CORR:SPOT1:STAT OFF");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT2:STAT OFF");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT3:STAT ON");
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT3:FREQ "+frqSpot+"HZ");
                Thread.sleep(50);
                if(correctionType.equals("SPOT3:SHORT")){
                    deviceInterface.sendMessage("CORR:SPOT3:SHORT");
                } else if (correctionType.equals("SPOT3:OPEN")){
                    deviceInterface.sendMessage("CORR:SPOT3:OPEN");
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }

        // A temporary "Time" parameter in seconds for the TimeCounter to read: 140 s for a full
        // OPEN or SHORT correction and 5 s for the rest. The timer turns 140 into 140000 ms.
        DeviceTestParameterNumeric time = new DeviceTestParameterNumeric("Time", SI.SECOND, 1, 100000, 1, SI.SECOND);

        if(correctionType.equals("SHORT") || correctionType.equals("OPEN")){
            time.setSetVal(140);
        } else {
            time.setSetVal(5);
        }

        // This must happen before the timer starts, because TimeCounter looks up "Time" as soon as
        // it runs and fails without it.
        testStep.addToTestParameters(time);

        TimeCounter timeCounter = new TimeCounter();
        timeCounter.start();
        // This loop spins without sleeping and checks only testTimeIsUp. A cancel still ends it,
        // because TimeCounter leaves its own loop on cancel and then sets testTimeIsUp.
        while(!testTimeIsUp.get()){
            //wait until Correction is finished
        }

        // Takes the first parameter named "Time" off the step again, so repeated runs do not keep
        // adding to the parameter list.
        time = (DeviceTestParameterNumeric)Iterables.tryFind(testStep.getTestParameters(), deviceParameter ->
                "Time".equals(deviceParameter.getParameterName())).orNull();

        testStep.getTestParameters().remove(time);
    }

    /**
     * After a one-second pause, clears the reply queue and sends an identification query, which
     * the device answers once the running correction is complete. It then polls for the reply
     * until 135000 ms pass or the test is cancelled. Without a reply, and without a cancel,
     * testFailed is set.
     */
    private void waitForCorrection(){
        try {
            Thread.sleep(1000);
            //max waittime is 135 seconds
            long startTime = System.currentTimeMillis();
            long maxWaitTime = 135000;
            boolean answered = false;
            // Clearing first ensures that only a reply to this query counts as the answer.
            deviceInterface.clearMessages();
            deviceInterface.sendMessage("*IDN?");
            while(System.currentTimeMillis() - startTime < maxWaitTime && !testCanceled.get()){   //wait until maxwaittime is over or until answer arrives
                //once the sent command for correction is completed, the device answers
                int timeout = 50;
                // Each round polls up to 50 times at 10 ms, then pauses 1000 ms if still empty. So
                // a round takes about 1.5 s, and about 90 rounds fit into the 135 s limit.
                while(deviceInterface.getAllMessages().size() == 0){
                    Thread.sleep(10);
                    timeout--;
                    if(timeout<=0){
                        break;
                    }
                }
                if(deviceInterface.getAllMessages().size() > 0){
                    answered = true;
                    break;
                } else {
                    Thread.sleep(1000);
                }
            }

            // A cancel ends the wait without marking the step failed; the result then fails only
            // through testCanceled.
            if(!answered && !testCanceled.get()){
                testFailed.set(true);
            }

        } catch (InterruptedException e) {
            // An interrupt ends the wait early without setting testFailed.
            e.printStackTrace();
        }
    }

    /**
     * Adds every queued reading to the step, updating min, max, last, failure and bin. One call at
     * a time, so no reading is handled twice.
     */
    private synchronized void addMeasValuesToTest(){

        // The offset defaults to 0 when the step has no "Meas Setup Offset". Here its signed value
        // is added to the primary reading, while setComparator adds its absolute value to the
        // limits.
        double measOffset = 0.0d;
        /*Custom - Add Meas Setup Offset to the value shown*/

        try {

            DeviceTestParameterNumeric offset = (DeviceTestParameterNumeric) Iterables.tryFind(testStep.getTestParameters(), deviceParameter ->
                    "Meas Setup Offset".equals(deviceParameter.getParameterName())).orNull();
            if(offset != null){
                measOffset = offset.getSetValBase();
            }
        } catch (Exception e){
            System.out.println("Error finding Meas Setup Offset");
        }

        // Works on a snapshot so replies that arrive during parsing stay queued for the next call.
        // Each handled message is removed from the live queue, whether it parsed or not.
        ArrayList<String> tempMessages = new ArrayList<>(deviceInterface.getAllMessages());
        for(String msg : tempMessages){

            try{
                //Check if the message contains "telratec" and ignore it, if it does
                if(msg != null && !msg.isEmpty() && !msg.contains("telratec")){

                    // A turn ratio reply starting with "1:" is reduced to its second ';'-separated
                    // segment. "1:a;1.0,2.0,0,1" becomes "1.0,2.0,0,1". msg stays the whole reply,
                    // which is removed from the queue below.
                    String reading = msg;
                    if(testStep instanceof TurnRatioTest && msg.startsWith("1:")){
                        reading = msg.split(";")[1];
                    }

                    // The fields are: [0] primary value, [1] secondary value, [2] status, [3]
                    // comparator bin. Trimming and dropping the first '+' turns " +1.2E+03" into
                    // "1.2E+03"; only the leading sign goes.
                    String [] tempValues = reading.split(",");

                    for(int i = 0; i < tempValues.length; i++){
                        tempValues[i] = (tempValues[i].trim()).replaceFirst("\\+", "");
                    }

                    // Resistance readings use only the first field. They get no offset and no
                    // status or bin check, and fail only when outside the step's limits. The loop
                    // continues straight after removal.
                    if(testStep instanceof ResistanceTest){
                        double val = Double.parseDouble(tempValues[0]);

                        if(val > maxVal){
                            maxVal = val;
                        }
                        if(val < minVal){
                            minVal = val;
                        }
                        lastVal = val;

                        double upperLimit = testStep.getUpperLimitValue();
                        double lowerLimit = testStep.getLowerLimitValue();

                        if((val > upperLimit) || val < lowerLimit){
                            testFailed.set(true);
                        }
                        double fVal = val;
                        String fMsg = tempValues[0];
                        // The live values list is updated on the JavaFX application thread; the
                        // copies exist because the lambda needs effectively final values.
                        Platform.runLater(() -> {
                            testStep.getCurrentValues().add(new CurrentValues(fVal, fMsg, testStep.getVal1BaseUnit(), 0, "", null));
                        });

                        deviceInterface.getAllMessages().remove(msg);
                        continue;
                    }

                    //Custom - Add Meas Setup Offset to the value shown

                    double val1 = Double.parseDouble( (tempValues[0])) + measOffset;
                    // The displayed primary text includes the offset: "1.0E-9" with an offset of
                    // 2.0E-10 gives 1.2E-9, shown as "1.2E-9".
                    tempValues[0] = scientificFormat.format(val1);
                    // A reply with fewer than four fields, or non-numeric ones, throws here, and
                    // the catch below discards that message.
                    double val2 = Double.parseDouble(tempValues[1]);
                    int status = Integer.parseInt(tempValues[2]);
                    int compBin = Integer.parseInt(tempValues[3]);

                    // For these steps the primary value drives min, max and last, and secVal keeps
                    // the largest secondary.
                    if((testStep instanceof CapacityTest) || (testStep instanceof InductanceTest) || (testStep instanceof CapacityTestSorter) || (testStep instanceof ImpedanceTest)){
                        double fVal1 = val1;
                        String fDisp1 = tempValues[0];
                        double fVal2 = val2;
                        String fDisp2 = tempValues[1];
                        Platform.runLater(() -> {
                            testStep.getCurrentValues().add(new CurrentValues(fVal1, fDisp1, testStep.getVal1BaseUnit(), fVal2, fDisp2, testStep.getVal2BaseUnit()));
                        });
                        if(val1 > maxVal){
                            maxVal = val1;
                        }
                        if(val1 < minVal){
                            minVal = val1;
                        }
                        lastVal = val1;
                        if(val2 > secVal){
                            secVal = val2;
                        }
                    } else if((testStep instanceof TanDTest) || (testStep instanceof TurnRatioTest) || (testStep instanceof ESRTest)){

                        // Turn ratio secondaries are rounded before use, e.g. 9.6 becomes 10, but
                        // fDisp2 keeps the received text.
                        if(testStep instanceof TurnRatioTest){
                            val2 = (int)Math.round(val2);
                        }

                        double fVal1 = val1;
                        String fDisp1 = tempValues[0];
                        double fVal2 = val2;
                        String fDisp2 = tempValues[1];
                        Platform.runLater(() -> {
                            testStep.getCurrentValues().add(new CurrentValues(fVal2, fDisp2, testStep.getVal1BaseUnit(), fVal1, fDisp1,testStep.getVal2BaseUnit()));
                        });

                        if(val2 > maxVal){
                            maxVal = val2;
                        }
                        if(val2 < minVal){
                            minVal = val2;
                        }
                        lastVal = val2;
                    }


                    // A nonzero status fails the test and also cancels it, which stops the trigger
                    // loop and the timer.
                    if(status != 0){
                        testFailed.set(true);
                        testCanceled.set(true);
                    }

                    // binNr follows the device bin only when the provider uses the sorter
                    // function, and never leaves 0 once it is there.
                    if(((ST2830_Provider) testStep.getPluginProvider()).isUseSorterFunction() && binNr != 0){
                        binNr = compBin;
                    }
                    // Bin 0 fails the test whether or not the sorter function is on.
                    if(compBin == 0){
                        testFailed.set(true);
                    }

                    deviceInterface.getAllMessages().remove(msg);
                } else {
                    deviceInterface.getAllMessages().remove(msg);
                }
            }catch (Exception e){
                // A bad message is dropped, and the rest of the snapshot is still processed.
                e.printStackTrace();
                deviceInterface.getAllMessages().remove(msg);
            }
        }

    }

    /**
     * Sends the shared settings first and then the comparator set-up that matches the step type.
     * Any other step type gets only the shared settings.
     */
    private void setParametersForTest(){

        setCommonParameters();

        if((testStep instanceof CapacityTest) || (testStep instanceof InductanceTest) || (testStep instanceof ImpedanceTest) || (testStep instanceof ResistanceTest)){
            setCapacityTestParameters();
        } else if(testStep instanceof CapacityTestSorter){
            setCapacitySorterTestParameters();
        } else if((testStep instanceof TanDTest) || (testStep instanceof TurnRatioTest) || (testStep instanceof ESRTest)){
            setTestParametersSwappedComparator();
        }
    }


    //Function, Frq, Level, Bias, Range, Speed, Spot
    private void setCommonParameters(){

        // Reads the step's settings and, when a usable previous step exists, that step's settings
        // too, then sends only the settings that differ. With no previous step, or after a
        // Correction, everything is sent; resistance steps skip frequency, level, bias and range.
        String function = functionUtils.getFunctionCommandString(getStrDeviceTestParameterValFromTeststep(testStep, "Function"));

        if(testStep instanceof TurnRatioTest){
            System.out.println("TurnRatioTest - Function");
            function = functionUtils.getFunctionCommandString(getStrDeviceTestParameterValFromTeststep(testStep, "Function"));
        }

        Double frq = 0d;
        Unit levelUnit = null;
        Double level = 0d;
        String range = "";
        Unit biasUnit = null;
        Double bias = 0d;
        // Stays "OFF" for resistance steps or when "Spot Correction" is missing.
        String spotCorrection = "OFF";

        if(!(testStep instanceof ResistanceTest)){
            frq = getNumDeviceTestParameterValFromTeststep(testStep, "Frequency");

            levelUnit = getUnitDeviceTestParameterValFromTeststep(testStep, "Level");
            level = getNumDeviceTestParameterValFromTeststep(testStep, "Level");
            range = getStrDeviceTestParameterValFromTeststep(testStep, "Range");
            biasUnit = getUnitDeviceTestParameterValFromTeststep(testStep, "Bias");
            bias = getNumDeviceTestParameterValFromTeststep(testStep, "Bias");

            try{
                spotCorrection = getStrDeviceTestParameterValFromTeststep(testStep, "Spot Correction");
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        String speed = getStrDeviceTestParameterValFromTeststep(testStep, "Speed");

        String prevFunction = "";
        Double prevFrq = 0d;
        Unit prevLevelUnit = null;
        Double prevLevel = 0d;
        String prevRange = "";
        Unit prevBiasUnit = null;
        Double prevBias = 0d;
        String prevSpeed = "";
        String prevSpotCorrection = "";

        // When the previous step is a Correction or a resistance step, the prev values keep their
        // defaults. Then "" never equals a function command and a unit never equals null, so
        // function, level and bias are resent.
        if((previousTeststep != null) && (!(previousTeststep instanceof Correction)) && (!(previousTeststep instanceof ResistanceTest))){

            // The previous function's command string, e.g. "Cp-D" becomes "cpd" and "L2A-N" "lan",
            // before comparing with the current function command.
            prevFunction = functionUtils.getFunctionCommandString(getStrDeviceTestParameterValFromTeststep(previousTeststep, "Function"));

            prevFrq = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Frequency");
            prevLevelUnit = getUnitDeviceTestParameterValFromTeststep(previousTeststep, "Level");
            prevLevel  = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Level");
            prevRange = getStrDeviceTestParameterValFromTeststep(previousTeststep, "Range");
            prevBiasUnit = getUnitDeviceTestParameterValFromTeststep(previousTeststep, "Bias");
            prevBias = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Bias");
            prevSpeed = getStrDeviceTestParameterValFromTeststep(previousTeststep, "Speed");

            try{
                prevSpotCorrection = getStrDeviceTestParameterValFromTeststep(previousTeststep, "Spot Correction");
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        try {

            // The measurement page is selected before the settings here and again after them.
            deviceInterface.sendMessage("DISP:PAGE MEAS");
            Thread.sleep(100);
            //Function

            if(previousTeststep == null || previousTeststep instanceof Correction || !function.equals(prevFunction)){
                deviceInterface.sendMessage("FUNC:IMP "+function);
                Thread.sleep(100);
            }
            if(!(testStep instanceof ResistanceTest)){
                //frequency

                if(previousTeststep == null || previousTeststep instanceof Correction || !frq.equals(prevFrq)){
                    // Numbers go out in e-notation from roundOffTo5DecPlaces, so 1000 Hz is sent
                    // as "FREQ 1.00000e+03".
                    deviceInterface.sendMessage("FREQ " + roundOffTo5DecPlaces(frq));
                    Thread.sleep(100);
                }
                //Level

                if(previousTeststep == null || previousTeststep instanceof Correction || !levelUnit.equals(prevLevelUnit) || !level.equals(prevLevel)){
                    // Only a level whose standard unit is the volt is sent as voltage; any other
                    // unit is sent as current. Bias below is handled the same way.
                    if (levelUnit.getStandardUnit().equals(SI.VOLT)) {
                        deviceInterface.sendMessage("VOLT " + roundOffTo5DecPlaces(level));
                    } else {
                        deviceInterface.sendMessage("CURR " + roundOffTo5DecPlaces(level));
                    }
                    Thread.sleep(100);
                }

                //Bias

                if(previousTeststep == null || previousTeststep instanceof Correction || !biasUnit.equals(prevBiasUnit) || !bias.equals(prevBias)){
                    System.out.println("Bias: "+bias + " "+biasUnit.getStandardUnit());

                    if (biasUnit.getStandardUnit().equals(SI.VOLT)) {
                        deviceInterface.sendMessage("BIAS:VOLT " + roundOffTo5DecPlaces(bias));
                    } else {
                        deviceInterface.sendMessage("BIAS:CURR " + roundOffTo5DecPlaces(bias));
                    }
                    Thread.sleep(100);
                }
            }


            //Range

            if(!(testStep instanceof ResistanceTest) && (previousTeststep == null || previousTeststep instanceof Correction || !range.equals(prevRange))){
                // "Auto" turns on automatic ranging; any other choice is sent as its text.
                if(range.equals("Auto")){
                    deviceInterface.sendMessage("FUNC:IMP:RANG:AUTO 1");
                } else{
                    deviceInterface.sendMessage("FUNC:IMP:RANG " + range);
                }

                Thread.sleep(100);
            }

            //Speed
            if(previousTeststep == null || previousTeststep instanceof Correction || !speed.equals(prevSpeed)){
                deviceInterface.sendMessage("APER " + speed);
                Thread.sleep(100);
            }

            // Open and short correction states are switched on for every step, whatever the
            // previous step was.
            deviceInterface.sendMessage("CORR:SHORT:STAT ON");
            Thread.sleep(50);
            deviceInterface.sendMessage("CORR:OPEN:STAT ON");
            Thread.sleep(50);

            //Spot Correction
            if((!spotCorrection.equals("OFF") && previousTeststep == null) || previousTeststep instanceof Correction || !spotCorrection.equals(prevSpotCorrection)){
                deviceInterface.sendMessage("CORR:SPOT1:STAT " + (spotCorrection.equals("1") ? "ON" : "OFF"));
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT2:STAT " + (spotCorrection.equals("2") ? "ON" : "OFF"));
                Thread.sleep(50);
                deviceInterface.sendMessage("CORR:SPOT3:STAT " + (spotCorrection.equals("3") ? "ON" : "OFF"));
                Thread.sleep(50);
            }


            deviceInterface.sendMessage("DISP:PAGE MEAS");
            Thread.sleep(50);

            // The bus trigger source is set unless the previous step was a Correction, so the *TRG
            // in run's loop can trigger a reading.
            if(previousTeststep == null || !(previousTeststep instanceof Correction)){
                deviceInterface.sendMessage("TRIG:SOUR BUS");
                Thread.sleep(100);
            }

            deviceInterface.sendMessage("DISP:RFON OFF");
            Thread.sleep(100);

        } catch (InterruptedException e){
            e.printStackTrace();
        }
    }


    /**
     * Sends one trigger and waits up to about 3000 polls of 1 ms for a reply. After about 2000
     * empty polls it sends one "FETC?". Whatever arrived is then discarded. Only the
     * three-argument setComparator calls this, so steps set up through setComparatorSorter are
     * never primed. After an interrupt, firstRun stays true.
     */
    private void firstRunPrimeFetch(){
        logger.info("First Run - Prime Fetch");
        testStep.setTestStatus("Preparing Device...");
        deviceInterface.sendMessage("*TRG");
        try {
            Thread.sleep(100);
            int timeout = 3000;
            while(deviceInterface.getAllMessages().size() == 0){
                Thread.sleep(1);
                if(timeout == 1000){
                    deviceInterface.sendMessage("FETC?");
                }
                timeout--;
                if(timeout<=0){
                    break;
                }
            }
            // Clearing here keeps the priming reply out of the readings that addMeasValuesToTest
            // parses later.
            deviceInterface.getAllMessages().clear();   //messages not needed
            firstRun = false;
            Thread.sleep(100);
        } catch (InterruptedException e) {
            logger.severe("firstRunPrimeFetch interrupted");
            Thread.currentThread().interrupt();
        }
    }


    /**
     * When both secondary limits are 0, only the primary limits are sent; otherwise the secondary
     * limits are sent after them.
     */
    private void setCapacityTestParameters() {
        if (testStep.getLowerLimitSecParValue() == 0 && testStep.getUpperLimitSecParValue() == 0) {
            setComparator(testStep.getLowerLimitValue(), testStep.getUpperLimitValue(), false);
        } else {
            setComparator(testStep.getLowerLimitValue(), testStep.getUpperLimitValue(), testStep.getLowerLimitSecParValue(), testStep.getUpperLimitSecParValue());
        }
    }

    /**
     * The four category limits are required and throw if missing. The secondary-limit parameters
     * are optional: if "Use Sec Val Limit" is missing it stays false, and if a later lookup fails,
     * that limit stays 0.
     */
    private void setCapacitySorterTestParameters() {

        Double bin1low = getNumDeviceTestParameterValFromTeststep(testStep, "Category 1 - Low Limit");
        Double bin1up = getNumDeviceTestParameterValFromTeststep(testStep, "Category 1 - Up Limit");
        Double bin2low = getNumDeviceTestParameterValFromTeststep(testStep, "Category 2 - Low Limit");
        Double bin2up = getNumDeviceTestParameterValFromTeststep(testStep, "Category 2 - Up Limit");

        Boolean useSecValLimit = false;
        Double secValUp = 0d;
        Double secValLow = 0d;

        try{
            useSecValLimit = getBoolDeviceTestParameterValFromTeststep(testStep, "Use Sec Val Limit");
            secValUp = getNumDeviceTestParameterValFromTeststep(testStep, "Sec Val - Up Limit");
            secValLow = getNumDeviceTestParameterValFromTeststep(testStep, "Sec Val - Low Limit");
        } catch (Exception e){
            e.printStackTrace();
        }


        Double prevBin1low = 0d;
        Double prevBin1up = 0d;
        Double prevBin2low = 0d;
        Double prevBin2up = 0d;
        Double prevSecValUp = 0d;
        Double prevSecValLow = 0d;

        // Previous limits are read only from a previous sorter step; otherwise they stay 0.
        if(previousTeststep instanceof CapacityTestSorter){
            prevBin1low = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Category 1 - Low Limit");
            prevBin1up = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Category 1 - Up Limit");
            prevBin2low = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Category 2 - Low Limit");
            prevBin2up = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Category 2 - Up Limit");

            try{
                prevSecValUp = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Sec Val - Up Limit");
                prevSecValLow = getNumDeviceTestParameterValFromTeststep(previousTeststep, "Sec Val - Low Limit");
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        if (useSecValLimit) {
            // The comparator is skipped only when the previous step is a Correction. Its prev
            // limits are then 0, so the comparator is still sent unless every limit here is 0. The
            // same holds for the branch below.
            if(previousTeststep == null || !(previousTeststep instanceof Correction) || !bin1low.equals(prevBin1low) || !bin1up.equals(prevBin1up) || !bin2low.equals(prevBin2low) || !bin2up.equals(prevBin2up) || !secValLow.equals(prevSecValLow) || !secValUp.equals(prevSecValUp)){
                setComparator(bin1low, bin1up, bin2low, bin2up, secValLow, secValUp);
            }
        } else {
            if(previousTeststep == null || !(previousTeststep instanceof Correction) || !bin1low.equals(prevBin1low) || !bin1up.equals(prevBin1up) || !bin2low.equals(prevBin2low) || !bin2up.equals(prevBin2up)){
                setComparatorSorter(bin1low, bin1up, bin2low, bin2up);
            }
        }
    }

    /**
     * Tan D, turn ratio and ESR steps use the primary limits with the comparator's swap set to 1.
     */
    private void setTestParametersSwappedComparator() {
        setComparator(testStep.getLowerLimitValue(), testStep.getUpperLimitValue(), true);
    }

    /**
     * English locale, five decimals in e-notation: 0.0015 gives "1.50000e-03" and -2 gives
     * "-2.00000e+00".
     */
    String roundOffTo5DecPlaces(double val) {
        return String.format(Locale.ENGLISH,"%6.5e",val);
    }

    /**
     * Switches the comparator off and on, clears its bins, selects the tolerance mode and swap
     * setting, then sends the bin 1 limits. The absolute offset is added to both limits, so limits
     * 1e-9 and 2e-9 with an offset of -1e-10 are sent as 1.1e-9 and 2.1e-9. A missing offset
     * parameter throws here and leaves 0.
     */
    private void setComparator(double lowerLimit, double upperLimit, boolean swapComp) {
        /*Custom - add Meas Setup Offset to primary Value*/

        double measOffset = 0.0d;
        try {
            DeviceTestParameterNumeric offset = (DeviceTestParameterNumeric) Iterables.tryFind(testStep.getTestParameters(), deviceParameter ->
                    "Meas Setup Offset".equals(deviceParameter.getParameterName())).orNull();

            measOffset = Math.abs(offset.getSetValBase());
        } catch (Exception e){
            System.out.println("Error finding Meas Setup Offset");
        }

        try{
            deviceInterface.sendMessage("COMP OFF");
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP ON");
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP:BIN:CLE");
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP:MODE ATOL");
            Thread.sleep(100);
            if(swapComp){
                deviceInterface.sendMessage("COMP:SWAP 1");
            } else {
                deviceInterface.sendMessage("COMP:SWAP 0");
            }
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP:TOL:BIN1 " + roundOffTo5DecPlaces((lowerLimit + measOffset)) + "," + roundOffTo5DecPlaces(upperLimit + measOffset));
            Thread.sleep(100);

            if(firstRun){
                firstRunPrimeFetch();
            }
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    private void setComparatorSorter(double bin1LowerLimit, double bin1UpperLimit, double bin2LowerLimit, double bin2UpperLimit) {
        try{
            deviceInterface.sendMessage("COMP OFF");
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP ON");
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP:BIN:CLE");
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP:MODE ATOL");
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP:SWAP 0");
            Thread.sleep(100);
            // Limits here go through scientificFormat, e.g. 0.0015 as "1.5E-3", not through
            // roundOffTo5DecPlaces.
            deviceInterface.sendMessage("COMP:TOL:BIN1 " + scientificFormat.format(bin1LowerLimit) + "," + scientificFormat.format(bin1UpperLimit));
            Thread.sleep(100);
            deviceInterface.sendMessage("COMP:TOL:BIN2 " + scientificFormat.format(bin2LowerLimit) + "," + scientificFormat.format(bin2UpperLimit));
            Thread.sleep(200);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * Sets both category bins through setComparatorSorter, then the secondary limits.
     */
    private void setComparator(double bin1LowerLimit, double bin1UpperLimit, double bin2LowerLimit, double bin2UpperLimit, double secondParLowerLimit, double secondParUpperLimit) {

        setComparatorSorter(bin1LowerLimit, bin1UpperLimit, bin2LowerLimit, bin2UpperLimit);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        deviceInterface.sendMessage("COMP:SLIM " + roundOffTo5DecPlaces(secondParLowerLimit) + "," + roundOffTo5DecPlaces(secondParUpperLimit));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the primary bin without swap (and primes on first use), then the secondary limits.
     */
    private void setComparator(double firstParLowerLimit, double firstParUpperLimit, double secondParLowerLimit, double secondParUpperLimit) {

        setComparator(firstParLowerLimit, firstParUpperLimit, false);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        deviceInterface.sendMessage("COMP:SLIM " + roundOffTo5DecPlaces(secondParLowerLimit) + "," + roundOffTo5DecPlaces(secondParUpperLimit));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag is polled by the trigger loop, the TimeCounter and waitForCorrection.
     */
    public void setTestCanceled(boolean testCanceled) {
        this.testCanceled.set(testCanceled);
    }

    @Subscribe
    public void appClosed (EventApplicationClosed eventApplicationClosed){
        setTestCanceled(true);
    }

    @Subscribe
    public void testPlanCanceled (EventTestPlanCanceled eventTestPlanCanceled){
        System.out.println("EventTestPlanCanceled");
        setTestCanceled(true);
    }

    /**
     * Finds the first parameter with the given name and casts it to a list parameter. A missing
     * name gives null and throws on use, and a different parameter kind throws on the cast.
     * Callers put optional lookups in try blocks. The three lookups below work the same way.
     */
    private String getStrDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName){
        DeviceTestParameterList deviceTestParameterList;

        deviceTestParameterList = (DeviceTestParameterList) Iterables.tryFind(teststep.getTestParameters(), deviceParameter ->
                parameterName.equals(deviceParameter.getParameterName())).orNull();

        return deviceTestParameterList.getChosenVal();
    }

    private boolean getBoolDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName){
        DeviceTestParameterBool deviceTestParameterBool;

        deviceTestParameterBool = (DeviceTestParameterBool) Iterables.tryFind(teststep.getTestParameters(), deviceParameter ->
                parameterName.equals(deviceParameter.getParameterName())).orNull();

        return deviceTestParameterBool.isVal();
    }

    private Double getNumDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName){
        DeviceTestParameterNumeric deviceTestParameterNumeric;

        deviceTestParameterNumeric = (DeviceTestParameterNumeric) Iterables.tryFind(teststep.getTestParameters(), deviceParameter ->
                parameterName.equals(deviceParameter.getParameterName())).orNull();

        // Returns the set value in its base unit, which TimeCounter turns into milliseconds for
        // "Time".
        return deviceTestParameterNumeric.getSetValBase();
    }

    private Unit getUnitDeviceTestParameterValFromTeststep(DeviceTestStep teststep, String parameterName){
        DeviceTestParameterNumeric deviceTestParameterNumeric;

        deviceTestParameterNumeric = (DeviceTestParameterNumeric) Iterables.tryFind(teststep.getTestParameters(), deviceParameter ->
                parameterName.equals(deviceParameter.getParameterName())).orNull();

        // Returns the chosen unit; setCommonParameters checks its standard unit against the volt.
        return deviceTestParameterNumeric.getSetUnit();
    }

    /**
     * An inner thread that reads the runner's step and flags. It spins until the step's "Time" has
     * passed or a cancel arrives, then fills the progress bar and sets testTimeIsUp, after a
     * cancel as well.
     */
    public class TimeCounter extends Thread{

        @Override
        public void run(){
            double lastProgressUpdatePercent = 0.0;
            DeviceTestParameterNumeric deviceTestParameterNumeric = (DeviceTestParameterNumeric)Iterables.tryFind(TestRunner.this.testStep.getTestParameters(), deviceParameter ->
                    "Time".equals(deviceParameter.getParameterName())).orNull();
            // The base value is in seconds, so a "Time" of 5 gives 5000 ms.
            double testTime = deviceTestParameterNumeric.getSetValBase()*1000;
            long startTime = System.nanoTime();
            long passedTime = 0L;
            while(passedTime <= testTime && !testCanceled.get()){ //check if test is running over time
                // With 1500 of 5000 ms passed this gives 30.0, which is stored as a progress of
                // 0.30 once it is more than one point past the last update.
                double progressUpdatePercent = passedTime/(testTime/100.0d);
                if(progressUpdatePercent - lastProgressUpdatePercent > 1){  //update progress bar every 1 percent
                    lastProgressUpdatePercent = progressUpdatePercent;
                    testStep.setProgressProperty(lastProgressUpdatePercent / 100.0d);
                }
                // nanoTime is divided down to milliseconds to match testTime; it is not affected
                // by changes to the wall clock.
                passedTime = (System.nanoTime() - startTime) / 1000000L;
            }
            testStep.setProgressProperty(1);
            testTimeIsUp.set(true);

        }
    }
}
