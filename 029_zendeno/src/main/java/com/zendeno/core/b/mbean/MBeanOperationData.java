/*
 * Reads the result of an MBean operation call from an optional block and exposes its error
 * message, stack trace and return value. Each getter passes straight through to the wrapped
 * OperationResult.
 */
package com.zendeno.core.b.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.mbean.comm.OperationResult;
import com.zendeno.core.data.ProfilingData;

import java.io.IOException;

public class MBeanOperationData extends ProfilingData {

    /**
     * Created eagerly, so the getters never hit a null field even when read found no data. In that
     * case they return whatever a fresh OperationResult holds.
     */
    private OperationResult operationResult = new OperationResult();

    @Override
    public void read(DataReader dataReader, int agentVersion) throws IOException {
        boolean hasData = dataReader.readBoolean();
        if (hasData) {
            // The result is only read after a true flag, and read is handed the same agentVersion
            // so the result can use the layout for that version.
            operationResult.read(dataReader, agentVersion);
        }
    }

    public String getErrorMessage() {
        return operationResult.getErrorMessage();
    }

    public String getStackTrace() {
        return operationResult.getStackTrace();
    }

    public Object getReturnValue() {
        return operationResult.getReturnValue();
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public String toString() {
        return "MBeanOperationData{" + "errorMessage=" + this.getErrorMessage() + ", stackTrace=" + this.getStackTrace() + ", returnValue=" + this.getReturnValue() + '}';
    }
}
