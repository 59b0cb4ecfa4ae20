/*
 * Reads the result of an MBean operation call from an agent reply into an OperationResult and
 * exposes its error message, stack trace and return value.
 */
package com.zendeno.core.mbeandata;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.mbean.comm.OperationResult;
import com.zendeno.core.snapshot.ProfilingData;

import java.io.IOException;

public class MBeanOperationData extends ProfilingData {
    /**
     * Created up front so the getters have an object to ask even when no response was read; they
     * then report a fresh OperationResult's state.
     */
    private OperationResult result = new OperationResult();

    @Override
    public void readData(AgentEvent in, int subMode) throws IOException {
        boolean response = in.readBoolean();
        // The result is read only when the leading flag says a response follows.
        if (response) {
            this.result.read(in, subMode);
        }

    }

    public String getErrorMessage() {
        return this.result.getErrorMessage();
    }

    public String getStackTrace() {
        return this.result.getStackTrace();
    }

    public Object getReturnValue() {
        return this.result.getReturnValue();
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
        return "MBeanOperationData{errorMessage=" + this.getErrorMessage() + ", stackTrace=" + this.getStackTrace() + ", returnValue=" + this.getReturnValue() + "}";
    }
}
