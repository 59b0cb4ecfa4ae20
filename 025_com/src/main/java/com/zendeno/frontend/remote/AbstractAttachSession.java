/*
 * Runs a command-line helper, on a remote host through a connection handler or locally through
 * subclass hooks, to list JVMs, attach to one, unlock and run flight recordings, and take heap
 * dumps, then downloads the resulting files. Each operation builds "--" arguments, runs them
 * through runCommand, records the restart flag from the exit code, asserts success and parses the
 * XML reply. The attach list is parsed with nanoxml and every other reply with JDOM, where
 * checkErrors turns error attributes into exceptions. The calls share javaHome, the last parsed
 * attach list and the restart flag, which every command overwrites. Runtime exceptions that wrap
 * IOException, InterruptedException, SessionException or RemoteJvmException are unwrapped so
 * callers receive those types directly.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.InputDialogBuilder;
import com.welneria.framework.gui.ResourceStrings;
import com.welneria.exec.remote.api.result.CommandResult;
import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.UnlockRequiredException;
import com.zendeno.attach.JvmEntry;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.jfr.JfrSettings;
import com.zendeno.attach.jfr.AgentResult;
import com.zendeno.cli.PerfData;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.platform.HostPlatform;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;
import net.schmizz.sshj.connection.Connection;

import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.jooq.lambda.fi.util.function.CheckedFunction;

public abstract class AbstractAttachSession {
    /**
     * Set in the static block from ConfigManager.VERSION and the build number joined by an
     * underscore; the remote directory paths below are derived from it.
     */
    static final String agentVersionDir;
    public static final String DEFAULT_AGENT_DIR = ".zendeno13/agent";
    public static final String REMOTE_AGENT_DIR_PROPERTY = "zendeno.remoteAgentDir";
    public static final String remoteAgentDir;

    public static final String productDirName;

    static final String remoteBinDir;
    public static final String enableScriptPath;
    public static final int attachTimeoutSeconds;
    /**
     * Shell text that turns an exit status of 1 into 2 and passes every other status through
     * unchanged.
     */
    protected static final String shellExitSuffix = " ; exco=$?; if [ $exco -eq 1 ]; then exit 2; else exit $exco; fi";
    protected static final String XML_PREFIX = "<?xml";
    /**
     * Parses the attach-list reply into a nanoxml element; used only by loadAttachables through
     * parseWithFallback.
     */
    private static final CheckedFunction<String, IXMLElement> xmlElementParser = s -> {
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        parser.setReader(StdXMLReader.stringReader(s));
        return (IXMLElement) parser.parse();
    };
    /**
     * Parses every other command reply into the JDOM root element.
     */
    private static final CheckedFunction<String, Element> domParser = s -> (new SAXBuilder()).build(new StringReader(s)).getRootElement();
    private static final String PREFERENCES_NODE = "sshJvms";
    protected static final String OUTPUT_START_MARKER = "JPOUTPUTSTART";

    /**
     * Created in the constructor from createTarget; remote commands, target listing, downloads and
     * connections all go through it.
     */
    private final ConnectionHandler<?> session;
    protected SessionMode mode = SessionMode.DEFAULT;
    protected String javaHome;
    /**
     * Starts as an empty PerfData and is replaced by each successful attach listing; getCliState
     * returns it.
     */
    private PerfData attachList;
    private SessionContext context;
    protected HostPlatform platform;
    protected boolean armVariant;
    /**
     * Overwritten by every command through updateRestartFlag, so it reflects only the most recent
     * command; clearRestart resets it.
     */
    private boolean restartRequested;
    protected String lastOutput = "";

    static {
        agentVersionDir = ConfigManager.VERSION + "_" + ConfigManager.getCompilerVariableOr("buildNumber", "@BUILD_NUMBER@");
        // The system property replaces the whole directory; without it the default is the relative
        // path ".zendeno13/agent/" followed by agentVersionDir.
        remoteAgentDir = System.getProperty(REMOTE_AGENT_DIR_PROPERTY, DEFAULT_AGENT_DIR + "/" + agentVersionDir);
        productDirName = "zendeno13";
        remoteBinDir = remoteAgentDir + "/" + productDirName + "/bin";
        enableScriptPath = remoteBinDir + "/jpenable";
        // Integer.getInteger falls back to 60 when the property is missing or not a valid integer.
        attachTimeoutSeconds = Integer.getInteger("zendeno.remoteAttachTimeout", 60);
    }

    public AbstractAttachSession(SessionContext context) {
        attachList = new PerfData();
        this.context = context;
        // createTarget is called from this constructor, so a subclass's implementation runs before
        // that subclass's own field initializers and constructor body.
        session = context.createHandler(createTarget());
    }

    public SessionContext getContext() {
        return context;
    }

    protected abstract TargetDescriptor createTarget();

    /**
     * No-op hook that subclasses may override.
     */
    public void prepare(Window owner) throws Exception {
    }

    public boolean isRestartRequested() {
        return restartRequested;
    }

    public void execute(RemoteTarget target, Window owner, RemoteProgress.Listener listener) throws Exception {
        session.connect(target, owner, listener);
    }

    public void cancel() {
        session.cancel();
    }

    /**
     * Remote sessions pass javaHome and this object to the handler; local sessions go to
     * executeLocal. On any throwable, unwrapError may throw a wrapped cause instead; otherwise the
     * original is rethrown.
     */
    private CommandResult runCommand(List<String> args) throws Exception {
        try {
            if (session.isRemote()) {
                return session.runCommand(javaHome, args, this);
            } else {
                return executeLocal(args);
            }
        } catch (Throwable e) {
            unwrapError(e);
            throw e;
        }
    }

    /**
     * With forWindows false only arguments containing a space or an apostrophe are quoted: ["a",
     * "b c"] with quote "'" gives "a 'b c'". With forWindows true every argument is quoted, giving
     * "'a' 'b c'".
     */
    public static String joinArguments(List<String> args, boolean forWindows, String quote) {
        StringBuilder sb = new StringBuilder();
        for (String s : args) {
            sb.append(sb.length() > 0 ? " " : "");
            if (forWindows || (s.contains(" ") || s.contains("'"))) {
                sb.append(quote).append(s).append(quote);
            } else {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    protected abstract CommandResult executeLocal(List<String> args) throws Exception;

    public List<RemoteTarget> listTargets(ConnectionHandler.TargetListener listener) throws SessionException, IOException {
        // Returns an empty list unless the handler can list targets itself or the host platform is
        // one of the supported Linux variants.
        if (session.canListTargets() || isLinuxSupported()) {
            return session.listTargets(listener);
        }
        return Collections.emptyList();
    }

    /**
     * ARM Linux counts as supported only when armVariant is set.
     */
    public boolean isLinuxSupported() {
        return platform == HostPlatform.LINUX_X86
                || platform == HostPlatform.LINUX_MUSL_X86
                || (platform == HostPlatform.LINUX_ARM && armVariant);
    }

    /**
     * When the listing ends with a restart request and a saved java home exists that differs from
     * the current one, that home is activated and persisted, and the listing is retried once.
     * Otherwise the first result is returned, which is empty when a restart was requested, because
     * loadAttachables skips parsing in that case.
     */
    public List<JvmEntry> checkRestartCode(Cancelable cancelable) throws SessionException, IOException, InterruptedException {
        List<JvmEntry> targets = loadAttachables(cancelable);
        if (restartRequested) {
            String savedJavaHome = loadSavedJavaHome();
            if (!savedJavaHome.isEmpty() && !savedJavaHome.equals(javaHome)) {
                setJavaHome(savedJavaHome);
                targets = loadAttachables(cancelable);
            }
        }
        return targets;
    }

    /**
     * Runs "--attach-list", parses the reply, replaces attachList and builds entries from the
     * "attachable" and "profiled" child elements.
     */
    private List<JvmEntry> loadAttachables(Cancelable cancelable) throws SessionException, IOException, InterruptedException {
        List<JvmEntry> targets = new ArrayList<>();
        String output = null;
        try {
            CommandResult shellCommand = this.runCommand(Collections.singletonList("--attach-list"));
            // After a cancel the empty list is returned before the restart flag or attachList are
            // touched.
            if (cancelable.isCanceled()) {
                return targets;
            }
            updateRestartFlag(shellCommand);
            // A restart request skips success checking and parsing entirely, leaving attachList
            // and javaHome unchanged.
            if (!restartRequested) {
                shellCommand.assertSuccess("Could not list JVMs.");
                output = shellCommand.getOutput();
                IXMLElement xml = parseWithFallback(output, xmlElementParser);
                attachList = new PerfData(xml);
                String javaHomeFromList =
                        xml.getAttribute("myJavaHome", null);
                // A non-empty myJavaHome attribute replaces javaHome for later commands but is not
                // written to preferences, unlike setJavaHome.
                if (javaHomeFromList != null && !javaHomeFromList.isEmpty()) {
                    javaHome = javaHomeFromList;
                }
                @SuppressWarnings("unchecked")
                Vector<IXMLElement> children = (Vector<IXMLElement>) xml.getChildren();
                for (IXMLElement child : children) {
                    if ("attachable".equals(child.getName())) {
                        AttachableVm attachable = createAttachable(child);
                        // Attachables for which matchesFilter(false) returns true are dropped,
                        // while profiled entries are always kept.
                        if (!attachable.matchesFilter(false)) {
                            targets.add(attachable);
                        }
                    } else if ("profiled".equals(child.getName())) {
                        targets.add(createProfiled(child));
                    }
                }
            }
        } catch (IOException | SessionException | Error | RuntimeException | InterruptedException e) {
            // unwrapError may throw a wrapped cause in place of e; if it does not, e itself is
            // rethrown.
            unwrapError(e);
            throw e;
        } catch (Throwable e) {
            // show the raw output that could not be processed
            if (output != null) {
                System.err.println(output);
            }
            // Any other throwable, such as an XML parse failure, is wrapped in an IOException.
            throw new IOException(e);
        }
        return targets;
    }

    // CHECKSTYLE.OFF: DesignForExtension
    protected ProfiledJvm createProfiled(IXMLElement xml) {
        return new ProfiledJvm(xml);
    }

    protected AttachableVm createAttachable(IXMLElement xml) {
        return new AttachableVm(xml);
    }
    // CHECKSTYLE.ON: DesignForExtension

    private static <T> T parseWithFallback(String input, CheckedFunction<String, T> factory) throws Throwable {
        String xml = input.trim();
        try {
            return factory.apply(xml);
        } catch (XMLException | JDOMParseException e) {
            if (!xml.startsWith(XML_PREFIX)) {
                int offset = xml.indexOf(XML_PREFIX);
                if (offset > -1) {
                    xml = xml.substring(offset);
                    return factory.apply(xml);
                }
            }
            throw e;
        }
    }

    private Element parseDom(String s) throws Throwable {
        return parseWithFallback(s, domParser);
    }

    /**
     * Returns the "port" attribute of the reply, or 0 when it is absent; attachStartupOptions must
     * not be null, and an empty value omits "--options".
     */
    public int attach(AttachableVm attachable, String attachStartupOptions) throws IOException, SessionException, RemoteJvmException, InterruptedException {
        try {
            List<String> args = new ArrayList<>(Collections.singletonList("--attach-ui=" + attachable.getId()));
            if (!attachStartupOptions.isEmpty()) {
                args.add("--options=" + attachStartupOptions);
            }
            CommandResult shellCommand = runCommand(args);
            updateRestartFlag(shellCommand);
            shellCommand.assertSuccess("attach failed");
            Element element = parseDom(shellCommand.getOutput());
            checkErrors(element);
            return Integer.parseInt(element.getAttributeValue("port", "0"));
        } catch (IOException | SessionException | RemoteJvmException | RuntimeException | Error | InterruptedException e) {
            // If a runtime exception wraps a RemoteJvmException, that exception is thrown;
            // otherwise unwrapError may throw another wrapped cause, and failing that e is
            // rethrown.
            throwUnwrapped(e);
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public boolean unlockCommercial(AttachableVm attachable) throws IOException, SessionException, RemoteJvmException, InterruptedException {
        try {
            CommandResult shellCommand = runCommand(Collections.singletonList("--jfr-unlock=" + attachable.getId()));
            updateRestartFlag(shellCommand);
            shellCommand.assertSuccess("unlocking commercial features failed");
            Element element = parseDom(shellCommand.getOutput());
            checkErrors(element);
            // An absent "success" attribute yields false.
            return Boolean.parseBoolean(element.getAttributeValue("success", "false"));
        } catch (IOException | SessionException | RemoteJvmException | RuntimeException | Error | InterruptedException e) {
            throwUnwrapped(e);
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public AttachRequest startJfrRecording(AttachableVm attachable, int duration, JfrSettings settings) throws IOException, SessionException, RemoteJvmException, InterruptedException {
        try {
            // An encoded settings string of null leaves out the "--jfr-settings" argument.
            List<String> args = new ArrayList<>(Arrays.asList("--jfr-start=" + attachable.getId(), "--jfr-duration=" + duration));
            String cliSettings = settings.toEncodedString();
            if (cliSettings != null) {
                args.add("--jfr-settings=" + cliSettings);
            }

            CommandResult shellCommand = runCommand(args);
            updateRestartFlag(shellCommand);
            shellCommand.assertSuccess("jfr recording could not be started");
            Element element = parseDom(shellCommand.getOutput());
            try {
                checkErrors(element);
            } catch (RemoteJvmException e) {
                // A remote UnlockRequiredException is turned into the local type so callers can catch it
                // directly.
                if (UnlockRequiredException.class.getName().equals(e.getExceptionClassName())) {
                    throw new UnlockRequiredException();
                } else {
                    throw e;
                }
            }
            String fileName = element.getAttributeValue("fileName", "");
            int id = Integer.parseInt(element.getAttributeValue("recordingId", "0"));

            // A missing or zero recordingId returns null with no recording; a non-zero id without
            // a file name is an error.
            if (id == 0) {
                return null;
            }
            if (fileName.length() == 0) {
                throw new IOException("remote file name is empty");
            }

            return new AttachRequest(id, duration, fileName, attachable, this);
        } catch (IOException | SessionException | RemoteJvmException | RuntimeException | Error | InterruptedException e) {
            throwUnwrapped(e);
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Asks the helper for the current size of the remote recording file; -1 means the attribute
     * was absent.
     */
    private long getRecordingFileLength(AttachableVm attachable, int recordingId, String fileName) throws IOException, SessionException, RemoteJvmException, InterruptedException {
        try {
            CommandResult shellCommand = runCommand(
                    Arrays.asList(
                            "--jfr-check=" + attachable.getId(),
                            "--jfr-recording=" + recordingId,
                            "--jfr-file=" + fileName
                    )
            );
            updateRestartFlag(shellCommand);
            shellCommand.assertSuccess("check recording failed");
            Element element = parseDom(shellCommand.getOutput());
            try {
                checkErrors(element);
            } catch (SessionException.JvmNotFound e) {
                // a missing VM is not treated as an error here
            }
            return Long.parseLong(element.getAttributeValue("fileLength", "-1"));
        } catch (IOException | SessionException | RemoteJvmException | RuntimeException | Error | InterruptedException e) {
            throwUnwrapped(e);
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public void downloadJfr(final AttachRequest recording, File file, final RemoteProgress.Listener jfrListener) throws IOException, SessionException, RemoteJvmException, InterruptedException {
        try {
            // Stop condition polled by waitUntil. It stops once a length other than -1 is
            // reported, or on the first failure, whose throwable is kept for result().
            class RecordingWait implements AgentResult.StopCondition {

                private long length = -1;
                private Throwable error;

                @Override
                public boolean shouldStop() {
                    try {
                        length = getRecordingFileLength(recording.attachable, recording.getRecordingId(), recording.remoteFileName);
                        return length != -1;
                    } catch (Throwable e) {
                        error = e;
                        return true;
                    }
                }

                /**
                 * A positive length is returned; otherwise a stored failure is rethrown, and a
                 * length of 0 or -1 without a failure becomes an IOException.
                 */
                public long result() throws Throwable {
                    if (length > 0) {
                        return length;
                    }
                    if (error != null) {
                        throw error;
                    }
                    throw new IOException("flight recording failed");
                }
            }
            RecordingWait recordingWait = new RecordingWait();

            recording.waitUntil(recordingWait, (elapsedSeconds, lastFileLength, newFileLength) -> {
                // Reports the RECORDING phase with the elapsed seconds and the newest file length
                // on every update.
                jfrListener.update(RemoteProgress.Phase.RECORDING, elapsedSeconds, newFileLength);
                return true;
            });

            // result() is called only after waitUntil returns, so it sees the final polled
            // state.
            downloadFile(recording.remoteFileName, file, recordingWait.result(), jfrListener, RemoteProgress.Phase.DOWNLOADING_JFR);
        } catch (IOException | SessionException | RemoteJvmException | RuntimeException | Error | InterruptedException e) {
            throwUnwrapped(e);
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    public void dumpHeap(AttachableVm target, File file, boolean includeUnreachable, RemoteProgress.Listener listener) throws IOException, SessionException, RemoteJvmException, InterruptedException {
        try {
            // -1 for both values reports the dumping phase before any size is known.
            listener.update(RemoteProgress.Phase.DUMPING_HEAP, -1, -1);

            List<String> args = new ArrayList<>(Collections.singletonList("--attach-hprof-ui=" + target.getId()));
            if (includeUnreachable){
                args.add("--attach-hprof-all");
            }
            // Runs before the command, with the mutable argument list; a false answer still runs
            // the dump but skips the download.
            boolean confirmed = confirmDownload(args, file);

            CommandResult shellCommand = runCommand(args);
            updateRestartFlag(shellCommand);
            shellCommand.assertSuccess("hprof dump failed");

            Element element = parseDom(shellCommand.getOutput());
            checkErrors(element);
            String fileName = element.getAttributeValue("fileName", "");
            long fileLength = Long.parseLong(element.getAttributeValue("fileLength", "-1"));

            // A missing file name or a zero length is an error, whereas a missing fileLength (-1)
            // still proceeds to download with -1 as the size.
            if (fileName.length() == 0) {
                throw new IOException("remote file name is empty");
            } else if (fileLength == 0) {
                throw new IOException("remote file is empty");
            } else if (confirmed) {
                // OpenJ9 targets report the PHD download phase, and all other targets report
                // HPROF.
                downloadFile(fileName, file, fileLength, listener, target.isOpenJ9() ? RemoteProgress.Phase.DOWNLOADING_PHD : RemoteProgress.Phase.DOWNLOADING_HPROF);
            }
        } catch (IOException | SessionException | RemoteJvmException | RuntimeException | Error | InterruptedException e) {
            throwUnwrapped(e);
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Base version always confirms; subclasses may change args or decline the download.
     */
    protected boolean confirmDownload(List<String> args, File file) {
        return true;
    }

    void downloadFile(String remoteFileName, File localFile, long fileLength, RemoteProgress.Listener listener, RemoteProgress.Phase phase) throws Exception {
        // Reports zero progress out of fileLength before transferring, through the handler for
        // remote sessions and transferFile for local ones.
        listener.update(phase, 0, fileLength);
        if (session.isRemote()) {
            session.downloadFile(remoteFileName, localFile, fileLength, listener, phase);
        } else {
            transferFile(remoteFileName, localFile, fileLength, listener, phase);
        }
    }

    protected abstract void transferFile(String remoteFileName, File localFile, long size, RemoteProgress.Listener listener, RemoteProgress.Phase phase) throws Exception;

    /**
     * An exceptionClass attribute takes precedence and becomes a RemoteJvmException. Otherwise a
     * vmFound attribute that is missing or not "true" (case-insensitive) raises JvmNotFound.
     */
    private void checkErrors(Element element) throws RemoteJvmException, SessionException.JvmNotFound {
        String exceptionClassName = element.getAttributeValue("exceptionClass", (String) null);
        String message = element.getAttributeValue("exceptionMessage", (String) null);
        String logTag = element.getAttributeValue("userName", (String) null);
        String vmOptions = element.getAttributeValue("disableFlags", (String) null);
        // The space-separated disableFlags are appended to the message one per line: message "bad"
        // with flags "-Xa -Xb" becomes "bad\n\nRemove the following VM options:\n-Xa\n-Xb".
        if (vmOptions != null && vmOptions.trim().length() > 0) {
            if (message == null) {
                message = "";
            }
            message += "\n\nRemove the following VM options:";
            for (String option : vmOptions.trim().split(" ")) {
                message += "\n" + option;
            }
        }
        String nativeLibsDir = element.getAttributeValue("exceptionNativeLibDirectory", (String) null);
        String additionalErrors = element.getAttributeValue("exceptionAdditionalErrors", (String) null);
        if (exceptionClassName != null) {
            throw new RemoteJvmException(exceptionClassName, message, logTag, nativeLibsDir, additionalErrors);
        }
        boolean vmFound = Boolean.parseBoolean(element.getAttributeValue("vmFound", Boolean.FALSE.toString()));
        if (!vmFound) {
            throw new SessionException.JvmNotFound();
        }
    }

    /**
     * Updates the field and persists the value under the per-target preference key, so
     * loadSavedJavaHome returns it later.
     */
    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
        Preferences preferences = preferences();
        preferences.put(preferenceKey(), javaHome);
    }

    public String loadSavedJavaHome() {
        Preferences preferences = preferences();
        // Returns an empty string when nothing is stored, which callers treat as no saved home.
        String savedJavaHome = preferences.get(preferenceKey(), "");
        return savedJavaHome;
    }

    /**
     * Appends "_" and the target id when a target exists: base "ssh" with id "h1" gives "ssh_h1";
     * without a target only the base is used.
     */
    private String preferenceKey() {
        RemoteTarget target = getTarget();
        return preferenceBase() + (target != null ? ("_" + target.getId()) : "");
    }

    protected abstract String preferenceBase();

    private Preferences preferences() {
        // Per-user preferences under the application's root path, in the "sshJvms" child node.
        return Preferences.userRoot().node(FrameworkApplication.getInstance().getPreferenceRootPath()).node(PREFERENCES_NODE);
    }

    public void setMode(SessionMode mode) {
        this.mode = mode;
    }

    public PerfData getCliState() {
        return attachList;
    }

    public void onClose() {
    }

    /**
     * Shows an input dialog prefilled with the saved java home. A non-null answer is activated and
     * persisted and returns true; a null answer leaves javaHome unchanged and returns false.
     */
    public boolean promptForJre() {
        String newJavaHome = ComponentBinder.invokeAndGet(() -> new InputDialogBuilder(ResourceStrings.getActiveWindow())
                .title(FrontendMessages.getMessage("no.jre.found.title"))
                .header(FrontendMessages.getMessage("no.jre.found.header.label"))
                .footer(FrontendMessages.getMessage("no.jre.found.footer.label"))
                .initialValue(loadSavedJavaHome())
                .showDialog());
        if (newJavaHome != null) {
            setJavaHome(newJavaHome);
            return true;
        }
        return false;
    }

    void updateRestartFlag(CommandResult shellCommand) {
        Integer restartCode = shellCommand.getExitCode();
        // Only exit code 83 sets the flag; every other code, including a null code, clears it,
        // because Integer.equals handles null.
        restartRequested = Integer.valueOf(83).equals(restartCode);
    }

    public SessionMode getMode() {
        return mode;
    }

    public Connection openSession() throws IOException {
        // The handler is told whether the current mode's kind is anything other than NONE.
        return session.openConnection(hasMode());
    }

    public boolean hasMode() {
        return mode.getKind() != SessionModeKind.NONE;
    }

    public RemoteTarget getTarget() {
        return session.getTarget();
    }

    public boolean isOffline() {
        return false;
    }

    public boolean supportsRemoteAgent() {
        return true;
    }

    /**
     * Checked once, right after the attach-list command returns.
     */
    @FunctionalInterface
    public interface Cancelable {
        boolean isCanceled();
    }

    /**
     * Only runtime exceptions are examined; anything else returns null so the caller rethrows it.
     * The cause chain is followed to its root, and the identity set ends the walk on a cycle. An
     * IOException, InterruptedException or SessionException root is thrown, a RemoteJvmException
     * root is returned, and otherwise the innermost runtime exception that still has a cause is
     * thrown. For example, RuntimeException(UncheckedIOException(IOException)) throws the
     * IOException.
     */
    private static RemoteJvmException unwrapError(Throwable e) throws IOException, SessionException, InterruptedException {
        if (e instanceof RuntimeException) {
            RuntimeException re = (RuntimeException) e;
            Set<Throwable> reported = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
            reported.add(e);
            Throwable root = e;
            while (root.getCause() != null && reported.add(root.getCause())) {
                if (root instanceof RuntimeException) {
                    re = (RuntimeException) root;
                }
                root = root.getCause();
            }
            if (root instanceof IOException) {
                throw (IOException) root;
            } else if (root instanceof InterruptedException) {
                throw (InterruptedException) root;
            } else if (root instanceof SessionException) {
                throw (SessionException) root;
            }
            else if (root instanceof RemoteJvmException) {
                return (RemoteJvmException) root;
            } else {
                throw re;
            }
        } else {
            return null;
        }
    }

    /**
     * Turns unwrapError's returned RemoteJvmException into a throw; a null return lets the caller
     * rethrow the original.
     */
    private static void throwUnwrapped(Throwable e) throws IOException, SessionException, InterruptedException, RemoteJvmException {
        RemoteJvmException jvmException = unwrapError(e);
        if (jvmException != null) {
            throw jvmException;
        }
    }

    static String buildAgentPath(String sshAgentRoot, String agentVersionDir) {
        // A slash is added only to a non-blank root, so a blank root gives a relative path, for
        // example ".zendeno13/agent/v/zendeno13/bin/". The result always ends with a slash.
        if (!sshAgentRoot.isBlank() && !sshAgentRoot.endsWith("/")) {
            sshAgentRoot += "/";
        }
        // Uses DEFAULT_AGENT_DIR rather than remoteAgentDir, so the system property has no effect
        // here; for example, root "/opt" with version "v" gives
        // "/opt/.zendeno13/agent/v/zendeno13/bin/".
        return sshAgentRoot + DEFAULT_AGENT_DIR + "/" + agentVersionDir + "/" + productDirName + "/bin/";
    }

    /**
     * Resets the flag without running a command; the next command sets it again from its exit
     * code.
     */
    public void clearRestart() {
        restartRequested = false;
    }
}
