/*
 * Attaches a profiling agent to a running local JVM, either interactively through the console or
 * through option-driven modes that print a single XML element to standard output. run() picks one
 * action from the parsed ApplicationOptions: listing JVMs, loading the agent on a free port,
 * writing a heap dump, starting or checking a JFR recording, reporting unlock support, or the
 * interactive flow. The interactive flow selects an unprofiled JVM and picks GUI or offline mode.
 * It then either prompts for a port, or reads sessions from an XML config file to build an offline
 * agent option string. The XML modes find the JVM by id through findVmById and answer through
 * writeResponse, or through reportError on any failure; both write the XML and then call exit.
 */
package com.zendeno.cli;

import com.welneria.framework.listener.PortFinder;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.ProfiledJvmLister;
import com.zendeno.attach.Win32Helper;
import com.zendeno.attach.jfr.AgentListener;
import com.zendeno.attach.jfr.AgentResult;
import com.zendeno.attach.proxy.attach.AgentInitializationException;
import com.zendeno.attach.proxy.attach.AgentLoadException;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.cli.console.EndOfInputException;
import com.zendeno.platform.PlatformDetector;
import jargs.gnu.CmdLineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLParserFactory;
import net.n3.nanoxml.XMLWriter;

public class EnableApplication extends AttachApplication {

    /**
     * Attribute names used in the XML that the option-driven modes print; callers parsing that
     * output depend on these exact strings.
     */
    public static final String JAVA_HOME_ATTR = "myJavaHome";
    public static final String EXCEPTION_CLASS_ATTR = "exceptionClass";
    public static final String EXCEPTION_MESSAGE_ATTR = "exceptionMessage";
    public static final String DISABLE_FLAGS_ATTR = "disableFlags";
    public static final String USER_NAME_ATTR = "userName";
    public static final String PORT_ATTR = "port";
    public static final String FILE_NAME_ATTR = "fileName";
    public static final String RECORDING_ID_ATTR = "recordingId";
    public static final String FILE_LENGTH_ATTR = "fileLength";
    public static final String SUCCESS_ATTR = "success";
    public static final String VM_FOUND_ATTR = "vmFound";

    /**
     * Element name of every single-JVM response written by writeResponse and reportError; listVms
     * uses "jvms" instead.
     */
    private static final String ATTACH_TAG = "attach";

    /**
     * The same instance is handed out by createOptions, so the fields parseCommandLine fills are
     * the ones run() and the helpers read.
     */
    private ApplicationOptions options = new ApplicationOptions();

    @Override
    protected void printUsage() {
        // The message key is looked up first, and the inline English text is the fallback passed
        // to getText.
        console.println(AttachMessages.getText("jpenable.usage",
                "Usage: jpenable [options]\n\n" +
                        "jpenable starts the profiling agent in a selected local JVM, so you can connect\n" +
                        "to it from a different computer. If the ZendeNo GUI is running locally, you\n" +
                        "can attach directly from the ZendeNo GUI instead of running this executable.\n\n" +
                        "* if no argument is given, jpenable attempts to discover local JVMs that\n" +
                        "  are not being profiled yet and asks for all required input on the command\n" +
                        "  line.\n" +
                        "* with the following arguments you can partially or completely supply all\n" +
                        "  user input on the command line:\n\n" +
                        "  -d  --pid=<PID>     The PID of the JVM that should be profiled\n" +
                        "  -n  --noinput       Do not ask for user input under any circumstances\n" +
                        "  -h  --help          Show this help\n" +
                        "      --options=<OPT> Debugging options passed to the agent\n\n" +
                        "  GUI mode: (default)\n" +
                        "  -g  --gui           The ZendeNo GUI will be used to attach to the JVM\n" +
                        "  -p  --port=<nnnnn>  The port on which the profiling agent should listen for\n" +
                        "                      a connection from the ZendeNo GUI\n\n" +
                        "  Offline mode:\n" +
                        "  -o  --offline       The JVM will be profiled in offline mode\n" +
                        "  -c  --config=<PATH> Path to the config file with the profiling settings\n" +
                        "  -i  --id=<ID>       ID of the session in the config file. Not required, if\n" +
                        "                      the config file holds only a single session.\n\n" +
                        "Note that the JVM has to be running as the same user as jpenable, otherwise\n" +
                        "ZendeNo cannot connect to it."));
        // The note about services under the local system account is printed only on Windows.
        if (PlatformDetector.isWindows()) {
            console.print(AttachMessages.getText("jpenable.windows.usage",
                    "An exception are Windows services running under the local system account if you\n" +
                            "list them interactively with jpenable."));
        }
        console.newLine();
        exitOk();
    }

    @Override
    protected String getProgramName() {
        return "jpenable";
    }

    @Override
    protected CliApplication.HelpAwareOptions createOptions() {
        return options;
    }

    /**
     * Branch order sets precedence: if several XML-mode options are given, only the first matching
     * branch runs, with --attach-list winning over all others. Of the exceptions, only the three
     * agent exceptions set exit code 1; console end of input leaves it at 0, and anything else
     * goes to handleError.
     */
    @Override
    protected void run() throws EndOfInputException {
        initialize();
        int exitCode = 0;
        Attachable vm = null;
        try {
            if (options.attachList) {
                listVms();
            } else if (options.attachUi != null) {
                attachUi();
            } else if (options.attachHprofUi != null) {
                dumpHeap();
            } else if (options.jfrStart != null) {
                startJfrRecording();
            } else if (options.jfrCheck != null) {
                checkJfrRecording();
            } else if (options.jfrUnlock != null) {
                isRmiAvailable();
            } else {
                // vm stays null if no JVM was selected, and then nothing is attached.
                vm = selectJvm(ProfilingFilter.UNPROFILED, options.pid);
                if (vm != null) {
                    // Unless the user answers that attaching should proceed anyway, the program exits
                    // without attaching; with noInput the warning is printed and attaching goes on.
                    if (vm.isAgentLoadable()) {
                        console.println(AttachMessages.getString("class.sharing.warning.console"));
                        console.println(AttachMessages.getString("class.sharing.crash.warning.console"));
                        console.println(AttachMessages.getString("class.sharing.resolution.hint.console"));
                        if (!options.noInput && !console.askYesNo(AttachMessages.getString("proceed.attach.anyway.console"), false)) {
                            exitOk();
                        }
                    }
                    ProfilingMode mode = selectMode();
                    switch (mode) {
                        case GUI:
                            startGuiMode(vm);
                            break;
                        case OFFLINE:
                            startOfflineMode(vm);
                            break;
                    }
                }
            }
        } catch (AgentInitializationException e) {
            console.println(AttachMessages.getString("agent.not.initialized", new Object[]{e.getMessage()}));
            // vm may still be null if the failure happened during selection; logDetails checks for
            // that before listing arguments.
            logDetails(vm);
            exitCode = 1;
        } catch (AgentLoadException e) {
            console.println(AttachMessages.getString("agent.not.loaded") + " " + e.getMessage());
            logDetails(vm);
            exitCode = 1;
        } catch (AttachNotSupportedException e) {
            console.println(AttachMessages.getString("agent.not.supported", new Object[]{e.getMessage()}));
            logDetails(vm);
            exitCode = 1;
        } catch (EndOfInputException e) {
            // console input ended
        } catch (Throwable t) {
            handleError(t);
        }
        exit(exitCode);
    }

    /**
     * Answers --jfr-unlock with success="true" only when the JVM was found and supportsUnlock
     * returns true. A missing JVM yields vmFound="false" and success="false".
     */
    private void isRmiAvailable() {
        String vmId = options.jfrUnlock.toString();
        Attachable vm = null;
        try {
            boolean unlocked = false;
            vm = findVmById(vmId);
            if (vm != null) {
                unlocked = vm.supportsUnlock();
            }
            writeResponse(vm, SUCCESS_ATTR, String.valueOf(unlocked));
        } catch (Throwable t) {
            reportError(t, vm, vmId);
        }
    }

    /**
     * Answers --jfr-check with the length of the recording file, or -1 when the agent reports the
     * recording is not done yet. If no JVM matches the id, success stays true, so the file is
     * still checked.
     */
    private void checkJfrRecording() {
        String vmId = options.jfrCheck.toString();
        Attachable vm = null;
        try {
            long fileLength = -1;
            boolean success = true;

            vm = findVmById(vmId);

            if (vm != null) {
                // The recording id from --jfr-recording is wrapped in an AgentResult so isDone can
                // tell which recording to check.
                AgentResult agentResult = new AgentResult(options.jfrRecording, 0);
                success = vm.isDone(agentResult);
            }

            if (success) {
                File file = new File(options.jfrFile);
                if (!file.isFile()) {
                    throw new IOException("jfr file does not exist");
                }

                // A zero-length file is deleted before failing, so a later check reports "does not
                // exist" rather than "empty".
                if (file.length() == 0) {
                    file.delete();
                    throw new IOException("jfr file is empty");
                }
                fileLength = file.length();
            }

            writeResponse(vm, FILE_LENGTH_ATTR, String.valueOf(fileLength));
        } catch (Throwable t) {
            reportError(t, vm, vmId);
        }
    }

    /**
     * Answers --jfr-start with the absolute path of the recording file and the id the agent
     * returns. Both stay "" and 0 when the JVM is not found or startSession returns null.
     */
    private void startJfrRecording() {
        String vmId = options.jfrStart.toString();
        try {
            String recordingPath = "";
            int recordingId = 0;

            Attachable vm = findVmById(vmId);
            if (vm != null) {
                File tempDumpFile = createTempDumpFile();
                // The recording path is the unique temp file name plus ".jfr". For example,
                // /var/tmp/jpdump123.tmp gives /var/tmp/jpdump123.tmp.jfr. The temp file only
                // reserves a unique name and is deleted in the finally block.
                File jfrFile = new File(tempDumpFile.getParentFile(), tempDumpFile.getName() + ".jfr");
                recordingPath = jfrFile.getAbsolutePath();

                try {
                    AgentResult result = vm.startSession(jfrFile.getAbsolutePath(), options.jfrDuration, new AgentListener(options.jfrSettings));
                    if (result != null) {
                        recordingId = result.getRecordingId();
                    }
                } finally {
                    tempDumpFile.delete();
                }
            }

            writeResponse(vm, FILE_NAME_ATTR, recordingPath, RECORDING_ID_ATTR, String.valueOf(recordingId));
        } catch (Throwable t) {
            // The vm variable is scoped inside the try, so errors here are reported without the
            // disableFlags attribute.
            reportError(t, null, vmId);
        }
    }

    /**
     * After an attach failure, prints the run-as hint and then any JVM arguments that
     * getDynamicLoadingArgs returns, one per line, under a heading asking the user to remove them.
     */
    private void logDetails(Attachable vm) {
        printRunAsHint(vm);
        if (vm != null) {
            Collection<String> args = vm.getDynamicLoadingArgs();
            if (!args.isEmpty()) {
                console.println(AttachMessages.getString("remove.vm.options.console"));
                for (String arg : args) {
                    console.println(arg);
                }
            }
        }
    }

    /**
     * Answers --attach-hprof-ui with the dump path and its length. --attach-hprof-all is passed
     * straight to dumpHeap as its second argument. When no JVM matches, path "" and length -1 are
     * written.
     */
    private void dumpHeap() {
        String vmId = options.attachHprofUi.toString();
        try {
            String heapDumpPath = "";
            long fileLength = -1;
            Attachable vm = findVmById(vmId);
            if (vm != null) {
                File tempDumpFile = createTempDumpFile();
                File hprofFile = new File(tempDumpFile.getParentFile(), tempDumpFile.getName() + ".hprof");
                // The placeholder temp file is removed even if dumpHeap throws; only the .hprof
                // file next to it is kept.
                try {
                    vm.dumpHeap(hprofFile.getAbsolutePath(), options.attachHprofAll);
                } finally {
                    tempDumpFile.delete();
                }
                // The dump must exist and be non-empty before its path is reported. An empty dump
                // is deleted and turned into an IOException, which reportError then reports.
                if (!hprofFile.isFile()) {
                    throw new IOException("hprof file does not exist");
                }
                if (hprofFile.length() == 0) {
                    hprofFile.delete();
                    throw new IOException("hprof file is empty");
                }
                heapDumpPath = hprofFile.getAbsolutePath();
                fileLength = hprofFile.length();
            }
            writeResponse(vm, FILE_NAME_ATTR, heapDumpPath, FILE_LENGTH_ATTR, String.valueOf(fileLength));
        } catch (Throwable t) {
            reportError(t, null, vmId);
        }
    }

    /**
     * Tries /var/tmp, then /tmp, then AgentEnvironment.getTempDir(), then the default temporary
     * directory of the Java runtime. Only a failure at the last step propagates. With a null
     * suffix, createTempFile names the file "jpdump" + digits + ".tmp".
     */
    private static File createTempDumpFile() throws IOException {
        File tempDumpFile;
        try {
            tempDumpFile = File.createTempFile("jpdump", null, new File("/var/tmp"));
        } catch (IOException e) {
            try {
                tempDumpFile = File.createTempFile("jpdump", null, new File("/tmp"));
            } catch (IOException e1) {
                try {
                    tempDumpFile = File.createTempFile("jpdump", null, AgentEnvironment.getTempDir());
                } catch (IOException e2) {
                    tempDumpFile = File.createTempFile("jpdump", null);
                }
            }
        }
        // The placeholder is also scheduled for deletion at JVM exit, in case a caller's explicit
        // delete is never reached.
        tempDumpFile.deleteOnExit();
        return tempDumpFile;
    }

    /**
     * Answers --attach-ui by loading the agent on a port from PortFinder and reporting that port.
     * Port 0 means no JVM matched the id.
     */
    private void attachUi() {
        String vmId = options.attachUi.toString();
        Attachable vm = null;
        try {
            int port = 0;
            vm = findVmById(vmId);
            if (vm != null) {
                port = PortFinder.findFreePort();
                vm.loadAgent(port, options.extraOptions);
            }
            writeResponse(vm, PORT_ATTR, String.valueOf(port));
        } catch (Throwable t) {
            reportError(t, vm, vmId);
        }
    }

    /**
     * attrs must alternate name and value. For ("port", "8849") this writes <attach vmFound="true"
     * port="8849"/>, and an odd count throws IllegalArgumentException before anything is printed.
     * vmFound is always written first and comes from whether vm is null.
     */
    private void writeResponse(Attachable vm, String... attrs) throws IOException {
        if (attrs.length % 2 != 0) {
            throw new IllegalArgumentException(Arrays.toString(attrs));
        }
        IXMLElement xml = new XMLElement(ATTACH_TAG);
        xml.setAttribute(VM_FOUND_ATTR, String.valueOf(vm != null));
        // Pair i uses attrs[2i] as the name and attrs[2i+1] as the value. With four entries the
        // loop runs twice.
        for (int i = 0, len = attrs.length / 2; i < len; i++) {
            xml.setAttribute(attrs[i * 2], attrs[i * 2 + 1]);
        }
        writeXml(xml);
        exit(0);
    }

    private void writeXml(IXMLElement xml) throws IOException {
        // The XML declaration is printed by hand ahead of the element, and the flush makes sure a
        // reading process gets the whole document before exit.
        System.out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        new XMLWriter(System.out).write(xml, true);
        System.out.flush();
    }

    /**
     * Ids are compared as decimal strings, because vmId comes from an Integer option's toString.
     * The first match in listJvms order wins, and null means no JVM has that id.
     */
    private Attachable findVmById(String vmId) throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        for (Attachable vm : listJvms()) {
            if (String.valueOf(vm.getId()).equals(vmId)) return vm;
        }
        return null;
    }

    /**
     * Writes an <attach> element with the exception class and message; a null message becomes
     * "<empty message>". disableFlags and userName are added only when available. If writing fails
     * with IOException, it falls through to exit(1).
     */
    private void reportError(Throwable t, Attachable vm, String vmId) {
        try {
            IXMLElement response = new XMLElement(ATTACH_TAG);
            response.setAttribute(EXCEPTION_CLASS_ATTR, t.getClass().getName());
            String message = t.getMessage();
            response.setAttribute(EXCEPTION_MESSAGE_ATTR, message != null ? message : "<empty message>");
            if (vm != null) {
                try {
                    // Any failure while collecting these arguments is swallowed, so the original
                    // error is still reported without the disableFlags attribute.
                    Collection<String> dynamicLoadingArgs = vm.getDynamicLoadingArgs();
                    if (!dynamicLoadingArgs.isEmpty()) {
                        StringBuilder buf = new StringBuilder();
                        for (String str : dynamicLoadingArgs) {
                            // Arguments are joined with single spaces. For example, the arguments
                            // a and b become "a b".
                            if (buf.length() > 0) buf.append(" ");
                            buf.append(str);
                        }
                        response.setAttribute(DISABLE_FLAGS_ATTR, buf.toString());
                    }
                } catch (Throwable e) { /* ignored */ }
            }
            // userName is set only for a non-null, non-empty owner of the process with this id.
            String user = findOwner(vmId);
            if (user != null && !user.isEmpty()) {
                response.setAttribute(USER_NAME_ATTR, user);
            }
            writeXml(response);
            exit(0);
        } catch (IOException e) {
            // ignore and exit below
        }
        exit(1);
    }

    /**
     * Writes a <jvms> element holding the Java home of this process, the PerfData output, and one
     * child per JVM. Attachable JVMs come first, then published profiled JVMs whose ids were not
     * already listed.
     */
    private void listVms() {
        List<Attachable> vms = listJvms();
        try {
            XMLElement vmList = new XMLElement("jvms");
            vmList.setAttribute(JAVA_HOME_ATTR, System.getProperty("java.home"));
            new PerfData().refresh().writeTo(vmList);
            Set<Integer> ids = new HashSet<Integer>();
            for (Attachable vm : vms) {
                ids.add(vm.getId());
                vmList.addChild(vm.toXml());
            }
            try {
                for (ProfiledJvm profiledJvm : ProfiledJvmLister.listPublished(null)) {
                    // Set.add returns false for an id already present, so a JVM found both ways is
                    // listed only once, as its Attachable entry.
                    if (ids.add(profiledJvm.getId())) {
                        vmList.addChild(profiledJvm.toXml());
                    }
                }
            } catch (Throwable e) {
                // ignored
            }
            writeXml(vmList);
        } catch (IOException e) {
            handleError(e);
        }
    }

    /**
     * Explicit --gui, explicit --offline or --noinput skip the prompt. In that case OFFLINE is
     * chosen only with --offline, so --noinput alone means GUI. At the prompt, index 0 means GUI
     * and any other index means OFFLINE.
     */
    private ProfilingMode selectMode() throws EndOfInputException {
        ProfilingMode mode;
        if (options.guiMode || options.offlineMode || options.noInput) {
            mode = options.offlineMode ? ProfilingMode.OFFLINE : ProfilingMode.GUI;
        } else {
            mode = console.choose(
                    AttachMessages.getString("select.profiling.mode.console"), new String[] {
                            AttachMessages.getString("profiling.mode.gui.console"),
                            AttachMessages.getString("profiling.mode.offline.console") }, null, 0, false, true) == 0 ? ProfilingMode.GUI
                    : ProfilingMode.OFFLINE;
        }
        return mode;
    }

    /**
     * The agent listens on the chosen port, and the printed message tells the user which port the
     * GUI should connect to.
     */
    private void startGuiMode(Attachable vm) throws EndOfInputException, IOException, AgentInitializationException, AgentLoadException, AttachNotSupportedException {
        int port = promptPort();
        vm.loadAgent(port, options.extraOptions);
        console.println(AttachMessages.getString("use.gui.to.connect.on.port.0", new Object[]{String.valueOf(port)}));
    }

    /**
     * A port given on the command line is returned as is. Otherwise the prompt is repeated until
     * the input parses to a value from 1 to 65535, with a currently free port offered as the
     * default.
     */
    private int promptPort() throws EndOfInputException {
        if (options.port != null) return options.port;
        String defaultPort = String.valueOf(PortFinder.findFreePort());
        int port = 0;
        do {
            try {
                port = Integer.parseInt(console.promptWithDefault(AttachMessages.getString("enter.profiling.port.console"), defaultPort));
            } catch (NumberFormatException nfe) {
                // ignore and iterate below
            }
            // Both failed parses and out-of-range numbers land here. Input "abc" leaves port at 0,
            // and "70000" is reset to 0, so either one prints the message and prompts again.
            if (port < 1 || port > 65535) {
                console.println(AttachMessages.getString("invalid.input.for.port.console"));
                port = 0;
            }
        } while (port == 0);
        return port;
    }

    /**
     * Builds the agent option string for offline profiling and loads the agent with port 0. For
     * example, session "5", config /home/u/cfg.xml and no extra options give
     * "offline,id=5,config=/home/u/cfg.xml".
     */
    private void startOfflineMode(Attachable vm) throws EndOfInputException, AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        ConfigSelection selection = selectSession();
        StringBuilder buf = new StringBuilder();
        buf.append("offline,id=").append(selection.sessionId).append(",config=");
        if (PlatformDetector.isWindows()) {
            try {
                // On Windows the config path is converted to its short form when possible; if the
                // conversion throws, the full path is used unchanged.
                buf.append(Win32Helper.toShortPath(selection.configPath));
            } catch (Throwable t) {
                buf.append(selection.configPath);
            }
        } else {
            buf.append(selection.configPath);
        }
        // Extra --options text is appended after a comma only when non-empty; its default is "".
        if (options.extraOptions.length() > 0) {
            buf.append(",");
            buf.append(options.extraOptions);
        }
        vm.loadAgent(0, buf.toString());
        console.println(AttachMessages.getString("use.jpcontroller.to.start.recording.console"));
    }

    /**
     * Loops while no valid config path has been found and input is allowed. With --noinput the
     * loop runs once, and a missing path or session then leads to exitError. Each continue jumps
     * to the loop condition, not back to the top.
     */
    private ConfigSelection selectSession() throws EndOfInputException {
        String configPath, sessionId = null;
        do {
            configPath = promptConfigPath();
            File configFile = new File(configPath);
            if (!configFile.exists()) {
                console.println(AttachMessages.getString("specified.file.does.not.exist.console"));
                configPath = null;
                continue;
            }
            List<SessionInfo> sessions;
            try {
                sessions = readSessions(configFile);
            } catch (Exception e) {
                console.println(AttachMessages.getString("file.not.a.config.file.console"));
                configPath = null;
                continue;
            }
            // A --id that exists in the file is used directly. An unknown --id is reported, and
            // the selection then falls through to the count-based choice below.
            if (options.sessionId != null) {
                if (findSession(sessions, options.sessionId) != null) {
                    sessionId = options.sessionId;
                    break;
                } else {
                    console.println(AttachMessages.getString("session.with.id.0.does.not.exist.console", new Object[]{options.sessionId}));
                }
            }
            int count = sessions.size();
            if (count == 0) {
                console.println(AttachMessages.getString("no.sessions.in.config.file.console"));
                // configPath is non-null at this point, because new File would have failed
                // otherwise, so this continue ends the loop with sessionId still null.
                if (configPath != null || options.noInput) continue;
            }
            // A file with exactly one session uses it without asking, even if an unknown --id was
            // given.
            if (count == 1) {
                console.println(AttachMessages.getString("using.single.session.console"));
                sessionId = sessions.get(0).id;
                break;
            }
            // With several sessions and no usable --id, non-interactive runs stop here with
            // sessionId null, which triggers exitError below.
            if (options.noInput) {
                console.println(AttachMessages.getString("specify.id.argument.console"));
                break;
            }
            List<String> names = new ArrayList<String>();
            List<String> ids = new ArrayList<String>();
            for (SessionInfo info : sessions) {
                names.add(info.name);
                ids.add(info.id);
            }
            // Session names are shown and ids are passed alongside them, with -1 as the default
            // index. The returned index selects the id at the same position.
            int index = console.choose(AttachMessages.getString("choose.session.id.console"), names.toArray(new String[0]),
                    ids.toArray(new String[0]), -1, false, true);
            sessionId = ids.get(index);
            break;
        } while (configPath == null && !options.noInput);
        if ((configPath == null || sessionId == null) && options.noInput) {
            exitError();
        }
        return new ConfigSelection(configPath, sessionId);
    }

    /**
     * Linear search by exact id match; returns null when no session matches, including for an
     * empty list.
     */
    private SessionInfo findSession(List<SessionInfo> list, String id) {
        for (SessionInfo session : list) {
            if (session.id.equals(id)) return session;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private List<SessionInfo> readSessions(File file) throws Exception {
        List<SessionInfo> result = new ArrayList<SessionInfo>();
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        parser.setReader(new StdXMLReader(new FileInputStream(file)));
        IXMLElement rootElement = (IXMLElement) parser.parse();
        IXMLElement sessions = rootElement.getFirstChildNamed("sessions");
        if (sessions != null) {
            // The cast is needed because this XML API returns a raw Vector; the unchecked warning
            // is suppressed on the method for it.
            for (IXMLElement session : (Vector<IXMLElement>) sessions.getChildrenNamed("session")) {
                String id = session.getAttribute("id", null);
                String name = session.getAttribute("name", null);
                if (id != null && !id.isEmpty() && name != null) {
                    result.add(new SessionInfo(id, name));
                }
            }
        }
        return result;
    }

    /**
     * --config bypasses the prompt. Otherwise an explanation is printed, and the prompt's default
     * is an empty string.
     */
    private String promptConfigPath() throws EndOfInputException {
        if (options.configPath != null) return options.configPath;
        console.printWrapped(AttachMessages.getString("session.export.explanation.console"));
        console.newLine();
        return console.promptWithDefault(AttachMessages.getString("enter.path.to.config.file.console"), "");
    }

    /**
     * Result of selectSession. sessionId can be null when interactive selection ended without a
     * session.
     */
    private static class ConfigSelection {

        private final String configPath;
        private final String sessionId;

        private ConfigSelection(String configPath, String sessionId) {
            this.configPath = configPath;
            this.sessionId = sessionId;
        }
    }

    /**
     * One session read from the config file: its id is used in the agent option string, and its
     * name is what the user picks from.
     */
    private static class SessionInfo {

        private final String id;
        private final String name;

        private SessionInfo(String id, String name) {
            this.id = id;
            this.name = name;
        }

        @Override
        public String toString() {
            return "Session{" +
                    "id='" + id + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }

    /**
     * How the agent is started in interactive mode: GUI listens on a port, while OFFLINE records
     * with settings from a config file.
     */
    private enum ProfilingMode {
        GUI, OFFLINE;
    }

    /**
     * Holds every command-line value. The first group drives the interactive attach, and the
     * second group selects one of the XML output modes.
     */
    private class ApplicationOptions extends CliApplication.HelpAwareOptions {

        private String pid;
        private boolean guiMode;
        private Integer port;
        private boolean offlineMode;
        private String configPath;
        private String sessionId;
        private boolean noInput;
        /**
         * Defaults to empty, so string checks such as length() in startOfflineMode work when
         * --options is absent.
         */
        private String extraOptions = "";

        private boolean attachList;
        private Integer attachUi;
        private Integer attachHprofUi;
        private boolean attachHprofAll;
        private Integer jfrStart;
        private Integer jfrDuration;
        private String jfrSettings;
        private Integer jfrCheck;
        private Integer jfrRecording;
        private String jfrFile;
        private Integer jfrUnlock;

        private ApplicationOptions() {
            super();
        }

        /**
         * Options are registered before super.parseCommandLine, because their values can only be
         * read with getOptionValue after parsing.
         */
        @Override public void parseCommandLine(String[] args) {

            // command line options

            CmdLineParser.Option pidOpt = addIntegerOption('d', "pid");
            CmdLineParser.Option guiOpt = addBooleanOption('g', "gui");
            CmdLineParser.Option portOpt = addIntegerOption('p', "port");

            CmdLineParser.Option offlineOpt = addBooleanOption('o', "offline");
            CmdLineParser.Option configPathOpt = addStringOption('c', "config");
            CmdLineParser.Option sessionIdOpt = addStringOption('i', "id");
            CmdLineParser.Option noInputOpt = addBooleanOption('n', "noinput");
            CmdLineParser.Option extraOpt = addStringOption("options");

            // options for XML output

            CmdLineParser.Option attachListOpt = addBooleanOption("attach-list");
            CmdLineParser.Option attachUiOpt = addIntegerOption("attach-ui");
            CmdLineParser.Option attachHprofUiOpt = addIntegerOption("attach-hprof-ui");
            CmdLineParser.Option attachHprofAllOpt = addBooleanOption("attach-hprof-all");
            CmdLineParser.Option jfrStartOpt = addIntegerOption("jfr-start");
            CmdLineParser.Option jfrDurationOpt = addIntegerOption("jfr-duration");
            CmdLineParser.Option jfrSettingsOpt = addStringOption("jfr-settings");
            CmdLineParser.Option jfrCheckOpt = addIntegerOption("jfr-check");
            CmdLineParser.Option jfrRecordingOpt = addIntegerOption("jfr-recording");
            CmdLineParser.Option jfrFileOpt = addStringOption("jfr-file");
            CmdLineParser.Option jfrUnlockOpt = addIntegerOption("jfr-unlock");

            super.parseCommandLine(args);

            // --pid is parsed as an integer but stored as a string for selectJvm.
            pid = asString(getOptionValue(pidOpt));
            guiMode = asBoolean(getOptionValue(guiOpt));
            port = (Integer) getOptionValue(portOpt);
            offlineMode = asBoolean(getOptionValue(offlineOpt));
            configPath = (String) getOptionValue(configPathOpt);
            sessionId = (String) getOptionValue(sessionIdOpt);
            noInput = asBoolean(getOptionValue(noInputOpt));
            // The two-argument getOptionValue keeps the "" default when --options is absent.
            extraOptions = (String) getOptionValue(extraOpt, extraOptions);

            attachList = asBoolean(getOptionValue(attachListOpt));
            attachUi = (Integer) getOptionValue(attachUiOpt);
            attachHprofUi = (Integer) getOptionValue(attachHprofUiOpt);
            attachHprofAll = asBoolean(getOptionValue(attachHprofAllOpt));
            jfrStart = (Integer) getOptionValue(jfrStartOpt);
            jfrDuration = (Integer) getOptionValue(jfrDurationOpt);
            jfrSettings = (String) getOptionValue(jfrSettingsOpt);
            jfrCheck = (Integer) getOptionValue(jfrCheckOpt);
            jfrRecording = (Integer) getOptionValue(jfrRecordingOpt);
            jfrFile = (String) getOptionValue(jfrFileOpt);
            jfrUnlock = (Integer) getOptionValue(jfrUnlockOpt);

            // These checks run before the XML options force noInput below. The port and config
            // requirements therefore apply only when -n/--noinput was given explicitly.
            if (guiMode && offlineMode) {
                usageError("cannot specify --gui and --offline at the same time.");
            }

            if (noInput) {
                if (!guiMode && !offlineMode) {
                    usageError("specify either --gui or --offline.");
                }
                if (guiMode && port == null) {
                    usageError("Specify --port.");
                }
                if (offlineMode && configPath == null) {
                    usageError("Specify --config.");
                }
            }

            // Any XML output mode must never wait for console input, so noInput is switched on for
            // all of them.
            if (attachList || attachUi != null || attachHprofUi != null ||
                    jfrStart != null || jfrCheck != null || jfrUnlock != null) {
                noInput = true;
            }
        }
    }

    /**
     * Hands a new instance and the raw arguments to launch, which drives parsing and execution
     * from AttachApplication.
     */
    public static void main(String[] args) throws EndOfInputException {
        launch(new EnableApplication(), args);
    }
}
