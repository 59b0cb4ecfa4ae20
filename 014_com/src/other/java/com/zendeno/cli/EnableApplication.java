/*
 * Command-line tool that loads the profiling agent into a local JVM, either by asking the user or
 * through machine-readable options that print XML to standard output. execute picks one of four
 * paths from the parsed options: an XML listing of JVMs, starting the agent on a free port for a
 * given VM id, writing a heap dump for a given VM id, or the interactive flow. The interactive
 * flow chooses a JVM and a mode, then either a port (GUI mode) or a config session (offline mode).
 * The XML paths share writeAttachHeader or reportError, and both emit one attach element whose
 * attributes carry the result or the failure. Every step reads the values that
 * EnableOptions.parse2 stored in options2.
 */
package com.zendeno.cli;

import cmdline.args.parser.Option;
import com.welneria.framework.util.PortFinder;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.attach.Win32Helper;
import com.zendeno.attach.vm.exceptions.AgentInitException;
import com.zendeno.attach.vm.exceptions.AgentLoadException;
import com.zendeno.attach.vm.exceptions.AttachUnsupportedException;
import com.zendeno.cli.exceptions.CliUsageException;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EnableApplication extends JvmAttachCli {
    /**
     * XML attribute names used in the attach and jvms output. The writers below spell the same
     * strings as literals, so renaming one here must be mirrored there.
     */
    public static final String ATTR_JAVA_HOME = "myJavaHome";
    public static final String ATTR_EXCEPTION_CLASS = "exceptionClass";
    public static final String ATTR_EXCEPTION_MESSAGE = "exceptionMessage";
    public static final String ATTR_USER_NAME = "userName";
    public static final String ATTR_PORT = "port";
    public static final String ATTR_FILE_NAME = "fileName";
    public static final String ATTR_FILE_LENGTH = "fileLength";
    public static final String ATTR_VM_FOUND = "vmFound";
    private static final String ATTACH_TAG = "attach";
    /**
     * Holds the parsed command-line values. createHandler hands this instance to the base class
     * for parsing, and every step of execute reads from it.
     */
    private EnableOptions options2 = new EnableOptions();

    @Override
    protected void printHelp() {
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
        System.out.println("  -d  --pid=<PID>     The PID of the JVM that should be profiled");
        System.out.println("  -n  --noinput       Do not ask for user input under any circumstances");
        System.out.println("  -h  --help          Show this help");
        System.out.println("      --options=<OPT> Debugging options passed to the agent");
        System.out.println();
        System.out.println("  GUI mode: (default)");
        System.out.println("  -g  --gui           The ZendeNo GUI will be used to attach to the JVM");
        System.out.println("  -p  --port=<nnnnn>  The port on which the profiling agent should listen for");
        System.out.println("                      a connection from the ZendeNo GUI");
        System.out.println();
        System.out.println("  Offline mode:");
        System.out.println("  -o  --offline       The JVM will be profiled in offline mode");
        System.out.println("  -c  --config=<PATH> Path to the config file with the profiling settings");
        System.out.println("  -i  --id=<ID>       ID of the session in the config file. Not required, if");
        System.out.println("                      the config file holds only a single session.");
        System.out.println();
        System.out.println("Note that the JVM has to be running as the same user as jpenable, otherwise");
        System.out.println("ZendeNo cannot connect to it.");
        if (PlatformUtils.current.isWindows()) {
            System.out.println("An exception are Windows services running under the local system account if you");
            System.out.println("list them interactively with jpenable.");
        }
        System.out.println();
        exitSuccessfully();
    }

    @Override
    protected String getUsage() {
        return "jpenable";
    }

    @Override
    protected CliApplication.HelpAwareOptions createHandler() {
        return this.options2;
    }

    @Override
    protected void execute() throws CliUsageException {
        initialize();

        // Stays 0 unless one of the agent errors below is caught. A CliUsageException also leaves
        // it at 0.
        int exitCode = 0;
        // Declared outside the try so the catch blocks can pass the selected JVM to
        // warnDifferentUser. It is still null if selection failed or one of the XML paths ran.
        JvmDescriptor jvm = null;
        try {
            // The machine-readable options are tested in a fixed order. If several are given, only
            // the first of --attach-list, --attach-ui and --attach-hprof-ui takes effect.
            if (this.options2.listAttach) {
                listJvms2();
            } else if (this.options2.attachUi != null) {
                startAgentOnPort();
            } else if (this.options2.attachHprofUi != null) {
                dumpHeap();
            } else {
                // Interactive path: only unprofiled JVMs are offered, and a --pid value is handed
                // to selectJvm to preselect one.
                jvm = selectJvm(JvmFilter.UNPROFILED, this.options2.pid);
                if (jvm != null) {
                    if (jvm.isClassDataSharing()) {
                        ConsoleHelper.printLine((Object) "DANGER! The selected JVM is a client JVM that uses class sharing.");
                        ConsoleHelper.printLine((Object) "Under some circumstances, a bug in the JVM can cause the JVM to crash in attach mode.");
                        ConsoleHelper.printLine((Object) "To avoid this problem, start the JVM with the VM parameters -server or -Xshare:off");
                        // The default choice is index 1 (Cancel), so any answer other than Proceed
                        // stops here. With --noinput the prompt is skipped and attaching goes
                        // ahead.
                        if (!this.options2.noInput && ConsoleHelper.chooseOption("Do you wish to proceed with attaching anyway?", new String[]{"Proceed", "Cancel"}, new String[]{"p", "c"}, 1) != 0) {
                            exitSuccessfully();
                        }
                    }

                    AttachMode mode = selectMode();
                    switch (mode) {
                        case GUI:
                            attachGui(jvm);
                            break;
                        case OFFLINE:
                            attachOffline(jvm);
                    }
                }
            }
        } catch (AgentInitException ex) {
            ConsoleHelper.printLine((Object) ("ERROR: The agent could not be initialized: " + ex.getMessage()));
            warnDifferentUser(jvm);
            exitCode = 1;
        } catch (AgentLoadException ex) {
            ConsoleHelper.printLine((Object) ("ERROR: The agent could not be loaded: " + ex.getMessage()));
            warnDifferentUser(jvm);
            exitCode = 1;
        } catch (AttachUnsupportedException ex) {
            ConsoleHelper.printLine((Object) ("ERROR: Attaching is not supported: " + ex.getMessage()));
            warnDifferentUser(jvm);
            exitCode = 1;
        } catch (CliUsageException ignored) {
        } catch (Throwable ex) {
            failWith(ex);
        }

        exit(exitCode);
    }

    private void dumpHeap() {
        // The option is an Integer, so the id matched against getId is its decimal string; for
        // example 4711 becomes "4711".
        String vmId = this.options2.attachHprofUi.toString();
        try {
            // If no VM matches, these keep their initial values, so the reply reports vmFound
            // false and fileLength -1.
            String dumpPath = "";
            long dumpLength = -1L;

            JvmDescriptor jvm = findVmById(vmId);
            if (jvm != null) {
                // the temp file only reserves a unique name, the dump is written next to it
                File file = createDumpFile();
                // For example, a reserved jpdump123.tmp gives jpdump123.tmp.hprof in the same
                // directory. createTempFile uses the .tmp suffix when it is passed null.
                File hprofFile = new File(file.getParentFile(), file.getName() + ".hprof");
                try {
                    jvm.dumpHeap(hprofFile.getAbsolutePath(), this.options2.attachHprofAll);
                } finally {
                    // Deleting the placeholder in finally removes it whether or not the dump
                    // succeeds.
                    file.delete();
                }

                // A missing dump and an empty dump both become IOExceptions, which reach
                // reportError through the outer catch. An empty file is deleted first, so no
                // zero-length dump is left behind.
                if (!hprofFile.isFile()) {
                    throw new IOException("hprof file does not exist");
                }
                if (hprofFile.length() == 0L) {
                    hprofFile.delete();
                    throw new IOException("hprof file is empty");
                }

                dumpPath = hprofFile.getAbsolutePath();
                dumpLength = hprofFile.length();
                // On non-Windows hosts, a non-empty --attach-hprof-user is made owner of the dump
                // via chown. waitFor blocks until chown ends, so the reply is written only after
                // the ownership change.
                if (!PlatformUtils.current.isWindows() && this.options2.attachHprofUser != null && this.options2.attachHprofUser.length() > 0) {
                    Runtime.getRuntime().exec(new String[]{"chown", this.options2.attachHprofUser, dumpPath}).waitFor();
                }
            }

            try {
                // The reply is one attach element: vmFound from the header, plus fileName and
                // fileLength.
                XMLStreamWriter writer = writeAttachHeader(jvm);
                writer.writeAttribute("fileName", dumpPath);
                writer.writeAttribute("fileLength", String.valueOf(dumpLength));
                writer.writeEndDocument();
                writer.close();

                exit(0);
            } catch (XMLStreamException ignored) {
            }
        } catch (Throwable ex) {
            reportError(ex, vmId);
        }
    }

    /**
     * Reserves a unique placeholder name. It tries /var/tmp, then /tmp, then the agent temp
     * directory, and finally the JVM default temp directory. Each step runs only when the previous
     * one threw IOException, and an exception from the last step reaches the caller.
     */
    private static File createDumpFile() throws IOException {
        File file;

        try {
            file = File.createTempFile("jpdump", null, new File("/var/tmp"));
        } catch (IOException ex) {
            try {
                file = File.createTempFile("jpdump", null, new File("/tmp"));
            } catch (IOException ex2) {
                try {
                    file = File.createTempFile("jpdump", null, AgentEnvironment.getTempDir());
                } catch (IOException ex3) {
                    file = File.createTempFile("jpdump", null);
                }
            }
        }

        // Also marks the placeholder for removal when the JVM exits, in addition to the caller's
        // explicit delete.
        file.deleteOnExit();
        return file;
    }

    /**
     * Handles --attach-ui: finds the VM by id, loads the agent on a port chosen by PortFinder, and
     * reports that port as XML.
     */
    private void startAgentOnPort() {
        String vmId = this.options2.attachUi.toString();
        try {
            // Stays 0 in the reply when no VM has the id, alongside vmFound false.
            int port = 0;
            JvmDescriptor jvm = findVmById(vmId);
            if (jvm != null) {
                port = PortFinder.findFreePort();
                jvm.loadNativeAgentWithOptions(port, this.options2.optionsText);
            }

            try {
                XMLStreamWriter writer = writeAttachHeader(jvm);
                writer.writeAttribute("port", String.valueOf(port));
                writer.writeEndDocument();
                writer.close();

                exit(0);
            } catch (XMLStreamException ignored) {
            }
        } catch (Throwable ex) {
            reportError(ex, vmId);
        }
    }

    /**
     * Writes the XML declaration, a newline and an empty attach element carrying vmFound, then
     * returns the open writer. Because StAX attributes follow the last start element, callers can
     * still add attributes before calling writeEndDocument and close.
     */
    private static XMLStreamWriter writeAttachHeader(JvmDescriptor jvm) throws XMLStreamException {
        XMLOutputFactory factory = XMLOutputFactory.newInstance();
        XMLStreamWriter writer = factory.createXMLStreamWriter(System.out, "UTF-8");
        writer.writeStartDocument();
        writer.writeCharacters("\n");
        writer.writeEmptyElement("attach");
        writer.writeAttribute("vmFound", String.valueOf(jvm != null));
        return writer;
    }

    /**
     * Scans the current JVM list and compares ids by string equality. It returns the first match,
     * or null if none matches; errors from listing propagate.
     */
    private JvmDescriptor findVmById(String id) throws AgentInitException, IOException, AgentLoadException, AttachUnsupportedException {
        for (JvmDescriptor jvmDescriptor : listJvms()) {
            if (jvmDescriptor.getId().equals(id)) {
                return jvmDescriptor;
            }
        }

        return null;
    }

    /**
     * Writes an attach element naming the exception class and message. A userName attribute is
     * added only when findOwnerUser returns a non-empty owner for the VM id.
     */
    private void reportError(Throwable e, String vmId) {
        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(System.out, "UTF-8");
            writer.writeStartDocument();
            writer.writeCharacters("\n");
            writer.writeEmptyElement("attach");
            writer.writeAttribute("exceptionClass", e.getClass().getName());
            writer.writeAttribute("exceptionMessage", e.getMessage());
            String owner = findOwnerUser(vmId);
            if (owner != null && !owner.isEmpty()) {
                writer.writeAttribute("userName", owner);
            }

            writer.writeEndDocument();
            writer.close();
            exit(0);
        } catch (XMLStreamException ignored) {
        }

        exit(1);
    }

    /**
     * Handles --attach-list. It writes a jvms root carrying this process's java.home, then the
     * PerfDataInfo block, then one child per JVM, each written by the descriptor itself.
     */
    private void listJvms2() {
        // The list is fetched before the writer is opened, so the XMLStreamException handler below
        // does not cover it.
        List jvms = listJvms();

        try {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter writer = factory.createXMLStreamWriter(System.out, "UTF-8");
            writer.writeStartDocument();
            writer.writeCharacters("\n");
            writer.writeStartElement("jvms");
            writer.writeAttribute("myJavaHome", System.getProperty("java.home"));
            (new PerfDataInfo()).refresh().writeXml(writer);
            writer.writeCharacters("\n");

            for (JvmDescriptor descriptor : (List<JvmDescriptor>) jvms) {
                descriptor.writeXml(writer);
            }

            writer.writeEndElement();
            writer.writeEndDocument();
            writer.close();
        } catch (XMLStreamException ex) {
            failWith(ex);
        }

    }

    /**
     * Prompts only when none of --gui, --offline and --noinput was given. Otherwise --offline
     * selects offline mode and every other case falls to GUI mode.
     */
    private AttachMode selectMode() throws CliUsageException {
        AttachMode mode;
        if (!this.options2.gui && !this.options2.offline && !this.options2.noInput) {
            String[] modes = new String[]{"GUI mode (attach with ZendeNo GUI)", "Offline mode (use config file to set profiling settings)"};
            // Index 0 is the default, so accepting the default chooses GUI mode; any other index
            // means offline mode.
            int index = ConsoleHelper.chooseOption("Please select the profiling mode:", modes, null, 0, false, true);
            if (index == 0) {
                mode = AttachMode.GUI;
            } else {
                mode = AttachMode.OFFLINE;
            }
        } else if (this.options2.offline) {
            mode = AttachMode.OFFLINE;
        } else {
            mode = AttachMode.GUI;
        }

        return mode;
    }

    /**
     * The --options text is passed to the agent unchanged, together with the chosen port.
     */
    private void attachGui(JvmDescriptor jvm) throws CliUsageException, IOException, AgentInitException, AgentLoadException, AttachUnsupportedException {
        int port = askPort();
        jvm.loadNativeAgentWithOptions(port, this.options2.optionsText);
        ConsoleHelper.printLine((Object) ("You can now use the ZendeNo GUI to connect on port " + port));
    }

    /**
     * An explicit --port is returned without range checking. Otherwise the user is asked until a
     * value in 1..65535 is entered, with a free port from PortFinder as the default answer.
     */
    private int askPort() throws CliUsageException {
        if (this.options2.port != null) {
            return this.options2.port;
        } else {
            String defaultPort = String.valueOf(PortFinder.findFreePort());

            int port;
            do {
                // Reset on every round, so an unparseable answer reaches the range check as 0 and
                // prints the error message.
                port = 0;

                try {
                    port = Integer.parseInt(ConsoleHelper.readInput("Please enter a profiling port", defaultPort));
                } catch (NumberFormatException ignored) {
                }

                if (port < 1 || port > '\uffff') {
                    ConsoleHelper.printLine((Object) "Invalid input. The port must be a number between 1 and 65535");
                    port = 0;
                }
            } while (port == 0);

            return port;
        }
    }

    /**
     * Builds the agent option string from the chosen session. For example, session id 12, config
     * /opt/p.xml and --options debug give offline,id=12,config=/opt/p.xml,debug.
     */
    private void attachOffline(JvmDescriptor jvm) throws CliUsageException, AgentInitException, IOException, AgentLoadException, AttachUnsupportedException {
        EnableApplication.ConfigSelection selection = selectSession();
        StringBuilder options = new StringBuilder();
        options.append("offline,id=").append(selection.sessionId).append(",config=");
        if (PlatformUtils.current.isWindows()) {
            try {
                // On Windows the short form of the path is used when conversion works. Any failure
                // falls back to the path as given.
                options.append(Win32Helper.toShortPath(selection.configPath));
            } catch (Throwable ex) {
                options.append(selection.configPath);
            }
        } else {
            options.append(selection.configPath);
        }

        // The comma is added only when there is extra text, so an empty --options leaves no
        // trailing separator.
        if (this.options2.optionsText.length() > 0) {
            options.append(",");
            options.append(this.options2.optionsText);
        }

        // Offline mode passes port 0 and puts all its settings into the option string.
        jvm.loadNativeAgentWithOptions(0, options.toString());
        ConsoleHelper.printLine((Object) "You can now use the jpcontroller utility to start recording.");
    }

    /**
     * Returns the config path and session id, asking where needed. With --noinput, a missing path
     * or session leads to exitSuccessfully after the loop.
     */
    private EnableApplication.ConfigSelection selectSession() throws CliUsageException {
        String configPath;
        String sessionId = null;

        // only a missing file asks again; any other outcome ends the loop
        do {
            configPath = askConfigPath();
            File file = new File(configPath);
            // Clearing configPath is what makes the loop test ask again, unless --noinput is set.
            if (!file.exists()) {
                ConsoleHelper.printLine((Object) "The specified file does not exist.");
                configPath = null;
            } else {
                List sessions;
                try {
                    sessions = parseSessions(file);
                } catch (Exception ex) {
                    ConsoleHelper.printLine((Object) "The specified file does not seem to be a ZendeNo config file.");
                    // continue jumps to the loop test. configPath is still set there, so the loop
                    // ends with sessionId null.
                    continue;
                }

                String id;
                // A matching --id ends the search. An unknown id only prints a warning and falls
                // through to the count-based choice, so a file with exactly one session still uses
                // it.
                if (this.options2.sessionId != null) {
                    id = this.options2.sessionId;
                    EnableApplication.ConfigSession session = this.findSession(sessions, id);
                    if (session == null) {
                        ConsoleHelper.printLine((Object) ("The session with ID " + id + " does not exist in the specified config file."));
                    } else {
                        sessionId = session.id;
                        break;
                    }
                }

                int count = sessions.size();
                // With zero sessions there is no break, but configPath is set, so the loop test
                // ends the loop with sessionId null.
                if (count == 0) {
                    ConsoleHelper.printLine((Object) "The specified config file does not contain any sessions.");
                } else if (count == 1) {
                    ConsoleHelper.printLine((Object) "Using the single session in the config file.");
                    sessionId = ((EnableApplication.ConfigSession) sessions.get(0)).id;
                    break;
                } else {
                    // With several sessions and --noinput no choice can be made, so the loop ends
                    // with sessionId null and the check after the loop applies.
                    if (this.options2.noInput) {
                        ConsoleHelper.printLine((Object) "Please specify the --id argument with a correct session ID.");
                        break;
                    }

                    List names = new ArrayList();
                    List ids = new ArrayList();

                    for (EnableApplication.ConfigSession selectedSession : (List<EnableApplication.ConfigSession>) sessions) {
                        names.add(selectedSession.name);
                        ids.add(selectedSession.id);
                    }

                    // names and ids are filled in the same order, so the returned index selects
                    // the id of the chosen name.
                    int selected = ConsoleHelper.chooseOption("Please choose the session ID", (String[]) names.toArray(new String[names.size()]), (String[]) ids.toArray(new String[ids.size()]), -1, false, true);
                    sessionId = (String) ids.get(selected);
                    break;
                }
            }
        } while (configPath == null && !this.options2.noInput);

        if ((configPath == null || sessionId == null) && this.options2.noInput) {
            exitSuccessfully();
        }

        return new EnableApplication.ConfigSelection(configPath, sessionId);
    }

    /**
     * Returns the first session whose id equals the given id, or null.
     */
    private EnableApplication.ConfigSession findSession(List<EnableApplication.ConfigSession> sessions, String id) {
        for (EnableApplication.ConfigSession session : sessions) {
            if (session.id.equals(id)) {
                return session;
            }
        }

        return null;
    }

    /**
     * Collects every session element at any depth. DOM getAttribute returns an empty string for a
     * missing attribute, so entries without an id are skipped, while an empty name is accepted.
     */
    private List<EnableApplication.ConfigSession> parseSessions(File file) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // config files do not need external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        // Parse errors propagate, and selectSession turns them into the not-a-config-file message.
        Document doc = db.parse(file);
        NodeList sessionElements = doc.getElementsByTagName("session");
        ArrayList sessions = new ArrayList();
        int i = 0;

        for (int size = sessionElements.getLength(); i < size; ++i) {
            Element e = (Element) sessionElements.item(i);
            String id = e.getAttribute("id");
            String name = e.getAttribute("name");
            if (id != null && !id.isEmpty() && name != null) {
                sessions.add(new EnableApplication.ConfigSession(id, name));
            }
        }

        return sessions;
    }

    /**
     * A --config value is returned unchecked; selectSession tests whether the file exists.
     */
    private String askConfigPath() throws CliUsageException {
        if (this.options2.configPath != null) {
            return this.options2.configPath;
        } else {
            ConsoleHelper.printMessage("Profiling settings are supplied by a ZendeNo config file. You can export a session configuration by invoking Session->Export Session Settings from ZendeNo's main menu.");
            ConsoleHelper.printBlankLine();
            return ConsoleHelper.readInput("Please enter the path to the ZendeNo config file", "");
        }
    }

    public static void main(String[] args) throws CliUsageException {
        run(new EnableApplication(), args);
    }

    /**
     * Immutable id and name pair read from one session element.
     */
    private static class ConfigSession {
        private final String id;
        private final String name;

        private ConfigSession(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return "Session{id='" + this.id + '\'' + ", name='" + this.name + '\'' + '}';
        }
    }

    /**
     * Result of selectSession. sessionId can be null when input was allowed and no session was
     * chosen, for example in a file with zero sessions.
     */
    private static class ConfigSelection {
        private final String configPath;
        private final String sessionId;

        private ConfigSelection(String configPath, String sessionId) {
            this.configPath = configPath;
            this.sessionId = sessionId;
        }
    }

    private enum AttachMode {
        GUI,
        OFFLINE
    }

    /**
     * Option values filled in by parse2. optionsText starts as an empty string, and that value is
     * passed as the fallback for --options, which attachOffline reads with length().
     */
    private class EnableOptions extends CliApplication.HelpAwareOptions {
        private Integer pid;
        private boolean gui;
        private Integer port;
        private boolean offline;
        private String configPath;
        private String sessionId;
        private boolean noInput;
        private String optionsText;
        private boolean listAttach;
        private Integer attachUi;
        private Integer attachHprofUi;
        private boolean attachHprofAll;
        private String attachHprofUser;

        private EnableOptions() {
            super();
            this.optionsText = "";
        }

        @Override
        public void parse2(String[] args) {
            // Options must be registered before super.parse2 reads the arguments, and their values
            // are fetched only afterwards.
            Option pidOpt = this.addIntegerOption('d', "pid");
            Option guiOpt = this.addBooleanOption('g', "gui");
            Option portOpt = this.addIntegerOption('p', "port");
            Option offlineOpt = this.addBooleanOption('o', "offline");
            Option configOpt = this.addStringOption('c', "config");
            Option idOpt = this.addStringOption('i', "id");
            Option noInputOpt = this.addBooleanOption('n', "noinput");
            Option optionsOpt = this.addStringOption("options");
            Option attachListOpt = this.addBooleanOption("attach-list");
            Option attachUiOpt = this.addIntegerOption("attach-ui");
            Option attachHprofUiOpt = this.addIntegerOption("attach-hprof-ui");
            Option attachHprofAllOpt = this.addBooleanOption("attach-hprof-all");
            Option attachHprofUserOpt = this.addStringOption("attach-hprof-user");
            super.parse2(args);
            this.pid = (Integer) this.getOptionValue(pidOpt);
            this.gui = this.asBoolean(this.getOptionValue(guiOpt));
            this.port = (Integer) this.getOptionValue(portOpt);
            this.offline = this.asBoolean(this.getOptionValue(offlineOpt));
            this.configPath = (String) this.getOptionValue(configOpt);
            this.sessionId = (String) this.getOptionValue(idOpt);
            this.noInput = this.asBoolean(this.getOptionValue(noInputOpt));
            this.optionsText = (String) this.getOptionValue(optionsOpt, this.optionsText);
            this.listAttach = this.asBoolean(this.getOptionValue(attachListOpt));
            this.attachUi = (Integer) this.getOptionValue(attachUiOpt);
            this.attachHprofUi = (Integer) this.getOptionValue(attachHprofUiOpt);
            this.attachHprofAll = this.asBoolean(this.getOptionValue(attachHprofAllOpt));
            this.attachHprofUser = (String) this.getOptionValue(attachHprofUserOpt);
            // Validation runs after all values are read, and each conflict is passed to
            // printUsageError in turn.
            if (this.gui && this.offline) {
                this.printUsageError("cannot specify --gui and --offline at the same time.");
            }

            // With --noinput, the mode and its required value must come from the command line,
            // because nothing is asked later.
            if (this.noInput) {
                if (!this.gui && !this.offline) {
                    this.printUsageError("specify either --gui or --offline.");
                }

                if (this.gui && this.port == null) {
                    this.printUsageError("Specify --port.");
                }

                if (this.offline && this.configPath == null) {
                    this.printUsageError("Specify --config.");
                }
            }

            // the machine-readable attach options never ask for input
            if (this.listAttach || this.attachUi != null || this.attachHprofUi != null) {
                // This is set after the checks above, so these options need none of --gui,
                // --offline, --port or --config.
                this.noInput = true;
            }

        }
    }
}
