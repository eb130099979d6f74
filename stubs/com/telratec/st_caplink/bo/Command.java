/*
 * Stand-in for the host application's Command: a named command with its subcommands.
 */
package com.telratec.st_caplink.bo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Command {
    private final String name;
    /**
     * Function name to command string, in the order the entries were put.
     */
    private final Map<String, String> subcommands = new LinkedHashMap<>();

    public Command(String name) {
        this.name = name;
    }

    public Map<String, String> getSubcommands() {
        return subcommands;
    }

    /**
     * The subcommands' names, in their order.
     */
    public List<String> getSubcommandsList() {
        return new ArrayList<>(subcommands.keySet());
    }
}
