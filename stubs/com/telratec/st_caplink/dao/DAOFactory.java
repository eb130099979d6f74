/*
 * Stand-in for the host application's data access: the host keeps its test steps in a database,
 * the stand-in keeps none.
 */
package com.telratec.st_caplink.dao;

import com.telratec.st_caplink.testplan.teststeps.device.DeviceTestStep;

public class DAOFactory {
    /**
     * The stand-in stores no test steps, so there is nothing to delete.
     */
    public void deleteTestStep(DeviceTestStep testStep) {
    }
}
