package com.zendeno.attach;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.platform.PlatformDetector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs an attach helper JVM and collects its exit code and output. A helper for a VM of another
 * session is started as the user of that VM's process on Windows.
 */
public class ProcessRunner {

    public static class Result {
        private final int exitCode;
        private final String output;
        private final String error;

        public Result(int exitCode, String output, String error) {
            this.exitCode = exitCode;
            this.output = output;
            this.error = error;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getOutput() {
            return output;
        }

        public String getError() {
            return error;
        }
    }

    /**
     * Starts the command with nativePath as the only entry of the library path variable and waits
     * until it has ended and both output streams are read; an interrupted wait counts as exit code
     * 1.
     */
    public static Result run(List<String> commandLine, String nativePath) throws IOException {
        ProcessBuilder processBuilder = new ProcessBuilder(commandLine);
        Map<String, String> environment = processBuilder.environment();
        String libPathVariable = PlatformDetector.getLibPathEnvVar();
        List<String> sameNames = new ArrayList<>();
        for (String name : environment.keySet()) {
            if (name.equalsIgnoreCase(libPathVariable)) {
                sameNames.add(name);
            }
        }
        for (String name : sameNames) {
            environment.remove(name);
        }
        environment.put(libPathVariable, nativePath);

        Process process = processBuilder.start();
        process.getOutputStream().close();
        StreamReader output = new StreamReader(process.getInputStream());
        StreamReader error = new StreamReader(process.getErrorStream());
        output.start();
        error.start();
        int exitCode = 1;
        try {
            exitCode = process.waitFor();
            output.join();
            error.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new Result(exitCode, output.getText(), error.getText());
    }

    /**
     * On Windows the helper is started as the user of process pid by the native attach helper;
     * elsewhere it is started like {@link #run(List, String)}.
     */
    public static Result run(int pid, List<String> commandLine, String nativePath) throws IOException {
        if (!AgentEnvironment.isWindows()) {
            return run(commandLine, nativePath);
        }
        NativeAttachHelper.StartAsUserResult result = NativeAttachHelper.startAsUser(pid, joinArgs(commandLine));
        String output = result.stdout != null ? result.stdout : "";
        String error = result.stderr != null ? result.stderr : "";
        if (result.errorCode != 0) {
            return new Result(1, output, "startAsUser failed: " + Long.toHexString(result.errorCode) + " " + error);
        }
        return new Result(0, output, error);
    }

    /**
     * A process id that is not numeric names no process to take the user from, so the command is
     * then started like {@link #run(List, String)}.
     */
    public static Result run(String pid, List<String> commandLine, String nativePath) throws IOException {
        int numericPid;
        try {
            numericPid = Integer.parseInt(pid);
        } catch (NumberFormatException e) {
            return run(commandLine, nativePath);
        }
        return run(numericPid, commandLine, nativePath);
    }

    /**
     * Quotes every argument, for example a and b c give "a" "b c".
     */
    private static String joinArgs(List<String> arguments) {
        StringBuilder commandLine = new StringBuilder();
        for (String argument : arguments) {
            if (commandLine.length() > 0) {
                commandLine.append(' ');
            }
            commandLine.append('"').append(argument).append('"');
        }
        return commandLine.toString();
    }

    private static class StreamReader extends Thread {
        private final InputStream in;
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        StreamReader(InputStream in) {
            this.in = in;
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            try {
                int count;
                while ((count = in.read(buffer)) != -1) {
                    synchronized (bytes) {
                        bytes.write(buffer, 0, count);
                    }
                }
            } catch (IOException ignored) {
                // the process ended; what was read so far is kept
            }
        }

        String getText() {
            synchronized (bytes) {
                return bytes.toString();
            }
        }
    }
}
