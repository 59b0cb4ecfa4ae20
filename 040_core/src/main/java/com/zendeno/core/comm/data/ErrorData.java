package com.zendeno.core.comm.data;

import com.zendeno.core.data.FailedData;

import java.io.File;

/**
 * The data of an UNRECOVERABLE_ERROR event: the message to show, the error behind it and the file
 * the failed session was read from.
 */
public class ErrorData extends FailedData {
    private final String message;

    public ErrorData(String message, Throwable error, File file) {
        super(error);
        this.message = message;
        this.file = file;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
