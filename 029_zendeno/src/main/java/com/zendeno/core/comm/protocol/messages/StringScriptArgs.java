package com.zendeno.core.comm.protocol.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.messages.LongBooleanPair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One batch of objects for the live string script of a custom grouping: each target by class id
 * (flag set) or by index. Only the first batch carries the script, its name and its arguments; the
 * agent keeps them for the later batches, which are made with the no-argument constructor. Writes
 * the target count and the targets, then a flag telling whether the script follows. Only write is
 * supported.
 */
public class StringScriptArgs implements ProfileSerializable {
    /**
     * The agent's error text is shown as it is reported.
     */
    private static final ErrorFormatter AGENT_TEXT = error -> error;

    private final List<LongBooleanPair> targets = new ArrayList<>();
    private String script;
    private String scriptName;
    private String args;

    public StringScriptArgs(String script, String scriptName, String args) {
        this.script = script;
        this.scriptName = scriptName;
        this.args = args;
    }

    public StringScriptArgs() {
    }

    public void addTarget(long id, boolean isClass) {
        targets.add(new LongBooleanPair(id, isClass));
    }

    public ErrorFormatter getErrorFormatter() {
        return AGENT_TEXT;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeInt(targets.size());
        for (LongBooleanPair target : targets) {
            target.write(out, version);
        }
        out.writeBoolean(script != null);
        if (script != null) {
            out.writeString(script);
            out.writeString(scriptName);
            out.writeString(args);
        }
    }

    public interface ErrorFormatter {
        String format(String error);
    }
}
