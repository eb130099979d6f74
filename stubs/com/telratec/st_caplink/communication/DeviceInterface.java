/*
 * Stand-in for the host application's device interface: a serial line whose far end is the
 * instrument stand-in ST2830StandIn, unless the setting st2830.attached=false leaves it with none.
 */
package com.telratec.st_caplink.communication;

import com.telratec.st_caplink.spi.DevicePluginProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceInterface {
    public enum DeviceCommuncationType {
        SERIAL
    }

    /**
     * The replies received; several threads read and remove from it at once.
     */
    private final List<String> messages = new CopyOnWriteArrayList<>();
    /**
     * The instrument at the far end while the line is open, or null.
     */
    private volatile ST2830StandIn instrument;
    private volatile boolean connected;

    public static DeviceInterface getDeviceCommuncation(DeviceCommuncationType type) {
        return new DeviceInterface();
    }

    public static void showAlertNoConnection(String deviceName) {
        System.out.println("ALERT: no connection to " + deviceName);
    }

    public void connectToInterface() {
        connected = true;
        instrument = Boolean.parseBoolean(System.getProperty("st2830.attached", "true")) ? ST2830StandIn.INSTANCE : null;
        if (instrument != null) {
            instrument.connect(reply -> {
                if (connected) {
                    messages.add(reply);
                }
            });
        }
    }

    public void disconnectToInterface() {
        connected = false;
        instrument = null;
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendMessage(String message) {
        ST2830StandIn farEnd = instrument;
        if (farEnd != null) {
            farEnd.receive(message);
        }
    }

    public List<String> getAllMessages() {
        return messages;
    }

    public void clearMessages() {
        messages.clear();
    }

    /**
     * Opens the line, sends the message and tells whether a reply containing the response comes
     * within half a second; the line is closed again.
     */
    public boolean testConnection(String message, String response) {
        connectToInterface();
        try {
            sendMessage(message);
            for (int i = 0; i < 50; i++) {
                if (messages.stream().anyMatch(reply -> reply.contains(response))) {
                    return true;
                }
                Thread.sleep(10);
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } finally {
            clearMessages();
            disconnectToInterface();
        }
    }

    /**
     * Looks for the device on the host's ports; the stand-in has this one line.
     */
    public boolean tryAutoDetect(DevicePluginProvider provider, String message, String response) {
        return testConnection(message, response);
    }
}
