package com.welneria.exec.remote.api.result;

import java.io.IOException;

/**
 * What a command run locally, over SSH or in a container gave back: its exit code (null when the
 * command could not report one) and the text it wrote to standard output and standard error.
 */
public class CommandResult {
    private final Integer exitCode;
    private final String output;
    private final String error;

    public CommandResult(Integer exitCode, String output, String error) {
        this.exitCode = exitCode;
        this.output = output;
        this.error = error;
    }

    public Integer getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    public String getError() {
        return error;
    }

    /**
     * Only an exit code of 0 counts as success; a missing exit code does not.
     */
    public boolean isSuccess() {
        return exitCode != null && exitCode == 0;
    }

    /**
     * Fails with the message, the exit code and what the command wrote to standard error (or,
     * when that is empty, to standard output).
     */
    public void assertSuccess(String message) throws IOException {
        if (!isSuccess()) {
            String details = error != null && !error.isBlank() ? error : output;
            throw new IOException(message + " (exit code " + exitCode + ")" + (details != null && !details.isBlank() ? ": " + details.trim() : ""));
        }
    }
}
