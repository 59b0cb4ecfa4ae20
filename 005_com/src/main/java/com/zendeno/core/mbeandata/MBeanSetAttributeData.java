/*
 * Reads the outcome of an MBean attribute write from an agent reply into an AttributeSetter and
 * exposes its error message and stack trace.
 */
package com.zendeno.core.mbeandata;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.mbean.comm.AttributeSetter;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.IOException;

public class MBeanSetAttributeData extends ProfilingData {
    /**
     * Created eagerly so the getters always have an object to ask; without a response they report
     * a fresh AttributeSetter's state.
     */
    private AttributeSetter result = new AttributeSetter();

    @Override
    public void readData(AgentEvent in, int subMode) throws IOException {
        boolean response = in.readBoolean();
        // Nothing past the leading flag is read when it is false.
        if (response) {
            this.result.readFrom(in, subMode);
        }

    }

    public String getErrorMessage() {
        return this.result.getErrorMessage();
    }

    public String getStackTrace() {
        return this.result.getStackTrace();
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public String toString() {
        return "MBeanSetAttributeData{errorMessage=" + this.getErrorMessage() + ", stackTrace=" + this.getStackTrace() + "}";
    }
}
