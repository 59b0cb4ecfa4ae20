package com.zendeno.frontend.kubernetes;

import com.welneria.framework.AppContext;
import com.welneria.framework.gui.ComponentBinder;
import com.welneria.framework.gui.TextInputDialog;
import com.welneria.framework.gui.WindowUtils;
import com.welneria.framework.io.IOUtil;
import com.welneria.framework.io.stream.StreamCollector;
import com.welneria.remote.ssh.client.SshTunnelDefaults;
import com.welneria.remote.ssh.client.exec.CommandResult;
import com.zendeno.attach.AttachableJvm;
import com.zendeno.attach.CommercialFeaturesUnavailableException;
import com.zendeno.attach.JvmEntry;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.TerminatedJfr;
import com.zendeno.attach.jfr.RecordingInfo;
import com.zendeno.attach.jfr.RecordingSettings;
import com.zendeno.cli.AttachListInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.kubernetes.command.RemoteCommand;
import com.zendeno.platform.Environment;
import com.zendeno.session.BuildInfo;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.zip.GZIPInputStream;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.jooq.lambda.fi.util.function.CheckedFunction;

/**
 * Base class for remote sessions that run the ZendeNo command line tools on a remote host
 * to list JVMs, attach to them, record JFR data and take heap dumps.
 */
public abstract class AbstractRemoteSession {

    /**
     * Combines the frontend version and build id, so each build installs its agent into its own
     * directory under AGENT_BASE_DIR.
     */
    static final String agentVersionDirName = FrontendApplication.VERSION +
            "_" +
            BuildInfo.BUILD_ID;
    public static final String AGENT_BASE_DIR = ".zendeno14/agent";
    public static final String REMOTE_AGENT_DIR_PROPERTY = "zendeno.remoteAgentDir";
    /**
     * The system property, when set, replaces the whole versioned agent directory, so BIN_DIR and
     * ENABLE_SCRIPT_PATH follow it as well.
     */
    public static final String REMOTE_AGENT_DIR = System.getProperty(REMOTE_AGENT_DIR_PROPERTY, AGENT_BASE_DIR + "/" + AbstractRemoteSession.agentVersionDirName);
    public static final String PRODUCT_DIR_NAME = "zendeno14";
    static final String BIN_DIR = REMOTE_AGENT_DIR + "/" + PRODUCT_DIR_NAME + "/bin";
    public static final String ENABLE_SCRIPT_PATH = BIN_DIR + "/jpenable";
    public static final int ATTACH_TIMEOUT_SECONDS = Integer.getInteger("zendeno.remoteAttachTimeout", 60);
    /**
     * Appended to remote shell commands so that exit code 1 from the wrapped command reaches the
     * caller as 2, while every other exit code passes through unchanged.
     */
    protected static final String SHELL_EXIT_SUFFIX = " ; exco=$?; if [ $exco -eq 1 ]; then exit 2; else exit $exco; fi";

    /**
     * Callback interface for cooperative cancellation during long-running remote listing operations.
     */
    @FunctionalInterface
    public interface Cancelable {
        boolean isCanceled();
    }

    private static final CheckedFunction<String, IXMLElement> NANOXML_PARSER = s -> {
        IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
        parser.setReader(StdXMLReader.stringReader(s));
        return (IXMLElement) parser.parse();
    };

    private static final CheckedFunction<String, Element> JDOM_PARSER = s -> {
        SAXBuilder builder = new SAXBuilder();
        // remote output must not load external entities or DTDs
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder.build(new StringReader(s)).getRootElement();
    };

    private final RemoteType environment;
    protected ConnectionType connectionType = ConnectionType.DEFAULT;
    protected String javaHome;
    private AttachListInfo attachList = new AttachListInfo();
    private static final String SSH_JVMS_NODE = "sshJvms";

    protected Environment platform;
    protected boolean linuxCompatible;
    private boolean retryRequired;
    protected String remoteHost = "";
    protected static final String OUTPUT_START_MARKER = "JPOUTPUTSTART";
    private final Consumer<String> outputListener;
    protected static final Duration COMMAND_TIMEOUT = Duration.of(10, ChronoUnit.SECONDS);
    private final ContainerAgentLauncher<?> backend;

    /**
     * Creates a new remote session for the given environment and output listener.
     *
     * @param environment    The target environment
     * @param outputListener The output listener
     */
    public AbstractRemoteSession(RemoteType environment, Consumer<String> outputListener) {
        this.environment = environment;
        this.outputListener = outputListener;
        // The backend is created from the subclass's createPlatformSpec while this constructor is
        // still running, so subclass fields are not yet initialized when that method runs.
        backend = environment.createBackend(createPlatformSpec());
    }

    /**
     * Returns the target environment of this session.
     */
    public RemoteType getEnvironment() {
        return environment;
    }


    /**
     * Creates the shell from which the backend of this session is built.
     *
     * @return the shell
     */
    protected abstract RemoteShell createPlatformSpec();

    /**
     * Initializes the UI for this remote session. Does nothing by default.
     *
     * @param parent the parent window
     * @throws Exception in the case of an error
     */
    public void initUi(Window parent) throws Exception {
    }

    /**
     * Returns whether the last command indicated that the command needs to be re-run.
     *
     * @return boolean result
     */
    public boolean isRetryRequired() {
        return retryRequired;
    }

    public void deploy(RemoteTarget currentSession, Window frame, AgentArchives.ProgressListener progressMonitor) throws Exception {
        backend.installAgent(currentSession, frame, progressMonitor);
    }

    /**
     * Disconnects the backend.
     */
    public void disconnect() {
        backend.disconnect();
    }

    protected final Consumer<String> outputFor(RemoteCommand command) {
        return command.isVerbose() ? outputListener : null;
    }

    protected final Consumer<String> kubernetesOutput() {
        if (outputListener != null && environment == RemoteType.KUBERNETES && backend.isConnected()) {
            return outputListener;
        } else {
            return null;
        }
    }

    private CommandResult runCommand(List<String> commandArgs, boolean captureOutput) throws Exception {
        return runCommandWithStream(commandArgs, captureOutput, (InputStream) null);
    }

    private CommandResult runCommandWithStream(List<String> commandArgs, boolean captureOutput, InputStream extraInput) throws Exception {
        try {
            if (backend.isConnected()) {
                // With a connected backend the command runs through it using the current Java
                // home; otherwise the subclass runs it directly through runRaw.
                return backend.executeAndRecord(javaHome, commandArgs, captureOutput, extraInput, this);
            }
            return runRaw(commandArgs, extraInput);
        } catch (Throwable t) {
            // The error handler only sees the throwable; the original is always rethrown
            // afterwards.
            RemoteErrorHandler.handle(t);
            throw t;
        }
    }

    public static String joinArgs(List<String> args, boolean verbatim, String quote) {
        StringBuilder joinedArgs = new StringBuilder();
        for (String arg : args) {
            if (joinedArgs.length() > 0) {
                joinedArgs.append(" ");
            }
            // Arguments are quoted when verbatim is set or when they contain a space or a single
            // quote; the quote string is inserted as given, without escaping. For example, ["a",
            // "b c"] with quote "'" gives a 'b c'.
            if (verbatim || arg.contains(" ") || arg.contains("'")) {
                joinedArgs.append(quote).append(arg).append(quote);
            } else {
                joinedArgs.append(arg);
            }
        }
        return joinedArgs.toString();
    }

    protected abstract CommandResult runRaw(List<String> commandArgs, InputStream extraInput) throws Exception;

    /**
     * List the available sessions.
     *
     * @param commandTarget the command target
     * @return the session list
     * @throws RemoteAccessException on attach error
     * @throws IOException       on I/O error
     */
    public List<RemoteTarget> listSessions(ContainerAgentLauncher.CommandTarget commandTarget) throws RemoteAccessException, IOException {
        // Returns an empty list only when the backend cannot attach and the platform is also
        // unsupported; if either condition allows it, the backend performs the lookup.
        if (!backend.isAttachable() && !isSupported()) {
            return Collections.emptyList();
        } else {
            return backend.findTarget(commandTarget);
        }
    }



    public boolean isSupported() {
        // x86 Linux variants are always supported; any other Linux platform is supported only when
        // linuxCompatible is set.
        return platform == Environment.LINUX_X86 || platform == Environment.LINUX_MUSL_X86 || Environment.isLinux(platform) && linuxCompatible;
    }

    /**
     * Lists all JVMs on the remote host. If a retry is required and a saved Java home
     * differs from the current one, the saved Java home is set and the list is fetched again.
     *
     * @param listOnly passed on when running the list command
     * @param cancelable callback to check if the operation has been canceled
     * @throws RemoteAccessException on attach error
     * @throws IOException       on remote access error
     * @throws InterruptedException if the current thread is interrupted
     */
    public List<JvmEntry> listJvms(boolean listOnly, Cancelable cancelable) throws RemoteAccessException, IOException, InterruptedException {
        List<JvmEntry> listUnpicked = fetchJvmList(listOnly, cancelable);
        // Retries once, and only when a saved Java home exists and differs from the current one.
        // setJavaHome also writes the value back to preferences.
        if (retryRequired) {
            String savedJavaHome = getSavedJavaHome();
            if (!savedJavaHome.isEmpty() && !savedJavaHome.equals(javaHome)) {
                setJavaHome(savedJavaHome);
                listUnpicked = fetchJvmList(listOnly, cancelable);
            }
        }
        return listUnpicked;
    }

    private List<JvmEntry> fetchJvmList(boolean listOnly, Cancelable cancelable) throws RemoteAccessException, IOException, InterruptedException {
        List<JvmEntry> remoteJvms = new ArrayList<>();
        String xmlMessage = null;
        try {
            CommandResult result = runCommand(Collections.singletonList("--attach-list"), listOnly);
            // On cancel, the result is discarded and an empty list is returned before the exit
            // code is checked, so the retry flag keeps the value from the previous command.
            if (cancelable.isCanceled()) {
                return remoteJvms;
            }
            checkExitCode(result);
            // When a retry is required, the output is not parsed and an empty list is returned.
            if (!retryRequired) {
                result.checkSuccess("Could not list JVMs.");
                xmlMessage = result.getOutput();
                IXMLElement xml = parseXmlWith(xmlMessage, NANOXML_PARSER);
                attachList = new AttachListInfo(xml);
                // A Java home reported by the remote tool replaces the current one, but it is not
                // written to preferences.
                String xmlJavaHome = xml.getAttribute("myJavaHome", null);
                if (xmlJavaHome != null && !xmlJavaHome.isEmpty()) {
                    javaHome = xmlJavaHome;
                }
                Vector<IXMLElement> vmList = xml.getChildren();
                for (IXMLElement child : vmList) {
                    if ("attachable".equals(child.getName())) {
                        AttachableJvm attachable = toAttachable(child);
                        // Attachable JVMs that report themselves as excluded are left out of the
                        // list; profiled and terminated JFR entries are always added, and any
                        // other elements are ignored.
                        if (!attachable.isExcluded(false)) {
                            remoteJvms.add(attachable);
                        }
                    } else if ("profiled".equals(child.getName())) {
                        remoteJvms.add(toProfiledJvm(child));
                    } else if ("terminatedJfr".equals(child.getName())) {
                        remoteJvms.add(toTerminatedJfr(child));
                    }
                }
            }
            return remoteJvms;
        } catch (RemoteAccessException | Error | RuntimeException | InterruptedException | IOException ie) {
            // A RuntimeException that wraps an IOException, InterruptedException or
            // RemoteAccessException is rethrown as that cause here. An AttachException cause is
            // returned and dropped, so the original exception is thrown on the next line.
            unwrapAttachError(ie);
            throw ie;
        } catch (Throwable t) {
            // The raw output is printed only when it was received before the failure, to help
            // diagnose unparsable XML.
            if (xmlMessage != null) {
                System.err.println(xmlMessage);
            }
            throw new IOException(t);
        }
    }

    protected CommandResult installFromArchive(RemoteShell shell, RemoteCommand.HostInfo remoteHostInfo, String baseDir, File agentTarageFile) throws Exception {
        // Probes for tar and gzip on the remote side. With tar available, the archive is streamed
        // in one piece; with gzip as well it is sent still compressed, and without gzip it is
        // decompressed locally first.
        if (probeFeature(shell, remoteHostInfo, "tar")) {
            boolean gzip = probeFeature(shell, remoteHostInfo, "gzip");
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(agentTarageFile))) {
                if (gzip) {
                    return streamInstall(shell, inputStream, new RemoteCommand.Builder(RemoteCommand.Type.UNTAR_STDIN_GZIP, baseDir).build(remoteHostInfo));
                } else {
                    return streamInstall(shell, new GZIPInputStream(inputStream), new RemoteCommand.Builder(RemoteCommand.Type.UNTAR_STDIN, baseDir).build(remoteHostInfo));
                }
            }
        } else {
            // Without tar, the archive is unpacked locally and each entry is recreated remotely,
            // one command per entry.
            CommandResult result = null;
            try (TarArchiveInputStream tarIn = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(agentTarageFile))))) {
                for (TarArchiveEntry tarEntry = tarIn.getNextTarEntry(); tarEntry != null; tarEntry = tarIn.getNextTarEntry()) {
                    String tarEntryName = tarEntry.getName();
                    // The archive's root entry is skipped because baseDir already stands for it.
                    if (tarEntryName.equals("./")) {
                        continue;
                    }
                    String targetPath = baseDir + "/" + tarEntryName;
                    if (tarEntry.isDirectory()) {
                        result = shell.execute(new RemoteCommand.Builder(RemoteCommand.Type.MKDIR, targetPath).build(remoteHostInfo), true);
                    } else if (tarEntry.isFile()) {
                        result = streamInstall(shell, tarIn, new ContainerAgentLauncher.WriteCommand(targetPath, hasConnection(), shell.getConfig()).build(remoteHostInfo));
                        // Bit 6 of the tar mode is the owner-execute bit (0100 octal), so only
                        // files that were executable for their owner get the execute permission
                        // again.
                        if (result.isSuccess() && (tarEntry.getMode() & (1 << (6))) != 0) {
                            result = shell.execute(new RemoteCommand.Builder(RemoteCommand.Type.CHMOD_ADD_EXECUTE_USER, targetPath).build(remoteHostInfo), true);
                        }
                    } else {
                        System.err.println("UNEXPECTED AGENT TAR ENTRY: " + tarEntry);
                    }
                    // Stops at the first failing entry and returns its result. If the archive has
                    // no entries other than the root, null is returned.
                    if (result != null && !result.isSuccess()) {
                        return result;
                    }
                }
            }
            return result;
        }
    }

    private boolean probeFeature(RemoteShell shell, RemoteCommand.HostInfo remoteHostInfo, String feature) throws Exception {
        CommandResult featureResult = shell.execute(new ContainerAgentLauncher.CommandLookup(feature, hasConnection(), shell.getConfig()).build(remoteHostInfo), true);
        return featureResult.isSuccess();
    }

    protected static CommandResult streamInstall(RemoteShell shell, InputStream tarInput, RemoteCommand command) throws Exception {
        RemoteProcess install = shell.start(command, true);
        try {
            // The stdout collector is started before the input is written, so that a full stdout
            // pipe cannot block the remote process while it is still reading.
            StreamCollector stdoutReader = new StreamCollector(install.getInputStream(), false, true);
            IOUtil.copy(tarInput, install.getOutputStream());
            // Closing stdin signals end of input to the remote command; without it, waitFor would
            // never return.
            install.getOutputStream().close();
            install.waitFor();
            install.close();
            String stdout = stdoutReader.getText();
            return new CommandResult(install.getExitCode(), stdout, install.getOutput(RemoteProcess.STDERR));
        } catch (Exception e) {
            try {
                install.close();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            Integer exitCode = install.getExitCode();
            // A known non-zero exit code is reported with stderr folded into a single line,
            // because it explains the failure better than the local exception does.
            if (exitCode != null && exitCode != 0) {
                e.printStackTrace();
                String errStr = install.getOutput(RemoteProcess.STDERR);
                if (!errStr.isBlank()) {
                    // Line breaks are replaced before the check on the next line, so that check
                    // always passes and the message is always prefixed with two line breaks.
                    String message = errStr.replace("\r", "").replace("\n", " ").trim();
                    if (!message.startsWith("\n")) {
                        message = "\n\n" + message;
                    }
                    errStr = ":" + message;
                }
                throw new IOException("Error during agent installation (" + exitCode + ")" + errStr);
            }
            try {
                install.closeAndCheckResult("error during agent installation");
            } catch (Throwable t) {
                t.printStackTrace();
            }
            throw e;
        }
    }

    protected static File ensureAgentFile(Window parentWindow, AgentArchives.ProgressListener progressMonitor, AgentArchives.Archive supplier) throws RemoteAccessException.DownloadException {
        File buildTarGz = AgentArchives.getLocalFile(supplier.id, false);
        // The archive is downloaded only when no local copy exists, and the UNPACKING_AGENT stage
        // is shown only after a download.
        if (!buildTarGz.isFile()) {
            AgentArchives.download(parentWindow, progressMonitor, supplier.id);
            progressMonitor.setProgress(AgentArchives.Stage.UNPACKING_AGENT, -1, -1);
        }
        return buildTarGz;
    }

    protected ProfiledJvm toProfiledJvm(IXMLElement xml) {
        return new ProfiledJvm(xml);
    }

    protected AttachableJvm toAttachable(IXMLElement xml) {
        return new AttachableJvm(xml);
    }

    protected TerminatedJfr toTerminatedJfr(IXMLElement xml) {
        return new TerminatedJfr(xml);
    }

    /**
     * Parses an XML document. A leading "&lt;?xml" that is followed by a line break is dropped.
     * If parsing fails and text precedes the first XML declaration, parsing is retried
     * from that declaration.
     *
     * @param xmlString the XML document as string
     * @param parser    the function to parse the document as NanoXml or JDOM Element
     * @return the parsed root element
     */
    private static <T> T parseXmlWith(String xmlString, CheckedFunction<String, T> parser) throws Throwable {
        String trimmedString = xmlString.trim();
        // A declaration start that is followed directly by a line break is removed, leaving the
        // rest of that declaration in the input. For example, "<?xml\nversion=...?><a/>" becomes
        // "version=...?><a/>".
        if (trimmedString.startsWith("<?xml\n")) {
            trimmedString = trimmedString.substring("<?xml".length() + 1);
        } else if (trimmedString.startsWith("<?xml\r\n")) {
            trimmedString = trimmedString.substring("<?xml".length() + 2);
        }
        trimmedString = trimmedString.trim();

        try {
            return parser.apply(trimmedString);
        } catch (XMLException | JDOMParseException e) {
            // try to strip junk off the top and repeat
            if (!trimmedString.startsWith("<?xml")) {
                int startPos = trimmedString.indexOf("<?xml");
                if (startPos > -1) {
                    return parser.apply(trimmedString.substring(startPos));
                }
            }
            throw e;
        }
    }

    /**
     * Parses an XML String into a JDOM Element
     */
    private static Element parseXml(String xmlString) throws Throwable {
        return parseXmlWith(xmlString, JDOM_PARSER);
    }

    /**
     * Attach the ZendeNo agent to a remote process.
     *
     * @param attachable The JVM to attach to
     * @param options    The agent options
     * @return the actual port for the UI connection
     * @throws IOException       on I/O error
     * @throws RemoteAccessException on attach error
     * @throws AttachException on attach exception
     * @throws InterruptedException if the current thread is interrupted
     */
    public int attachPort(AttachableJvm attachable, String options) throws IOException, RemoteAccessException, AttachException, InterruptedException {
        try {
            final List<String> attachArgs = new ArrayList<>(Collections.singletonList("--attach-ui=" + attachable.getId()));
            // An empty options string means no --options argument is passed.
            if (!options.isEmpty()) {
                attachArgs.add("--options=" + options);
            }
            CommandResult result = runCommand(attachArgs, true);
            checkExitCode(result);
            result.checkSuccess("attach failed");
            Element xml = parseXml(result.getOutput());
            throwOnError(xml::getAttributeValue);
            // When the tool reports no port, the result is 0.
            return Integer.parseInt(xml.getAttributeValue("port", "0"));
        } catch (IOException | RemoteAccessException | AttachException | RuntimeException | Error | InterruptedException ie) {
            rethrowAttachError(ie);
            throw ie;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Unlocks commercial JFR features in the given JVM.
     *
     * @param attachable The JVM to send the command to
     * @return true if the unlock was successful
     * @throws IOException       on I/O error
     * @throws RemoteAccessException on attach error
     * @throws AttachException on attach exception
     * @throws InterruptedException if the current thread is interrupted
     */
    public boolean unlockCommercial(AttachableJvm attachable) throws IOException, RemoteAccessException, AttachException, InterruptedException {
        try {
            CommandResult result = runCommand(Collections.singletonList("--jfr-unlock=" + attachable.getId()), true);
            checkExitCode(result);
            result.checkSuccess("unlocking commercial features failed");
            Element xmlElement = parseXml(result.getOutput());
            throwOnError(xmlElement::getAttributeValue);
            return Boolean.parseBoolean(xmlElement.getAttributeValue("success", "false"));
        } catch (IOException | RemoteAccessException | AttachException | RuntimeException | Error | InterruptedException ie) {
            rethrowAttachError(ie);
            throw ie;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Returns the recording info for a given JVM.
     *
     * @param attachable the JVM for which we want to know about JFR
     * @return the jfr recording info
     * @throws RemoteAccessException on attach error
     * @throws AttachException on attach exception
     * @throws IOException       on I/O error
     * @throws InterruptedException if the current thread is interrupted
     * @throws CommercialFeaturesUnavailableException if commercial features were not available
     */
    public RecordingInfo fetchJfrInfo(AttachableJvm attachable) throws RemoteAccessException, AttachException,
            IOException, InterruptedException, CommercialFeaturesUnavailableException {
        try {
            CommandResult result = runCommand(Collections.singletonList("--jfr-info=" + attachable.getId()), true);
            checkExitCode(result);
            result.checkSuccess("could not retrieve jfr recording info");
            IXMLElement xmlElement = parseXmlWith(result.getOutput(), NANOXML_PARSER);
            throwOnError(xmlElement::getAttribute);
            IXMLElement infoElement = xmlElement.getFirstChildNamed("recordingInfo");
            if (infoElement == null) {
                throw new IOException("JFR recording info not available");
            }
            RecordingInfo recordingInfo = new RecordingInfo(infoElement);
            // A current recording in the reply marks the JVM as recording; the flag is never
            // cleared here.
            if (recordingInfo.getCurrentRecording() != null) {
                attachable.setJfrRecording(true);
            }
            return recordingInfo;
        } catch (IOException | RemoteAccessException | AttachException | RuntimeException | Error | InterruptedException | CommercialFeaturesUnavailableException ie) {
            rethrowAttachError(ie);
            throw ie;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Starts a JFR recording.
     *
     * @param attachable the JVM to start the recording on
     * @param dumpOnExit if a dump for this JVM should be written on exit
     * @param settings   the settings for the new recording
     * @throws RemoteAccessException on attach error
     * @throws AttachException on attach exception
     * @throws IOException       on I/O error
     * @throws InterruptedException if the current thread is interrupted
     * @throws CommercialFeaturesUnavailableException if commercial features were not available
     */
    public void startJfr(AttachableJvm attachable, boolean dumpOnExit, RecordingSettings settings)
            throws RemoteAccessException, AttachException, IOException, InterruptedException, CommercialFeaturesUnavailableException {
        try {
            List<String> runnerParams = new ArrayList<>(List.of(
                    "--jfr-start=" + attachable.getId(),
                    "--jfr-dumponexit=" + dumpOnExit,
                    "--jfr-maxsize=" + settings.getMaxSize()
            ));
            if (settings.getBaseSettings() != null) {
                runnerParams.add("--jfr-base-settings=" + settings.getBaseSettings());
            }
            InputStream settingsInput = null;
            if (settings.hasCustomSettings()) {
                runnerParams.add("--jfr-custom-settings=true");
                // Custom settings are sent on stdin between fixed marker lines, and the flag on
                // the command line tells the remote tool to read them.
                String settingsFileContent = "---ZENDENO_JFR_SETTINGS_START---\n" +
                        settings.getCustomSettings() +
                        "\n---ZENDENO_JFR_SETTINGS_END---\n";
                // The settings are sent as UTF-8 bytes.
                settingsInput = new ByteArrayInputStream(settingsFileContent.getBytes(StandardCharsets.UTF_8));
            }
            CommandResult result = runCommandWithStream(runnerParams, true, settingsInput);
            checkExitCode(result);
            result.checkSuccess("jfr recording could not be started");

            String xmlString = result.getOutput();
            if (xmlString != null) {
                // only the last XML document in the output is parsed
                int xmlStart = xmlString.lastIndexOf("<?xml");
                if (xmlStart > -1) {
                    xmlString = xmlString.substring(xmlStart);
                }
            }
            Element xml = parseXml(xmlString);
            throwOnError(xml::getAttributeValue);

            attachable.setJfrRecording(true);
        } catch (IOException | RemoteAccessException | AttachException | RuntimeException | Error | InterruptedException | CommercialFeaturesUnavailableException ie) {
            rethrowAttachError(ie);
            throw ie;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Stops a JFR recording.
     *
     * @param attachable    The JVM to stop recording on
     * @param hprofFile     The local file to dump the recording to
     * @param progressMonitor The progress monitor
     * @throws IOException       on I/O error
     * @throws RemoteAccessException on attach error
     * @throws AttachException on attach exception
     * @throws InterruptedException if the current thread is interrupted
     * @throws CommercialFeaturesUnavailableException if commercial features were not available
     */
    public void stopJfr(JvmEntry attachable, File hprofFile, DownloadProgressListener progressMonitor)
            throws IOException, RemoteAccessException, AttachException, InterruptedException, CommercialFeaturesUnavailableException {
        try {
            ArrayList<String> stopArgs = new ArrayList<>(List.of("--jfr-stop=" + attachable.getId()));
            // confirmDump may change the arguments, so it must run before runCommand.
            boolean download = confirmDump(stopArgs, hprofFile);
            CommandResult result = runCommand(stopArgs, true);
            checkExitCode(result);
            result.checkSuccess("stop recording failed");
            Element xml = parseXml(result.getOutput());
            try {
                // An error from the JVM is still thrown, but a JVM that is not found does not stop
                // the recording file from being downloaded.
                throwOnError(xml::getAttributeValue);
            } catch (RemoteAccessException.VmNotFoundException ignored)   {
                // a JVM that is not found is ignored here
            }
            downloadRemoteFile(hprofFile, progressMonitor, download, xml, AgentArchives.Stage.DOWNLOADING_JFR);
        } catch (IOException | RemoteAccessException | AttachException | RuntimeException | Error | InterruptedException | CommercialFeaturesUnavailableException ie) {
            rethrowAttachError(ie);
            throw ie;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Dumps a JFR recording.
     *
     * @param attachable    The JVM to dump the recording from
     * @param hprofFile     The local file that should receive the JFR data
     * @param index         The recording to dump
     * @param progressMonitor The progress monitor
     * @throws IOException       on I/O error
     * @throws RemoteAccessException on attach error
     * @throws AttachException on attach exception
     * @throws InterruptedException if the current thread is interrupted
     * @throws CommercialFeaturesUnavailableException if commercial features were not available
     */
    public void dumpJfr(AttachableJvm attachable, File hprofFile, int index, DownloadProgressListener progressMonitor)
            throws IOException, RemoteAccessException, AttachException, InterruptedException, CommercialFeaturesUnavailableException {
        try {
            ArrayList<String> dumpArgs = new ArrayList<>(List.of(
                    "--jfr-dump=" + attachable.getId(),
                    "--jfr-recording=" + index
            ));
            boolean download = confirmDump(dumpArgs, hprofFile);
            CommandResult result = runCommand(dumpArgs, true);
            checkExitCode(result);
            result.checkSuccess("dump jfr recording failed");
            Element xml = parseXml(result.getOutput());
            throwOnError(xml::getAttributeValue);
            downloadRemoteFile(hprofFile, progressMonitor, download, xml, AgentArchives.Stage.DOWNLOADING_JFR);
        } catch (IOException | RemoteAccessException | AttachException | RuntimeException | Error | InterruptedException | CommercialFeaturesUnavailableException ie) {
            rethrowAttachError(ie);
            throw ie;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /**
     * Takes a heap dump.
     *
     * @param attachable    The JVM to dump
     * @param hprofFile     The local file that should receive the hprof data
     * @param includeAll    Whether to pass the option for including all objects
     * @param progressMonitor The progress monitor
     * @throws IOException       on I/O error
     * @throws RemoteAccessException on attach error
     * @throws AttachException on attach exception
     * @throws InterruptedException if the current thread is interrupted
     */
    public void dumpHeap(AttachableJvm attachable, File hprofFile, boolean includeAll,
                         AgentArchives.ProgressListener progressMonitor) throws IOException, RemoteAccessException, AttachException, InterruptedException {
        try {
            progressMonitor.setProgress(AgentArchives.Stage.DUMPING_HEAP, -1, -1);
            final List<String> dumpArgs = new ArrayList<>(Collections.singletonList("--attach-hprof-ui=" + attachable.getId()));
            if (includeAll) {
                dumpArgs.add("--attach-hprof-all");
            }
            boolean download = confirmDump(dumpArgs, hprofFile);
            CommandResult result = runCommand(dumpArgs, true);
            checkExitCode(result);
            result.checkSuccess("hprof dump failed");
            Element xml = parseXml(result.getOutput());
            throwOnError(xml::getAttributeValue);
            // PHD heap dumps report a separate download stage from HPROF dumps.
            downloadRemoteFile(hprofFile, progressMonitor, download, xml, attachable.hasPhdHeapDumps() ? AgentArchives.Stage.DOWNLOADING_PHD : AgentArchives.Stage.DOWNLOADING_HPROF);
        } catch (IOException | RemoteAccessException | AttachException | RuntimeException | Error | InterruptedException ie) {
            rethrowAttachError(ie);
            throw ie;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    private void downloadRemoteFile(File hprofFile, AgentArchives.ProgressListener progressMonitor, boolean download, Element xml, AgentArchives.Stage status) throws Exception {
        String fileName = xml.getAttributeValue("fileName", "");
        long fileLength;
        // A missing length attribute gives -1, which is not rejected here; only a length of 0
        // counts as an empty file.
        fileLength = Long.parseLong(xml.getAttributeValue("fileLength", "-1"));
        if (fileName.isEmpty()) {
            throw new IOException("remote file name is empty");
        }
        // The name and length are validated even when no download takes place.
        if (fileLength == 0) {
            throw new IOException("remote file is empty");
        }
        if (download) {
            progressMonitor.setProgress(status, 0, fileLength);
            // A connected backend downloads the file itself; otherwise the subclass's downloadFile
            // is used.
            if (backend.isConnected()) {
                backend.downloadFile(fileName, hprofFile, fileLength, progressMonitor, status);
            } else {
                downloadFile(fileName, hprofFile, fileLength, progressMonitor, status);
            }
        }
    }

    /**
     * Can be overridden to modify the remote command args before the remote file is created.
     *
     * @param dumpArgs the remote command args that will create the file, so that they can be modified
     * @param hprofFile the local file that will receive the downloaded bytes
     *
     * @return true, if the file should be downloaded after running the command
     */
    protected boolean confirmDump(List<String> dumpArgs, File hprofFile) {
        return true;
    }

    protected abstract void downloadFile(String fileName, File destfile, long length, AgentArchives.ProgressListener progressListener, AgentArchives.Stage stage) throws Exception;

    private void throwOnError(BiFunction<String, String, String> xml) throws AttachException, RemoteAccessException.VmNotFoundException, CommercialFeaturesUnavailableException {
        String exceptionClass = xml.apply("exceptionClass", null);
        String exceptionMessage = xml.apply("exceptionMessage", null);
        String userName = xml.apply("userName", null);
        String disableFlags = xml.apply("disableFlags", null);
        // The flags are listed one per line under the message. Because the split is on single
        // spaces, consecutive spaces produce empty lines.
        if (disableFlags != null && !disableFlags.trim().isEmpty()) {
            if (exceptionMessage == null) {
                exceptionMessage = "";
            }
            exceptionMessage += "\n\nRemove the following VM options:";
            String[] split = disableFlags.trim().split(" ");
            for (String s : split) {
                exceptionMessage += "\n" + s;
            }
        }
        String nativeLibDirectory = xml.apply("exceptionNativeLibDirectory", null);
        String additionalErrors = xml.apply("exceptionAdditionalErrors", null);
        // A reported exception class takes precedence. The special value "_commercial" maps to
        // CommercialFeaturesUnavailableException; any other class becomes an AttachException.
        if (exceptionClass != null) {
            if (exceptionClass.equals("_commercial")) {
                throw new CommercialFeaturesUnavailableException();
            } else {
                throw new AttachException(exceptionClass, exceptionMessage, userName, nativeLibDirectory, additionalErrors);
            }
        } else if (!Boolean.parseBoolean(xml.apply("vmFound", Boolean.FALSE.toString()))) {
            throw new RemoteAccessException.VmNotFoundException();
        }
    }

    public void setJavaHome(String javaHome) {
        this.javaHome = javaHome;
        getPreferences().put(getPreferenceKey(), javaHome);
    }

    public String getSavedJavaHome() {
        return getPreferences().get(getPreferenceKey(), "");
    }

    private String getPreferenceKey() {
        RemoteTarget s = getCurrentSession();
        // The key is scoped per session name, so each target remembers its own Java home.
        return getSessionKeyPrefix() + (s != null ? "_" + s.getName() : "");
    }

    protected abstract String getSessionKeyPrefix();

    private Preferences getPreferences() {
        return Preferences.userRoot()
                .node(AppContext.getInstance().getPreferenceRootPath())
                .node(SSH_JVMS_NODE);
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public AttachListInfo getAttachList() {
        return attachList;
    }

    public void onReset() {
    }

    public boolean promptForJre() {
        String s = ComponentBinder.invokeAndGet(
                () -> new TextInputDialog(WindowUtils.getActiveWindow())
                        .setTitle(FrontendMessages.getMessage("no.jre.found.title"))
                        .setHeader(FrontendMessages.getMessage("no.jre.found.header.label"))
                        .setFooter(FrontendMessages.getMessage("no.jre.found.footer.label"))
                        .setValue(getSavedJavaHome())
                        .showDialog());
        // A null result from the dialog leaves the Java home and preferences unchanged.
        if (s != null) {
            setJavaHome(s);
            return true;
        }
        return false;
    }

    void checkExitCode(CommandResult r) {
        // Exit code 83 from the remote tool is the only value that sets the retry flag; every
        // other code clears it, so each call overwrites the result of the previous command.
        retryRequired = Integer.valueOf(83).equals(r.getExitCode());
    }

    /**
     * @return the connection type
     */
    public ConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * @return the agent info provided by the backend
     * @throws IOException on I/O error
     */
    public SshTunnelDefaults.Settings getAgentInfo() throws IOException {
        return backend.openStream(hasConnection());
    }

    public boolean hasConnection() {
        return connectionType.getTunnelMode() != TunnelMode.NONE;
    }

    public RemoteTarget getCurrentSession() {
        return backend.getTarget();
    }

    /**
     * @return {@code false} by default.
     */
    public boolean isAgentless() {
        return false;
    }

    /**
     * @return {@code true} by default.
     */
    public boolean isAutoStart() {
        return true;
    }

    private static AttachException unwrapAttachError(Throwable t) throws IOException, RemoteAccessException, InterruptedException {
        if (t instanceof RuntimeException) {
            RuntimeException exception = (RuntimeException)t;

            // walk down the cause chain, remembering the deepest runtime exception above the root cause
            Set<Throwable> done = Collections.newSetFromMap(new IdentityHashMap<>());
            done.add(t);
            Throwable cause = t;
            while (cause.getCause() != null && done.add(cause.getCause())) {
                if (cause instanceof RuntimeException) {
                    exception = (RuntimeException)cause;
                }
                cause = cause.getCause();
            }

            if (cause instanceof IOException) {
                throw (IOException)cause;
            } else if (cause instanceof InterruptedException) {
                throw (InterruptedException) cause;
            } else if (cause instanceof RemoteAccessException) {
                throw (RemoteAccessException)cause;
            } else if (cause instanceof AttachException) {
                return (AttachException)cause;
            } else {
                // For an unrecognized root cause, the deepest RuntimeException on the chain is
                // thrown rather than the outermost one.
                throw exception;
            }
        }
        // Exceptions that are not runtime exceptions are never unwrapped here.
        return null;
    }

    private static void rethrowAttachError(Throwable t) throws IOException, RemoteAccessException, InterruptedException, AttachException {
        AttachException ax = unwrapAttachError(t);
        if (ax != null) {
            throw ax;
        }
    }

    static String buildAgentPath(String dir, String agentVersion) {
        // A blank dir is left unchanged, which gives a relative path; other values get a trailing
        // slash if they lack one. For example, "/opt" with version "v" gives
        // "/opt/.zendeno14/agent/v/zendeno14/bin/".
        if (!dir.isBlank() && !dir.endsWith("/")) {
            dir += "/";
        }
        return dir + AbstractRemoteSession.AGENT_BASE_DIR + "/" + agentVersion + "/" + AbstractRemoteSession.PRODUCT_DIR_NAME + "/bin/";
    }

    public void resetRetry() {
        retryRequired = false;
    }

    public static void pipeStream(InputStream processOutputStream, OutputStream stdoutStream) {
        if (processOutputStream != null) {
            // Copy the stream on a separate thread
            new Thread(() -> {
                try {
                    IOUtil.copy(processOutputStream, stdoutStream);
                    stdoutStream.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
        }
    }
}
