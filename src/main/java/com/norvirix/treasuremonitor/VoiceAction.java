/*
 * Holds a recognized voice command code and an optional integer parameter;
 * VoiceController.identifyVoiceAction fills one in for the caller to dispatch on.
 */
package com.norvirix.treasuremonitor;

public class VoiceAction {
    /**
     * Returned when no phrase matches. VoiceController also uses -1 as the parameter when a number
     * or mode cannot be read.
     */
    public final static int INVALID_COMMAND = -1;
    public final static int SENSITIVITY = 0;
    public final static int VOLUME = 1;
    public final static int COMPLIMENT = 2;
    public final static int CRITICISM = 3;
    public final static int READ_CONFIGURATIONS = 4;
    public final static int WRITE_CONFIGURATIONS = 5;
    public final static int DETECTION_MODE = 6;
    public final static int CONNECT = 7;
    public final static int AUTOSENSITIVITY = 8;
    public final static int THRESHOLD_ADJUSTMENT = 9;
    public final static int HELP_EQUIPMENT = 10;
    public final static int LOCATION = 11;

    public void setCommand(int command) {
        this.command = command;
    }

    public void setParameter(int parameter) {
        this.parameter = parameter;
    }

    public int getCommand() {
        return command;
    }

    public int getParameter() {
        return parameter;
    }

    /**
     * Both default to 0 until set, so a command stored without a parameter reads back as 0.
     */
    private int command;
    private int parameter;
}
