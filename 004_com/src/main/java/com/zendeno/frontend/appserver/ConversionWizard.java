/*
 * Lists the startup modes for a profiled application. Each constant pairs a localized label,
 * returned by toString, with an argument string. WAIT carries no argument.
 */
package com.zendeno.frontend.appserver;

import com.zendeno.frontend.FrontendMessages;

public enum ConversionWizard {
    /**
     * The label is looked up once, when the enum class is initialized, so the display text cannot
     * change while the program runs.
     */
    WAIT(FrontendMessages.getMessage("startup.mode.wait"), null),
    NOWAIT(FrontendMessages.getMessage("startup.mode.nowait"), "nowait"),
    OFFLINE(FrontendMessages.getMessage("startup.mode.offline"), "offline");

    private String label;
    private String argument;

    ConversionWizard(String label, String argument) {
        this.label = label;
        this.argument = argument;
    }

    public String getArgument() {
        return argument;
    }

    @Override
    public String toString() {
        return label;
    }
}
