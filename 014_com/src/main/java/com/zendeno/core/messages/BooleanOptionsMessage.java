/*
 * Carries a set of include flags to the agent and writes them as a fixed run of booleans after the
 * base message header. Five flags come from the constructor. The summary, threads, classes and
 * arrays flags start at their defaults and can be changed with chainable setters before writeTo
 * runs. Reading is not supported, so the message is only ever written out.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.BaseAgentMessage;

import java.io.IOException;

public class BooleanOptionsMessage extends BaseAgentMessage {

    private boolean includeStacks;
    private boolean includeLocals;
    private boolean includeFields;
    private boolean includeStatics;
    private boolean includeWeak;
    /**
     * Defaults to true, unlike the other three flags that have setters, so a message built without
     * setIncludeSummary still asks for the summary.
     */
    private boolean includeSummary = true;
    private boolean includeThreads = false;
    private boolean includeClasses = false;
    private boolean includeArrays = false;


    public BooleanOptionsMessage(boolean includeStacks, boolean includeLocals, boolean includeFields, boolean includeStatics, boolean includeWeak) {
        this.includeStacks = includeStacks;
        this.includeLocals = includeLocals;
        this.includeFields = includeFields;
        this.includeWeak = includeWeak;
        this.includeStatics = includeStatics;
    }

    @Override
    public void readFrom(AgentDataInput input, int z) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(AgentDataOutput output, int compressedSampleListVersion) throws IOException {
        // The base header comes first, and the booleans after it are read by position, so the
        // order of these writes is the wire format and must stay as it is.
        super.writeTo(output, compressedSampleListVersion);
        // Two false values are always written before the flags; no field drives them.
        output.writeBoolean(false);
        output.writeBoolean(false);
        output.writeBoolean(includeStacks);
        output.writeBoolean(includeSummary);
        output.writeBoolean(includeThreads);
        output.writeBoolean(includeClasses);
        output.writeBoolean(includeArrays);
        output.writeBoolean(includeStatics);
        output.writeBoolean(includeLocals);
        output.writeBoolean(includeFields);
        output.writeBoolean(includeWeak);
    }

    /**
     * Each setter returns this so calls chain, e.g. new
     * BooleanOptionsMessage(...).setIncludeThreads(true).setIncludeArrays(true).
     */
    public BooleanOptionsMessage setIncludeSummary(boolean includeSummary) {
        this.includeSummary = includeSummary;
        return this;
    }

    public BooleanOptionsMessage setIncludeThreads(boolean includeThreads) {
        this.includeThreads = includeThreads;
        return this;
    }

    public BooleanOptionsMessage setIncludeClasses(boolean includeClasses) {
        this.includeClasses = includeClasses;
        return this;
    }

    public BooleanOptionsMessage setIncludeArrays(boolean includeArrays) {
        this.includeArrays = includeArrays;
        return this;
    }
}
