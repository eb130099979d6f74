/*
 * Stand-in for the host application's service interface, which every device plug-in implements.
 * The host finds the plug-ins with java.util.ServiceLoader.
 */
package com.telratec.st_caplink.spi;

import com.telratec.st_caplink.bo.Command;
import com.telratec.st_caplink.communication.DeviceInterface;
import com.telratec.st_caplink.spi.parameter.DeviceTestParameter;
import com.telratec.st_caplink.testplan.teststeps.TestStep;
import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;

import java.util.List;
import java.util.Map;

import javafx.util.Pair;

public interface DevicePluginProvider {
    String getDeviceName();

    String getPluginVersion();

    List<String> getSupportedFirmwareVersions();

    /**
     * Per test step class (simple name), its functions with their command strings.
     */
    Map<String, Command> getSupportedCommands();

    List<DeviceInterface> getSupportedInterfaces();

    void setDeviceSettings(List<Pair<String, String>> settingsList);

    void setSelectedInterface(DeviceInterface selectedInterface);

    DeviceInterface getSelectedInterface();

    List<DeviceTestStep> getProvidedTests();

    void setTest(DeviceTestStep testStep);

    /**
     * Starts the step given to setTest; false when the device cannot be reached.
     */
    boolean startMeasurement();

    void stopMeasurement();

    List<DeviceTestParameter> getDeviceParameter(TestStep testStep);

    String getFirstValCaption(TestStep testStep);

    String getSecondValCaption(TestStep testStep);

    String getTestMessage();

    String getTestMessageResponse();
}
