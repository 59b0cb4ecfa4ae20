package com.zendeno.core.model.comm.messages.inspection;

import com.zendeno.agent.scripts.HeapObjectGroupScript;
import com.zendeno.core.dump.grouping.GroupingType;

/**
 * Inspection parameters that always use CUSTOM_GROUPING_DUMP: the script that gives each object
 * of the data set its group, evaluated on the dump, and the name it is shown under.
 */
public class ScriptGroupInspection extends Inspection {
    private final HeapObjectGroupScript script;
    private final String scriptName;

    public ScriptGroupInspection(int setNumber, HeapObjectGroupScript script, String scriptName) {
        super(setNumber, GroupingType.CUSTOM_GROUPING_DUMP);
        this.script = script;
        this.scriptName = scriptName;
    }

    public HeapObjectGroupScript getScript() {
        return script;
    }

    public String getScriptName() {
        return scriptName;
    }
}
