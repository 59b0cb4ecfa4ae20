/*
 * Starts a session's application from its start command, and runs its stop command in the
 * background behind a progress dialog. Both commands are split into arguments, and the directory
 * of the command's first word, when it has one, serves as the working directory. The stopping flag
 * is set by stop and cleared only by launch, so repeated stop requests do nothing until the next
 * launch.
 */
package com.zendeno.frontend;

import com.app.core.Grammar;
import com.app.core.PlatformInfo;
import com.app.ui.ProgressDialog2;
import com.zendeno.frontend.classpath.SessionConfig2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.oro.text.perl.Perl5Util;

public class ProcessLauncher
{
    /**
     * Regex helper whose last match supplies the group read in toWorkingDirectory.
     */
    private Perl5Util perl = new Perl5Util();
    private FrontendWindow application;
    private boolean stopping = false;

    /**
     *
     * @param a the main application window
     */
    public ProcessLauncher(FrontendWindow a)
    {
        this.application = a;
    }

    /**
     *
     * @param config the session configuration
     * @return the started process
     */
    public Process launch(SessionConfig2 config)
    {
        // Clearing the flag here re-enables stop for the newly started process.
        stopping = false;
        String startCommand = config.getStartCommand();
        // The working directory comes from the unsplit command, while the argument array comes
        // from splitting it with Grammar.splitArguments.
        File dir = toWorkingDirectory(startCommand);
        List<String> argList = new ArrayList<String>();
        Grammar.splitArguments(argList, startCommand);
        return com.zendeno.frontend.terminal.ProcessLauncher.startProcess((String[]) argList.toArray(
                new String[argList.size()]), null, dir, application);
    }

    /**
     * Execute the stop command of the session while showing a progress dialog.
     */
    public void stop()
    {
        // The flag stays set after the stop command finishes, so later calls return at once until
        // launch clears it.
        if (stopping) {
            // A stop is already in progress
            return;
        }
        stopping = true;
        // Command and directory are read on the calling thread and captured as finals for the
        // runnable.
        final String stopCommand = application.getSession().getStopCommand();
        final File workingDir = toWorkingDirectory(stopCommand);

        Runnable r = new Runnable() {
                    public void run()
                    {
                        try {
                            // Short delay before the stop command is invoked
                            Thread.sleep(300);
                            String[] args;
                            // On Windows the stop command is written to a batch file, and that
                            // file's path is the only argument. Elsewhere /bin/sh is placed before
                            // the split arguments, so stop.sh now becomes /bin/sh stop.sh now.
                            if (PlatformInfo.isWindows()) {
                                args = new String[1];
                                args[0] = com.zendeno
                                        .frontend.terminal.ProcessLauncher
                                        .writeBatchFile(stopCommand);
                            } else {
                                List<String> argList = new ArrayList<String>();
                                argList.add("/bin/sh");
                                Grammar.splitArguments(argList, stopCommand);
                                args = (String[]) argList.toArray(new String[argList.size()]);
                            }
                            Process p;
                            // The working directory is used only if one was found and it exists;
                            // otherwise the process inherits the current directory.
                            if (workingDir != null && workingDir.exists()) {
                                p = Runtime.getRuntime().exec(args, null, workingDir);
                            } else {
                                p = Runtime.getRuntime().exec(args);
                            }
                            // Waits for the stop process to end, so the runnable does not return
                            // before it has finished.
                            p.waitFor();
                        } catch (IOException e) {
                            // An exec failure is reported in an error dialog over the main frame,
                            // with the exception message included.
                            FrontendApplication.showMessage(application.getFrame(),
                                    new StringBuffer()
                                    .append(
                                            "Could not execute the stop command. The error message is:\n")
                                    .append(Grammar.wrapText(e.getMessage(), 150,
                                            "\t")).toString(), JOptionPane.ERROR_MESSAGE);
                        } catch (InterruptedException e) {
                        }
                    }
                };
        ProgressDialog2 pd = new ProgressDialog2(application.getFrame(),
                "Stopping application", false, "Executing stop command ...", null,
                true, null, r);
        pd.setVisible(true);
    }

    /**
     *
     * @param command The start or stop command
     * @return the directory of the command's executable, or null
     */
    private File toWorkingDirectory(String command)
    {
        // A null command throws here. The first word is the text inside a leading pair of double
        // quotes; failing that, the text up to the first space; failing that, the whole command.
        command = command.trim();
        String firstWord;
        if (perl.match("/^\"([^\"]+)\"/",
                command)) {
            firstWord = perl.group(1);
        } else {
            if (command.indexOf(' ') > -1) {
                firstWord = command.substring(0, command.indexOf(' '));
            } else {
                firstWord = command;
            }
        }
        // Everything before the last platform separator is the directory: /opt/app/bin/stop.sh now
        // gives /opt/app/bin, and "C:\Apps\stop.bat" -q gives C:\Apps on Windows. A word with no
        // separator yields null.
        int pos = firstWord.lastIndexOf(File.separatorChar);
        if (pos > -1) {
            return new File(firstWord.substring(0, pos));
        } else {
            return null;
        }
    }
}
