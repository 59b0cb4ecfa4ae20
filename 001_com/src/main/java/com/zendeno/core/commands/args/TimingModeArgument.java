package com.zendeno.core.commands.args;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.agent.probe.httpclient.ResponseTiming;

import java.io.IOException;

/**
 * The argument of the command that changes the HTTP client timing: whether the timing waits until
 * the response body is consumed.
 */
public class TimingModeArgument implements ProfileSerializable {
    private final ResponseTiming timing;

    public TimingModeArgument(ResponseTiming timing) {
        this.timing = timing;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        // Only sent to the agent, never read back.
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeBoolean(ResponseTiming.isBodyConsumed(timing));
    }
}
