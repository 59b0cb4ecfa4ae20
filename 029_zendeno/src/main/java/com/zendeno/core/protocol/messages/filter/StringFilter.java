package com.zendeno.core.protocol.messages.filter;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.protocol.messages.FilterType;

import java.io.IOException;

/**
 * Lets the agent compare the string value of the path ends with the text; the match options tell
 * whether case is ignored.
 */
public class StringFilter extends ResultSink {
    private final String value;
    private final FilterType filterType;
    private final boolean ignoreCase;

    public StringFilter(String value, FilterType filterType, boolean ignoreCase) {
        this.value = value;
        this.filterType = filterType;
        this.ignoreCase = ignoreCase;
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        super.write(out, version);
        out.writeUTF(value);
        out.writeInt(filterType.getOperator());
        out.writeBoolean(ignoreCase);
    }
}
