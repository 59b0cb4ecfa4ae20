package com.zendeno.agent.mbean.comm;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.util.DataUtil;

import java.io.IOException;

/**
 * Reply to an MBean operation: the error message and stack trace as RequestHandler writes them
 * (both null on success), then the return value.
 */
public class OperationResult {
    private String errorMessage;
    private String stackTrace;
    private Object returnValue;

    public void read(DataReader in, int version) throws IOException {
        errorMessage = DataUtil.readLargeString(in);
        stackTrace = DataUtil.readLargeString(in);
        returnValue = DataUtil.readValue(in);
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public Object getReturnValue() {
        return returnValue;
    }
}
