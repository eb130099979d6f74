/*
 * Runs whole measurement, sorter and correction steps through Host against the instrument and
 * checks both sides: the commands the plug-in sent, the live values it recorded and the final
 * result it judged. Host.readings sets what the instrument answers before a step starts, and each
 * test reads back only the commands received since its own step started. Several tests also push
 * replies straight onto the interface's message queue, or post host events while a step runs, to
 * check how the plug-in handles extra, short or late input and cancellation.
 */
package com.telratec.st_caplink_st2830;

import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.CAPACITY;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.CAPACITY_SORTER;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.CORRECTION;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.IMPEDANCE;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.INDUCTANCE;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.RESISTANCE;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.TAND;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.TURN_RATIO;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.st_caplink.ST_Caplink;
import com.telratec.st_caplink.gui.events.EventApplicationClosed;
import com.telratec.st_caplink.gui.events.EventTestPlanCanceled;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterNumeric;
import com.telratec.st_caplink.testplan.teststeps.device.CurrentValues;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.FinalDeviceTestResults;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.ToDoubleFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.measure.unit.SI;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Steps run by TestRunner on the instrument stand-in, and the rules they rest on.
 */
@Timeout(60)
class MeasurementTest {
    /**
     * JUnit makes one instance per test method, so each test gets its own Host, test plan and
     * command offset, while the instrument's list of received commands is shared by all of them.
     */
    private final Host host = new Host();

    /**
     * Collects one value per live reading into a set, so tests check which values occurred and not
     * how often.
     */
    private static Set<Double> values(DeviceTestStep step, ToDoubleFunction<CurrentValues> value) {
        // Rounding to 14 decimal places removes floating-point residue: 1.6e-9 plus the offset
        // -1e-11 is about 1.59e-9, times 1e14 about 159000, which rounds and divides back to the
        // literal 1.59e-9.
        return step.getCurrentValues().stream().map(v -> Math.round(value.applyAsDouble(v) * 1e14) / 1e14).collect(Collectors.toSet());
    }

    /**
     * The final result: pass or fail, min and max, and the last value between them.
     */
    private static void assertResult(DeviceTestStep step, boolean passed, double min, double max) {
        FinalDeviceTestResults result = step.getFinalTestResult();
        assertEquals(passed, result.isPassed(), "passed");
        // Tolerances are a billionth of each expected bound, so one check fits capacitances near
        // 1e-9 and resistances near 100 alike.
        assertEquals(min, result.getMinVal(), Math.abs(min) * 1e-9, "min");
        assertEquals(max, result.getMaxVal(), Math.abs(max) * 1e-9, "max");
        // Only checks that the last value lies within min and max, so it holds whichever reading
        // came last.
        assertTrue(result.getLastVal() >= result.getMinVal() && result.getLastVal() <= result.getMaxVal(), "last");
    }

    @Test
    void measuresCapacityWithTheOffsetAddedToValuesAndBin1() throws InterruptedException {
        // Readings are separated by spaces and their fields by commas: primary value, then
        // secondary.
        Host.readings("1.6e-9,0.01 1.5e-9,0.012");
        DeviceTestStep step = host.step(CAPACITY, "Meas Setup Offset", -1e-11);
        step.setLowerLimitValue(1e-9);
        step.setUpperLimitValue(2e-9);
        List<String> commands = host.run(step);

        // The offset is added to readings (1.6e-9 + -1e-11 = 1.59e-9) but subtracted from the bin
        // 1 limits (1e-9 - -1e-11 = 1.01e-9, 2e-9 - -1e-11 = 2.01e-9), so raw readings inside the
        // sent bin are exactly the offset values inside the step's limits. The rest are defaults:
        // function Cp-D as cpd, 1 kHz, 1 V, no bias, auto range, slow speed, spots off.
        assertTrue(commands.containsAll(List.of("FUNC:IMP cpd", "FREQ 1.00000e+03", "VOLT 1.00000e+00", "BIAS:VOLT 0.00000e+00",
                "FUNC:IMP:RANG:AUTO 1", "APER SLOW", "CORR:SPOT1:STAT OFF", "TRIG:SOUR BUS", "COMP:SWAP 0",
                "COMP:TOL:BIN1 1.01000e-09,2.01000e-09")), commands.toString());
        // COMP:SLIM goes out only when the step has secondary limits.
        assertTrue(commands.stream().noneMatch(c -> c.startsWith("COMP:SLIM")), "no secondary limits, no COMP:SLIM");
        assertEquals(Set.of(1.49e-9, 1.59e-9), values(step, CurrentValues::getVal1));
        assertEquals(Set.of(0.01, 0.012), values(step, CurrentValues::getVal2));
        // Both offset readings, 1.49e-9 and 1.59e-9, lie within 1e-9 to 2e-9, so the step passes.
        assertResult(step, true, 1.49e-9, 1.59e-9);
        assertEquals(List.of("Preparing Device...", "Preparing Device...", "Running..."), step.getTestStatusTexts());
    }

    @Test
    void setsUpCurrentLevelAndBiasRangeSpeedSpotAndSecondaryLimits() throws InterruptedException {
        // With Level and Bias set in amperes, the plug-in sends CURR and BIAS:CURR instead of VOLT
        // and BIAS:VOLT; a fixed Range sends FUNC:IMP:RANG rather than the auto command, and Spot
        // Correction 2 switches on only the second spot.
        DeviceTestStep step = host.step(INDUCTANCE, "Function", "Ls-Rs", "Level", 0.01, "Bias", 0.001, "Range", "1KOHM",
                "Speed", "FAST", "Spot Correction", "2");
        ((DeviceTestParameterNumeric) Host.parameter(step, "Level")).setSetUnit(SI.AMPERE);
        ((DeviceTestParameterNumeric) Host.parameter(step, "Bias")).setSetUnit(SI.AMPERE);
        // Only an upper secondary limit is set, so the lower one goes out as 0 in COMP:SLIM.
        step.setUpperLimitSecParValue(0.05);
        List<String> commands = host.run(step);

        assertTrue(commands.containsAll(List.of("FUNC:IMP lsrs", "CURR 1.00000e-02", "BIAS:CURR 1.00000e-03", "FUNC:IMP:RANG 1KOHM",
                "APER FAST", "CORR:SPOT1:STAT OFF", "CORR:SPOT2:STAT ON", "CORR:SPOT3:STAT OFF", "COMP:SLIM 0.00000e+00,5.00000e-02")),
                commands.toString());
    }

    @Test
    void sortsIntoACategoryAfterACapacityStep() throws InterruptedException {
        // A capacity step runs first on the same single reading, 1.6e-9 with secondary 0.012.
        Host.readings("1.6e-9,0.012");
        host.run(host.step(CAPACITY));
        DeviceTestStep sorter = host.step(CAPACITY_SORTER, "Category 1 - Low Limit", 1e-9, "Category 1 - Up Limit", 1.55e-9,
                "Category 2 - Low Limit", 1.55e-9, "Category 2 - Up Limit", 2e-9);
        List<String> commands = host.run(sorter);

        // One BIN command per category, in order, with the limits in a shorter number form than
        // the five-decimal form used for step limits.
        assertTrue(commands.containsAll(List.of("COMP:TOL:BIN1 1E-9,1.55E-9", "COMP:TOL:BIN2 1.55E-9,2E-9")), commands.toString());
        assertTrue(commands.stream().noneMatch(c -> c.startsWith("COMP:SLIM")));
        // 1.6e-9 is above category 1's upper limit 1.55e-9 and inside category 2, so the step
        // passes with min and max both that reading.
        assertResult(sorter, true, 1.6e-9, 1.6e-9);
        // The other result joins the category and the secondary value with a semicolon.
        assertEquals("Category 2;0.012", sorter.getFinalTestResult().getOtherResult());
    }

    @Test
    void sorterIsOutOnceAReadingLandsInBin0() throws InterruptedException {
        // Only the second reading's secondary, 0.012, lies above the secondary upper limit 0.011.
        Host.readings("1.5e-9,0.01 1.5e-9,0.012 1.5e-9,0.01");
        DeviceTestStep sorter = host.step(CAPACITY_SORTER, "Category 1 - Low Limit", 1e-9, "Category 1 - Up Limit", 2e-9,
                "Use Sec Val Limit", true, "Sec Val - Low Limit", 0, "Sec Val - Up Limit", 0.011);
        List<String> commands = host.run(sorter);

        assertTrue(commands.contains("COMP:SLIM 0.00000e+00,1.10000e-02"), commands.toString());
        assertFalse(sorter.getFinalTestResult().isPassed());
        // One reading in bin 0 makes the result OUT and fails the step even though the reading
        // after it is in range; the secondary reported is that reading's 0.012.
        assertEquals("OUT;0.012", sorter.getFinalTestResult().getOtherResult());
    }

    @Test
    void judgesTheDissipationFactorAsTheStepsValue() throws InterruptedException {
        // For this step the readings' second field, the dissipation factor, becomes the step's
        // first value and the capacitance its second.
        Host.readings("1.5e-9,0.01 1.5e-9,0.03");
        DeviceTestStep step = host.step(TAND);
        step.setUpperLimitValue(0.02);
        List<String> commands = host.run(step);

        // The swap is set to 1 here, against 0 for capacity, and the limits 0 to 0.02 go to bin 1.
        assertTrue(commands.containsAll(List.of("COMP:SWAP 1", "COMP:TOL:BIN1 0.00000e+00,2.00000e-02")), commands.toString());
        assertEquals(Set.of(0.01, 0.03), values(step, CurrentValues::getVal1));
        assertEquals(Set.of(1.5e-9), values(step, CurrentValues::getVal2));
        // 0.03 is above the upper limit 0.02, so the step fails with min 0.01 and max 0.03.
        assertResult(step, false, 0.01, 0.03);
    }

    @Test
    void fetchesAndRoundsTheTurnRatio() throws InterruptedException {
        // The ratio is in the second field; 9.6 and 10.4 both round to 10.
        Host.readings("0.5,9.6 0.5,10.4");
        DeviceTestStep step = host.step(TURN_RATIO);
        step.setUpperLimitValue(100);
        List<String> commands = host.run(step);

        assertTrue(commands.contains("FUNC:IMP lan"));
        // The last trigger is followed directly by FETCH?, the query that reads the ratio back.
        int trigger = commands.lastIndexOf("*TRG");
        assertEquals("FETCH?", commands.get(trigger + 1));
        assertEquals(Set.of(10.0), values(step, CurrentValues::getVal1));
        // Both readings give 10, under the upper limit 100, so min and max are both 10.
        assertResult(step, true, 10, 10);

        DeviceTestStep prefixed = host.step(TURN_RATIO);
        prefixed.setUpperLimitValue(100);
        // The readings property still holds, so this step keeps getting the 9.6 and 10.4 readings
        // as well.
        host.startRunning(prefixed);
        // A reply with a prefix before the semicolon is pushed straight onto the message queue;
        // its ratio field 2.04E+01 rounds to 20.
        host.provider.getSelectedInterface().getAllMessages().add("1:a;+5.00000E-01,+2.04000E+01,+0,+1");
        ST_Caplink.awaitStep(host.provider, prefixed);
        assertEquals(1, prefixed.getCurrentValues().stream().filter(v -> v.getVal1() == 20).count(), "the prefixed reply is read once");
        // The scripted readings give the min 10 and the pushed reply the max 20.
        assertResult(prefixed, true, 10, 20);
    }

    @Test
    void judgesDcResistanceByTheFirstFieldWithLimitValuesPassing() throws InterruptedException {
        Host.readings("100,5,1 200,5,1");
        // DC resistance takes only the first field as its value; the second value is recorded as 0
        // whatever the reading holds.
        DeviceTestStep onLimits = host.step(RESISTANCE, "Function", "DCR");
        onLimits.setLowerLimitValue(100);
        onLimits.setUpperLimitValue(200);
        List<String> commands = host.run(onLimits);

        assertTrue(commands.contains("FUNC:IMP dcr"));
        // DC resistance sends no frequency, voltage level or range.
        assertTrue(commands.stream().noneMatch(c -> c.startsWith("FREQ") || c.startsWith("VOLT") || c.startsWith("FUNC:IMP:RANG")), commands.toString());
        assertEquals(Set.of(100.0, 200.0), values(onLimits, CurrentValues::getVal1));
        assertEquals(Set.of(0.0), values(onLimits, CurrentValues::getVal2));
        // Readings exactly on 100 and 200 pass, so both bounds are inclusive.
        assertResult(onLimits, true, 100, 200);

        Host.readings("100,5 200.5,5");
        DeviceTestStep above = host.step(RESISTANCE, "Function", "DCR");
        above.setLowerLimitValue(100);
        above.setUpperLimitValue(200);
        host.run(above);
        // 200.5 is above the upper limit 200, so the step fails.
        assertResult(above, false, 100, 200.5);
    }

    @ParameterizedTest
    @ValueSource(strings = {"SPOT1:OPEN", "SPOT2:SHORT", "SPOT3:OPEN"})
    void runsASpotCorrectionForFiveSeconds(String type) throws InterruptedException {
        // Type picks the spot and the kind of correction; SPOT Frequency 2000 becomes that spot's
        // frequency in hertz.
        DeviceTestStep correction = host.step(CORRECTION, "Function", "Cp-D", "Cable Length", "2", "Type", type, "SPOT Frequency", 2000);
        long start = System.nanoTime();
        List<String> commands = host.run(correction);

        // Measured around the whole run, which takes at least 5 s.
        assertTrue((System.nanoTime() - start) / 1e9 >= 5, "5 s");
        // The first five characters, such as SPOT2 from SPOT2:SHORT, name the spot.
        String spot = type.substring(0, 5);
        // A correction opens with the identity query, then cable length 2, slow speed and the
        // function, and switches on open and short correction.
        assertEquals(List.of("*IDN?", "CORR:LENG 2", "APER SLOW", "FUNC:IMP cpd", "CORR:OPEN:STAT ON", "CORR:SHORT:STAT ON"), commands.subList(0, 6));
        // The last five commands switch on only the chosen spot, then set its frequency and start
        // the correction of the given type.
        assertEquals(Stream.of("SPOT1", "SPOT2", "SPOT3").map(s -> "CORR:" + s + ":STAT " + (s.equals(spot) ? "ON" : "OFF")).collect(Collectors.toList()),
                commands.subList(commands.size() - 5, commands.size() - 2));
        assertEquals(List.of("CORR:" + spot + ":FREQ 2000.0HZ", "CORR:" + type), commands.subList(commands.size() - 2, commands.size()));
        assertTrue(correction.getFinalTestResult().isPassed());
        // With the step's own Time parameter removed, Host.step sets no Time on it.
        assertNull(Host.parameter(correction, "Time"), "the correction's own Time is removed");
    }

    @Test
    void openCorrectionWaitsForTheInstrumentsAnswerThenForItsTime() throws InterruptedException {
        DeviceTestStep correction = host.step(CORRECTION, "Type", "OPEN");
        assertTrue(host.start(correction));
        // Polls until CORR:OPEN has been sent and an *IDN? came after it, so the plug-in is
        // querying the instrument again while it waits.
        while (!host.commands().contains("CORR:OPEN") || host.commands().lastIndexOf("*IDN?") < host.commands().indexOf("CORR:OPEN")) {
            Thread.sleep(10);
        }
        // A second later the step still has no result.
        Thread.sleep(1000);
        assertNull(correction.getFinalTestResult(), "still within its 140 s");
        // Cancelling the test plan on the host's bus ends the wait and fails the step.
        ST_Caplink.getEventBus().post(new EventTestPlanCanceled());
        ST_Caplink.awaitStep(host.provider, correction);
        assertFalse(correction.getFinalTestResult().isPassed());
    }

    @Test
    void stopMeasurementStopsTheReadingsAndFailsTheStep() throws InterruptedException {
        Host.readings("1.5e-9,0.01");
        // Time 20 s keeps the step running long after the stop.
        DeviceTestStep step = host.step(CAPACITY, "Time", 20);
        step.setUpperLimitValue(1);
        host.startRunning(step);
        // Replies arrive in this queue, so adding to it feeds the step readings directly.
        List<String> queue = host.provider.getSelectedInterface().getAllMessages();
        queue.add("+2.50000E-09,+1.00000E-02,+0,+1");
        // The pause lets the plug-in take the 2.5e-9 reading before the rest are queued.
        Thread.sleep(200);
        queue.addAll(Collections.nCopies(500, "+2.00000E-09,+1.00000E-02,+0,+1"));
        queue.add("+3.00000E-09,+1.00000E-02,+0,+1");
        host.provider.stopMeasurement();
        ST_Caplink.awaitStep(host.provider, step);
        // The 2.5e-9 reading is counted once, not again when the queue is read at the stop.
        assertEquals(1, step.getCurrentValues().stream().filter(v -> v.getVal1() == 2.5e-9).count(), "each reading is handled once");
        // The readings still queued at the stop are processed, so the last one, 3e-9, is the
        // maximum.
        assertEquals(3e-9, step.getFinalTestResult().getMaxVal(), "the readings queued at the stop count");

        // Triggers counted now and 200 ms later must match: none is sent after the step ends.
        int triggers = Collections.frequency(host.commands(), "*TRG");
        Thread.sleep(200);
        assertEquals(triggers, Collections.frequency(host.commands(), "*TRG"));
        // Every reading lies below the upper limit 1, yet a stopped step fails.
        assertFalse(step.getFinalTestResult().isPassed());
    }

    @ParameterizedTest
    @ValueSource(classes = {EventTestPlanCanceled.class, EventApplicationClosed.class})
    void eventsOnTheHostsBusCancelTheStep(Class<?> event) throws Exception {
        // The step would run 20 s; the event must end it first, within the class's 60 s timeout.
        DeviceTestStep step = host.step(CAPACITY, "Time", 20);
        step.setUpperLimitValue(1);
        host.startRunning(step);
        // Each event class is built with its no-argument constructor and posted as the host would.
        ST_Caplink.getEventBus().post(event.getDeclaredConstructor().newInstance());
        ST_Caplink.awaitStep(host.provider, step);
        assertFalse(step.getFinalTestResult().isPassed());
    }

    @Test
    void sendsOnlyChangedSettingsAndAllAfterACorrection() throws InterruptedException {
        host.run(host.step(IMPEDANCE, "Function", "Z-Θ°"));
        // The second step differs from the first only in frequency.
        List<String> changed = host.run(host.step(IMPEDANCE, "Function", "Z-Θ°", "Frequency", 2000));
        assertTrue(changed.contains("FREQ 2.00000e+03"));
        // Only the changed frequency goes out; function, level, bias, speed and spot settings are
        // not resent.
        assertTrue(changed.stream().noneMatch(c -> c.startsWith("FUNC:IMP") || c.startsWith("VOLT") || c.startsWith("BIAS")
                || c.startsWith("APER") || c.startsWith("CORR:SPOT")), changed.toString());

        // After a correction runs in between, every setting is sent again, though the step matches
        // the one before it.
        host.run(host.step(CORRECTION, "Function", "Z-Θ°", "Type", "SPOT1:OPEN"));
        List<String> afterCorrection = host.run(host.step(IMPEDANCE, "Function", "Z-Θ°", "Frequency", 2000));
        assertTrue(afterCorrection.containsAll(List.of("FUNC:IMP ztd", "FREQ 2.00000e+03", "VOLT 1.00000e+00", "BIAS:VOLT 0.00000e+00",
                "FUNC:IMP:RANG:AUTO 1", "APER SLOW", "CORR:SPOT1:STAT OFF")), afterCorrection.toString());
    }

    @Test
    void aReadingWithNonZeroStatusFailsAndStopsTheStep() throws InterruptedException {
        // The third field, 1, is a non-zero status.
        Host.readings("1.5e-9,0.01,1");
        DeviceTestStep step = host.step(CAPACITY, "Time", 20);
        step.setUpperLimitValue(1);
        long start = System.nanoTime();
        host.run(step);
        // The step ends well before its 20 s Time, so the bad status stopped it early.
        assertTrue((System.nanoTime() - start) / 1e9 < 15, "stopped before its Time");
        assertFalse(step.getFinalTestResult().isPassed());
    }

    @Test
    void aReplyWithTooFewFieldsIsDroppedAndTheStepGoesOn() throws InterruptedException {
        Host.readings("1.5e-9,0.01");
        DeviceTestStep step = host.step(CAPACITY, "Time", 1);
        step.setUpperLimitValue(1);
        host.startRunning(step);
        // A reply with two fields, where the readings above have four, is pushed in while the step
        // runs.
        host.provider.getSelectedInterface().getAllMessages().add("+2.50000E-09,+1.00000E-02");
        ST_Caplink.awaitStep(host.provider, step);

        // The short reply adds no value: only 1.5e-9 occurs.
        assertEquals(Set.of(1.5e-9), values(step, CurrentValues::getVal1));
        // More than ten readings in the one-second Time show the step went on after dropping the
        // reply.
        assertTrue(step.getCurrentValues().size() > 10);
        assertResult(step, true, 1.5e-9, 1.5e-9);
    }
}
