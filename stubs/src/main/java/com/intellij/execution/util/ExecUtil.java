// Stand-in for the IDE's process running helpers, which only the IntelliJ IDEA host supplies.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutput;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.CompletableFuture;

public class ExecUtil {
    public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine) throws ExecutionException {
        ProcessBuilder builder = new ProcessBuilder(commandLine.getCommandLineList());
        if (commandLine.getParentEnvironmentType() == GeneralCommandLine.ParentEnvironmentType.NONE) {
            builder.environment().clear();
        }
        try {
            Process process = builder.start();
            CompletableFuture<String> stdout = CompletableFuture.supplyAsync(() -> read(process.getInputStream()));
            String stderr = read(process.getErrorStream());
            int exitCode = process.waitFor();
            return new ProcessOutput(stdout.join(), stderr, exitCode);
        } catch (IOException e) {
            throw new ExecutionException(e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExecutionException(e.getMessage());
        }
    }

    private static String read(java.io.InputStream in) {
        try (in) {
            return new String(in.readAllBytes(), Charset.defaultCharset());
        } catch (IOException e) {
            return "";
        }
    }
}
