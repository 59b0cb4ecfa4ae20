/*
 * Reads the outcome of setting an MBean attribute from an optional block. It exposes only the
 * error message and stack trace, both taken from the wrapped AttributeSetter.
 */
package com.zendeno.core.b.mbean;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.mbean.comm.AttributeSetter;
import com.zendeno.core.data.ProfilingData;

import java.io.IOException;

public class MBeanSetAttributeData extends ProfilingData {

    /**
     * Created eagerly, so the getters work even when read found no data.
     */
    private AttributeSetter setAttributeResult = new AttributeSetter();

    @Override
    public void read(final DataReader dataReader, int agentVersion) throws IOException {
        final boolean hasData = dataReader.readBoolean();
        if (hasData) {
            // Filled in only when the preceding flag is true, and given the agentVersion to pick
            // its layout.
            setAttributeResult.readFrom(dataReader, agentVersion);
        }
    }

    public String getErrorMessage() {
        return setAttributeResult.getErrorMessage();
    }

    public String getStackTrace() {
        return setAttributeResult.getStackTrace();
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
        return "MBeanSetAttributeData{" + "errorMessage=" + this.getErrorMessage() + ", stackTrace=" + this.getStackTrace() + '}';
    }
}
