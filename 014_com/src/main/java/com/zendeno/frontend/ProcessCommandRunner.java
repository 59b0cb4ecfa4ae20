/*
 * Runs the session's user-defined start and stop commands for a session frame. runStartCommand
 * tokenizes the start command and launches it through ProcessStarter. stopProcess runs the stop
 * command once per start, inside a progress dialog. Both derive a working directory from the
 * directory part of the command's executable path.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.util.StringUtils;
import com.zendeno.frontend.process.ProcessStarter;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.SessionConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessCommandRunner {
    private static final Pattern QUOTED_COMMAND_PATTERN = Pattern.compile("^\"([^\"]+)\"");

    private SessionFrame owner;
    /**
     * Set by stopProcess and cleared by runStartCommand, so repeated stop requests after one start
     * run the stop command only once.
     */
    private boolean stopRequested = false;

    public ProcessCommandRunner(SessionFrame owner) {
        this.owner = owner;
    }

    public Process runStartCommand(SessionConfig sessionConf) {
        stopRequested = false;
        String startCommand = sessionConf.getStartCommand();
        File workDir = extractWorkingDirectory(startCommand);
        List<String> commandTokens = new ArrayList<>();
        StringUtils.addTokens(commandTokens, startCommand);
        // workDir is null when the command's executable has no directory part.
        return ProcessStarter.start(commandTokens.toArray(new String[commandTokens.size()]), null, workDir, owner);
    }

    public void stopProcess() {
        if (stopRequested)
            return;
        stopRequested = true;

        ProgressDialogs.runWithProgress(() -> {
            executeStopCommand();
            return null;
        }, "Executing stop command ...", owner.getWindow());
    }

    private void executeStopCommand() {
        String stopCommand = owner.getSessionConf().getStopCommand();
        File workDir = extractWorkingDirectory(stopCommand);
        try {
            // Waits 300 ms before building and running the stop command. An interrupt during this
            // wait, or while waiting for the stop process, ends the method silently.
            Thread.sleep(300);
            String[] stopCommandTokens;
            // On Solaris the whole command is passed as one wrapped token; elsewhere it is
            // tokenized and prefixed with /bin/sh.
            if (PlatformUtils.current.isSolaris())
                stopCommandTokens = new String[] { ProcessStarter.wrapCommand(stopCommand) };
            else {
                List<String> commandTokens = new ArrayList<>();
                commandTokens.add("/bin/sh");
                StringUtils.addTokens(commandTokens, stopCommand);
                stopCommandTokens = commandTokens.toArray(new String[commandTokens.size()]);
            }

            Process stopProcess;
            // The derived directory is used only when it exists; otherwise the stop command runs
            // in the current process's working directory.
            if (workDir != null && workDir.exists())
                stopProcess = Runtime.getRuntime().exec(stopCommandTokens, null, workDir);
            else
                stopProcess = Runtime.getRuntime().exec(stopCommandTokens);
            // Blocks the progress-dialog task until the stop command has finished.
            stopProcess.waitFor();
        } catch (IOException e) {
            IconLoader.showMessage(owner.getWindow(), "Profiled JVM could not be stopped",
                    "Could not execute the stop command. The error message is:\n" + StringUtils.wrapWithIndent(e.getMessage(), 150, "\t"), 0);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    /**
     * Takes the executable, which is either the text inside a leading double-quoted part or
     * everything before the first space, then cuts it at the last separator. With '/' as
     * separator, "\"/opt/app/bin/start.sh\" -x" gives /opt/app/bin, "/opt/run.sh a" gives /opt,
     * and "run.sh" gives null.
     */
    private File extractWorkingDirectory(String command) {
        String actualCommand = command.trim();
        Matcher matcher = QUOTED_COMMAND_PATTERN.matcher(actualCommand);
        if (matcher.find())
            actualCommand = matcher.group(1);
        else if (actualCommand.indexOf(' ') > -1)
            actualCommand = actualCommand.substring(0, actualCommand.indexOf(' '));

        int slashIndex = actualCommand.lastIndexOf(File.separatorChar);
        if (slashIndex > -1) {
            String workDirName = actualCommand.substring(0, slashIndex);
            return new File(workDirName);
        } else
            return null;
    }
}
