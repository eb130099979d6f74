/*
 * Stand-in for the host application's event, posted on its event bus when the application closes.
 */
package com.telratec.st_caplink.gui.events;

public class EventApplicationClosed {
}
