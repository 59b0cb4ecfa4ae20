/*
 * Installs a native agent bundle on a remote Unix host over an SSH session, then runs the bundle's
 * jpenable launcher there to list JVMs, attach to one or take a heap dump. installAgent first
 * checks for an existing launcher and detects the platform from uname output. If no archive is
 * cached locally it downloads one, then uploads it, unpacks it and removes group and other
 * permissions. All launcher calls go through runRemote, which runs the launcher either directly or
 * through sudo or su after reopening permissions, answering the password prompt over a
 * pseudo-terminal. The launcher's stdout is parsed as XML, and listJvms remembers the Java home it
 * reports so later runRemote calls pass it on.
 */
package com.zendeno.frontend.remote2;

import com.welneria.framework.io.StreamPump;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.gui.SwingLafUtils;
import com.install4j.api.context.DefaultUnattendedProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.zendeno.attach.JvmDescriptor;
import com.zendeno.cli.PerfDataInfo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.remote2.SshSession.AuthException;
import com.zendeno.frontend.remote2.SshSession.ExecResult;
import com.zendeno.platform.Platform;
import com.zendeno.settings.ProfilerConfig;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.xfer.TransferListener;

import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.jooq.lambda.fi.util.function.CheckedFunction;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

public class RemoteAgentInstaller {
    /**
     * Build number and version together name the remote install directory, so each build gets its
     * own directory and the launcher check in detectPlatform only finds an agent from this exact
     * build.
     */
    private static final String agentDirSuffix = FrontendApplication.BUILD_NUMBER + "_" + ProfilerConfig.VERSION;
    public static final String agentDir = ".zendeno10/agent";
    public static final String remoteAgentDirProperty = "zendeno" + ".remoteAgentDir";
    /**
     * The default is a relative path, resolved against the directory where SSH commands start; the
     * system property replaces the whole path, suffix included.
     */
    private static final String remoteAgentDir = System.getProperty(remoteAgentDirProperty, agentDir + "/" + agentDirSuffix);
    private static final String jpenablePath = remoteAgentDir + "/" + "zendeno" + "10" + "/bin/jpenable";
    /**
     * Passed to every ExpectStream wait in execCommand; defaults to 60 and can be changed with a
     * system property.
     */
    private static final int attachTimeout = Integer.getInteger("zendeno.remoteAttachTimeout", 60);
    /**
     * Serves as the marker that the launcher has started its XML answer rather than a password
     * prompt, and as the point where parseXml cuts off leading noise.
     */
    private static final String xmlDeclaration = "<?xml";

    /**
     * DOM parser used only by listJvms; the builder comes from newDocumentBuilder2.
     */
    private static final CheckedFunction<String, Element> elementParser = s -> {
        DocumentBuilder builder = newDocumentBuilder2();
        // external entities in the remote output are never resolved
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.parse(new InputSource(new StringReader(s))).getDocumentElement();
    };
    /**
     * JDOM parser used for the attach and heap dump responses through parseJdomXml.
     */
    private static final CheckedFunction<String, org.jdom2.Element> jdomParser = s -> {
        SAXBuilder builder = new SAXBuilder();
        // external entities in the remote output are never resolved
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        return builder.build(new StringReader(s)).getRootElement();
    };

    final SshSession connection;
    /**
     * Starts as LoginUser.none, so runRemote runs the launcher as the SSH user until setLoginUser
     * is called.
     */
    private LoginUser loginUser = LoginUser.none;
    /**
     * Null until setJavaHome is called or listJvms reads a non-empty myJavaHome attribute;
     * runRemote adds it to the launcher's environment only when non-empty.
     */
    private String javaHome;
    /**
     * Replaced on every successful listJvms call.
     */
    private PerfDataInfo cliState = new PerfDataInfo();

    /**
     * The local cache is <user dir>/agents/<build number>, created on each call. Dots in the
     * version become underscores, so version 10.1 contributes "10_1", followed by the platform's
     * archive extension.
     */
    public static File agentFile(Platform platform, boolean legacy) {
        File agentDir = new File(ProfilerConfig.getInstance().getUserDir(), "agents/" + FrontendApplication.BUILD_NUMBER);
        agentDir.mkdirs();
        return new File(agentDir, "zendeno_agent_" + platform.getAltName(legacy) + "_" + ProfilerConfig.VERSION.replace('.', '_') + platform.getArchiveExtension());
    }

    /**
     * The URL ends with the local file name, so the cache name and the download name always match.
     * Returns true only if the file exists afterwards. A user cancel returns false with no
     * message; any other failure prints the stack trace, shows an error dialog on the event thread
     * and returns false.
     */
    public static boolean downloadAgent(File file, Window parent) {
        String url = "https" + "://download.example/zendeno" + "/" + file.getName();
        Downloader downloader = new Downloader(1, new DefaultUnattendedProgressInterface() {
            @Override
            public void setPercentCompleted(int progress) {
                super.setPercentCompleted(progress);
                // Each percent update is also sent to the progress dialog shown for the parent
                // window.
                ProgressDialogs.setProgress(progress, parent);
            }
        });
        // Proxy and error dialogs from the downloader get the open progress dialog as parent when
        // there is one, otherwise the given window.
        Window progressDialogParent = ProgressDialogs.getProgressWindow(parent);
        if (progressDialogParent == null) {
            progressDialogParent = parent;
        }
        downloader.setParentWindow(progressDialogParent);
        downloader.setShowProxyOnErrorCode(true);
        downloader.setAskForProxy(true);
        // This is a JVM-wide system property, so it stays set after this download finishes.
        System.setProperty("install4j.proxyDialogOnEDT", "true");
        try {
            downloader.connect(url).download(file, -1L, false);
            return file.isFile();
        } catch (UserCanceledException ignore) {
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
            SwingLafUtils.runOnEdt(() ->
                    IconLoader.showMessage(CascadingFrame.getActiveWindow(), "Download failed", "An error occurred while downloading the agent archive.\n\nThe error message was: " + exception.getMessage(), JOptionPane.ERROR_MESSAGE));
        }
        return false;
    }

    public RemoteAgentInstaller(SshSession connection) {
        this.connection = connection;
    }

    /**
     * Steps run in a fixed order: detect the platform (null means the launcher is already there,
     * and nothing else happens), reject unsupported platforms, make sure the local archive exists,
     * then upload and unpack. Each step is reported to the listener first, using -1, -1 when there
     * is no measurable progress.
     */
    public void installAgent(Window parent, ProgressListener progressListener) throws IOException, UnknownPlatformException, UnsupportedPlatformException, DownloadFailedException, AuthException {
        progressListener.onProgress(InstallStep.CHECKING, -1, -1);
        Platform platform = detectPlatform();
        if (platform == null) {
            // already installed
            return;
        }
        // The switch has no default, so every platform not listed here falls through to
        // installation. WINDOWS comes from a cygwin uname result.
        switch (platform) {
            case WINDOWS:
            case HPUX_PARISC:
            case HPUX_IA64:
            case AIX:
            case FREEBSD_X86:
                throw new UnsupportedPlatformException(platform);
        }

        // The cached archive is reused by later connections and is downloaded only when missing; a
        // failed download turns into DownloadFailedException.
        File agentFile = agentFile(platform, false);
        if (!agentFile.isFile()) {
            progressListener.onProgress(InstallStep.DOWNLOADING_AGENT, -1, -1);
            if (!downloadAgent(agentFile, parent)) {
                throw new DownloadFailedException();
            }
        }
        try {
            long length = agentFile.length();
            progressListener.onProgress(InstallStep.UPLOADING_AGENT, 0, length);

            final File archiveFile = agentFile;
            // All remote steps run as one queued call. Any exception from it that is not an
            // IOException reaches the caller wrapped in one.
            SwingLafUtils.callOnEventQueue(new Callable<Object>() {
                @Override
                public Object call() throws IOException, AuthException {
                    // The mkdir exit codes are ignored, so existing directories do not stop the
                    // install. The three levels are created parent first because no -p is used.
                    connection.exec("mkdir .zendeno10");
                    connection.exec("mkdir " + agentDir);
                    connection.exec("mkdir " + getAgentDir());
                    final String remoteFile = getAgentDir() + "/archive.gz";
                    // Upload progress is reported as bytes sent against the local file length;
                    // directory callbacks return this same listener.
                    connection.upload(archiveFile, remoteFile, new TransferListener() {
                        public TransferListener directory(String name) {
                            return this;
                        }

                        public StreamCopier.Listener file(String name, long size) {
                            return l -> progressListener.onProgress(InstallStep.UPLOADING_AGENT, l, length);
                        }
                    });
                    progressListener.onProgress(InstallStep.UNPACKING_AGENT, -1, -1);
                    // gunzip strips ".gz", leaving "archive", which tar unpacks inside the agent
                    // directory and rm then deletes. Only gunzip and tar have their results
                    // checked.
                    connection.exec("gunzip " + remoteFile).throwIfFailed("could not run gunzip");
                    connection.exec("cd " + getAgentDir() + " && tar xf archive").throwIfFailed("could not untar agent");
                    connection.exec("rm " + getAgentDir() + "/archive");
                    // Group and other read and execute rights are removed once unpacking is done;
                    // runRemote turns them back on only for the length of one sudo or su call.
                    setRemoteRights(false);
                    return null;
                }
            });
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    /**
     * Does nothing when the zendeno.keepSshFileRights property is true. Otherwise, with turnOn
     * true the modifier is "+", giving commands such as "chmod og+r .zendeno10/agent". Read rights
     * are changed on the agent root and, recursively, on the versioned directory. Execute rights
     * are changed on the root, on every directory below the versioned directory, and on the
     * launcher. Command results are not checked.
     */
    private void setRemoteRights(boolean turnOn) throws IOException, AuthException {
        if (!Boolean.getBoolean("zendeno.keepSshFileRights")) {
            String modifier = turnOn ? "+" : "-";
            connection.exec("chmod og" + modifier + "r " + agentDir);
            connection.exec("chmod -R og" + modifier + "r " + remoteAgentDir);
            connection.exec("chmod og" + modifier + "x " + agentDir);
            connection.exec("find " + remoteAgentDir + " -type d -exec chmod og" + modifier + "x {} \\;");
            connection.exec("chmod og" + modifier + "x " + jpenablePath);
        }
    }

    /**
     * Returns null when the launcher is already installed. Otherwise it tries "uname -m -s", falls
     * back to "uname -a" if that fails, and maps the lowercased output by substring. If both
     * commands fail or nothing matches, it throws UnknownPlatformException.
     */
    private Platform detectPlatform() throws IOException, UnknownPlatformException, AuthException {
        try {
            SshSession.ExecResult lsResult = SwingLafUtils.callOnEventQueue(() -> connection.exec("ls " + jpenablePath));
            // Both a zero-status result and the launcher name in the listing are needed, so an ls
            // that prints an error but still exits successfully does not count as installed.
            if (lsResult.isSuccess() && lsResult.getStdout().contains("jpenable")) {
                // agent is already installed
                return null;
            }

            SshSession.ExecResult exec = SwingLafUtils.callOnEventQueue(() -> connection.exec("uname -m -s"));
            if (!exec.isSuccess()) {
                exec = SwingLafUtils.callOnEventQueue(() -> connection.exec("uname -a"));
            }
            if (exec.isSuccess()) {
                String stdout = exec.getStdout().toLowerCase();
                // The first match wins, in the order written. For example, "Linux armv7l" returns
                // LINUX_ARM, and "SunOS i86pc" falls through to the Solaris branch, where "86"
                // selects SOLARIS_X86.
                if (stdout.contains("linux")) {
                    if (stdout.contains("arm")) {
                        return Platform.LINUX_ARM;
                    } else if (stdout.contains("ppc")) {
                        return Platform.LINUX_PPC;
                    } else {
                        return Platform.LINUX_X86;
                    }
                } else if (stdout.contains("cygwin")) {
                    return Platform.WINDOWS;
                } else if (stdout.contains("aix")) {
                    return Platform.AIX;
                } else if (stdout.contains("hp-ux")) {
                    if (stdout.contains("ia64")) {
                        return Platform.HPUX_IA64;
                    } else {
                        return Platform.HPUX_PARISC;
                    }
                } else if (stdout.contains("freebsd")) {
                    return Platform.FREEBSD_X86;
                } else if (stdout.contains("darwin")) {
                    return Platform.MACOS;
                } else if (stdout.contains("solaris") || stdout.contains("sunos")) {
                    if (stdout.contains("86")) {
                        return Platform.SOLARIS_X86;
                    } else {
                        return Platform.SOLARIS_SPARC;
                    }
                }
            }
        } catch (IOException | AuthException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }

        throw new UnknownPlatformException();
    }

    /**
     * javaHome "/opt/jdk" becomes the prefix INSTALL4J_JAVA_HOME="/opt/jdk" ahead of the launcher
     * path. With NONE the launcher runs through a plain exec. For SU and SUDO it runs through
     * execCommand, after reading the login directory and opening permissions so the other user can
     * reach the files.
     */
    private SshSession.ExecResult runRemote(String argument) throws Exception {
        String javaHomeEnv = javaHome != null && javaHome.length() > 0 ? "INSTALL4J_JAVA_HOME=\"" + javaHome + "\" " : "";
        if (loginUser.method == EscalationMethod.NONE) {
            return SwingLafUtils.callOnEventQueue(() ->
                    connection.exec(javaHomeEnv + jpenablePath + " " + argument)
            );
        } else {
            return SwingLafUtils.callOnEventQueue(() -> {
                // The launcher path is relative to the login directory, so an absolute prefix is
                // needed before another user's shell can find it.
                SshSession.ExecResult pwdResult = connection.exec("pwd");
                pwdResult.throwIfFailed("could not execute pwd");
                // Line breaks become spaces and are trimmed away, so "/home/u\r\n" becomes
                // "/home/u".
                String homeDir = pwdResult.getStdout().replace('\r', ' ').replace('\n', ' ').trim();
                setRemoteRights(true);
                try {
                    switch (loginUser.method) {
                        case SUDO:
                            // sudo's -p option sets the prompt to exactly the "Password:" text
                            // execCommand waits for, and -H switches HOME to the target user.
                            return execCommand("sudo -u " + loginUser.user + " -H -p Password: " + javaHomeEnv + "\"" + homeDir + "/" + jpenablePath + "\" " + argument);
                        case SU:
                            // su - starts a login shell for the target user, and the whole
                            // launcher command is passed to it in single quotes through -c.
                            return execCommand("su - " + loginUser.user + " -c '" + javaHomeEnv + "\"" + homeDir + "/" + jpenablePath + "\" " + argument + "'");
                    }
                } finally {
                    try {
                        // Permissions are closed again whatever the result, and a failure here is
                        // swallowed so it cannot replace the launcher's own result or exception.
                        setRemoteRights(false);
                    } catch (Throwable ignored) {
                    }
                }
                return null;
            });
        }
    }

    /**
     * Runs on a pseudo-terminal so sudo or su can prompt for a password. stderr is pumped into a
     * buffer in the background while stdout is scanned. If a prompt comes first, the password is
     * sent and stdout is scanned again: a second prompt means the password was rejected, so the
     * command is hung up and PasswordRequiredException is thrown. The XML answer is then read to
     * the end.
     */
    private SshSession.ExecResult execCommand(String command) throws IOException, PasswordRequiredException, AuthFailedException, AuthException {
        try (Session.Command exec = connection.execPty(command)) {
            // start pump for command stderr
            ByteArrayOutputStream stdErr = new ByteArrayOutputStream();
            StreamPump stderrPump = new StreamPump(exec.getErrorStream(), null, new PrintStream(stdErr, true, "UTF-8"));
            stderrPump.start();

            // send password and get xml response from command stdout

            ExpectStream stream = new ExpectStream(exec.getInputStream(), exec.getOutputStream());
            String output;

            try {
                // Index 0 means the password prompt was seen and index 1 means the XML declaration
                // was seen; the pattern array order sets these indexes.
                int index = stream.waitFor(attachTimeout, new String[]{"Password:", xmlDeclaration});
                if (index == 0) {
                    // send password
                    stream.send(loginUser.password + "\n");

                    try {
                        index = stream.waitFor(attachTimeout, new String[]{"Password:", xmlDeclaration});
                        if (index == 0) {
                            // password was not accepted
                            exec.signal(Signal.HUP);
                            throw new PasswordRequiredException();
                        }
                    } catch (ExpectStream.EofException e) {
                        // End of stream after sending the password gives checkElevation a chance
                        // to report su's exit status 1 as an auth failure before the generic
                        // IOException is thrown.
                        checkElevation(exec);
                        throw new IOException("eof while waiting for password");
                    }
                }
                stream.readToEnd(attachTimeout);
                // The text is rebuilt as the declaration followed by the text received from the
                // stream, passed through toUtf8.
                output = xmlDeclaration + toUtf8(stream.received);

            } catch (ExpectStream.TimeoutException2 e) {
                throw new IOException("timeout");
            } catch (ExpectStream.EofException e) {
                throw new IOException("eof while waiting for password");
            }

            exec.close();

            // The exit status is read after the channel is closed; for su, an exit status of 1 is
            // mapped to an auth exception here.
            checkElevation(exec);

            return new SshSession.ExecResult(exec.getExitStatus(), output, stdErr.toString("UTF-8"));
        }
    }

    /**
     * Applies only to SU with exit status exactly 1. Comparing with Integer.valueOf(1).equals also
     * copes with a null exit status. Root targets get PasswordRequiredException; any other user
     * gets AuthFailedException.
     */
    private void checkElevation(Session.Command exec) throws AuthFailedException, PasswordRequiredException {
        if (loginUser.method == EscalationMethod.SU && Integer.valueOf(1).equals(exec.getExitStatus())) {
            // an error occurred, probably because the user name or password is wrong
            if (loginUser.isRoot()) {
                throw new PasswordRequiredException();
            } else {
                throw new AuthFailedException();
            }
        }
    }

    /**
     * Runs "--attach-list", checks for exit code 83 before the general failure check, and parses
     * stdout with the DOM parser. The root element becomes the new cliState, and each child
     * element becomes a JvmDescriptor, which is kept unless isAttachFiltered(false) is true. Text
     * nodes between elements are skipped. Unexpected checked throwables cause the raw XML to be
     * printed to stderr before being wrapped in an IOException.
     */
    public List<JvmDescriptor> listJvms() throws IOException, PasswordRequiredException, AuthFailedException, ForbiddenException {
        List<JvmDescriptor> result = new ArrayList<>();
        String xml = null;
        try {
            ExecResult response = runRemote("--attach-list");
            checkResultCode(response);
            response.throwIfFailed("Could not list JVMs.");

            xml = response.getStdout();
            Element element = parseXml(xml, elementParser);
            cliState = new PerfDataInfo(element);

            // DOM's getAttribute returns an empty string for a missing attribute, so the empty
            // check leaves the previous javaHome in place.
            String myJavaHome = element.getAttribute("myJavaHome");
            if (myJavaHome != null && !myJavaHome.isEmpty()) {
                javaHome = myJavaHome;
            }
            NodeList childNodes = element.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node instanceof Element) {
                    JvmDescriptor candidate = new JvmDescriptor((Element) node);
                    if (!candidate.isAttachFiltered(false)) {
                        result.add(candidate);
                    }
                }
            }
        } catch (IOException | AuthFailedException | PasswordRequiredException | ForbiddenException | Error | RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            if (xml != null) {
                System.err.println(xml);
            }
            throw new IOException(e);
        }
        return result;
    }

    /**
     * On a parse error, if the trimmed output does not already begin with the declaration, parsing
     * is retried once from the first declaration. For example, "Last login...\n<?xml ...>" parses
     * on the second try. If there is no declaration, or the retry fails too, the parse exception
     * propagates.
     */
    private static <T> T parseXml(String output, CheckedFunction<String, T> f) throws Throwable {
        try {
            return f.apply(output);
        } catch (SAXParseException | JDOMParseException e) {
            String trimmed = output.trim();
            if (!trimmed.startsWith(xmlDeclaration)) {
                // skip to the xml declaration
                int index = trimmed.indexOf(xmlDeclaration);
                if (index > -1) {
                    return f.apply(trimmed.substring(index));
                }
            }
            throw e;
        }
    }

    private org.jdom2.Element parseJdomXml(String output) throws Throwable {
        return parseXml(output, jdomParser);
    }

    /**
     * The launcher arguments are " --attach-ui=<id>", with " --options=<options>" added only for
     * non-empty options. The returned port comes from the "port" attribute and is 0 when that
     * attribute is absent.
     */
    public int attachJvm(JvmDescriptor jvm, String options) throws IOException, PasswordRequiredException, AuthFailedException, ForbiddenException, RemoteCommandException, VmNotFoundException {
        try {
            String command = " --attach-ui=" + jvm.getId();
            if (!options.isEmpty()) {
                command += " --options=" + options;
            }
            ExecResult response = runRemote(command);
            checkResultCode(response);
            response.throwIfFailed("attach failed");

            org.jdom2.Element element = parseJdomXml(response.getStdout());

            checkResponse(element);

            return Integer.parseInt(element.getAttributeValue("port", "0"));
        } catch (IOException | PasswordRequiredException | AuthFailedException | ForbiddenException | RemoteCommandException | VmNotFoundException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * Offline mode adds "--attach-hprof-all", and the SSH login name is passed as the dump user.
     * The launcher's answer gives the remote dump path and size. An empty name or a zero length is
     * rejected; a missing length stays -1 and is passed on as the progress total. The file is
     * downloaded, then removed through the plain SSH connection.
     */
    public void dumpHeap(JvmDescriptor jvm, File hprof, boolean offline, ProgressListener progressListener) throws IOException, PasswordRequiredException, ForbiddenException, RemoteCommandException, VmNotFoundException {
        try {
            progressListener.onProgress(InstallStep.DUMPING_HEAP, -1, -1);

            ExecResult execResult = runRemote(" --attach-hprof-ui="
                    + jvm.getId() + (offline ? " --attach-hprof-all" : "") + " --attach-hprof-user=" + connection.getUser());
            checkResultCode(execResult);
            execResult.throwIfFailed("hprof dump failed");

            org.jdom2.Element element = parseJdomXml(execResult.getStdout());

            checkResponse(element);

            String fileName = element.getAttributeValue("fileName", "");
            long length = Long.parseLong(element.getAttributeValue("fileLength", "-1"));
            if (fileName.length() == 0) {
                throw new IOException("remote file name is empty");
            }
            if (length == 0) {
                throw new IOException("remote file is empty");
            }

            progressListener.onProgress(InstallStep.DOWNLOADING_HPROF, 0, length);
            connection.download(fileName, hprof, new TransferListener() {
                public TransferListener directory(String name) {
                    return this;
                }

                public StreamCopier.Listener file(String name, long size) {
                    return l -> progressListener.onProgress(InstallStep.DOWNLOADING_HPROF, l, length);
                }
            });

            // The file name comes from remote output, so it is single-quoted before it reaches the
            // shell.
            connection.exec("rm " + quoteShellArgument(fileName));
        } catch (IOException | PasswordRequiredException | ForbiddenException | RemoteCommandException | VmNotFoundException | RuntimeException | Error e) {
            throw e;
        } catch (Throwable e) {
            throw new IOException(e);
        }
    }

    /**
     * An exceptionClass attribute takes priority and becomes RemoteCommandException. Without it,
     * vmFound must parse as true (Boolean.parseBoolean ignores case), and a missing attribute
     * counts as false, which throws VmNotFoundException.
     */
    public void checkResponse(org.jdom2.Element element) throws RemoteCommandException, VmNotFoundException {
        String exceptionClass = element.getAttributeValue("exceptionClass", (String) null);
        String exceptionMessage = element.getAttributeValue("exceptionMessage", (String) null);
        String userName = element.getAttributeValue("userName", (String) null);
        if (exceptionClass != null) {
            throw new RemoteCommandException(exceptionClass, exceptionMessage, userName);
        } else {
            boolean vmFound = Boolean.parseBoolean(element.getAttributeValue("vmFound", Boolean.FALSE.toString()));
            if (!vmFound) {
                throw new VmNotFoundException();
            }
        }
    }

    public void setJavaHome(String homeDir) {
        this.javaHome = homeDir;
    }

    public void setLoginUser(LoginUser user) {
        this.loginUser = user;
    }

    public PerfDataInfo getCliState() {
        return cliState;
    }

    public void disconnect() {
        connection.close();
    }

    /**
     * Exit code 83 (80 + 3) maps to ForbiddenException. The equals comparison copes with a null
     * exit code.
     */
    private static void checkResultCode(ExecResult execResult) throws ForbiddenException {
        if (Integer.valueOf(80 + 3).equals(execResult.getExitCode())) {
            throw new ForbiddenException();
        }
    }

    /**
     * Wraps the argument in single quotes and turns each quote inside it into '\'' so the shell
     * joins the pieces: a'b becomes 'a'\''b'.
     */
    private static String quoteShellArgument(String argument) {
        return "'" + argument.replace("'", "'\\''") + "'";
    }

    /**
     * Takes the low byte of each char and decodes the bytes as UTF-8, so text that arrived as one
     * char per byte is put back together. For example, the two chars 0xC3 0xA9 become "é".
     */
    private static String toUtf8(String latin1) {
        char[] chars = latin1.toCharArray();
        byte[] buffer = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            buffer[i] = (byte) chars[i];
        }
        return new String(buffer, Charset.forName("UTF-8"));
    }

    public LoginUser getLoginUser() {
        return loginUser;
    }

    /**
     * The message is the class name, plus ": " and the message when one is present, for example
     * "java.io.IOException: denied".
     */
    public static class RemoteCommandException extends Exception {
        private final String exceptionClass;
        private final String exceptionMessage;
        private final String userName;

        public RemoteCommandException(String exceptionClass, String exceptionMessage, String userName) {
            super(exceptionClass + (exceptionMessage == null ? "" : (": " + exceptionMessage)));
            this.exceptionClass = exceptionClass;
            this.exceptionMessage = exceptionMessage;
            this.userName = userName;
        }

        public String getExceptionClass() {
            return exceptionClass;
        }

        public String getExceptionMessage() {
            return exceptionMessage;
        }

        public String getUserName() {
            return userName;
        }
    }

    /**
     * Steps reported through ProgressListener; toString returns the label text.
     */
    public enum InstallStep {
        CHECKING("Auto-detecting remote platform"),
        DOWNLOADING_AGENT("Downloading agent libraries to local machine"),
        UPLOADING_AGENT("Uploading agent libraries to remote machine"),
        UNPACKING_AGENT("Unpacking agent libraries on remote machine"),
        DUMPING_HEAP("Dumping heap"),
        DOWNLOADING_HPROF("Downloading HPROF file");

        private String label;

        InstallStep(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Selects how runRemote runs the launcher: directly, through su, or through sudo. toString
     * gives the label shown for each choice.
     */
    public enum EscalationMethod {
        NONE("Use the SSH login user"),
        SU("Change user via su"),
        SUDO("Change user via sudo");

        private String label;

        EscalationMethod(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Holds the escalation choice; the password is read only by execCommand when answering a
     * prompt. toString shows "SSH login user" for NONE, or, for example, "admin (via sudo)".
     */
    public static class LoginUser {
        public static final LoginUser none = new LoginUser(EscalationMethod.NONE, "", "");

        private final EscalationMethod method;
        private final String user;
        private final String password;

        public LoginUser(EscalationMethod method, String user, String password) {
            this.method = method;
            this.user = user;
            this.password = password;
        }

        /**
         * Uses an exact, case-sensitive comparison with "root", and Objects.equals also handles a
         * null user.
         */
        public boolean isRoot() {
            return Objects.equals(user, "root");
        }

        public EscalationMethod getMethod() {
            return method;
        }

        public String getUser() {
            return user;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            if (method == EscalationMethod.NONE) {
                builder.append("SSH login user");
            } else {
                builder.append(user);
                builder.append(" (via ");
                builder.append(method.name().toLowerCase());
                builder.append(")");
            }

            return builder.toString();
        }
    }

    public static final class UnknownPlatformException extends Exception {
    }

    public static final class UnsupportedPlatformException extends Exception {
        private final Platform platform;

        public UnsupportedPlatformException(Platform platform) {
            this.platform = platform;
        }

        public Platform getPlatform() {
            return platform;
        }
    }

    public static final class DownloadFailedException extends Exception {
    }

    public static final class PasswordRequiredException extends Exception {
    }

    public static final class AuthFailedException extends Exception {
    }

    public static final class ForbiddenException extends Exception {
    }

    public static final class VmNotFoundException extends Exception {
    }

    /**
     * progress and length are -1, -1 for steps without measurable progress; for uploads and
     * downloads they are bytes transferred and the expected total.
     */
    public interface ProgressListener {
        public void onProgress(InstallStep step, long progress, long length);
    }

    /**
     * First asks for the JDK's built-in Xerces factory by class name; any Throwable from that
     * falls back to the default factory lookup.
     */
    public static DocumentBuilder newDocumentBuilder2() throws ParserConfigurationException {
        try {
            DocumentBuilderFactory documentBuilderFactory =
                    DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", null);
            return documentBuilderFactory.newDocumentBuilder();
        } catch (Throwable t) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }
    }

    /**
     * installAgent builds its mkdir, upload, unpack and cleanup paths from this value.
     */
    static String getAgentDir() {
        return remoteAgentDir;
    }
}
