/*
 * Starts a session's command in one of two ways. Directly, its output is shown in a new
 * ConsoleFrame. On Windows with the native-console option, it runs through two helper executables
 * and a temporary batch file, and no console frame is created. Both paths go through execProcess,
 * which runs the command with or without a working directory and, on failure, shows an error
 * dialog and returns null. Callers treat null as a failed start, and ctx.processStarted is called
 * only after a process has started.
 */
package com.zendeno.frontend.console;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.Messages2;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.SessionConfig2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

public class ProcessLauncher {

    /**
     * Launches a new command via {@link Runtime#exec}.
     */
    public static Process launch(String[] args, String[] probeEnvironment, File workingDirectory, FrontendContext ctx) {
        SessionConfig2 params = ctx.getSessionConf();
        if (params.isNativeConsole() && SystemEnvironment.isWindows()) {
            return launchViaConsole(args, probeEnvironment, workingDirectory, ctx);
        } else {
            return launchDirect(args, probeEnvironment, workingDirectory, ctx);
        }
    }

    /**
     * Writes the command line after "@ " so the batch file does not echo it, and schedules the
     * file for deletion at JVM exit. Returns the file's absolute path.
     */
    public static String createBatchFile(String cmdLine) throws IOException {
        File batFile = File.createTempFile("jpr", ".bat");
        FileOutputStream os = new FileOutputStream(batFile);
        PrintWriter pw = new PrintWriter(os);
        pw.print("@ ");
        pw.println(cmdLine);
        pw.close();
        os.close();
        batFile.deleteOnExit();
        return batFile.getAbsolutePath();
    }

    private static Process launchDirect(String[] args, String[] probeEnvironment, File workingDirectory, FrontendContext ctx) {
        SessionConfig2 params = ctx.getSessionConf();
        Process process = execProcess(workingDirectory, args, probeEnvironment, ctx);
        if (process == null) {
            return null;
        }

        // The frame is registered with the context before processStarted is called.
        ConsoleFrame commandFrame = new ConsoleFrame(ctx.getSessionName(), process, ctx, params.getConsoleBufferSize(), params.getConsoleColumns(), params.getConsoleRows());
        ctx.setProcess(process);
        ctx.setConsoleFrame(commandFrame);
        ctx.processStarted();

        // The console opens with the working directory, if one is given, and the command line.
        // Each argument containing a space is wrapped in double quotes; for example, java and "my
        // app" show as: java "my app".
        StringBuilder infoBuffer = new StringBuilder();
        if (workingDirectory != null) {
            infoBuffer.append("Working directory: ");
            infoBuffer.append(workingDirectory.toString());
            infoBuffer.append("\n");
        }

        infoBuffer.append("Executed call: ");
        for (String s : args) {
            final boolean spaceInCommand = s.indexOf(' ') > -1;

            if (spaceInCommand) {
                infoBuffer.append('"');
            }

            infoBuffer.append(s);

            if (spaceInCommand) {
                infoBuffer.append('"');
            }

            infoBuffer.append(" ");
        }
        // Two breaks end the header, leaving a blank line before the process's output.
        infoBuffer.append("\n\n");
        commandFrame.appendOutput(infoBuffer.toString());
        return process;
    }

    private static Process launchViaConsole(String[] args, String[] probeEnvironment, File workingDirectory, FrontendContext ctx) {
        // The arguments are quoted and joined into the single command line written to the batch
        // file.
        String str = ListUtil.quoteAndJoin(args);
        String[] array;
        try {
            if (SystemEnvironment.isWindows()) {
                // Runs consolew.exe with console.exe and the batch file's path as its arguments,
                // both executables taken from the platform bin directory.
                array = new String[] { new File(ProfilerPaths.getPlatformBinDir(false), "consolew.exe").toString(), new File(ProfilerPaths.getPlatformBinDir(false), "console.exe").toString(), createBatchFile(str) };
            } else {
                array = new String[] { createBatchFile(str) };
            }
        } catch (IOException ex) {
            Dialogs.showMessage(ctx.getFrame(), Messages2.getString("error.starting.profiling.session.alert"), Messages2.getString("error.start.command.message") + "\n"
                    + ListUtil.wrap(ex.getMessage(), 150, "\t"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        Process process = execProcess(workingDirectory, array, probeEnvironment, ctx);
        if (process == null) {
            return null;
        }
        ctx.processStarted();
        return process;
    }

    public static Process execProcess(File workingDirectory, String[] cmd, String[] probeEnvironment, FrontendContext ctx) {
        try {
            // A null or nonexistent directory falls back to the current process's working
            // directory.
            if (workingDirectory == null || !workingDirectory.exists()) {
                return Runtime.getRuntime().exec(cmd, probeEnvironment);
            } else {
                return Runtime.getRuntime().exec(cmd, probeEnvironment, workingDirectory);
            }
        } catch (java.io.IOException ex) {
            // Logs the stack trace, the directory and the command to stderr before the dialog. A
            // null ctx passes null as the dialog's parent.
            ex.printStackTrace(System.err);
            if (workingDirectory != null) {
                System.err.println("startup: " + workingDirectory.toString());
            }
            for (String s : cmd) {
                System.err.print(s);
                System.err.print(" ");
            }
            System.err.println();
            Dialogs.showMessage(ctx != null ? ctx.getFrame() : null, Messages2.getString("error.starting.profiling.session.alert"),
                    Messages2.getString("error.launch.session.alert") + "\n" + ListUtil.wrap(ex.getMessage(), 150, "\t"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

}
