/*
 * Translates measurement-function names between a display form such as "Cp-D" and a command form
 * such as "cpd", and gives each function its two quantity labels and its javax.measure units.
 * getFunctions() builds the list of display names and fills two static maps that every instance
 * shares. getFunctionCommandString fills those maps itself on first use, but getFunctionDispString
 * and the map getter need getFunctions() to have run first. getFunctions(String) and getUnits are
 * separate switch tables keyed by command string, and getUnits strips dashes and lowercases its
 * input first. A function added in one place must be added to each table and map by hand, using
 * the same command string.
 */
package com.telratec.st_caplink_st2830;

import java.util.ArrayList;
import java.util.HashMap;

import javax.measure.unit.NonSI;
import javax.measure.unit.SI;
import javax.measure.unit.Unit;

/**
 * Class which has the mapping for function command strings and function display strings
 * Also returns the units (Primary, Secondary) for each function string
 */
public class FunctionUtils {
    /**
     * Maps a display string to its command string, e.g. "Cp-D" to "cpd". It is public, static and
     * not final, and getFunctions() replaces it with a new map on every call, so a caller that
     * kept the earlier reference still holds the old object. getFunctionCommandString takes an
     * empty map to mean the maps are not built yet.
     */
    public static HashMap<String, String> functionCommandStringMap = new HashMap<>();
    /**
     * Maps function command strings to the strings shown for them
     */
    private final static HashMap<String, String> functionDispStringMap = new HashMap<>();

    /**
     * Returns the live static map itself, not a copy, so a put or remove by any caller changes
     * what getFunctionDispString returns for every instance.
     */
    public static HashMap<String, String> getFunctionDispStringMap() {
        return functionDispStringMap;
    }

    /**
     * Maps a command string such as "cpd" to the two quantity labels, here "Cp" and "D". The input
     * is matched exactly, with no case folding or dash removal, so display strings like "Cp-D"
     * match no case. An unmatched key returns an array whose two entries are both null.
     */
    public String[] getFunctions(String function) {
        // Both slots start null, and only a matching case below writes them.
        String[] labels = new String [2];
        // A switch on a String throws NullPointerException when the argument is null.
        switch (function) {
            case "cpd":
                labels[0] = "Cp";
                labels[1] = "D";
                break;
            case "cpq":
                labels[0] = "Cp";
                labels[1] = "Q";
                break;
            case "cpg":
                labels[0] = "Cp";
                labels[1] = "G";
                break;
            case "cprp":
                labels[0] = "Cp";
                labels[1] = "Rp";
                break;
            case "csd":
                labels[0] = "Cs";
                labels[1] = "D";
                break;
            case "csq":
                labels[0] = "Cs";
                labels[1] = "Q";
                break;
            case "csrs":
                labels[0] = "Cs";
                labels[1] = "Rs";
                break;
            case "lpq":
                labels[0] = "Lp";
                labels[1] = "Q";
                break;
            case "lpd":
                labels[0] = "Lp";
                labels[1] = "D";
                break;
            case "lpg":
                labels[0] = "Lp";
                labels[1] = "G";
                break;
            case "lsq":
                labels[0] = "Ls";
                labels[1] = "Q";
                break;
            case "lsd":
                labels[0] = "Ls";
                labels[1] = "D";
                break;
            case "lsrs":
                labels[0] = "Ls";
                labels[1] = "Rs";
                break;
            case "lprp":
                labels[0] = "Lp";
                labels[1] = "Rp";
                break;
            case "ztd":
                labels[0] = "Z";
                labels[1] = "Θ°";
                break;
            case "rx":
                labels[0] = "R";
                labels[1] = "X";
                break;
            case "ztr":
                labels[0] = "Z";
                labels[1] = "Θr";
                break;
            case "zcp":
                labels[0] = "Z";
                labels[1] = "Cp";
                break;
            case "zcs":
                labels[0] = "Z";
                labels[1] = "Cs";
                break;
            case "rsq":
                labels[0] = "Rs";
                labels[1] = "Q";
                break;
            case "rpq":
                labels[0] = "Rp";
                labels[1] = "Q";
                break;
            case "gb":
                labels[0] = "G";
                labels[1] = "B";
                break;
            case "ytd":
                labels[0] = "Y";
                labels[1] = "Θ°";
                break;
            case "ytr":
                labels[0] = "Y";
                labels[1] = "Θr";
                break;
            case "dcr":
                labels[0] = "R";
                // "dcr" has a single quantity, so its second label is the empty string rather than
                // null; a caller that tests for null will find a label here.
                labels[1] = "";
                break;
            case "lan":
                labels[0] = "L2A";
                labels[1] = "N";
                break;
            case "latn":
                labels[0] = "L2A";
                labels[1] = "TN";
                break;
            case "lam":
                labels[0] = "L2A";
                labels[1] = "M";
                break;
            case "lar":
                labels[0] = "L2A";
                labels[1] = "R2";
                break;
            case "lbn":
                labels[0] = "L2B";
                labels[1] = "N";
                break;
            case "lbtn":
                labels[0] = "L2B";
                labels[1] = "TN";
                break;
            case "lbm":
                labels[0] = "L2B";
                labels[1] = "M";
                break;
            case "lbr":
                labels[0] = "L2B";
                labels[1] = "R2";
                break;
        }
        return labels;
    }

    /**
     * Returns the units of the primary and secondary quantity, in that order; e.g. "Cp-G" gives
     * farad and siemens. A null slot marks a quantity with no unit, such as D or Q, or a name that
     * matched no case.
     */
    public Unit[] getUnits(String function) {
        Unit[] units = new Unit[2];
        // Stripping dashes and lowercasing lets a display string be passed as well: "Cp-Rp"
        // becomes "cprp" and matches. This works only where the display name collapses to the
        // command name. "Z-Θ°" becomes "zθ°" and "L2A-N" becomes "l2an", and neither matches a
        // case, so both units come back null. A null argument throws here.
        function = function.replace("-", "").toLowerCase();
        switch (function) {
            case "cpd":
                units[0] = SI.FARAD;
                units[1] = null;
                break;
            case "cpq":
                units[0] = SI.FARAD;
                units[1] = null;
                break;
            case "cpg":
                units[0] = SI.FARAD;
                units[1] = SI.SIEMENS;
                break;
            case "cprp":
                units[0] = SI.FARAD;
                units[1] = SI.OHM;
                break;
            case "csd":
                units[0] = SI.FARAD;
                units[1] = null;
                break;
            case "csq":
                units[0] = SI.FARAD;
                units[1] = null;
                break;
            case "csrs":
                units[0] = SI.FARAD;
                units[1] = SI.OHM;
                break;
            case "lpq":
                units[0] = SI.HENRY;
                units[1] = null;
                break;
            case "lpd":
                units[0] = SI.HENRY;
                units[1] = null;
                break;
            case "lpg":
                units[0] = SI.HENRY;
                units[1] = SI.SIEMENS;
                break;
            case "lsq":
                units[0] = SI.HENRY;
                units[1] = null;
                break;
            case "lsd":
                units[0] = SI.HENRY;
                units[1] = null;
                break;
            case "lsrs":
                units[0] = SI.HENRY;
                units[1] = SI.OHM;
                break;
            case "lprp":
                units[0] = SI.HENRY;
                units[1] = SI.OHM;
                break;
            case "ztd":
                units[0] = SI.OHM;
                // Degree and radian units pair with the "Θ°" and "Θr" labels in
                // getFunctions(String). "ztd" and "ytd" use degrees, while "ztr" and "ytr" use
                // radians.
                units[1] = NonSI.DEGREE_ANGLE;
                break;
            case "rx":
                units[0] = SI.OHM;
                units[1] = SI.OHM;
                break;
            case "ztr":
                units[0] = SI.OHM;
                units[1] = SI.RADIAN;
                break;
            case "zcs":
                units[0] = SI.OHM;
                units[1] = SI.FARAD;
                break;
            case "zcp":
                units[0] = SI.OHM;
                units[1] = SI.FARAD;
                break;
            case "rsq":
                units[0] = SI.OHM;
                units[1] = null;
                break;
            case "rpq":
                units[0] = SI.OHM;
                units[1] = null;
                break;
            case "gb":
                units[0] = SI.SIEMENS;
                units[1] = SI.SIEMENS;
                break;
            case "ytd":
                units[0] = SI.SIEMENS;
                units[1] = NonSI.DEGREE_ANGLE;
                break;
            case "ytr":
                units[0] = SI.SIEMENS;
                units[1] = SI.RADIAN;
                break;
            case "dcr":
                units[0] = SI.OHM;
                units[1] = null;
                break;
            case "lan":
                units[0] = SI.HENRY;
                units[1] = null;
                break;
            case "latn":
                units[0] = SI.HENRY;
                units[1] = null;
                break;
            case "lam":
                units[0] = SI.HENRY;
                // For "lam" and "lbm" both quantities are in henries, so the M value carries the
                // same unit as the L2A or L2B value.
                units[1] = SI.HENRY;
                break;
            case "lar":
                units[0] = SI.HENRY;
                units[1] = SI.OHM;
                break;
            case "lbn":
                units[0] = SI.HENRY;
                units[1] = null;
                break;
            case "lbtn":
                units[0] = SI.HENRY;
                units[1] = null;
                break;
            case "lbm":
                units[0] = SI.HENRY;
                units[1] = SI.HENRY;
                break;
            case "lbr":
                units[0] = SI.HENRY;
                units[1] = SI.OHM;
                break;
        }

        return units;
    }

    /**
     * @return: returns a list of function display strings and fills the command and display string maps
     */
    public ArrayList<String> getFunctions() {
        // The list keeps the order of the adds below: 33 entries, from "Cp-D" to "L2B-R2". It is a
        // new list on each call, unlike the static maps that are filled alongside it.
        ArrayList<String> functions = new ArrayList<>();
        // Assigning a new map, instead of adding to the old one, rebuilds the command map from
        // empty. The display map is final and is only overwritten key by key with the same values.
        // So repeated calls leave both maps with the same content.
        functionCommandStringMap = new HashMap<>();
        // Each function takes three steps: add its display string to the list, map display to
        // command, and map command to display. A new function also needs cases with the same
        // command string in getFunctions(String) and getUnits, or its labels and units come back
        // null.
        functions.add("Cp-D");
        functionCommandStringMap.put("Cp-D", "cpd");
        getFunctionDispStringMap().put("cpd", "Cp-D");
        functions.add("Cp-Q");
        functionCommandStringMap.put("Cp-Q", "cpq");
        getFunctionDispStringMap().put("cpq", "Cp-Q");
        functions.add("Cp-G");
        functionCommandStringMap.put("Cp-G", "cpg");
        getFunctionDispStringMap().put("cpg", "Cp-G");
        functions.add("Cp-Rp");
        functionCommandStringMap.put("Cp-Rp", "cprp");
        getFunctionDispStringMap().put("cprp", "Cp-Rp");
        functions.add("Cs-D");
        functionCommandStringMap.put("Cs-D", "csd");
        getFunctionDispStringMap().put("csd", "Cs-D");
        functions.add("Cs-Q");
        functionCommandStringMap.put("Cs-Q", "csq");
        getFunctionDispStringMap().put("csq", "Cs-Q");
        functions.add("Cs-Rs");
        functionCommandStringMap.put("Cs-Rs", "csrs");
        getFunctionDispStringMap().put("csrs", "Cs-Rs");
        functions.add("Lp-Q");
        functionCommandStringMap.put("Lp-Q", "lpq");
        getFunctionDispStringMap().put("lpq", "Lp-Q");
        functions.add("Lp-D");
        functionCommandStringMap.put("Lp-D", "lpd");
        getFunctionDispStringMap().put("lpd", "Lp-D");
        functions.add("Lp-G");
        functionCommandStringMap.put("Lp-G", "lpg");
        getFunctionDispStringMap().put("lpg", "Lp-G");
        functions.add("Ls-Q");
        functionCommandStringMap.put("Ls-Q", "lsq");
        getFunctionDispStringMap().put("lsq", "Ls-Q");
        functions.add("Ls-D");
        functionCommandStringMap.put("Ls-D", "lsd");
        getFunctionDispStringMap().put("lsd", "Ls-D");
        functions.add("Ls-Rs");
        functionCommandStringMap.put("Ls-Rs", "lsrs");
        getFunctionDispStringMap().put("lsrs", "Ls-Rs");
        functions.add("Lp-Rp");
        functionCommandStringMap.put("Lp-Rp", "lprp");
        getFunctionDispStringMap().put("lprp", "Lp-Rp");
        functions.add("Z-Θ°");
        functionCommandStringMap.put("Z-Θ°", "ztd");
        getFunctionDispStringMap().put("ztd", "Z-Θ°");
        functions.add("Z-Θr");
        functionCommandStringMap.put("Z-Θr", "ztr");
        getFunctionDispStringMap().put("ztr", "Z-Θr");
        functions.add("Z-Cp");
        functionCommandStringMap.put("Z-Cp", "zcp");
        getFunctionDispStringMap().put("zcp", "Z-Cp");
        functions.add("Z-Cs");
        functionCommandStringMap.put("Z-Cs", "zcs");
        getFunctionDispStringMap().put("zcs", "Z-Cs");
        functions.add("R-X");
        functionCommandStringMap.put("R-X", "rx");
        getFunctionDispStringMap().put("rx", "R-X");
        functions.add("Rs-Q");
        functionCommandStringMap.put("Rs-Q", "rsq");
        getFunctionDispStringMap().put("rsq", "Rs-Q");
        functions.add("Rp-Q");
        functionCommandStringMap.put("Rp-Q", "rpq");
        getFunctionDispStringMap().put("rpq", "Rp-Q");
        functions.add("G-B");
        functionCommandStringMap.put("G-B", "gb");
        getFunctionDispStringMap().put("gb", "G-B");
        functions.add("Y-Θ°");
        functionCommandStringMap.put("Y-Θ°", "ytd");
        getFunctionDispStringMap().put("ytd", "Y-Θ°");
        functions.add("Y-Θr");
        functionCommandStringMap.put("Y-Θr", "ytr");
        getFunctionDispStringMap().put("ytr", "Y-Θr");
        functions.add("DCR");
        functionCommandStringMap.put("DCR", "dcr");
        getFunctionDispStringMap().put("dcr", "DCR");

        // These entries write through the field rather than the getter, but both reach the same
        // static map. Their command strings are not the display name with dashes removed ("L2A-N"
        // maps to "lan"). Only these maps link the two forms; the normalizing in getUnits does
        // not.
        functions.add("L2A-N");
        functionCommandStringMap.put("L2A-N", "lan");
        functionDispStringMap.put("lan", "L2A-N");
        functions.add("L2A-TN");
        functionCommandStringMap.put("L2A-TN", "latn");
        functionDispStringMap.put("latn", "L2A-TN");
        functions.add("L2A-M");
        functionCommandStringMap.put("L2A-M", "lam");
        functionDispStringMap.put("lam", "L2A-M");
        functions.add("L2A-R2");
        functionCommandStringMap.put("L2A-R2", "lar");
        functionDispStringMap.put("lar", "L2A-R2");
        functions.add("L2B-N");
        functionCommandStringMap.put("L2B-N", "lbn");
        functionDispStringMap.put("lbn", "L2B-N");
        functions.add("L2B-TN");
        functionCommandStringMap.put("L2B-TN", "lbtn");
        functionDispStringMap.put("lbtn", "L2B-TN");
        functions.add("L2B-M");
        functionCommandStringMap.put("L2B-M", "lbm");
        functionDispStringMap.put("lbm", "L2B-M");
        functions.add("L2B-R2");
        functionCommandStringMap.put("L2B-R2", "lbr");
        functionDispStringMap.put("lbr", "L2B-R2");

        return functions;
    }

    /**
     * Converts a display string to its command string, e.g. "Cs-Rs" to "csrs". An unknown string,
     * or a known one in a different case, returns null. The size check builds the maps on first
     * use, so a caller need not call getFunctions() beforehand.
     */
    public String getFunctionCommandString(String functionStr) {
        // size() is never negative, so this test only checks whether the map is empty.
        if (functionCommandStringMap.size() <= 0)
            getFunctions();
        return functionCommandStringMap.get(functionStr);
    }

    /**
     * Converts a command string back to display form, e.g. "ztr" to "Z-Θr". Unlike
     * getFunctionCommandString, it does not build the maps itself. Until some instance has called
     * getFunctions(), directly or through getFunctionCommandString on an empty map, every lookup
     * here returns null.
     */
    public String getFunctionDispString(String functionStr) {
        return getFunctionDispStringMap().get(functionStr);
    }
}
