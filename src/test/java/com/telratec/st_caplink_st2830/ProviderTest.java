/*
 * Checks what the plug-in, loaded through ServiceLoader by Host, reports before any step runs: its
 * identity and test query, the step types and function commands it offers, a step's parameters and
 * defaults, and the captions and second unit chosen from a step's function. The last test makes
 * the instrument absent through a system property and captures printed output, to check that the
 * step then does not start and says why.
 */
package com.telratec.st_caplink_st2830;

import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.CAPACITY;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.ESR;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.IMPEDANCE;
import static com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep.DeviceTestType.TAND;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telratec.st_caplink.bo.Command;
import com.telratec.st_caplink.spi.DevicePluginProvider;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameterList;
import com.telratec.st_caplink.testplan.teststeps.device.CapacityTest;
import com.telratec.st_caplink.testplan.teststeps.device.Correction;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;
import com.telratec.st_caplink.testplan.teststeps.device.ESRTest;
import com.telratec.st_caplink.testplan.teststeps.device.ImpedanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.InductanceTest;
import com.telratec.st_caplink.testplan.teststeps.device.TanDTest;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;

import org.junit.jupiter.api.Test;

/**
 * What the host reads of the plug-in before a step runs.
 */
class ProviderTest {
    private final Host host = new Host();
    /**
     * Host has already loaded the plug-in and selected its first interface.
     */
    private final DevicePluginProvider provider = host.provider;

    @Test
    void loadsAndIdentifiesThePlugin() {
        assertInstanceOf(ST2830_Provider.class, provider);
        assertEquals("[LCR] ST2830", provider.getDeviceName());
        assertEquals("0.0.1", provider.getPluginVersion());
        // No firmware versions are listed, so the host gets null rather than a list.
        assertNull(provider.getSupportedFirmwareVersions());
        // *IDN? is the test query and ST2830 the response expected for it.
        assertEquals("*IDN?", provider.getTestMessage());
        assertEquals("ST2830", provider.getTestMessageResponse());
    }

    @Test
    void offersSixStepsAndEachTypesFunctions() {
        List<DeviceTestStep> steps = provider.getProvidedTests();
        // Six step types in this fixed order, each bound to this provider.
        assertEquals(List.of(CapacityTest.class, InductanceTest.class, Correction.class, TanDTest.class, ImpedanceTest.class, ESRTest.class),
                steps.stream().map(Object::getClass).collect(Collectors.toList()));
        steps.forEach(step -> assertSame(provider, step.getPluginProvider()));

        Map<String, Command> commands = provider.getSupportedCommands();
        Map<String, String> capacity = commands.get("CapacityTest").getSubcommands();
        // Capacity functions keep their order, each mapped to a lowercase command such as csrs for
        // Cs-Rs.
        assertEquals(List.of("Cp-D", "Cp-Q", "Cp-G", "Cp-Rp", "Cs-D", "Cs-Q", "Cs-Rs"), List.copyOf(capacity.keySet()));
        assertEquals("csrs", capacity.get("Cs-Rs"));
        assertEquals(Map.of("L2A-N", "lan", "L2B-N", "lbn"), commands.get("TurnRatioTest").getSubcommands());
        // Correction offers one command for each function FunctionUtils knows.
        assertEquals(new FunctionUtils().getFunctions().size(), commands.get("Correction").getSubcommands().size());
    }

    @Test
    void offersAStepsParametersWithItsTypesFunctions() {
        List<DeviceTestParameter> parameters = provider.getDeviceParameter(DeviceTestStep.getDeviceTestStep(TAND, provider));
        // Parameters come in display order, Function first.
        assertEquals(List.of("Function", "Range", "Frequency", "Bias", "Level", "Speed", "Time", "Spot Correction", "Meas Setup Offset"),
                parameters.stream().map(DeviceTestParameter::getParameterName).collect(Collectors.toList()));
        DeviceTestParameterList function = (DeviceTestParameterList) parameters.get(0);
        // This step type offers only functions with D as the second value, and Cp-D is chosen by
        // default.
        assertEquals(List.of("Cp-D", "Cs-D", "Lp-D", "Ls-D"), function.getValues());
        assertEquals("Cp-D", function.getChosenVal());
    }

    @Test
    void captionsBothValuesAndSetsTheSecondUnit() {
        // Each row: step type, function, expected first and second caption, expected second unit.
        Object[][] cases = {
            {CAPACITY, "Cp-D", "Cp", "D", null},
            {TAND, "Cp-D", "D", "Cp", SI.FARAD},
            {IMPEDANCE, "Z-Θ°", "Z", "Θ°", NonSI.DEGREE_ANGLE},
            {ESR, "Cs-Rs", "Rs", "Cs", SI.FARAD},
        };
        // For capacity the second unit stays null because D has none; for TAND and ESR the
        // captions swap, so the capacitance becomes the second value in farads.
        for (Object[] c : cases) {
            DeviceTestStep step = host.step((DeviceTestStep.DeviceTestType) c[0], "Function", c[1]);
            provider.setTest(step);
            assertEquals(c[2], provider.getFirstValCaption(step), c[0] + " first");
            assertEquals(c[3], provider.getSecondValCaption(step), c[0] + " second");
            assertEquals(c[4], step.getVal2BaseUnit(), c[0] + " unit");
        }
    }

    @Test
    void withNoInstrumentTheStepDoesNotStartAndTheAlertShows() {
        // With a single interface, the property change reaches the one Host selected.
        assertEquals(1, provider.getSupportedInterfaces().size());
        DeviceTestStep step = host.step(CAPACITY);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // st2830.attached set to false makes the instrument absent; System.out is swapped to
        // capture what the plug-in prints.
        System.setProperty("st2830.attached", "false");
        System.setOut(new PrintStream(printed, true));
        try {
            assertFalse(host.start(step));
        } finally {
            // Restoring System.out and clearing the property in finally lets later tests see the
            // instrument again, even if the assertion fails.
            System.setOut(out);
            System.clearProperty("st2830.attached");
        }
        // The alert is the step's only status text.
        assertEquals(List.of("Device not detected"), step.getTestStatusTexts());
        assertTrue(printed.toString().contains("no connection to [LCR] ST2830"));
    }
}
