// Stand-in for the IDE's captured process output, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.process;

import java.util.Arrays;
import java.util.List;

public class ProcessOutput {
    private final String stdout;
    private final String stderr;
    private final int exitCode;

    public ProcessOutput(String stdout, String stderr, int exitCode) {
        this.stdout = stdout;
        this.stderr = stderr;
        this.exitCode = exitCode;
    }

    public String getStdout() {
        return stdout;
    }

    public String getStderr() {
        return stderr;
    }

    public int getExitCode() {
        return exitCode;
    }

    public List<String> getStderrLines() {
        return stderr.isEmpty() ? List.of() : Arrays.asList(stderr.split("\\r?\\n"));
    }
}
