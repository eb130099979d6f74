/*
 * Stand-in for the ST2830 LCR meter at the far end of the stand-in serial line. It records every
 * command, answers "*IDN?", and answers a trigger after a short measuring time with one reading
 * "primary,secondary,status,bin" taken in turn from the setting st2830.readings (entries
 * "primary,secondary[,status]" separated by spaces, read again at each connection). The bin comes
 * from the comparator the plug-in programmed; COMP:BIN:CLE clears its bins and its secondary limits.
 */
package com.telratec.st_caplink.communication;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public final class ST2830StandIn {
    public static final ST2830StandIn INSTANCE = new ST2830StandIn();
    private static final String DEFAULT_READINGS = "1.5e-9,0.01";
    private static final long MEASURING_MILLIS = 20;

    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * Delivers the replies on a thread of its own, as a serial reader does.
     */
    private final ScheduledExecutorService reader = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "ST2830 stand-in");
        thread.setDaemon(true);
        return thread;
    });
    private Consumer<String> line;
    private final List<double[]> readings = new ArrayList<>();
    private int nextReading;
    /**
     * System.nanoTime() at which the running measurement ends.
     */
    private long measuringUntil;
    private boolean swap;
    private double[] bin1;
    private double[] bin2;
    private double[] secondaryLimits;

    private ST2830StandIn() {
    }

    /**
     * Every command received, in order.
     */
    public List<String> getReceived() {
        return received;
    }

    synchronized void connect(Consumer<String> line) {
        this.line = line;
        measuringUntil = System.nanoTime();
        readings.clear();
        nextReading = 0;
        for (String entry : System.getProperty("st2830.readings", DEFAULT_READINGS).trim().split("\\s+")) {
            String[] fields = entry.split(",");
            readings.add(new double[] {Double.parseDouble(fields[0]), Double.parseDouble(fields[1]),
                    fields.length > 2 ? Double.parseDouble(fields[2]) : 0});
        }
    }

    synchronized void receive(String command) {
        received.add(command);
        String[] words = command.trim().split("\\s+", 2);
        String argument = words.length > 1 ? words[1] : "";
        switch (words[0].toUpperCase(Locale.ROOT)) {
            case "*IDN?":
                reply("STAND-IN,ST2830,0,0", 0);
                break;
            case "*TRG":
            case "FETC?":
            case "FETCH?":
                // Under bus triggering a trigger that comes while measuring is ignored.
                if (System.nanoTime() - measuringUntil >= 0) {
                    measuringUntil = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(MEASURING_MILLIS);
                    reply(measure(), MEASURING_MILLIS);
                }
                break;
            case "COMP:TOL:BIN1":
                bin1 = range(argument);
                break;
            case "COMP:TOL:BIN2":
                bin2 = range(argument);
                break;
            case "COMP:SLIM":
                secondaryLimits = range(argument);
                break;
            case "COMP:SWAP":
                swap = "1".equals(argument.trim());
                break;
            case "COMP:BIN:CLE":
                // Clears the secondary limits too: the plug-in sends no COMP:SLIM for a step without them.
                bin1 = null;
                bin2 = null;
                secondaryLimits = null;
                break;
            default:
                break;
        }
    }

    private String measure() {
        double[] reading = readings.get(nextReading++ % readings.size());
        double primary = reading[0];
        double secondary = reading[1];
        double compared = swap ? secondary : primary;
        int bin = 0;
        if (secondaryLimits == null || holds(secondaryLimits, secondary)) {
            bin = holds(bin1, compared) ? 1 : holds(bin2, compared) ? 2 : 0;
        }
        return String.format(Locale.ROOT, "%+.5E,%+.5E,%+d,%+d", primary, secondary, (int) reading[2], bin);
    }

    private void reply(String reply, long delayMillis) {
        Consumer<String> target = line;
        reader.schedule(() -> target.accept(reply), delayMillis, TimeUnit.MILLISECONDS);
    }

    private static double[] range(String argument) {
        String[] limits = argument.split(",");
        return new double[] {Double.parseDouble(limits[0].trim()), Double.parseDouble(limits[1].trim())};
    }

    private static boolean holds(double[] range, double value) {
        return range != null && value >= range[0] && value <= range[1];
    }
}
