/*
 * Starts an external program for a session. On Windows with the use-cmd setting on, the joined
 * command is written to a temporary batch file and run. Unless Flags.isSandboxed is true, it runs
 * through starter and console executables from the bin directory. Otherwise the command runs
 * directly, and its output appears in a new ConsoleFrame registered with the main window. Every
 * failure path reports an error and returns null.
 */
package com.zendeno.frontend.console;

import com.sylanex.common.util.Flags;
import com.sylanex.common.util.TextUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.model.FilterSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.JOptionPane;

public class ProcessLauncher {
    public static Process start(String[] cmdarray, String[] envp, File workingDir, MainWindow frame) {
        FilterSettings settings = frame.getConsoleSettings();
        if (settings.isUseCmd() && Flags.isWindows()) {
            return startWithCmd(cmdarray, envp, workingDir, frame);
        } else {
            return startDirect(cmdarray, envp, workingDir, frame);
        }
    }

    /**
     * The "@ " prefix stops cmd from echoing the line. The file is deleted when the JVM exits.
     */
    public static String writeBatchFile(String arg) throws IOException {
        File batchFile = File.createTempFile("jpr", ".bat");
        FileOutputStream fos = new FileOutputStream(batchFile);
        PrintWriter pw = new PrintWriter(fos);
        pw.print("@ ");
        pw.println(arg);
        pw.close();
        fos.close();
        batchFile.deleteOnExit();
        return batchFile.getAbsolutePath();
    }

    /**
     * This is the only path that opens a console window, and it registers the process with the
     * main window.
     */
    private static Process startDirect(String[] cmdarray, String[] envp, File workingDir, MainWindow frame) {
        FilterSettings settings = frame.getConsoleSettings();
        Process proc = execProcess(workingDir, cmdarray, envp, frame);
        if (proc == null) {
            return null;
        }

        ConsoleFrame consoleFrame = new ConsoleFrame(frame.getSessionTitle(), proc, frame,
            settings.getMaxLines(), settings.getColumns(), settings.getRows());
        frame.setAttachedProcess(proc);
        frame.setSessionMonitor(consoleFrame);
        frame.refresh();

        // Arguments containing a space are quoted, so {"java", "-cp", "a b"} prints as java -cp "a
        // b", followed by a trailing space and a blank line.
        StringBuffer fullLine = new StringBuffer();
        if (workingDir != null) {
            fullLine.append("Working directory: ");
            fullLine.append(workingDir.toString());
            fullLine.append("\n");
        }
        fullLine.append("Executed call: ");
        for (String cmd : cmdarray) {
            boolean wrap = cmd.indexOf(' ') > -1;
            if (wrap) {
                fullLine.append('"');
            }
            fullLine.append(cmd);
            if (wrap) {
                fullLine.append('"');
            }
            fullLine.append(" ");
        }
        fullLine.append("\n\n");
        consoleFrame.appendOutput(fullLine.toString());
        return proc;
    }

    /**
     * No ConsoleFrame is created here, so this class never reads the process's streams.
     */
    private static Process startWithCmd(String[] cmdarray, String[] envp, File workingDir, MainWindow frame) {
        String[] cmdWithArgs;
        String command = TextUtil.join(cmdarray);
        try {
            // On Windows outside the sandbox, consolew.exe is run with console.exe and the batch
            // file path as its arguments. Otherwise the batch file itself is executed.
            if (Flags.isWindows() && !Flags.isSandboxed()) {
                File starter = new File(FrontendApplication.getInstance().getBinDir(), "consolew.exe");
                File console = new File(FrontendApplication.getInstance().getBinDir(), "console.exe");
                String argsFile = writeBatchFile(command);
                cmdWithArgs = new String[]{starter.toString(),
                                           console.toString(), argsFile};
            } else {
                String argsFile = writeBatchFile(command);
                cmdWithArgs = new String[]{argsFile};
            }
        } catch (IOException e) {
            GuiHelper.showMessage(frame.getParentComponent(), "Could not execute the " +
                "start command. The error message is:\n" +
                TextUtil.wrap(e.getMessage(), 150, "\t"), JOptionPane.ERROR_MESSAGE);
            return null;
        }

        Process proc = execProcess(workingDir, cmdWithArgs, envp, frame);
        if (proc == null) {
            return null;
        } else {
            frame.refresh();
            return proc;
        }
    }

    /**
     * The working directory is used only if it exists; otherwise the child inherits this process's
     * directory. On failure, the details go to stderr and a wrapped message goes to the user.
     */
    private static Process execProcess(File workingDir, String[] cmdarray, String[] envp, MainWindow frame) {
        Process proc;
        try {
            if (workingDir != null && workingDir.exists()) {
                proc = Runtime.getRuntime().exec(cmdarray, envp, workingDir);
            } else {
                proc = Runtime.getRuntime().exec(cmdarray, envp);
            }
        } catch (IOException e) {
            e.printStackTrace(System.err);
            if (workingDir != null) {
                System.err.println("startup: " + workingDir.toString());
            }
            for (String cmd : cmdarray) {
                System.err.print(cmd);
                System.err.print(" ");
            }
            System.err.println();
            GuiHelper.showMessage(frame.getParentComponent(), "The program could " +
                "not be started locally. The error message is:\n" +
                TextUtil.wrap(e.getMessage(), 150, "\t"), JOptionPane.ERROR_MESSAGE);
            return null;
        }
        return proc;
    }
}
