/*
 * Serializable request naming the profiling request to cancel; toCommand wraps that id in a
 * CancelCommand.
 */
package com.zendeno.integrations.protocol;

import com.zendeno.integrations.commands.CancelCommand;
import com.zendeno.integrations.commands.Command;

public class CancelRequest extends AbstractRequest {
    
    private static final long serialVersionUID = -3175996526318222786L;
    /**
     * Id of the profiling request to cancel, stored and passed to the command as given, null
     * included.
     */
    private String profilingRequestId;

    public CancelRequest(String profilingRequestId) {
        this.profilingRequestId = profilingRequestId;
    }

    public String getProfilingRequestId() {
        return profilingRequestId;
    }

    @Override
    public Command toCommand() {
        return new CancelCommand(getProfilingRequestId());
    }
}
