/*
 * Starts the profiling agent inside a selected local JVM that is not yet profiled, in GUI or
 * offline mode. main parses the command line into the EnableOptionParser and then calls
 * enableAgent. enableAgent selects the JVM, warns about class sharing, determines the mode and
 * attaches the agent either with a listening port or with an option string naming a config file
 * and one of its sessions. The parsed fields decide which console questions are asked; a port or
 * config path given on the command line replaces its prompt. enableAgent calls exit() after the
 * attach, after any of its caught errors or after a cancel.
 */
package com.zendeno.frontend;

import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.core.comm.internal.RetryingSocketConnection;
import com.zendeno.frontend.attach.JvmAttachTarget;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EnableApplication extends JvmSelectingFrontend {
    /**
     * Built with this application and filled by parseWithParser in main before enableAgent reads
     * any of its fields.
     */
    private EnableOptionParser options = new EnableOptionParser(this);

    @Override
    protected void printUsage() {
        System.out.println("Usage: jpenable [options]");
        System.out.println();
        System.out.println("jpenable starts the profiling agent in a selected local JVM, so you can connect");
        System.out.println("to it from a different computer. If the ZendeNo GUI is running locally, you");
        System.out.println("can attach directly from the ZendeNo GUI instead of running this executable.");
        System.out.println();
        System.out.println("* if no argument is given, jpenable attempts to discover local JVMs that");
        System.out.println("  are not being profiled yet and asks for all required input on the command ");
        System.out.println("  line.");
        System.out.println("* with the following arguments you can partially or completely supply all");
        System.out.println("  user input on the command line:");
        System.out.println();
        System.out.println("  -d  --pid=PID      The PID of the JVM that should be profiled");
        System.out.println("  -n  --noinput      Do not ask for user input under any circumstances");
        System.out.println();
        System.out.println("  GUI mode: (default)");
        System.out.println("  -g  --gui          The ZendeNo GUI will be used to attach to the JVM");
        System.out.println("  -p  --port=nnnnn   The port no which the profiling agent should listen for a");
        System.out.println("                     connection from the ZendeNo GUI");
        System.out.println();
        System.out.println("  Offline mode:");
        System.out.println("  -o  --offline      The JVM will be profiled in offline mode");
        System.out.println("  -c  --config=PATH  Path to the config file that holds the profiling settings");
        System.out.println("  -i  --id=ID        ID of the session in the config file. Not required, if");
        System.out.println("                     the config file holds only a single session.");
        System.out.println();
        System.out.println("Note that the JVM has to be running as the same user as jpenable, otherwise");
        System.out.println("ZendeNo cannot connect to it.");
        if (Util.isWindows()) {
            System.out.println("An exception are Windows services running under the local system account if you");
            System.out.println("list them interactively with jpenable.");
        }
        System.out.println();
        System.exit(0);
    }

    private void enableAgent() throws UserCanceledException {
        start();
        try {
            // selectJvm receives the pid option, which may be null; a null target skips attaching
            // and falls through to exit().
            JvmAttachTarget target = selectJvm(ProfilingFilter.UNPROFILED, options.pid);
            if (target != null) {
                if (target.isSharingEnabled()) {
                    console.println("DANGER! The selected JVM is a client JVM that uses class sharing.");
                    console.println("Under some circumstances, a bug in the JVM can cause the JVM to crash in attach mode.");
                    console.println("To avoid this problem, start the JVM with the VM parameters -server or -Xshare:off");
                    // With noInput set, the warning is printed and attaching proceeds; otherwise
                    // any answer other than the first, "Proceed", leads to exit().
                    if (!options.noInput && console.askOption("Do you wish to proceed with attaching anyway?", new String[] {"Proceed", "Cancel"}, new String[] {"p", "c"}, 1) != 0) {
                        exit();
                    }
                }

                EnableMode enableMode = selectMode();
                switch (enableMode) {
                    case GUI:
                        enableGuiMode(target);
                        break;
                    case OFFLINE:
                        enableOfflineMode(target);
                        break;
                }
            }
        } catch (AgentInitializationException e) {
            console.println("ERROR: The agent could not be initialized: " + e.getMessage());
        } catch (AgentLoadException e) {
            console.println("ERROR: The agent could not be loaded: " + e.getMessage());
        } catch (AttachNotSupportedException e) {
            console.println("ERROR: Attaching is not supported: " + e.getMessage());
            e.printStackTrace();
        } catch (UserCanceledException e) {
            // fall through
        } catch (IOException e) {
            // Only IOException goes to fail; the three attach exceptions print a message, a cancel
            // prints nothing, and all of them continue to the exit() call below.
            fail(e);
        }
        exit();
    }

    private EnableMode selectMode() throws UserCanceledException {
        EnableMode enableMode;
        // The mode question appears only when neither mode flag was given and input is allowed;
        // answer 0 means GUI and any other answer means offline. If both flags are given, offline
        // wins, and noInput without a mode flag defaults to GUI.
        if (!options.gui && !options.offline && !options.noInput) {
            // ask for the profile mode
            int enableOption = console.askOption("Please select the profiling mode:", new String[] {"GUI mode (attach with ZendeNo GUI)", "Offline mode (use config file to set profiling settings)"}, null, 0, false, true);
            enableMode = (enableOption == 0) ? EnableMode.GUI : EnableMode.OFFLINE;
        } else {
            if (options.offline) {
                enableMode = EnableMode.OFFLINE;
            } else {
                // default to gui if not set explicitly
                enableMode = EnableMode.GUI;
            }
        }
        return enableMode;
    }

    private void enableGuiMode(JvmAttachTarget target) throws UserCanceledException, IOException, AgentInitializationException, AgentLoadException, AttachNotSupportedException {
        int port = askPort();
        // GUI mode passes the chosen port and an empty option string, while offline mode passes
        // port 0 and a non-empty option string.
        target.attachAgentWithOptions(port, "");
        console.println("You can now use the ZendeNo GUI to connect on port " + port);
    }

    /**
     * A port from the command line is returned as is, without the range check below. Otherwise the
     * prompt defaults to a port from findFreePort and repeats until the answer parses to a value
     * from 1 to 65535. A non-numeric answer leaves port at its previous value, which is always out
     * of range whenever the loop repeats, so the error message is shown.
     */
    private int askPort() throws UserCanceledException {
        if (options.port != null) {
            return options.port;
        }

        String defaultValue = String.valueOf(RetryingSocketConnection.findFreePort());
        int port = 0;
        while (true) {
            try {
                port = Integer.parseInt(console.askString("Please enter a profiling port", defaultValue));
            } catch (NumberFormatException e) {
                // try again
            }

            if (port < 1 || port > 65535) {
                console.println("Invalid input. The port must be a number between 1 and 65535");
            } else {
                return port;
            }
        }
    }

    private void enableOfflineMode(JvmAttachTarget target) throws UserCanceledException, IOException, AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        ConfigSelection configSelection = askConfigSession();
        StringBuilder options = new StringBuilder();
        // For id "s1" and path "/tmp/c.xml", the string becomes "offline,id=s1,config=/tmp/c.xml";
        // the id is whatever askConfigSession chose.
        options.append("offline,id=").append(configSelection.id).append(",config=");
        if (Util.isWindows()) {
            // On Windows, the short path name is used when FolderInfo can produce one; any
            // throwable falls back to the full path.
            try {
                options.append(FolderInfo.getShortPathName(configSelection.path));
            } catch (Throwable t) {
                options.append(configSelection.path);
            }
        } else {
            options.append(configSelection.path);
        }
        target.attachAgentWithOptions(0, options.toString());
        console.println("You can now use the jpcontroller utility to start recording.");
    }

    /**
     * Asks for a config path, loads it and picks a session id, repeating the question only when
     * the file does not exist and input is allowed. An id option that names a session in the file
     * wins. If that id is not found, the choice falls back to the session count, so a file with
     * one session still uses that session. With several sessions, the user picks from their names
     * unless noInput is set, in which case a hint about --id is printed.
     */
    private ConfigSelection askConfigSession() throws UserCanceledException {
        String id = null;
        String configPath = null;
        do {
            configPath = askConfigPath();
            File file = new File(configPath);
            if (!file.exists()) {
                console.println("The specified file does not exist.");
                configPath = null;
            } else {
                ConfigStore store = null;
                try {
                    // load the config file
                    store = ConfigStore.loadDetached(file);
                } catch (Exception e) {
                    console.println("The specified file does not seem to be a ZendeNo config file.");
                    continue;
                }
                List sessions = store.getSessions();
                if (options.id != null) {
                    // check that the specified id exists
                    if (store.findSessionById(options.id) != null) {
                        id = options.id;
                        break;
                    } else {
                        console.println("The session with ID " + options.id + " does not exist in the specified config file.");
                    }
                }

                // Reached when no id option was given or it named no session in this file.
                int sessionCount = sessions.size();
                if (sessionCount == 0) {
                    console.println("The specified config file does not contain any sessions.");
                } else if (sessionCount == 1) {
                    console.println("Using the single session in the config file.");
                    id = ((Session) sessions.get(0)).getId();
                    break;
                } else if (options.noInput) {
                    console.println("Please specify the --id argument with a correct session ID.");
                    break;
                } else {
                    // build up the displays
                    List labels = new ArrayList();
                    // labels and ids are filled in the same order, so the index the user picks
                    // among the labels also selects the matching entry in ids.
                    List ids = new ArrayList();
                    for (Iterator iterator = sessions.iterator(); iterator.hasNext();) {
                        Session sessionConfig2 = (Session) iterator.next();
                        String name = sessionConfig2.getName();
                        labels.add(name);
                        ids.add(sessionConfig2.getId());
                    }

                    // ask for the selected ID
                    int selectedIndex = console.askOption("Please choose the session ID",
                            (String[]) labels.toArray(new String[labels.size()]),
                            (String[]) ids.toArray(new String[ids.size()]),
                            -1, false, true);
                    id = (String) ids.get(selectedIndex);
                    break;
                }
            }
        } while (configPath == null && !options.noInput);

        // With noInput set, a missing config file ends the process here instead of prompting
        // again.
        if (configPath == null && options.noInput) {
            exit();
        }

        return new ConfigSelection(configPath, id);
    }

    /**
     * A config option is returned directly; otherwise an explanation is printed before the prompt,
     * whose default answer is empty.
     */
    private String askConfigPath() throws UserCanceledException {
        if (options.config != null) {
            return options.config;
        }
        console.more("Profiling settings are supplied by a ZendeNo config file. You can export a session configuration by invoking Session->Export Session Settings from ZendeNo's main menu.");
        console.println();
        return console.askString("Please enter the path to the ZendeNo config file", "");
    }

    /**
     * Any throwable from parsing or enabling is printed and ends the process with status -1.
     */
    public static void main(String[] args) throws UserCanceledException {
        final EnableApplication application = new EnableApplication();

        try {
            application.parseWithParser(args, application.options);
            application.enableAgent();
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(-1);
        }
    }

    /**
     * How the agent is started in the selected JVM: for a connection from the GUI or with the
     * settings of a config file.
     */
    private enum EnableMode {
        GUI,
        OFFLINE
    }

    /**
     * The config file and the id of the session in it that offline mode starts the agent with.
     */
    private static class ConfigSelection {
        /**
         * The path as entered or given by the config option; enableOfflineMode converts it to a
         * Windows short path only while building the option string.
         */
        final String path;
        final String id;

        ConfigSelection(String path, String id) {
            this.path = path;
            this.id = id;
        }
    }
}
