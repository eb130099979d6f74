/*
 * Stand-in for the host application's event, posted on its event bus when a test plan is cancelled.
 */
package com.telratec.st_caplink.gui.events;

public class EventTestPlanCanceled {
}
