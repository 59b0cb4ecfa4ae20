/*
 * Locates a local JVM by process ID and starts a profiling agent in it, either through an
 * interactive console dialog (GUI or offline mode) or through a machine-driven mode. In the
 * machine-driven mode a single option selects one operation: list JVMs, start the agent on a free
 * port, write a heap dump, or start, dump, stop, inspect or unlock a JFR recording. run()
 * dispatches on the fields that CommandLineOptions fills from the arguments. Each machine-driven
 * handler looks the JVM up by PID, performs its operation and reports through printAttachResult or
 * reportError. Both of those print an XML document with an attach root on standard output and then
 * call exit. The interactive path selects an unprofiled JVM, warns about class sharing, picks a
 * profiling mode, then asks for a port or a config session before starting the agent.
 */
package com.zendeno.cli;

import com.welneria.framework.util.NetworkUtil;
import com.welneria.framework.util.cmdline.CommandLineOption;
import com.exe4j.runtime.util.FileUtil;
import com.zendeno.attach.AgentNotInitializedException;
import com.zendeno.attach.AgentNotLoadedException;
import com.zendeno.attach.AgentNotSupportedException;
import com.zendeno.attach.AttachableJvm;
import com.zendeno.attach.CommercialFeatureException;
import com.zendeno.attach.ExternalJvm;
import com.zendeno.attach.JvmDiscovery;
import com.zendeno.attach.JvmProcess;
import com.zendeno.attach.LocalJvm;
import com.zendeno.attach.Messages;
import com.zendeno.attach.ProcessLister;
import com.zendeno.attach.Win32Helper;
import com.zendeno.attach.files.DumpFiles;
import com.zendeno.attach.files.FilePermissions;
import com.zendeno.attach.files.NativeFileSupport;
import com.zendeno.attach.jfr.JFRRecordingOptions;
import com.zendeno.attach.jfr.JfrInfo;
import com.zendeno.cli.exception.AbortException;
import com.zendeno.cli.options.OptionParser;
import com.zendeno.platform.PlatformInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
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

/**
 * This command-line executable makes sure that the profiling agent is started in a local JVM.
 */
public class EnableApplication extends CommandLineApplication {

    /**
     * Attribute names written onto the XML root element by printAttachResult, reportError,
     * printJfrInfo and listVms; whatever reads standard output matches these exact strings.
     */
    public static final String KEY_JAVA_HOME = "myJavaHome";
    public static final String KEY_EXCEPTION_CLASS = "exceptionClass";
    public static final String KEY_EXCEPTION_MESSAGE = "exceptionMessage";
    public static final String KEY_EXCEPTION_ADDITIONAL_ERRORS = "exceptionAdditionalErrors";
    public static final String KEY_EXCEPTION_NATIVE_LIB_DIRECTORY = "exceptionNativeLibDirectory";

    public static final String KEY_DISABLE_FLAGS = "disableFlags";
    public static final String KEY_USER_NAME = "userName";

    public static final String KEY_PORT = "port";

    public static final String KEY_FILE_NAME = "fileName";

    public static final String KEY_FILE_LENGTH = "fileLength";

    public static final String KEY_SUCCESS = "success";

    public static final String KEY_VM_FOUND = "vmFound";

    /**
     * startJfr prints this on a line of its own and flushes before it blocks reading the custom
     * JFR settings from standard input.
     */
    public static final String XML_PROLOG = "<?xml";

    private static final String ATTACH_ELEMENT = "attach";

    /**
     * readJfrSettings skips standard input up to a line equal to the start marker and collects
     * lines up to a line equal to the end marker; both must match a whole line exactly.
     */
    public static final String JFR_SETTINGS_START_MARKER = "---ZENDENO_JFR_SETTINGS_START---";
    public static final String JFR_SETTINGS_END_MARKER = "---ZENDENO_JFR_SETTINGS_END---";

    /**
     * reportError writes this as the exception class whenever the error is a
     * CommercialFeatureException, in place of the real class name.
     */
    public static final String COMMERCIAL_NAME = "_commercial";
    
    /**
     * Filled by parseArguments; run() and every handler read their inputs from these fields.
     */
    private CommandLineOptions options = new CommandLineOptions();

    @Override
    protected void printUsage() {
        ConsoleIO.println(Messages.getStringOrDefault("jpenable.usage",
"Usage: jpenable [options]\n" +
"\n" +
"jpenable starts the profiling agent in a selected local JVM, so you can connect\n" +
"to it from a different computer. If the ZendeNo GUI is running locally, you\n" +
"can attach directly from the ZendeNo GUI instead of running this executable.\n" +
"\n"+
"* if no argument is given, jpenable attempts to discover local JVMs that\n" +
"  are not being profiled yet and asks for all the required input on the command\n" +
"  line.\n" +
"* with the following arguments, you can partially or completely supply the\n" +
"  entire user input on the command line:\n" +
"\n" +
"  -d  --pid=<PID>     The PID of the JVM that should be profiled\n" +
"  -n  --noinput       Do not ask for user input under any circumstances\n" +
"  -h  --help          Show this help\n" +
"      --options=<OPT> Debugging options passed to the agent\n" +
"\n" +
"  GUI mode: (default)\n" +
"  -g  --gui           The ZendeNo GUI will be used to attach to the JVM\n" +
"  -p  --port=<nnnnn>  The port on which the profiling agent should listen for\n" +
"                      a connection from the ZendeNo GUI\n" +
"\n" +
"  Offline mode:\n" +
"  -o  --offline       The JVM will be profiled in offline mode\n" +
"  -c  --config=<PATH> Path to the config file with the profiling settings\n" +
"  -i  --id=<ID>       ID of the session in the config file. Not required, if\n" +
"                      the config file holds only a single session.\n" +
"\n" +
"Note that the JVM has to be running as the same user as jpenable, otherwise\n" +
"ZendeNo cannot connect to it."));
        // The Windows addendum is printed without a line break; the newLine call after it ends the
        // line.
        if (PlatformInfo.isWindows()) {
            ConsoleIO.print(Messages.getStringOrDefault("jpenable.windows.usage",
"An exception are Windows services running under the local system account if you\n" +
"list them interactively with jpenable."));
        }
        ConsoleIO.newLine();
        quit();
    }

    @Override
    protected String getProgramName() {
        return "jpenable";
    }

    @Override
    protected OptionParser getOptions() {
        return options;
    }

    /**
     * Dispatches on the first machine-driven option that is set, in the order checked, so passing
     * both --attach-list and --jfr-start runs only listVms. The machine-driven handlers catch
     * their own Throwables, so the agent exception branches below mainly serve the interactive
     * path. vm is declared outside the try so those branches can print the VM's details and
     * options to remove; vm is still null if selectJvm itself failed.
     */
    @Override
    protected void run() throws AbortException {
        initialize();
        int returnValue = 0;
        AttachableJvm vm = null;
        try {
            if (options.attachList) {
                listVms();
            } else if (options.attachUi != null) {
                startAgentOnPort();
            } else if (options.attachHprofUi != null) {
                dumpHeap();
            } else if (options.jfrStart != null) {
                startJfr();
            } else if (options.jfrDump != null) {
                dumpJfr();
            } else if (options.jfrStop != null) {
                stopJfr();
            } else if (options.jfrInfo != null) {
                printJfrInfo();
            } else if (options.jfrUnlock != null) {
                unlockJfr();
            } else {
                vm = selectJvm(JvmFilter.UNPROFILED, options.pid);
                if (vm != null) {
                    // Class data sharing triggers a warning; with --noinput the attach goes ahead
                    // without asking, otherwise a "no" answer (also the default) quits.
                    if (vm.isClassSharingEnabled()) {
                        ConsoleIO.println(Messages.getString("class.sharing.warning.console"));
                        ConsoleIO.println(Messages.getString("class.sharing.crash.warning.console"));
                        ConsoleIO.println(Messages.getString("class.sharing.resolution.hint.console"));
                        if (!options.noInput && !ConsoleIO.askYesNo(Messages.getString("proceed.attach.anyway.console"), false)) {
                            quit();
                        }
                    }
                    ProfilingMode profilingMode = selectProfilingMode();
                    // Only GUI and OFFLINE exist, so every mode returned by selectProfilingMode
                    // reaches one of these calls.
                    switch (profilingMode) {
                        case GUI : connectGui(vm); break;
                        case OFFLINE : attachOffline(vm); break;
                    }
                }
            }
        } catch (AgentNotInitializedException ex) {
            // Each agent failure sets exit status 1. An AbortException leaves status 0, and any
            // other Throwable goes to handleException before exit is reached.
            ConsoleIO.println(Messages.format("agent.not.initialized", new Object[]{ex.getMessage()}));
            printRemovedVmOptions(vm);
            returnValue = 1;
        } catch (AgentNotLoadedException ex) {
            ConsoleIO.println(Messages.getString("agent.not.loaded") + " " + ex.getMessage());
            printRemovedVmOptions(vm);
            returnValue = 1;
        } catch (AgentNotSupportedException ex) {
            ConsoleIO.println(Messages.format("agent.not.supported", new Object[]{ex.getMessage()}));
            printRemovedVmOptions(vm);
            returnValue = 1;
        } catch (AbortException e) {
            // aborted, nothing to report
        } catch (Throwable t) {
            handleException(t);
        }
        exit(returnValue);
    }

    /**
     * Handles --jfr-unlock. When no JVM with that PID is found, success stays false and the XML
     * reports vmFound="false" and success="false". vm is passed to reportError so that it can add
     * the VM options to remove.
     */
    private void unlockJfr() {
        int pid = options.jfrUnlock;
        AttachableJvm vm = null;
        try {
            boolean success = false;
            vm = findSession(pid);
            if (vm != null) {
                success = vm.unlockJfr();
            }
            printAttachResult(vm, KEY_SUCCESS, String.valueOf(success));
        } catch (Throwable t) {
            reportError(t, vm, pid);
        }
    }

    /**
     * Handles --jfr-info. Builds its own root instead of using printAttachResult because the JFR
     * info is added as a child element, not as attributes. When the VM is missing or returns no
     * info, only the vmFound attribute is written.
     */
    private void printJfrInfo() {
        int pid = options.jfrInfo;
        try {
            AttachableJvm vm = findSession(pid);
            JfrInfo info = null;
            if (vm != null) {
                info = vm.getJfrInfo();
            }
            XMLElement root = new XMLElement(ATTACH_ELEMENT);
            root.setAttribute(KEY_VM_FOUND, String.valueOf(vm != null));
            if (info != null) {
                root.addChild(info.toXml());
            }
            printXml(root);
            exit(0);
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    /**
     * Handles --jfr-start. The result always carries an empty fileName attribute, because the file
     * name for the recording is not known here.
     */
    private void startJfr() {
        int pid = options.jfrStart;
        try {
            String fileName = "";
            AttachableJvm vm = findSession(pid);
            if (vm != null) {
                String customSettings = null;
                // With --jfr-custom-settings the prolog marker is printed and flushed first, then
                // the settings block is read from standard input. Without that option
                // customSettings stays null, and only the base settings name and maximum size go
                // into the recording options.
                if (options.jfrCustomSettings) {
                    System.out.println(XML_PROLOG);
                    System.out.flush();
                    customSettings = readJfrSettings();
                }
                vm.startJfr(options.jfrDumpOnExit, new JFRRecordingOptions(customSettings, options.jfrBaseSettings, options.jfrMaxSize));
            }
            printAttachResult(vm, KEY_FILE_NAME, fileName);
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    /**
     * Handles --jfr-stop. Uses findAgentByPid, which also returns LocalJvm instances that are not
     * attachable. The first argument to createJfrDumpFile is false exactly when the JVM is an
     * ExternalJvm, whereas dumpJfr always passes true.
     */
    private void stopJfr() {
        int pid = options.jfrStop;
        try {
            File outputFile = null;
            LocalJvm vm = null;
            vm = findAgentByPid(pid);
            if (vm != null) {
                outputFile = DumpFiles.createJfrDumpFile(!(vm instanceof ExternalJvm), vm.getPid(), vm.getDumpContext(), options.attachFile);
                vm.stopJfr(outputFile.getAbsolutePath());
            }
            finishJfrDump(vm, outputFile);
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    /**
     * Handles --jfr-dump. --jfr-recording must be supplied: if it is absent, intValue() throws
     * NullPointerException, and the catch block reports that through reportError.
     */
    private void dumpJfr() {
        int pid = options.jfrDump;
        try {
            File outputFile = null;
            AttachableJvm vm = findSession(pid);
            if (vm != null) {
                outputFile = DumpFiles.createJfrDumpFile(true, vm.getPid(), vm.getDumpContext(), options.attachFile);
                vm.dumpJfr(outputFile.getAbsolutePath(), options.jfrRecording.intValue());
            }
            finishJfrDump(vm, outputFile);
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    /**
     * Validates the written JFR file and reports it. With no VM, fileName stays "" and fileLength
     * stays -1. A missing or zero-length file is turned into an IOException, which the callers'
     * catch blocks pass to reportError.
     */
    private void finishJfrDump(LocalJvm vm, File outputFile) throws IOException {
        long fileLength = -1;
        String fileName = "";
        if (outputFile != null) {
            fileName = outputFile.getAbsolutePath();
            if (!outputFile.isFile()) {
                throw new IOException("jfr dump file " + outputFile + " not found");
            }
            fileLength = outputFile.length();
            if (fileLength == 0) {
                throw new IOException("jfr dump file " + outputFile + " empty");
            }
            // When --attach-file names a different file (compared by canonical path), any existing
            // destination is deleted and the dump is moved there. If the rename fails, the file is
            // copied and the source deleted instead; if that delete also fails while the file
            // still exists, the source is deleted at JVM exit.
            if (options.attachFile != null) {
                File destFile = new File(options.attachFile);
                if (!destFile.getCanonicalFile().equals(outputFile.getCanonicalFile())) {
                    destFile.delete();
                    if (!outputFile.renameTo(destFile)) {
                        FileUtil.copyFile(outputFile, destFile);
                        if (!outputFile.delete() && outputFile.isFile()) {
                            outputFile.deleteOnExit();
                        }
                    }
                    outputFile = destFile;
                }
            }
            // 0600 is an octal literal, so the file gets read and write access for its owner only.
            // The owner is the numeric --attach-user. The group is --attach-group, or -1 when that
            // option is absent.
            if (options.attachUser != null && NativeFileSupport.available) {
                FilePermissions.setPermissionsAndOwner(outputFile, 0600, options.attachUser, options.attachGroup == null ? -1 : options.attachGroup);
            }
        }

        printAttachResult(vm, 
                KEY_FILE_NAME, fileName, 
                KEY_FILE_LENGTH, String.valueOf(fileLength));
    }

    /**
     * Lines between the markers are appended without line separators, so a settings document
     * spread over several lines comes back as one line. If the start marker never arrives, the
     * first loop consumes all input and the result is an empty string. If the end marker is
     * missing, collection runs until end of input.
     */
    private static String readJfrSettings() throws IOException {
        BufferedReader bf = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = bf.readLine()) != null) {
            if (line.equals(JFR_SETTINGS_START_MARKER)) break; 
        }
        StringBuilder settings = new StringBuilder();
        while ((line = bf.readLine()) != null) {
            if (line.equals(JFR_SETTINGS_END_MARKER)) break; 
            settings.append(line);
        }
        return settings.toString();
    }

    /**
     * Prints the VM's details even when vm is null, then lists the VM options that should be
     * removed, one per line.
     */
    private void printRemovedVmOptions(AttachableJvm vm) {
        printVmDetails(vm);
        if (vm != null) {
            Collection<String> options = vm.getVmOptionsToRemove();
            if (!options.isEmpty()) {
                ConsoleIO.println(Messages.getString("remove.vm.options.console"));
                for (String vmOption : options) {
                    ConsoleIO.println(vmOption);
                }
            }
        }
    }

    /**
     * Handles --attach-hprof-ui. With --attach-file the dump goes directly to that path. Otherwise
     * DumpFiles creates a base file, and the dump is written beside it under the same name plus
     * the VM's heap dump suffix. The base file is deleted in the finally block whether or not the
     * dump succeeded, and scheduled for deletion at exit if that delete fails.
     */
    private void dumpHeap() {
        int pid = options.attachHprofUi;
        try {
            String fileName = "";
            long fileLength = -1;
            AttachableJvm vm = findSession(pid);

            if (vm != null) {
                File outputFile;
                String attachFileName = options.attachFile;
                if (attachFileName != null) {
                    outputFile = new File(attachFileName);
                    vm.dumpHeap(outputFile.getAbsolutePath(), options.attachHprofAll);
                } else {
                    File baseFile = DumpFiles.createHeapDumpFile(vm.getPid(), vm.getDumpContext(), null);
                    outputFile = new File(baseFile.getParentFile(), baseFile.getName() + vm.getHeapDumpSuffix());
                    try {
                        vm.dumpHeap(outputFile.getAbsolutePath(), options.attachHprofAll);
                    } finally {
                        if (!baseFile.delete() && baseFile.isFile()) {
                            baseFile.deleteOnExit();
                        }
                    }
                }

                // A missing file or a zero-length file fails the operation; a zero-length file is
                // deleted first, so no empty dump is left behind.
                if (!outputFile.isFile()) {
                    throw new IOException("heap dump file does not exist");
                }
                if (outputFile.length() == 0) {
                    outputFile.delete();
                    throw new IOException("heap dump file is empty");
                }
                fileName = outputFile.getAbsolutePath();
                fileLength = outputFile.length();
                if (options.attachUser != null && NativeFileSupport.available) {
                    FilePermissions.setPermissionsAndOwner(outputFile, 0600, options.attachUser, options.attachGroup == null ? -1 : options.attachGroup);
                }
            }
            
            printAttachResult(vm, 
                    KEY_FILE_NAME, fileName,
                    KEY_FILE_LENGTH, String.valueOf(fileLength));
        } catch (Throwable t) {
            reportError(t, null, pid);
        }
    }

    /**
     * Handles --attach-ui. Picks a free port, starts the agent with a loopback-prefixed option
     * string and reports the port. The reported port is 0 when no JVM with that PID is found.
     */
    private void startAgentOnPort() {
        int pid = options.attachUi;
        AttachableJvm vm = null;
        try {
            int port = 0;
            vm = findSession(pid);
            if (vm != null) {
                port = NetworkUtil.findFreePort();
                vm.startAgent(port, buildLoopbackAddress(options.optionsText));
            }
            printAttachResult(vm, KEY_PORT, String.valueOf(port));
        } catch (Throwable t) {
            reportError(t, vm, pid);
        }
    }

    /**
     * Null or blank input gives "loopback". Other input is trimmed and appended after a comma, so
     * "  trace " becomes "loopback,trace".
     */
    public static String buildLoopbackAddress(String wanted) {
        if (wanted == null || wanted.trim().isEmpty()) {
            return "loopback";
        }
        return "loopback," + wanted.trim();
    }

    /**
     * keyValues alternate name and value and must have even length, otherwise
     * IllegalArgumentException is thrown. For example, a found VM with ("port", "8849") yields an
     * attach element with vmFound="true" and port="8849". vmFound is set first, so a pair named
     * vmFound would overwrite it. exit(0) is called after printing.
     */
    private void printAttachResult(LocalJvm vm, String... keyValues) throws IOException {
        if (keyValues.length % 2 != 0) {
            throw new IllegalArgumentException(Arrays.toString(keyValues));
        }
        XMLElement root = new XMLElement(ATTACH_ELEMENT);
        root.setAttribute(KEY_VM_FOUND, String.valueOf(vm != null));
        for (int i = 0; i < keyValues.length / 2; i++) {
            root.setAttribute(keyValues[i * 2], keyValues[i * 2 + 1]);
        }
        printXml(root);
        exit(0);
    }

    /**
     * Writes the XML declaration line itself, then the element through the XML writer. It flushes
     * standard output so the whole document is written out before the caller exits.
     */
    public static void printXml(XMLElement element) throws IOException {
        System.out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        XMLWriter writer = new XMLWriter(System.out);
        writer.write(element, true);
        System.out.flush();
    }

    /**
     * Searches the attachable JVMs of all sessions and returns the first one whose PID matches,
     * after calling resolve() on it. Returns null when none matches, and every caller reports that
     * as vmFound="false".
     */
    private AttachableJvm findSession(int pid) throws AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        for (AttachableJvm candidate : getAttachableJvms(JvmDiscovery.SessionFilter.ALL_SESSIONS)) {
            if (candidate.getPid() == pid) {
                return candidate.resolve();
            }
        }
        return null;
    }

    /**
     * Like findSession, but searches every known LocalJvm; only AttachableJvm candidates are
     * resolved, and other matches are returned as they are.
     */
    private LocalJvm findAgentByPid(int pid) throws AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        Collection<? extends LocalJvm> vms = getJvms(JvmDiscovery.SessionFilter.ALL_SESSIONS);
        for (LocalJvm candidate : vms) {
            if (candidate.getPid() == pid) {
                if (candidate instanceof AttachableJvm) {
                    return ((AttachableJvm) candidate).resolve();
                } else {
                    return candidate;
                }
            }
        }
        return null;
    }

    /**
     * Reports a failure as XML on standard output and calls exit(0), so the failure is carried in
     * the document, not in the exit status. exit(1) is reached only if printing threw IOException.
     * A null exception message becomes "<empty message>".
     */
    private void reportError(Throwable t, AttachableJvm vm, int pid) {
        try {
            XMLElement root = new XMLElement(ATTACH_ELEMENT);
            String className = t.getClass().getName();
            if (t instanceof CommercialFeatureException) {
                className = COMMERCIAL_NAME;
            }
            root.setAttribute(KEY_EXCEPTION_CLASS, className);
            String message = t.getMessage();
            if (message == null) {
                message = "<empty message>";
            }
            root.setAttribute(KEY_EXCEPTION_MESSAGE, message);
            if (t instanceof AgentNotLoadedException) {
                AgentNotLoadedException ex = (AgentNotLoadedException) t;
                if (ex.getNativeLibDirectory() != null) {
                    root.setAttribute(KEY_EXCEPTION_NATIVE_LIB_DIRECTORY, ex.getNativeLibDirectory().getAbsolutePath());
                }
                if (!ex.getAdditionalErrors().isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    // Every additional error is followed by a newline, including the last one.
                    for (String s : ex.getAdditionalErrors()) {
                        sb.append(s).append("\n");
                    }
                    root.setAttribute(KEY_EXCEPTION_ADDITIONAL_ERRORS, sb.toString());
                }
            }

            // The options to remove are joined with single spaces, so options A and B give
            // disableFlags="A B". Any failure while reading them is swallowed, so the error being
            // reported is still printed.
            if (vm != null) {
                try {
                    Collection<String> options = vm.getVmOptionsToRemove();
                    if (!options.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (String option : options) {
                            if (sb.length() > 0) {
                                sb.append(" ");
                            }
                            sb.append(option);
                        }
                        root.setAttribute(KEY_DISABLE_FLAGS, sb.toString());
                    }
                } catch (Throwable ignored) {}
            }

            // The user name is looked up by PID and added only when it is non-null and non-empty.
            String user = getUserName(pid);
            if (user != null && !user.isEmpty()) {
                root.setAttribute(KEY_USER_NAME, user);
            }

            printXml(root);
            exit(0);
        } catch (IOException ignored) {}
        exit(1);
    }
    
    /**
     * Lists JVMs of the current session only, together with the Java home and environment details.
     * Processes from ProcessLister are then added for PIDs not already seen: HashSet.add returns
     * false for a duplicate PID, so each PID appears once. A failure of the process listing is
     * ignored, so the JVM list is still printed. No exit call is made here; run() exits with
     * status 0 afterwards.
     */
    private void listVms() {
        List<? extends LocalJvm> vmList = getJvms(JvmDiscovery.SessionFilter.CURRENT_SESSION_ONLY);
        try {
            XMLElement root = new XMLElement("jvms");
            root.setAttribute(KEY_JAVA_HOME, System.getProperty("java.home"));
            new EnvironmentInfo().collect().addTo(root);
            Set<Integer> pids = new HashSet<Integer>();
            for (LocalJvm vm : vmList) {
                pids.add(vm.getPid());
                root.addChild(vm.toXml());
            }
            try {
                for (JvmProcess process : ProcessLister.listProcesses(null, false)) {
                    if (pids.add(process.getPid())) {
                        root.addChild(process.toXml());
                    }
                }
            } catch (Throwable ignored) {}
            printXml(root);
        } catch (IOException e) {
            handleException(e);
        }
    }

    private ProfilingMode selectProfilingMode() throws AbortException {
        ProfilingMode profilingMode;
        // --offline wins. --gui or --noinput alone selects GUI mode. Only when none of the three
        // is given is the user asked, with the GUI entry (index 0) as the default.
        if (options.gui || options.offline || options.noInput) {
            if (options.offline) {
                profilingMode = ProfilingMode.OFFLINE;
            } else {
                profilingMode = ProfilingMode.GUI;
            }
        } else {
            int answer = ConsoleIO.askChoice(
                    Messages.getString("select.profiling.mode.console"), 
                    new String[] {
                            Messages.getString("profiling.mode.gui.console"), 
                            Messages.getString("profiling.mode.offline.console")
                    }, null, 0, false, true);
            if (answer == 0) {
                profilingMode = ProfilingMode.GUI;
            } else {
                profilingMode = ProfilingMode.OFFLINE;
            }
        }
        return profilingMode;
    }

    /**
     * Starts the agent on the chosen port with the raw --options text, without the loopback prefix
     * that startAgentOnPort adds.
     */
    private void connectGui(AttachableJvm vm) throws AbortException, IOException, AgentNotInitializedException, AgentNotLoadedException, AgentNotSupportedException {
        int port = askPort();
        vm.startAgent(port, options.optionsText);
        ConsoleIO.println(Messages.format("use.gui.to.connect.on.port.0", new Object[]{String.valueOf(port)}));
    }

    /**
     * @return port
     */
    private int askPort() throws AbortException {
        // A --port value is returned without a range check. Otherwise a free port is offered as
        // the default, and the question repeats until the answer parses to 1..65535. A non-numeric
        // answer leaves port at 0 and is rejected like "70000", which is reset to 0.
        if (options.port != null) {
            return options.port;
        }

        String recommendedPortStr = String.valueOf(NetworkUtil.findFreePort());
        int port = 0;
        do {
            try {
                port = Integer.parseInt(ConsoleIO.askString(
                        Messages.getString("enter.profiling.port.console"), 
                        recommendedPortStr));
            } catch (NumberFormatException ex) {
                // handle below
            }
            if (port < 1 || port > 65535) {
                port = 0;
                ConsoleIO.println(Messages.getString("invalid.input.for.port.console"));
            }
        } while (port == 0);
        return port;
    }

    /**
     * Builds the agent option string for offline mode. For session id "5", config
     * "/home/u/cfg.xml" and --options "x", the result is "offline,id=5,config=/home/u/cfg.xml,x".
     * On Windows the config path is converted with Win32Helper.getShortPathName, falling back to
     * the original path if that throws. Port 0 is passed to startAgent.
     */
    private void attachOffline(AttachableJvm vm) throws AbortException, AgentNotInitializedException, IOException, AgentNotLoadedException, AgentNotSupportedException {
        ConfigSelection configSelection = selectConfigSession();
        StringBuilder optionsBuilder = new StringBuilder();
        optionsBuilder.append("offline,id=").append(configSelection.sessionId).append(",config=");
        if (PlatformInfo.isWindows()) {
            try {
                optionsBuilder.append(Win32Helper.getShortPathName(configSelection.configPath));
            } catch (Throwable ex) {
                optionsBuilder.append(configSelection.configPath);
            }
        } else {
            optionsBuilder.append(configSelection.configPath);
        }
        if (!options.optionsText.isEmpty()) {
            optionsBuilder.append(",");
            optionsBuilder.append(options.optionsText);
        }
        vm.startAgent(0, optionsBuilder.toString());
        ConsoleIO.println(Messages.getString("use.jpcontroller.to.start.recording.console"));
    }

    /**
     * Repeats asking for a config file until one is accepted, or only once when --noinput is set.
     * Neither a missing file nor a file that fails to parse ends the loop in interactive mode. In
     * --noinput mode, the final check aborts unless both a file and a session id were chosen.
     */
    private ConfigSelection selectConfigSession() throws AbortException {
        String configFile;
        String sessionId = null;
        do {
            configFile = askConfigPath();
            File cf = new File(configFile);
            if (!cf.exists()) {
                ConsoleIO.println(Messages.getString("specified.file.does.not.exist.console"));
                configFile = null;
            } else {
                List<SessionInfo> sessions;
                try {
                    sessions = parseSessionFile(cf);
                } catch (Exception ex) {
                    ConsoleIO.println(Messages.getString("file.not.a.config.file.console"));
                    configFile = null;
                    // In a do-while, continue jumps to the loop condition, so with configFile
                    // reset to null the path is asked again, unless --noinput ends the loop.
                    continue;
                }
                
                // A given --id is used only if the file contains it. Otherwise a message is
                // printed and selection falls through to the automatic rules below.
                if (options.id != null) {
                    SessionInfo sessionInfo = findSessionById(sessions, options.id);
                    if (sessionInfo != null) {
                        sessionId = options.id;
                        break;
                    }
                    ConsoleIO.println(Messages.format("session.with.id.0.does.not.exist.console", new Object[]{options.id}));
                } 
                
                // Zero sessions: only a message is printed. Exactly one session: it is used
                // without asking. More than one under --noinput: the loop ends with no session id,
                // which leads to abort below. Otherwise the user chooses.
                if (sessions.size() == 0) {
                    ConsoleIO.println(Messages.getString("no.sessions.in.config.file.console"));
                } else if (sessions.size() == 1) {
                    ConsoleIO.println(Messages.getString("using.single.session.console"));
                    sessionId = sessions.get(0).id;
                    break;
                } else if (options.noInput) {
                    ConsoleIO.println(Messages.getString("specify.id.argument.console"));
                    break;
                } else {
                    List<String> sessionNames = new ArrayList<String>();
                    List<String> sessionIds = new ArrayList<String>();
                    for (SessionInfo sn : sessions) {
                        sessionNames.add(sn.name);
                        sessionIds.add(sn.id);
                    }
                    
                    // Names are displayed and ids passed alongside, with -1 as the default
                    // argument; the returned index is used to read from sessionIds.
                    int selection = ConsoleIO.askChoice(Messages.getString("choose.session.id.console"), 
                            sessionNames.toArray(new String[0]), sessionIds.toArray(new String[0]), -1, false, true);
                    sessionId = sessionIds.get(selection);
                    break;
                }
            }
        } while (configFile == null && !options.noInput);

        if ((configFile == null || sessionId == null) && options.noInput) {
            abort();
        }
        return new ConfigSelection(configFile, sessionId);
    }

    /**
     * Linear search by exact id; returns the first match, or null when there is none.
     */
    private SessionInfo findSessionById(List<SessionInfo> sessions, String id) {
        for (SessionInfo sessionInfo : sessions) {
            if (sessionInfo.id.equals(id)) return sessionInfo;
        }
        return null;
    }

    /**
     * Reads the first "sessions" child of the root element and keeps each "session" child that has
     * a non-empty id and a name attribute; other entries are skipped. Without a "sessions" element
     * the list is empty. Parse errors propagate to selectConfigSession, which reports the file as
     * not a config file.
     */
    private List<SessionInfo> parseSessionFile(File file) throws Exception {
        List<SessionInfo> sessions = new ArrayList<SessionInfo>();
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        parser.setReader(new StdXMLReader(new FileInputStream(file)));
        IXMLElement root = (IXMLElement) parser.parse();
        IXMLElement sessionsElement = root.getFirstChildNamed("sessions");
        if (sessionsElement != null) {
            Vector sessionElements = sessionsElement.getChildrenNamed("session");
            for (Object o : sessionElements) {
                IXMLElement sessionElement = (IXMLElement) o;
                String id = sessionElement.getAttribute("id", null);
                String name = sessionElement.getAttribute("name", null);
                if (id != null && !id.isEmpty() && name != null) {
                    sessions.add(new SessionInfo(id, name));
                }
            }
        }
        return sessions;
    }

    /**
     * --config is used without prompting. Otherwise an explanation is printed and the path is
     * asked with an empty default.
     */
    private String askConfigPath() throws AbortException {
        if (options.config != null) {
            return options.config;
        }
        ConsoleIO.printParagraph(Messages.getString("session.export.explanation.console"));
        ConsoleIO.newLine();
        return ConsoleIO.askString(Messages.getString("enter.path.to.config.file.console"), "");
    }

    /**
     * Object-typed option fields stay null when the option is absent; run() tests those nulls to
     * decide which operation was requested.
     */
    private class CommandLineOptions extends OptionParser {

        private Integer pid;
        private boolean gui;
        private Integer port;

        private boolean offline;
        private String config;
        private String id;

        private boolean noInput;

        /**
         * Starts as "" and is passed as the default to getValue, so attachOffline's isEmpty check
         * sees this value, not null, when --options is absent.
         */
        private String optionsText = "";

        private boolean attachList;
        private Integer attachUi;
        private Integer attachHprofUi;
        private boolean attachHprofAll;

        private String attachFile;
        private Integer attachUser;
        private Integer attachGroup;

        private Integer jfrStart;
        private boolean jfrDumpOnExit;
        private long jfrMaxSize;
        private String jfrBaseSettings;
        private boolean jfrCustomSettings;
        private Integer jfrStop;
        private Integer jfrDump;
        private Integer jfrRecording;
        private Integer jfrInfo;
        private Integer jfrUnlock;

        private CommandLineOptions() {
            super();
        }

        /**
         * Every option must be registered before super.parseArguments, and values are read only
         * after it returns.
         */
        @Override
        public void parseArguments(String[] args) {
            CommandLineOption pidOpt = addIntegerOption('d', "pid");
            CommandLineOption guiOpt = addFlag('g', "gui");
            CommandLineOption portOpt = addIntegerOption('p', "port");
            CommandLineOption offlineOpt = addFlag('o', "offline");
            CommandLineOption configOpt = addStringOption('c', "config");
            CommandLineOption idOpt = addStringOption('i', "id");
            CommandLineOption noInputOpt = addFlag('n', "noinput");
            CommandLineOption optionsOpt = addStringOption("options");
            CommandLineOption attachListOpt = addFlag("attach-list");
            CommandLineOption attachUiOpt = addIntegerOption("attach-ui");
            CommandLineOption attachHprofUiOpt = addIntegerOption("attach-hprof-ui");
            CommandLineOption attachHprofAllOpt = addFlag("attach-hprof-all");
            CommandLineOption attachFileOpt = addStringOption("attach-file");
            CommandLineOption attachUserOpt = addIntegerOption("attach-user");
            CommandLineOption attachGroupOpt = addIntegerOption("attach-group");
            CommandLineOption jfrStartOpt = addIntegerOption("jfr-start");
            CommandLineOption jfrMaxsizeOpt = addLongOption("jfr-maxsize");
            CommandLineOption jfrDumpOnExitOpt = addFlag("jfr-dumponexit");
            CommandLineOption jfrBaseSettingsOpt = addStringOption("jfr-base-settings");
            CommandLineOption jfrCustomSettingsOpt = addFlag("jfr-custom-settings");
            CommandLineOption jfrStopOpt = addIntegerOption("jfr-stop");
            CommandLineOption jfrDumpOpt = addIntegerOption("jfr-dump");
            CommandLineOption jfrRecordingOpt = addIntegerOption("jfr-recording");
            CommandLineOption jfrInfoOpt = addIntegerOption("jfr-info");
            CommandLineOption jfrUnlockOpt = addIntegerOption("jfr-unlock");

            super.parseArguments(args);

            pid = (Integer) getValue(pidOpt);
            gui = toBoolean(getValue(guiOpt));
            port = (Integer) getValue(portOpt);
            offline = toBoolean(getValue(offlineOpt));
            config = (String) getValue(configOpt);
            id = (String) getValue(idOpt);
            noInput = toBoolean(getValue(noInputOpt));
            optionsText = (String) getValue(optionsOpt, optionsText);
            attachList = toBoolean(getValue(attachListOpt));
            attachUi = (Integer) getValue(attachUiOpt);
            attachHprofUi = (Integer) getValue(attachHprofUiOpt);
            attachHprofAll = toBoolean(getValue(attachHprofAllOpt));
            attachFile = (String) getValue(attachFileOpt);
            attachUser = (Integer) getValue(attachUserOpt);
            attachGroup = (Integer) getValue(attachGroupOpt);
            jfrStart = (Integer) getValue(jfrStartOpt);
            jfrDumpOnExit = toBoolean(getValue(jfrDumpOnExitOpt));
            jfrMaxSize = toLong(getValue(jfrMaxsizeOpt));
            jfrBaseSettings = (String) getValue(jfrBaseSettingsOpt);
            jfrCustomSettings = toBoolean(getValue(jfrCustomSettingsOpt));
            jfrStop = (Integer) getValue(jfrStopOpt);
            jfrDump = (Integer) getValue(jfrDumpOpt);
            jfrRecording = (Integer) getValue(jfrRecordingOpt);
            jfrInfo = (Integer) getValue(jfrInfoOpt);
            jfrUnlock = (Integer) getValue(jfrUnlockOpt);

            // The --noinput checks require a mode, and for that mode its port or config; a
            // conflicting --gui with --offline is rejected first.
            if (gui && offline) {
                error("cannot specify --gui and --offline at the same time.");
            }
            if (noInput) {
                if (!gui && !offline) {
                    error("specify either --gui or --offline.");
                }
                if (gui && port == null) {
                    error("Specify --port.");
                }
                if (offline && config == null) {
                    error("Specify --config.");
                }
            }
            // noInput is forced only after the checks above have run, so these machine-driven
            // operations need neither --gui nor --offline. Forcing it also keeps any prompt from
            // appearing while another process reads the XML output.
            if (attachList || attachUi != null || 
                    attachHprofUi != null || 
                    jfrStart != null || 
                    jfrStop != null || 
                    jfrDump != null || 
                    jfrUnlock != null || 
                    jfrInfo != null) {
                noInput = true;
            }
        }
    }

    /**
     * Chosen by selectProfilingMode; decides whether run() calls connectGui or attachOffline.
     */
    private enum ProfilingMode {
        GUI,
        OFFLINE,
    }

    /**
     * Carries the config path and session id from selectConfigSession to attachOffline, which
     * writes both into the agent option string.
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
     * One session entry parsed from a config file: the id goes into the agent options and the name
     * is shown in the choice prompt.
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
     * Hands a new instance and the raw arguments to launch, which is inherited from
     * CommandLineApplication.
     */
    public static void main(String[] args) throws AbortException {
        launch(new EnableApplication(), args);
    }
}
