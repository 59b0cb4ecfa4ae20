/*
 * Starts the profiled process from the session's start command and runs the session's stop command
 * on request. Both commands pass through resolveWorkingDir, which takes the directory of the
 * executable named by the first token and uses it as the working directory. startProcess clears
 * the stopRequested flag and requestStop sets it. Only the first stop request after each start
 * runs the stop command, inside a wait dialog over the frontend window.
 */
package com.zendeno.frontend;

import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.process.ProcessFactory;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.SessionConfig2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessLauncher {

    /**
     * Matches a double-quoted token at the start of the string and captures the text between the
     * quotes. For example, "C:\Program Files\app\run.bat" -x captures C:\Program
     * Files\app\run.bat.
     */
    private static final Pattern QUOTED_PATH_PATTERN = Pattern.compile("^\"([^\"]+)\"");
    
    private FrontendContext frontendModel;
    
    /**
     * Set by requestStop and cleared by startProcess, so the stop command runs at most once per
     * start.
     */
    private boolean stopRequested = false;
    
    public ProcessLauncher(FrontendContext frontendModel) {
        super();
        this.frontendModel = frontendModel;
    }

    public Process startProcess(SessionConfig2 sessionConfig) {
        stopRequested = false;
        
        String command = sessionConfig.getStartCommand();
        // The directory is taken from the raw command string before it is split, so a quoted
        // executable path containing spaces still yields its directory.
        File workingDir = resolveWorkingDir(command);
        List<String> commandParts = new ArrayList<>();
        ListUtil.splitInto(commandParts, command);
        Process process = ProcessFactory.createProcess(commandParts.toArray(new String[0]), null, workingDir, frontendModel);
        return process;
    }

    public void requestStop() {
        // Repeated calls return at once until the next startProcess.
        if (stopRequested) return;
        
        stopRequested = true;
        
        // runStopCommand runs through WaitDialogs with a message-bundle label, parented to the
        // frontend window. The lambda returns null because it has no result.
        WaitDialogs.runWaitingQuietly(() -> {
            runStopCommand();
            return null;
        }, FrontendMessages.getMessage("executing.stop.command.label"), frontendModel.getWindow());
    }
    
    private void runStopCommand() {
        
        String command = frontendModel.getSessionConf().getStopCommand();
        File workingDir = resolveWorkingDir(command);
        
        try {
            Thread.sleep(300);

            String[] commandArray;
            // On Windows the whole command string becomes a single array element after wrapForCmd
            // and is not split into tokens.
            if (SystemEnvironment.isWindows()) {
                commandArray = new String[] { ProcessFactory.wrapForCmd(command) };
            }
            else {
                // run the command through /bin/sh
                List<String> commandParts = new ArrayList<>();
                // sh receives the first token as a script file and the remaining tokens as that
                // script's arguments.
                commandParts.add("/bin/sh");
                ListUtil.splitInto(commandParts, command);
                commandArray = commandParts.toArray(new String[0]);
            }
            
            Process process;
            // With no resolved directory, or one that does not exist, exec runs in the current
            // process's working directory.
            if (workingDir == null || !workingDir.exists()) {
                process = Runtime.getRuntime().exec(commandArray);
            }
            else {
                process = Runtime.getRuntime().exec(commandArray, null, workingDir);
            }
            // Blocks until the stop command exits; its exit code is not checked.
            process.waitFor();
        }
        catch (IOException e) {
            // An IOException from exec is shown to the user, with its message wrapped at 150
            // columns and indented by a tab.
            Dialogs.showMessage(frontendModel.getWindow(), FrontendMessages.getMessage("profiled.jvm.not.stopped.alert"), FrontendMessages.getMessage("profiled.jvm.not.stopped.message")
                + "\n" + ListUtil.wrapText(e.getMessage(), 150, "\t"), 0);
        }
        catch (InterruptedException e) {
        }
        
    }

    /**
     * Returns the directory part of the command's first token, or null if that token has no
     * File.separatorChar. Example: /opt/app/bin/start.sh -v gives /opt/app/bin, and start.sh alone
     * gives null. On Windows a path written with forward slashes also gives null.
     */
    private File resolveWorkingDir(String fullCommand) {
        String startCommand = fullCommand.trim();

        String cmd;
        Matcher matcher = QUOTED_PATH_PATTERN.matcher(startCommand);
        if (matcher.find()) {
            cmd = matcher.group(1);
        }
        else {
            // Unquoted, the token ends at the first space. An unclosed opening quote also lands
            // here and stays part of the token.
            if (startCommand.indexOf(' ') > -1) {
                cmd = startCommand.substring(0, startCommand.indexOf(' '));
            }
            else {
                cmd = startCommand;
            }
        }

        int fileSeparatorIndex = cmd.lastIndexOf(File.separatorChar);
        if (fileSeparatorIndex > -1) {
            return new File(cmd.substring(0, fileSeparatorIndex));
        }
        
        return null;
    }

}
