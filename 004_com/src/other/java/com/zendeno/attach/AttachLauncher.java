/*
 * Runs an attach command either through a native helper that starts it for a target process id or
 * as an ordinary child process, and returns the exit code and captured output as a ProcessResult.
 * attachByPid chooses the path by whether the pid is numeric. On a native failure it checks file
 * access so that a bare error code can become a clearer AttachNotSupportedException.
 */
package com.zendeno.attach;

import com.welneria.framework.io.StreamCollector;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.elevation.HelperService;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class AttachLauncher {

    /**
     * The library path variable is removed under any spelling and then set to libPathEnv, so the
     * child sees only one spelling. Each output stream is collected by its own StreamCollector,
     * and if the wait is interrupted the exit code stays 1.
     */
    static ProcessResult runProcess(List<String> p, String libPathEnv) throws IOException {
        ProcessBuilder b = new ProcessBuilder(p);
        Map<String, String> env = b.environment();
        removeEnvIgnoreCase(env, PlatformDetector.getLibPathEnvVar());
        env.put(PlatformDetector.getLibPathEnvVar(), libPathEnv);
        Process p_ = b.start();
        StringBuffer stdOut = new StringBuffer();
        StreamCollector sc = new StreamCollector(p_.getInputStream(), stdOut, false);
        sc.start();
        StringBuffer stdErr = new StringBuffer();
        sc = new StreamCollector(p_.getErrorStream(), stdErr, false);
        sc.start();
        int result = 1;
        try {
            result = p_.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new ProcessResult(result, stdOut.toString(), stdErr.toString());
    }

    /**
     * Keys are gathered first and removed afterwards, because removing entries while iterating
     * keySet would break the iteration.
     */
    private static void removeEnvIgnoreCase(Map<String, String> env, String envVar) {
        List<String> toRemove = new ArrayList<String>();
        for (String key : env.keySet()) {
            if (key.toLowerCase().equals(envVar.toLowerCase())) {
                toRemove.add(key);
            }
        }
        for (String key : toRemove) {
            env.remove(key);
        }
    }

    static ProcessResult attachByPid(String pid, List<String> attachCmd, String libPathEnv) throws IOException, AttachNotSupportedException {
        try {
            // A non-numeric pid jumps to the catch below and runs the command locally with the
            // given library path.
            int processId = Integer.parseInt(pid);
            String args = quoteArgs(attachCmd);
            HelperService.logMessage("executing " + args);
            long res = NativeAttachHelper.startAttach(processId, args);
            HelperService.logMessage("result: " + res);
            // Result 1 checks that the target process can reach the native library dir and the
            // java executable; result 5 checks the helper service's own access to the executable.
            // A failed check throws. Otherwise any non-zero result is returned as exit 1 with the
            // code in hex, so 255 gives startAsUser failed: ff.
            if (res != 0) {
                if (res == 1) {
                    checkNativeDirAccess(processId, libPathEnv);
                    checkJavaExeAccess(processId, attachCmd, "The process " + processId);
                } else if (res == 5) {
                    checkJavaExeAccess(NativeAttachHelper.getPid(), attachCmd, "ZendeNo's attach helper service");
                }
                return new ProcessResult(1, "", "startAsUser failed: " + Long.toHexString(res));
            } else {
                return new ProcessResult(0, "", "");
            }
        } catch (NumberFormatException e) {
            return runProcess(attachCmd, libPathEnv);
        }
    }

    private static void checkNativeDirAccess(int processId, String libPathEnv) throws AttachNotSupportedException {
        String nativeLib = libPathEnv;
        // The dir checked is two levels above libPathEnv: C:\z\bin\w64 gives C:\z.
        nativeLib = new File(nativeLib).getParentFile().getParentFile().getAbsolutePath();
        long res = NativeAttachHelper.canAccessFile(processId, nativeLib, 0xA0000000);
        HelperService.logMessage("access native library dir: " + res);
        if (res == 0) {
            throw new AttachNotSupportedException("The process " + processId + " cannot access " + nativeLib);
        }
    }

    private static void checkJavaExeAccess(int processId, List<String> attachCmd, String message) throws AttachNotSupportedException {
        String java = attachCmd.get(0);
        // The first command element is the executable, and .exe is appended unless it is already
        // there in any case, so C:\jre\bin\java becomes C:\jre\bin\java.exe. A zero answer counts
        // as no access.
        if (!java.toLowerCase().endsWith(".exe")) {
            java += ".exe";
        }
        long res = NativeAttachHelper.canAccessFile(processId, java, 0xA0000000);
        HelperService.logMessage("access java.exe: " + res);
        if (res == 0) {
            throw new AttachNotSupportedException(message + " cannot access " + java);
        }
    }

    /**
     * Wraps every element in double quotes and joins them with spaces: java, -jar and a b.jar give
     * "java" "-jar" "a b.jar".
     */
    private static String quoteArgs(List<String> attachCmd) {
        StringBuilder args = new StringBuilder();
        for (String s : attachCmd) {
            if (args.length() > 0) {
                args.append(" ");
            }
            args.append("\"").append(s).append("\"");
        }
        return args.toString();
    }

    /**
     * Immutable exit code and captured output of one run.
     */
    public static class ProcessResult {
        private final int exitCode;
        private final String stdout;
        private final String stderr;

        public ProcessResult(int exitCode, String stdout, String stderr) {
            this.exitCode = exitCode;
            this.stdout = stdout;
            this.stderr = stderr;
        }

        public int getExitCode() {
            return exitCode;
        }

        public String getStdout() {
            return stdout;
        }

        public String getStderr() {
            return stderr;
        }
    }
}
