/*
 * Runs an external command and returns its exit code with captured output, either as a direct
 * child process with a replaced native library path variable, or through NativeAttachHelper as the
 * user of a target process. attachAsUser uses the second path and falls back to launch when a
 * NumberFormatException escapes it. When the native start reports error code 1 or 5, file access
 * checks run first, so a more specific AttachException can replace the generic failure result.
 */
package com.zendeno.attach;

import com.zendeno.attach.hotspot.AttachException;
import com.welneria.framework.archive.ProcessOutputGobbler;
import com.zendeno.elevation.HelperService;
import com.zendeno.probe.SystemEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

class ProcessLauncher {
    /**
     * Immutable exit code plus the full stdout and stderr text of one finished command.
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

    static ProcessResult launch(List<String> args, String libPath) throws IOException {
        final ProcessBuilder pb = new ProcessBuilder(args);
        Map<String, String> environment = pb.environment();
        // Every existing variable whose name matches the library path variable, ignoring case, is
        // removed before the new value is put, so no differently cased duplicate stays in the
        // child environment.
        removeEnvIgnoreCase(environment, SystemEnvironment.getLibPathVariable());
        environment.put(SystemEnvironment.getLibPathVariable(), libPath);

        final Process cp = pb.start();
        StringBuffer out = new StringBuffer();
        // Both streams are drained on their own threads while waitFor blocks, so a child that
        // writes more than a pipe holds does not stall.
        new ProcessOutputGobbler(cp.getInputStream(), out, false).start();
        StringBuffer err = new StringBuffer();
        new ProcessOutputGobbler(cp.getErrorStream(), err, false).start();

        // Stays 1 when the wait is interrupted.
        int exitCode = 1;
        try {
            exitCode = cp.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return new ProcessResult(exitCode, out.toString(), err.toString());
    }

    private static void removeEnvIgnoreCase(Map<String, String> map, String key) {
        // Keys are gathered first and removed in a second loop, since removing from the map while
        // iterating its key set would throw ConcurrentModificationException.
        List<String> removeKeys = new ArrayList<String>();
        for (String k : map.keySet()) {
            if (k.equalsIgnoreCase(key)) {
                removeKeys.add(k);
            }
        }
        for (String k : removeKeys) {
            map.remove(k);
        }
    }

    static ProcessResult attachAsUser(int pid, List<String> args, String libPath) throws IOException, AttachException {
        try {
            final String cmdLine = joinArgs(args);
            HelperService.log("executing " + cmdLine);
            final NativeAttachHelper.StartAsUserResult suRes = NativeAttachHelper.startAsUser(pid, cmdLine);
            HelperService.log("result: " + suRes);
            if (suRes.errorCode != 0) {
                // Code 1 checks whether the target process can reach the native library directory
                // and the executable. Code 5 checks the helper's own process instead. Either check
                // throws AttachException when access is denied.
                if (suRes.errorCode == 1) {
                    checkDirAccess(pid, libPath);
                    checkExeAccess(pid, args, "The process " + pid);
                } else if (suRes.errorCode == 5) {
                    final int myPid = NativeAttachHelper.getPid();
                    checkExeAccess(myPid, args, "ZendeNo's attach helper service");
                }
                // The error code is shown in hex, so 26 becomes 1a.
                return new ProcessResult(1, suRes.stdout, "startAsUser failed: " + Long.toHexString(suRes.errorCode) + '\n' + suRes.stderr);
            }
            return new ProcessResult(0, suRes.stdout, suRes.stderr);
        } catch (NumberFormatException e) {
            // fall back to launching the process directly
            return launch(args, libPath);
        }
    }

    private static void checkDirAccess(int pid, String libPath) throws AttachException {
        // This takes the directory two levels above the library file, so a/b/c/lib.so gives a/b.
        final File libDir = new File(libPath).getParentFile().getParentFile();
        final String libPathS = libDir.getAbsolutePath();
        final long access2 = NativeAttachHelper.canAccessFile(pid, libPathS, 0xa0000000);
        HelperService.log("access native library dir: " + access2);
        if (access2 == 0) {
            throw new AttachException("The process " + pid + " cannot access " + libPathS);
        }
    }

    private static void checkExeAccess(int pid, List<String> args, String name) throws AttachException {
        String exeS = args.get(0);
        // The comparison is in lower case, so java gets .exe appended but JAVA.EXE is kept as it
        // is.
        if (!exeS.toLowerCase().endsWith(".exe")) {
            exeS += ".exe";
        }
        final long access = NativeAttachHelper.canAccessFile(pid, exeS, 0xa0000000);
        HelperService.log("access java.exe: " + access);
        if (access == 0) {
            throw new AttachException(name + " cannot access " + exeS);
        }
    }

    private static String joinArgs(List<String> args) {
        final StringBuilder sb = new StringBuilder();
        for (String arg : args) {
            if (sb.length() > 0) {
                sb.append(" ");
            }
            // Each argument is wrapped in double quotes, with one space between arguments, so
            // [java, -jar, my app.jar] becomes "java" "-jar" "my app.jar".
            sb.append("\"").append(arg).append("\"");
        }
        return sb.toString();
    }
}
