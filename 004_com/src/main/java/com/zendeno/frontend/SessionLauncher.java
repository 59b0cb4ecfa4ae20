/*
 * Starts the monitored program from the session's start command and later runs its separate stop
 * command. launch splits the command into arguments and derives a working directory from the
 * executable's path, then passes both to ProcessLauncher. stop runs the stop command behind a
 * progress dialog. The stopRequested flag links the two: launch clears it, and the first stop call
 * sets it, so further stop calls do nothing until the next launch.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.TaskProgressDialog;
import com.welneria.framework.util.ArgumentSplitter;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.process.ProcessLauncher;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionLauncher {
    private static final Pattern QUOTED_PATH = Pattern.compile("^\"([^\"]+)\"");
    private MainWindow frame;
    /**
     * Set by the first stop() and cleared by each launch(), so the stop command runs at most once
     * per launch.
     */
    private boolean stopRequested = false;

    public SessionLauncher(MainWindow frame) {
        this.frame = frame;
    }

    public Process launch(SessionConfig config) {
        this.stopRequested = false;
        String command = config.getStartCommand();
        // For example, "/opt/app/bin/start.sh -d" runs in "/opt/app/bin", while a bare "start.sh"
        // yields null and ProcessLauncher gets no directory.
        File workingDir = this.extractDirectory(command);
        List tokens = new ArrayList();
        ArgumentSplitter.split(tokens, command);
        return ProcessLauncher.exec((String[])tokens.toArray(new String[0]), null, workingDir, this.frame);
    }

    public void stop() {
        if (this.stopRequested) {
            return;
        }
        this.stopRequested = true;
        TaskProgressDialog.runWithProgress(() -> {
            this.runStopCommand();
            return null;
        }, FrontendMessages.getMessage("executing.stop.command.label"), this.frame.getWindow());
    }

    private void runStopCommand() {
        // The stop command comes from the frame's current session configuration, not from the
        // config that was passed to launch.
        String command = this.frame.getSessionConf().getStopCommand();
        File workingDir = this.extractDirectory(command);
        try {
            Thread.sleep(300L);
            String[] commandTokens;
            if (PlatformDetector.isWindows()) {
                // On Windows the whole command goes to ProcessLauncher.toWindowsCommand as one
                // string instead of being split here.
                commandTokens = new String[]{ProcessLauncher.toWindowsCommand(command)};
            } else {
                List tokens = new ArrayList();
                // With /bin/sh first, the split command tokens follow it, so the command's first
                // token is what the shell is given to run.
                tokens.add("/bin/sh");
                ArgumentSplitter.split(tokens, command);
                commandTokens = (String[])tokens.toArray(new String[0]);
            }
            // The derived directory is used only when it is non-null and exists; otherwise
            // Runtime.exec starts the process in this JVM's current directory.
            Process p = workingDir != null && workingDir.exists() ? Runtime.getRuntime().exec(commandTokens, null, workingDir) : Runtime.getRuntime().exec(commandTokens);
            // Waiting here keeps the progress dialog open until the stop command has finished.
            p.waitFor();
        }
        catch (IOException e) {
            // A failure to start the stop command is reported to the user, with the exception text
            // wrapped at 150 columns.
            DialogUtil.showMessage(this.frame.getWindow(), FrontendMessages.getMessage("profiled.jvm.not.stopped.alert"), FrontendMessages.getMessage("profiled.jvm.not.stopped.message") + "\n" + ArgumentSplitter.wrap(e.getMessage(), 150, "\t"), 0);
        }
        catch (InterruptedException interruptedException) {
        }
    }

    // Directory of the executable, taken from a quoted path or the first space-separated token
    private File extractDirectory(String sessionConf) {
        int separatorIndex;
        String executableNameAndPath = sessionConf.trim();
        Matcher m = QUOTED_PATH.matcher(executableNameAndPath);
        // A leading quoted path wins, so spaces inside it survive: "\"/opt/my app/run.sh\" -x"
        // gives "/opt/my app/run.sh".
        if (m.find()) {
            executableNameAndPath = m.group(1);
        } else if (executableNameAndPath.indexOf(32) > -1) {
            executableNameAndPath = executableNameAndPath.substring(0, executableNameAndPath.indexOf(32));
        }
        // Only File.separatorChar is searched, so on Windows a path written with forward slashes
        // yields null. "/opt/my app/run.sh" gives "/opt/my app".
        if ((separatorIndex = executableNameAndPath.lastIndexOf(File.separatorChar)) > -1) {
            return new File(executableNameAndPath.substring(0, separatorIndex));
        }
        return null;
    }
}
