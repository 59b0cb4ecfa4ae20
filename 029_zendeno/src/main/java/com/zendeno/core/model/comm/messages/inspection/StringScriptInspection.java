package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.core.dump.grouping.GroupingType;

/**
 * Inspection parameters that always use CUSTOM_GROUPING_LIVE: the script text that gives each
 * object of the data set its group, evaluated in the live JVM, its name and its arguments.
 */
public class StringScriptInspection extends Inspection {
    private final String script;
    private final String scriptName;
    private final String args;

    public StringScriptInspection(int setNumber, String script, String scriptName, String args) {
        super(setNumber, GroupingType.CUSTOM_GROUPING_LIVE);
        this.script = script;
        this.scriptName = scriptName;
        this.args = args;
    }

    public String getScript() {
        return script;
    }

    public String getScriptName() {
        return scriptName;
    }

    public String getArgs() {
        return args;
    }
}
