/*
 * Starts the helper processes used for attaching. execute runs a command with the platform
 * library-path variable replaced by the given path and captures its stdout and stderr.
 * attachProcess, given a numeric pid, asks NativeAttachHelper to start the quoted command as that
 * process's user; on a failure code it probes file access to raise a specific
 * AttachUnsupportedException. A non-numeric pid falls back to execute. ProcessResult carries the
 * exit code and the captured text.
 */
package com.zendeno.attach;

import com.welneria.framework.io.StreamGobbler;
import com.zendeno.attach.vm.api.AttachUnsupportedException;
import com.zendeno.elevation.HelperService;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProcessExecutor {
    static ProcessResult execute(List<String> arguments, String libPath) throws IOException {
        ProcessBuilder pb = new ProcessBuilder(arguments);
        Map<String, String> environment = pb.environment();
        // Every case variant of the variable is removed first, so the child sees one entry holding
        // only libPath; the inherited value is not kept.
        removeEnvIgnoreCase(environment, PlatformUtils.getLibPathVariable());
        environment.put(PlatformUtils.getLibPathVariable(), libPath);

        Process p = pb.start();
        // Both buffers are filled by separate gobbler threads.
        StringBuffer outBuffer = new StringBuffer(), errorBuffer = new StringBuffer();
        new StreamGobbler(p.getInputStream(), outBuffer, false).start();
        new StreamGobbler(p.getErrorStream(), errorBuffer, false).start();

        // Stays 1 if the wait is interrupted, so the result reads as failure.
        int returnCode = 1;
        try {
            returnCode = p.waitFor();
        } catch (InterruptedException e) {
            //noinspection CallToPrintStackTrace
            e.printStackTrace();
        }

        return new ProcessResult(returnCode, outBuffer.toString(), errorBuffer.toString());
    }

    private static void removeEnvIgnoreCase(Map<String, String> map, String key) {
        List<String> toRemove = new ArrayList<String>();
        for (String k : map.keySet()) {
            if (k.toLowerCase().equals(key.toLowerCase())) toRemove.add(k);
        }
        for (String k : toRemove) {
            map.remove(k);
        }
    }

    static ProcessResult attachProcess(String pid, List<String> arguments, String nativeBinDir) throws IOException, AttachUnsupportedException {
        try {
            int n = Integer.parseInt(pid);
            String joined = joinArgs(arguments);
            HelperService.log("executing " + joined);
            long result = NativeAttachHelper.startAsUser(n, joined);
            HelperService.log("result: " + result);

            // Code 1 checks the target process's access to the native dir and java.exe; code 5
            // checks the helper service's access to java.exe. Each check throws if access is
            // denied, otherwise a generic failure follows: 1234 gives "startAsUser failed: 4d2".
            if (result != 0) {
                String msg;
                if (result == 1) {
                    checkNativeDirAccess(n, nativeBinDir);
                    checkJavaExeAccess(n, arguments, "The process " + n);
                } else if (result == 5) {
                    checkJavaExeAccess(NativeAttachHelper.getHelperServicePid(), arguments, "ZendeNo's attach helper service");
                }
                msg = "startAsUser failed: " + Long.toHexString(result);
                return new ProcessResult(1, "", msg);
            }

            return new ProcessResult(0, "", "");
        } catch (NumberFormatException nfe) {
            return execute(arguments, nativeBinDir);
        }
    }

    private static void checkNativeDirAccess(int n, String nativeBinDir) throws AttachUnsupportedException {
        // Goes two levels up, for example /a/b/c gives /a; a check result of 0 means no access.
        nativeBinDir = new File(nativeBinDir).getParentFile().getParentFile().getAbsolutePath();
        long result = NativeAttachHelper.checkAccess(n, nativeBinDir, 0xa0000000);
        HelperService.log("access native library dir: " + result);
        if (result == 0) {
            throw new AttachUnsupportedException("The process " + n + " cannot access " + nativeBinDir);
        }
    }

    private static void checkJavaExeAccess(int n, List<String> arguments, String reason) throws AttachUnsupportedException {
        String javaExe = arguments.get(0);
        // For example, .../bin/java becomes .../bin/java.exe.
        if (!javaExe.toLowerCase().endsWith(".exe")) javaExe += ".exe";
        long result = NativeAttachHelper.checkAccess(n, javaExe, 0xa0000000);
        HelperService.log("access java.exe: " + result);
        if (result == 0) {
            throw new AttachUnsupportedException(reason + " cannot access " + javaExe);
        }
    }

    /**
     * Each argument is wrapped in double quotes and separated by spaces: [a, b c] gives "a" "b c".
     */
    private static String joinArgs(List<String> arguments) {
        StringBuilder sb = new StringBuilder();
        for (String argument : arguments) {
            if (sb.length() > 0) sb.append(" ");
            sb.append("\"").append(argument).append("\"");
        }
        return sb.toString();
    }

    public static class ProcessResult {
        private int exitCode;
        private String output, error;

        public ProcessResult(int exitCode, String output, String error) {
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
}
