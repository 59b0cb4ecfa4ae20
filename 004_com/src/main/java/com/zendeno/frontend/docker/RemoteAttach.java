/*
 * Connects over SSH to a Unix host, works out its platform, places a native agent archive there
 * and runs the agent's jpenable script to list JVMs, attach a UI, start and fetch flight
 * recordings, and fetch heap dumps. deployAgent sets osType and remoteTempDir, and later command
 * building reads both; until it runs, isAttachSupported is false and relative paths resolve
 * against the login directory. Each command goes one of three ways: through DockerManager when it
 * holds a container, straight over the SSH connection, or wrapped in su or sudo, with an Expect
 * exchange that answers the password prompt. Responses are XML, read by nanoxml for the JVM list
 * and by JDOM elsewhere, and failures become RemoteException2 subclasses or AttachException. A
 * Java home per host and container is kept in user Preferences.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.remote.ssh.connection.CommandExecutor;
import com.welneria.remote.ssh.connection.SshConnection;
import com.welneria.remote.ssh.connection.SshConnection.CommandResult;
import com.welneria.remote.ssh.connection.SshConnection.ConnectionException;
import com.welneria.framework.ApplicationContext;
import com.welneria.framework.io.StreamPump;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TypedDialog;
import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.util.Expect;
import com.install4j.api.context.DefaultUnattendedProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.attach.RemoteAttachPanel;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.ProfiledJvm;
import com.zendeno.attach.AttachRefusedException;
import com.zendeno.attach.jfr.AgentListener;
import com.zendeno.attach.jfr.AgentResult;
import com.zendeno.cli.PerfData;
import com.zendeno.platform.HostPlatform;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.IXMLParser;
import net.n3.nanoxml.StdXMLReader;
import net.n3.nanoxml.XMLException;
import net.n3.nanoxml.XMLParserFactory;
import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.connection.channel.direct.Signal;
import net.schmizz.sshj.xfer.TransferListener;

import org.jdom2.Element;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.jooq.lambda.fi.util.function.CheckedFunction;

public class RemoteAttach {
	/**
	 * Agent id joined with the version, so each version unpacks into its own subdirectory below
	 * agentRoot; it forms the default tail of remoteAgentDir.
	 */
	private static final String versionedAgentDir = FrontendApplication.AGENT_ID + "_" + ConfigManager.VERSION;

	/**
	 * Base URL plus agentFileName, so it names the same archive that localAgentFile caches.
	 */
	public static String agentDownloadUrl(HostPlatform osType, boolean jvm) {
		return downloadBaseUrl + agentFileName(osType, jvm);
	}
	/**
	 * The cache directory is created on each call if it is missing; the result of mkdirs is not
	 * checked, so a failure only shows later when the download writes the file.
	 */
	private static File localAgentFile(HostPlatform osType, boolean jvm) {
		File d = new File(ConfigManager.getInstance().getUserConfigDir(), "agents/" + FrontendApplication.AGENT_ID);
		d.mkdirs();
		return new File(d, agentFileName(osType, jvm));
	}

	/**
	 * Dots in the version become underscores, so version 12.0.1 contributes "12_0_1", followed by
	 * the platform's archive extension.
	 */
	private static String agentFileName(HostPlatform osType, boolean jvm) {
		return "zendeno_agent_" + osType.getDownloadId(jvm) + "_" + ConfigManager.VERSION.replace('.', '_') + osType.getArchiveExtension();
	}

	/**
	 * Downloads the agent archive.
	 * 
	 * @param d
	 *            Target location.
	 * @param owner
	 *            Owner window for the progress window.
	 * @return True if completed successfully.
	 */
	private static boolean downloadAgent(File d, Window owner) {
		// The progress callback passes each percentage on to ProgressDialog2 for the owner window
		// while the download runs.
		try (Downloader downloader = new Downloader(1, new DefaultUnattendedProgressInterface() {
			@Override
			public void setPercentCompleted(int percent) {
				super.setPercentCompleted(percent);
				ProgressDialog2.setProgress(percent, owner);
			}
		})) {
			System.setProperty("install4j.proxyDialogOnEDT", "true");
			// The URL is built from the target file's own name, so d must be named by
			// agentFileName, as localAgentFile guarantees.
			String url = downloadBaseUrl + d.getName();
			downloader.connect(url).download(d, -1, false);
			// Success is judged only by whether the file exists once the download returns.
			return d.isFile();
		} catch (UserCanceledException e) {
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure is printed and reported in an error dialog on the event thread
			// that shows the exception message, and the method still returns false.
			SwingUtils.runOnEdt(() -> DialogUtil.showMessage(BaseFrame.getActiveWindow(), FrontendMessages.getMessage("download.failed.alert"), // title
					FrontendMessages.buildText("agent.download.failed.alert", "An error occurred while downloading the agent archive.\n\nThe error message was: {0,comment:error message}")
							.getMessage(e.getMessage()),
					JOptionPane.ERROR_MESSAGE));
			return false;
		}
	}

	/**
	 * With true, the remote terminal is put into raw mode with echo off before the command runs,
	 * so streamed file bytes are neither translated nor echoed back; downloadFile uses this for su
	 * and sudo transfers.
	 */
	static String sttyRawPrefix(boolean b) {
		return b ? "stty raw -echo && " : "";
	}

	/**
	 * Only the exit status of test is used: 0 means the SSH user can write the path.
	 */
	static String writableTestCommand(String path) {
		return "test -w \"" + path + "\"";
	}

	/**
	 * A relative path, so it is either prefixed with remoteTempDir or resolved against the SSH
	 * login's working directory.
	 */
	public final static String agentRoot = ".zendeno12/agent";

	public final static String agentDirProperty = "zendeno.remoteAgentDir";
	/**
	 * The system property can replace the whole default of agentRoot plus the versioned directory;
	 * every remote path below is built from this value.
	 */
	public final static String remoteAgentDir = System.getProperty(agentDirProperty, agentRoot + "/" + versionedAgentDir);
	public final static String agentPrefix = "zendeno12";
	final static String agentBinDir = remoteAgentDir + "/" + agentPrefix + "/bin";
	/**
	 * isAgentInstalled looks for this script, and runAttachCommand runs it with the attach
	 * options.
	 */
	final static String enableScriptPath = agentBinDir + "/jpenable";
	/**
	 * Timeout passed to every Expect wait; default 60, overridable by a system property.
	 */
	public final static int attachTimeout = Integer.getInteger("zendeno.remoteAttachTimeout", 60);

	/**
	 * Appended to su-wrapped commands: it keeps the command's exit status but turns 1 into 2, so 0
	 * stays 0, 83 stays 83 and 1 becomes 2. checkSuExit treats exit status 1 under su as a failed
	 * login, so the command itself must never report 1.
	 */
	private static final String exitCodeSuffix = " ; exco=$?; if [ $exco -eq 1 ]; then exit 2; else exit $exco; fi";
	/**
	 * Used as the Expect marker for attach commands run under su or sudo, and by parseXml to find
	 * where the XML starts after stray leading output.
	 */
	private static final String xmlHeader = "<?xml";

	/**
	 * nanoxml parser for the --attach-list response; its IXMLElement tree feeds PerfData,
	 * Attachable and ProfiledJvm.
	 */
	private static final CheckedFunction<String, IXMLElement> xmlParser = str -> {
		IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
		parser.setReader(StdXMLReader.stringReader(str));
		return (IXMLElement) parser.parse();
	};
	/**
	 * JDOM parser used by parseResponse for every other attach response; only the root element is
	 * kept.
	 */
	private static final CheckedFunction<String, Element> saxParser = str -> new SAXBuilder().build(new StringReader(str)).getRootElement();

	private static final String sshJvmsNode = "sshJvms";

	private final SshConnection sshConnection;
	/**
	 * Current user switch settings; NONE means every command runs as the SSH user with no
	 * wrapping.
	 */
	private SshLogin sshLoginInfo = SshLogin.NONE;
	/**
	 * Sent as INSTALL4J_JAVA_HOME before the script when not empty; set from the saved preference,
	 * from askJavaHome, or from the myJavaHome attribute of a JVM list.
	 */
	private String javaHome;
	/**
	 * Replaced by each successful JVM list.
	 */
	private PerfData cliClient = new PerfData();
	/**
	 * Null until detectPlatform matches the uname output.
	 */
	private HostPlatform osType;
	private boolean is64Bit;
	/**
	 * Overwritten by checkNewAgent after each attach command, so it describes only the latest
	 * response.
	 */
	private boolean newAgent;
	/**
	 * Empty means the agent lives below the login directory; otherwise a per-user directory under
	 * /var/tmp or /tmp ending in a slash, prepended directly to the relative agent paths.
	 */
	private String remoteTempDir = "";
	/**
	 * Cached pwd output of the SSH login, filled on first use by resolveHomeDir.
	 */
	private volatile String homeDir;
	/**
	 * Built with SessionCallbacks, so DockerManager's remote commands follow this instance's login
	 * settings and agent directory.
	 */
	private final DockerManager operations;

	public RemoteAttach(SshConnection sshConnection) {
		this.operations = new DockerManager(new SessionCallbacks());
		this.sshConnection = sshConnection;
	}

	public boolean isNewAgent() {
		return newAgent;
	}

	public void installAgent(DockerContainer info, ProgressListener onProgress) throws Exception {
		// Forwards to DockerManager together with the caller's progress listener.
		operations.installAgent(info, onProgress);
	}

	public void resetOperations() {
		operations.reset();
	}

	/**
	 * Downloads and deploys the agent if necessary.
	 * 
	 * @param owner
	 *            Owner window for the progress window.
	 * @throws IOException
	 * @throws RemoteException2
	 * @throws InterruptedException
	 */
	public void deployAgent(Window owner, ProgressListener onProgress) throws IOException, RemoteException2, SshConnection.ConnectionException, InterruptedException {
		// Order: report CHECKING, detect the platform, reject platforms the agent cannot attach
		// on, then download, upload and unpack the archive unless isSwitchedUser finds the script
		// already in place.
		onProgress.onProgress(AttachPhase.CHECKING, -1, -1);
		try {
			// The declared exception types pass through unchanged; anything else is unwrapped by
			// toIoException.
			detectPlatform();
		} catch (IOException | SshConnection.ConnectionException | RemoteException2 e) {
			throw e;
		} catch (Exception e) {
			throw toIoException(e);
		}

		// These platforms are recognised by detectPlatform but refused here; the platform is named
		// in the error content.
		switch (osType) {
		case WINDOWS:
		case HPUX_IA64:
		case AIX:
		case FREEBSD_X86:
			throw new AttachNotSupportedException2(osType);
		default:
			break;
		}

		// True means jpenable already exists where commands will look for it, so nothing is
		// uploaded; the call may also choose remoteTempDir.
		if (!isSwitchedUser()) {
			// centralized local agent file
			File localAgentFile = localAgentFile(osType, false);

			// download it if necessary
			if (!localAgentFile.isFile()) {
				// Reached only when the cached archive is missing; an earlier download is reused.
				onProgress.onProgress(AttachPhase.DOWNLOADING_AGENT, -1, -1);
				if (!downloadAgent(localAgentFile, owner)) {
					throw new DownloadFailedException();
				}
			}

			try {
				// Upload progress is reported as bytes sent against the local file length.
				long length = localAgentFile.length();
				onProgress.onProgress(AttachPhase.UPLOADING_AGENT, 0, length);
				// Directories are created one level at a time before the upload, because the
				// upload writes into remoteAgentDir.
				createAgentDirectories(remoteTempDir, sshConnection);
				// For example, with remoteTempDir "/var/tmp/x_bob/" the archive lands at
				// "/var/tmp/x_bob/" followed by remoteAgentDir and "/archive.gz".
				String remoteUploadedFile = remoteTempDir + remoteAgentDir + "/archive.gz";
				sshConnection.upload(localAgentFile, remoteUploadedFile, new TransferListener() {

					// A single file is sent, so the directory callback returns this listener
					// unchanged.
					public TransferListener directory(String name) {
						return this;
					}

					public StreamCopier.Listener file(String name, long size) {
						// len is the number of bytes transferred so far for the file.
						return len -> onProgress.onProgress(AttachPhase.UPLOADING_AGENT, len, length);
					}
				});
				onProgress.onProgress(AttachPhase.UNPACKING_AGENT, -1, -1);
				CommandResult result;
				// gunzip strips the .gz suffix and leaves "archive", which tar then unpacks in
				// place in the same directory.
				result = sshConnection.execute("gunzip " + remoteUploadedFile);
				result.requireSuccess("could not run gunzip");

				result = sshConnection.execute("cd " + remoteTempDir + remoteAgentDir + " && tar xf archive");
				result.requireSuccess("could not untar agent");

				// The exit status of rm is not checked; the extracted files are already in place.
				sshConnection.execute("rm " + remoteTempDir + remoteAgentDir + "/archive");

				// Removes group and other access from the agent tree after unpacking;
				// runAttachCommand grants it back only for the length of a su or sudo call.
				applyPermissions(remoteTempDir, sshConnection, false);
			} catch (IOException e) {
				throw e;
			} catch (Exception e) {
				// Non-IO failures from upload or remote commands are wrapped so callers see an
				// IOException.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Creates the parent of agentRoot, then agentRoot, then remoteAgentDir, each below basePath;
	 * mkdir results are ignored, so directories that already exist are not an error, and an empty
	 * basePath works relative to the login directory.
	 */
	private void createAgentDirectories(String basePath, CommandExecutor exec) throws Exception {
		exec.execute("mkdir \"" + basePath + ".zendeno12" + "\"");
		exec.execute("mkdir \"" + basePath + agentRoot + "\"");
		exec.execute("mkdir \"" + basePath + remoteAgentDir + "\"");
	}

	/**
	 * With set true, group and other get read on agentRoot and the whole agent tree, and execute
	 * on agentRoot, on every directory below remoteAgentDir and on the enable script; false takes
	 * the same rights away. The system property zendeno.keepSshFileRights turns all of it off.
	 */
	private void applyPermissions(String remoteTempDir, CommandExecutor exec, boolean set) throws Exception {
		if (!Boolean.getBoolean("zendeno.keepSshFileRights")) {
			String plusOrMinus = set ? "+" : "-";

			// set file permissions
			exec.execute("chmod og" + plusOrMinus + "r \"" + remoteTempDir + agentRoot + "\"");
			exec.execute("chmod -R og" + plusOrMinus + "r \"" + remoteTempDir + remoteAgentDir + "\"");
			exec.execute("chmod og" + plusOrMinus + "x \"" + remoteTempDir + agentRoot + "\"");
			exec.execute("find \"" + remoteTempDir + remoteAgentDir + "\" -type d -exec chmod og" + plusOrMinus + "x {} \\;");
			exec.execute("chmod og" + plusOrMinus + "x \"" + remoteTempDir + enableScriptPath + "\"");
		}
	}

	/**
	 * Returns true when the script exists under the current remoteTempDir or in a temp directory
	 * prepareTempDir picks; false when a temp directory was already chosen or the login directory
	 * is writable, which tells deployAgent to upload.
	 */
	private boolean isSwitchedUser() throws IOException, PlatformNotSupportedException, SshConnection.ConnectionException, InterruptedException {
		try {
			if (isAgentInstalled()) {
				return true;
			}

			// A non-empty remoteTempDir was chosen earlier by this instance, so no new location is
			// searched for.
			if (!remoteTempDir.equals("") || isWritable(".")) {
				return false;
			}

			return prepareTempDir();
		} catch (IOException | SshConnection.ConnectionException e) {
			throw e;
		} catch (Exception e) {
			throw toIoException(e);
		}
	}
	
	/**
	 * Prefers /var/tmp over /tmp and sets remoteTempDir to a per-user subdirectory; returns true
	 * if the script is already there, else creates the directory (result not checked) and returns
	 * false. If neither is writable it returns false and leaves remoteTempDir unchanged.
	 */
	private boolean prepareTempDir() throws Exception {
		if (isWritable("/var/tmp")) {
			remoteTempDir = "/var/tmp/zendeno_" + sshConnection.getUser() + "/";
			if (isAgentInstalled()) {
				return true;
			}
		} else if (isWritable("/tmp")) {
			remoteTempDir = "/tmp/zendeno_" + sshConnection.getUser() + "/";
			if (isAgentInstalled()) {
				return true;
			}
		} else {
			return false;
		}

		// create temp dir
		sshConnection.execute("mkdir \"" + remoteTempDir + "\"");
		return false;
	}

	private boolean isWritable(String path) throws Exception {
		CommandResult result = sshConnection.execute(writableTestCommand(path));
		return result.isSuccess();
	}

	/**
	 * Both a zero exit status from ls and the script name in its output are required.
	 */
	private boolean isAgentInstalled() throws Exception {
		CommandResult result;
		result = sshConnection.execute("ls \"" + remoteTempDir + enableScriptPath + "\"");
		if (result.isSuccess() && result.getOutput().contains("jpenable")) {
			return true;
		}
		return false;
	}

	/**
	 * Walks at most 10 steps down the cause chain while the current throwable is a
	 * RuntimeException wrapper with a cause, stopping at a ConnectionException. For example,
	 * RuntimeException(RuntimeException(IOException)) returns that IOException after two steps.
	 * ConnectionException and InterruptedException are thrown rather than returned, and any other
	 * cause is wrapped in a new IOException.
	 */
	private IOException toIoException(Exception e) throws InterruptedException {
		Throwable cause = e;
		for (int i = 0; i < 10 && cause instanceof RuntimeException && !(cause instanceof ConnectionException) && cause.getCause() != null; i++) {
			cause = cause.getCause();
		}
		if (cause instanceof IOException) {
			return (IOException) cause;
		}
		if (cause instanceof ConnectionException) {
			throw (ConnectionException) cause;
		}
		if (cause instanceof InterruptedException) {
			throw (InterruptedException) cause;
		}
		return new IOException(cause);
	}

	/**
	 * Asks for kernel name and machine, and falls back to "uname -a" when that fails; output is
	 * lowercased so detectPlatform's substring checks ignore case, and null means both commands
	 * failed.
	 */
	static String queryUname(CommandExecutor exec) throws Exception {
		CommandResult result = exec.execute("uname -m -s");
		if (!result.isSuccess()) {
			result = exec.execute("uname -a");
		}
		return result.isSuccess() ? result.getOutput().toLowerCase() : null;
	}

	/**
	 * A failing getconf is treated as 64-bit.
	 */
	static boolean probe64Bit(CommandExecutor exec) throws Exception {
		CommandResult result = exec.execute("getconf LONG_BIT");
		return !result.isSuccess() || result.getOutput().contains("64");
	}

	/**
	 * Check order matters because the tests are substring matches: "ppc64le" is tested before
	 * "ppc", which it contains, so "linux ppc64le" becomes LINUX_PPC64LE. HP-UX counts only with
	 * "ia64", and unmatched output leaves osType null, which ends in
	 * PlatformNotSupportedException.
	 */
	private void detectPlatform() throws Exception {
		is64Bit = probe64Bit(sshConnection);
		String originalUname = queryUname(sshConnection);
		if (originalUname != null) {
			if (originalUname.contains("linux")) {
				if (originalUname.contains("arm") || originalUname.contains("aarch64")) {
					osType = HostPlatform.LINUX_ARM;
				} else if (originalUname.contains("ppc64le")) {
					osType = HostPlatform.LINUX_PPC64LE;
				} else if (originalUname.contains("ppc")) {
					osType = HostPlatform.LINUX_PPC;
				} else {
					osType = HostPlatform.LINUX_X86;
				}
			} else if (originalUname.contains("cygwin")) {
				osType = HostPlatform.WINDOWS;
			} else if (originalUname.contains("aix")) {
				osType = HostPlatform.AIX;
			} else if (originalUname.contains("hp-ux") && originalUname.contains("ia64")) {
				osType = HostPlatform.HPUX_IA64;
			} else if (originalUname.contains("freebsd")) {
				osType = HostPlatform.FREEBSD_X86;
			} else if (originalUname.contains("darwin")) {
				osType = HostPlatform.MACOS;
			} else if (originalUname.contains("solaris") || originalUname.contains("sunos")) {
				// Any "86" in the output counts as x86, for example a machine name of i86pc;
				// anything else is SPARC.
				if (originalUname.contains("86")) {
					osType = HostPlatform.SOLARIS_X86;
				} else {
					osType = HostPlatform.SOLARIS_SPARC;
				}
			}
		}

		if (osType == null) {
			throw new PlatformNotSupportedException();
		}
	}

	/**
	 * Picks the route: DockerManager when a container is selected, the plain script path without a
	 * user switch, or a su or sudo call against an absolute script path, with agent directory
	 * rights opened only for that call.
	 */
	private CommandResult runAttachCommand(String command) throws Exception {

		try {
			// For example, javaHome "/opt/jdk" gives the prefix INSTALL4J_JAVA_HOME="/opt/jdk"
			// followed by a space; a null or empty javaHome gives no prefix.
			String envPrefix = javaHome != null && javaHome.length() > 0 ? "INSTALL4J_JAVA_HOME=\"" + javaHome + "\" " : "";

			if (operations.hasContainer()) {
				return operations.execute(this.javaHome, command, this);
			} else {
				if (sshLoginInfo.getType() == SubstituteType.NONE) {
					return sshConnection.execute(envPrefix + remoteTempDir + enableScriptPath + " " + command);
				} else {
					// An absolute path is needed because the switched user has another home. For
					// example, pwd "/home/bob" becomes "/home/bob/" and the enable script path is
					// appended to it.
					String dir = resolveHomeDir();
					if (dir.length() > 0 && !dir.endsWith("/")) {
						dir += "/";
					}
					applyPermissions(remoteTempDir, sshConnection, true);
					try {
						switch (sshLoginInfo.getType()) {
						case SUDO:
							// -p sets the prompt to "Password:" so readCommandOutput matches the
							// same text as for su; -H sets HOME for the target user. The XML
							// header is the marker and is put back in front of the output.
							return runRemoteCommand("sudo -u " + sshLoginInfo.getUser() + " -H -p Password: " + envPrefix + "\"" + dir + enableScriptPath + "\" " + command, xmlHeader, true);
						case SU:
							// The whole command is one single-quoted -c argument, and
							// exitCodeSuffix keeps a script exit status of 1 from being read as a
							// failed su login.
							return runRemoteCommand("su - " + sshLoginInfo.getUser() + " -c " + singleQuote(envPrefix + "\"" + dir + enableScriptPath + "\" " + command + exitCodeSuffix), xmlHeader, true);
						}
						// The switch has no default branch, so the compiler needs this for the
						// NONE case, which the enclosing if already excludes.
						throw new IllegalStateException();
					} finally {
						try {
							// Failures while revoking rights are swallowed so they cannot hide the
							// command's own result or exception.
							applyPermissions(remoteTempDir, sshConnection, false);
						} catch (Throwable e) {
						}
					}
				}
			}
		} catch (Throwable e) {
			ErrorReporter.rethrowUnchecked(e);
			// Whatever rethrowUnchecked does not throw itself is rethrown unchanged.
			throw e;
		}
	}

	/**
	 * Returns remoteTempDir when one is set. Otherwise, when a root login switches user, it tries
	 * a temp directory and, if the script is not there yet, copies the agent from the login
	 * directory into it, clearing remoteTempDir if cp fails. Every other case falls back to the
	 * cached pwd of the SSH login.
	 */
	private String resolveHomeDir() throws Exception {
		if (!remoteTempDir.equals("")) {
			return remoteTempDir;
		} else {
			boolean rootSwitch = sshLoginInfo.getType() != SubstituteType.NONE && Objects.equals(sshConnection.getUser(), "root");
			if (rootSwitch) {
				if (prepareTempDir()) {
					return remoteTempDir;
				}

				if (!remoteTempDir.equals("")) {
					createAgentDirectories(remoteTempDir, sshConnection);
					if (sshConnection.execute("cp -R \"" + remoteAgentDir + "/" + agentPrefix + "\" \"" + remoteTempDir + remoteAgentDir + "\"").isSuccess()) {
						return remoteTempDir;
					}
					remoteTempDir = "";
				}
			}
			
			if (homeDir == null) {
				CommandResult result = sshConnection.execute("pwd");
				result.requireSuccess("could not execute pwd");
				// Line breaks are blanked and trimmed, so "/root\r\n" becomes "/root".
				homeDir = result.getOutput().replace('\r', ' ').replace('\n', ' ').trim();
			}

			return homeDir;
		}
	}

	/**
	 * Standard error is collected alongside while Expect reads standard output; the command is
	 * closed before the exit status is examined, because checkSuExit and CommandResult both read
	 * that status.
	 */
	private CommandResult runRemoteCommand(String cmd, String marker, boolean printMarker) throws IOException, WrongPasswordException, AuthFailedException, SshConnection.ConnectionException, UnknownUserException {
		try (Session.Command command = sshConnection.openCommand(cmd, true)) {
			StreamPump.Collector errorReader = new StreamPump.Collector(command.getErrorStream(), false);
			String output = readCommandOutput(command, true, marker, printMarker);
			String estr = errorReader.getText();

			command.close();
			checkSuExit(command, "");

			return new CommandResult(command.getExitStatus(), output, estr);
		}
	}

	/**
	 * Waits for either a "Password:" prompt or the marker. On a prompt it sends the stored
	 * password, and a second prompt means a wrong password, so the session is sent HUP. In
	 * buffered mode it then waits for the end and returns the remaining output, with the consumed
	 * marker put back in front when printMarker is set; otherwise it returns "" once past the
	 * marker, leaving the stream for the caller.
	 */
	private String readCommandOutput(Session.Command command, boolean buffered, String marker, boolean printMarker) throws IOException, WrongPasswordException, AuthFailedException, UnknownUserException {
		Expect expect = new Expect(command.getInputStream(), command.getOutputStream(), buffered ? 1024 : 1, () -> command.isEOF() || !command.isOpen());
		String output = "";
		try {
			if (expect.expectAny(attachTimeout, "Password:", marker) == 0) {
				expect.send(sshLoginInfo.password + "\n");
				try {
					if (expect.expectAny(attachTimeout, "Password:", marker) == 0) {
						command.signal(Signal.HUP);
						throw new WrongPasswordException();
					}
				} catch (Expect.EofException eof) {
					checkSuExit(command, expect.getBuffer());
					throw new IOException("eof while waiting for password");
				}
			}
			if (buffered) {
				expect.waitFor(attachTimeout);
				// bytesToUtf8 takes each char of the Expect output as one byte and decodes the
				// sequence as UTF-8.
				output = (printMarker ? marker : "") + bytesToUtf8(expect.output);
			}
		} catch (Expect.TimeoutException timeout) {
			throw new IOException("timeout");
		} catch (Expect.EofException eof) {
			String buffer = expect.getBuffer();
			if (buffer.contains("su: user " + sshLoginInfo.getUser() + " does not exist") || buffer.contains("sudo: unknown user")) {
				throw new UnknownUserException();
			} else {
				throw new IOException("eof while waiting for password");
			}
		}
		return output;
	}

	/**
	 * Applies only to su with exit status exactly 1, which exitCodeSuffix keeps out of the
	 * command's own results; a null status is not a match. A root target or a known su failure
	 * message means a wrong password; other cases become AuthFailedException.
	 */
	private void checkSuExit(Session.Command command, String buffer) throws AuthFailedException, WrongPasswordException {
		if (sshLoginInfo.getType() == SubstituteType.SU && Integer.valueOf(1).equals(command.getExitStatus())) {
			if (sshLoginInfo.isRoot() || buffer.contains("su: Authentication failure") || buffer.contains("su: Sorry")) {
				throw new WrongPasswordException();
			} else {
				throw new AuthFailedException();
			}
		}
	}

	/**
	 * Container list from DockerManager on supported platforms, otherwise an empty list without
	 * any remote call.
	 */
	public List<DockerContainer> listJvms() throws RemoteException2, IOException {
		if (isAttachSupported()) {
			return operations.listContainers();
		} else {
			return Collections.emptyList();
		}
	}

	public boolean isAttachSupported() {
		// && binds tighter than ||, so the 64-bit condition applies only to LINUX_ARM: LINUX_X86
		// passes on 32 bits, while a 32-bit LINUX_ARM does not.
		return osType == HostPlatform.LINUX_X86 || osType == HostPlatform.LINUX_MUSL_X86 || osType == HostPlatform.LINUX_ARM && is64Bit;
	}

	/**
	 * When the agent answers with exit status 83 and the saved Java home differs from the current
	 * one, the saved value is applied and the list is queried a second time.
	 */
	public List<AttachableInfo> listAttachables(CancelCheck cancel) throws RemoteException2, IOException, InterruptedException {
		List<AttachableInfo> attachableInfoList = queryJvms(cancel);

		if (newAgent) {
			String newJavaHome = savedJavaHome();
			if (!newJavaHome.isEmpty() && !newJavaHome.equals(javaHome)) {
				storeJavaHome(newJavaHome);
				attachableInfoList = queryJvms(cancel);
			}
		}
		return attachableInfoList;
	}

	/**
	 * Cancellation is checked only after the remote command returns; with newAgent set the
	 * response is not parsed and an empty list is returned.
	 */
	private List<AttachableInfo> queryJvms(CancelCheck cancel) throws RemoteException2, IOException, InterruptedException {
		List<AttachableInfo> result = new ArrayList<>();
		String response = null;
		try {
			CommandResult commandResult = runAttachCommand("--attach-list");
			if (cancel.isCanceled()) {
				return result;
			}
			checkNewAgent(commandResult);
			if (!newAgent) {
				commandResult.requireSuccess("Could not list JVMs.");

				response = commandResult.getOutput();
				IXMLElement root = parseXml(response, xmlParser);
				this.cliClient = new PerfData(root);
				// The agent can report its own Java home, which then replaces javaHome for later
				// commands; a missing or empty attribute keeps the old value.
				String myJavaHome = root.getAttribute("myJavaHome", null);
				if (!(myJavaHome == null || myJavaHome.isEmpty())) {
					this.javaHome = myJavaHome;
				}

				// Children named attachable are kept only when matchesAttachFilter(false) is
				// false; profiled children become ProfiledJvm; other names are skipped.
				for (IXMLElement ch : (Vector<IXMLElement>) root.getChildren()) {
					if ("attachable".equals(ch.getName())) {
						Attachable attachable = new Attachable(ch);
						if (!attachable.matchesAttachFilter(false)) {
							result.add(attachable);
						}
					} else if ("profiled".equals(ch.getName())) {
						result.add(new ProfiledJvm(ch));
					}
				}
			}
			return result;
		} catch (IOException | RemoteException2 | Error | RuntimeException | InterruptedException e) {
			// Wrapped causes of a RuntimeException may be thrown from here; an AttachException
			// found in the chain is not, and e itself is rethrown then.
			rethrowAttachException(e);
			throw e;
		} catch (Throwable e) {
			if (response != null) {
				// The raw response is printed before wrapping so the failing text can be
				// inspected.
				System.err.println(response);
			}
			throw new IOException(e);
		}
	}

	/**
	 * Parses the trimmed text. On a parse error, when the text does not begin with the XML header
	 * but contains it, parsing is retried from the header, so "Picked up options\n<?xml ...>"
	 * parses from "<?xml". Otherwise the first error is rethrown.
	 */
	private static <T> T parseXml(String response, CheckedFunction<String, T> parser) throws Throwable {
		response = response.trim();
		try {
			return parser.apply(response);
		} catch (XMLException | JDOMParseException e) {
			if (!response.startsWith(xmlHeader)) {
				int xmlStartIndex = response.indexOf(xmlHeader);
				if (xmlStartIndex > -1) {
					return parser.apply(response.substring(xmlStartIndex));
				}
			}
			throw e;
		}
	}

	private Element parseResponse(String response) throws Throwable {
		return parseXml(response, saxParser);
	}

	public int attachUi(Attachable attachable, String id) throws IOException, RemoteException2, AttachException, InterruptedException {
		try {
			// The Attachable id selects the JVM, and a non-empty id argument is passed on as
			// --options.
			String attachCmd = " --attach-ui=" + attachable.getId();
			if (!id.isEmpty()) {
				attachCmd += " --options=" + id;
			}
			CommandResult result = runAttachCommand(attachCmd);
			checkNewAgent(result);
			result.requireSuccess("attach failed");
			Element rootElement = parseResponse(result.getOutput());

			checkErrors(rootElement);
			// The agent reports the port as an attribute; a missing attribute gives 0.
			return Integer.parseInt(rootElement.getAttributeValue("port", "0"));
		} catch (IOException | RemoteException2 | AttachException | RuntimeException | Error | InterruptedException e) {
			checkAttachException(e);
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}
	}

	public boolean unlockCommercial(Attachable attachable) throws IOException, RemoteException2, AttachException, InterruptedException {
		try {
			CommandResult result = runAttachCommand(" --jfr-unlock=" + attachable.getId());
			checkNewAgent(result);
			result.requireSuccess("unlocking commercial features failed");
			Element rootElement = parseResponse(result.getOutput());

			checkErrors(rootElement);
			// A missing success attribute counts as false.
			return Boolean.parseBoolean(rootElement.getAttributeValue("success", "false"));
		} catch (IOException | RemoteException2 | AttachException | RuntimeException | Error | InterruptedException e) {
			checkAttachException(e);
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}
	}

	public DockerAttachment startRecording(Attachable attachable, int seconds, AgentListener settings) throws IOException, RemoteException2, AttachException, InterruptedException {
		try {
			String s = settings.getSettings();
			// s is appended right after the flag name, so it must carry its own separator.
			String settingsDef = s != null ? " --jfr-settings" + s : "";
			CommandResult result = runAttachCommand(" --jfr-start=" + attachable.getId() + " --jfr-duration=" + seconds + settingsDef);
			checkNewAgent(result);
			result.requireSuccess("jfr recording could not be started");
			Element rootElement = parseResponse(result.getOutput());

			try {
				checkErrors(rootElement);
			} catch (AttachException e) {
				// A remote AttachRefusedException, reported only by class name, is rethrown as the
				// local exception type.
				if (AttachRefusedException.class.getName().equals(e.getExceptionClass())) {
					throw new AttachRefusedException();
				}
				throw e;
			}
			String fileName = rootElement.getAttributeValue("fileName", "");
			int recordingId = Integer.parseInt(rootElement.getAttributeValue("recordingId", "0"));
			// A recording id of 0 means no recording was started, and null is returned.
			if (recordingId == 0) {
				return null;
			}
			if (fileName.length() == 0) {
				throw new IOException("remote file name is empty");
			}
			return new DockerAttachment(recordingId, seconds, fileName, attachable, this);
		} catch (IOException | RemoteException2 | AttachException | RuntimeException | Error | InterruptedException e) {
			checkAttachException(e);
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}
	}

	/**
	 * @return The file length or <tt>-1</tt> if the file is not ready yet.
	 */
	private long checkRecording(Attachable attachable, int recordingId, String fileName) throws IOException, RemoteException2, AttachException, InterruptedException {
		// A vmFound of false is not an error here; the fileLength attribute is still read, and -1
		// means the file is not complete yet.
		try {
			CommandResult result = runAttachCommand(" --jfr-check=" + attachable.getId() + " --jfr-recording=" + recordingId + " " + doubleQuote("--jfr-file=" + fileName));
			checkNewAgent(result);
			result.requireSuccess("check recording failed");
			Element rootElement = parseResponse(result.getOutput());
			try {
				checkErrors(rootElement);
			} catch (JvmNotFoundException e) {
			}

			return Long.parseLong(rootElement.getAttributeValue("fileLength", "-1"));
		} catch (IOException | RemoteException2 | AttachException | RuntimeException | Error | InterruptedException e) {
			checkAttachException(e);
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}
	}

	/**
	 * Polls the remote recording through RecordingWaiter while startWaiting reports RECORDING
	 * progress, then downloads the file using the length the last poll returned.
	 */
	public void downloadRecording(DockerAttachment attachment, File targetFile, ProgressListener onProgress)
			throws IOException, RemoteException2, AttachException, InterruptedException {
		try {

			// Each isFinished call runs checkRecording once and ends the wait on a length other
			// than -1 or on any throwable, which is kept. getLength returns a positive length; 0
			// or less rethrows the kept throwable or reports a failed recording, so a length of 0
			// fails.
			class RecordingWaiter implements AgentResult.Listener {

				private long result = -1;
				private Throwable throwable;

				@Override
				public boolean isFinished() {
					try {
						result = checkRecording(attachment.attachConfig, attachment.getRecordingId(), attachment.containerId);
						return result != -1;
					} catch (Throwable e) {
						throwable = e;
						return true;
					}
				}

				public long getLength() throws Throwable {
					if (result > 0) {
						return result;
					} else {
						if (throwable != null) {
							throw throwable;
						}
						throw new IOException("flight recording failed");
					}
				}
			}
			RecordingWaiter waiter = new RecordingWaiter();

			// The middle progress value is ignored, and returning true lets the wait go on.
			attachment.startWaiting(waiter, (len, unused, total) -> {
				onProgress.onProgress(AttachPhase.RECORDING, len, total);
				return true;
			});

			// getLength throws when the recording failed, so the download starts only with a
			// usable length.
			downloadFile(attachment.containerId, targetFile, waiter.getLength(), onProgress, AttachPhase.DOWNLOADING_JFR);
		} catch (IOException | RemoteException2 | AttachException | RuntimeException | Error | InterruptedException e) {
			checkAttachException(e);
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}

	}

	public void dumpHeap(Attachable attachable, File targetFile, boolean b, ProgressListener onProgress) throws IOException, RemoteException2, AttachException, InterruptedException {
		try {
			onProgress.onProgress(AttachPhase.DUMPING_HEAP, -1, -1);
			// The flag adds --attach-hprof-all when set.
			CommandResult result = runAttachCommand(" --attach-hprof-ui=" + attachable.getId() + (b ? " --attach-hprof-all" : ""));
			checkNewAgent(result);
			result.requireSuccess("hprof dump failed");
			Element rootElement = parseResponse(result.getOutput());

			checkErrors(rootElement);
			String fileName = rootElement.getAttributeValue("fileName", "");
			long fileLength = Long.parseLong(rootElement.getAttributeValue("fileLength", "-1"));

			if (fileName.length() == 0) {
				throw new IOException("remote file name is empty");
			}
			// Only a length of exactly 0 is refused; a missing attribute gives -1, which is passed
			// on to the download as the length.
			if (fileLength == 0) {
				throw new IOException("remote file is empty");
			}
			downloadFile(fileName, targetFile, fileLength, onProgress, AttachPhase.DOWNLOADING_HPROF);
		} catch (IOException | RemoteException2 | AttachException | RuntimeException | Error | InterruptedException e) {
			checkAttachException(e);
			throw e;
		} catch (Throwable e) {
			throw new IOException(e);
		}
	}

	/**
	 * Reports the phase at 0 bytes first. A container download goes through DockerManager. Without
	 * a user switch the file comes over SSH and the remote copy is removed afterwards, or after a
	 * failure together with the partial local file. With su or sudo the file is streamed by cat
	 * through a raw terminal, and the remote copy is removed by a wrapped rm passed to receiveFile
	 * as a callback.
	 */
	void downloadFile(String remoteFile, File targetFile, long length, ProgressListener onProgress, AttachPhase phase) throws Exception {
		onProgress.onProgress(phase, 0, length);

		// doubleQuote keeps names containing $, quotes or backquotes literal for the remote shell.
		String rmArg = "rm " + doubleQuote(remoteFile);
		if (operations.hasContainer()) {
			operations.downloadFile(remoteFile, targetFile, length, onProgress, phase);
		} else if (sshLoginInfo.getType() == SubstituteType.NONE) {
			try {
				sshConnection.download(remoteFile, targetFile, new TransferListener() {
					@Override
					public TransferListener directory(String name) {
						return this;
					}

					@Override
					public StreamCopier.Listener file(String name, long size) {
						return len -> onProgress.onProgress(phase, len, length);
					}
				});
			} catch (IOException e) {
				targetFile.delete();
				try {
					sshConnection.execute(rmArg);
				} catch (Throwable e1) {
					e1.printStackTrace();
				}
				throw e;
			}
			sshConnection.execute(rmArg);
		} else {
			DockerNetcat.receiveFile(startCommand(sttyRawPrefix(true) + "echo " + "JPDUMPSTART" + " && cat " + doubleQuote(remoteFile))
					, targetFile, length, phase, onProgress, () -> {
						return runRemoteCommand(wrapRemoteCommand(rmArg), outputStartMarker, false);
					});
		}

	}

	/**
	 * Flags listed in disableFlags are added to the message one per line, so "-XA -XB" adds
	 * "\n\nRemove the following VM options:\n-XA\n-XB". An exceptionClass attribute then raises
	 * AttachException; otherwise a vmFound attribute other than "true" raises
	 * JvmNotFoundException.
	 */
	private void checkErrors(Element rootElement) throws AttachException, JvmNotFoundException {
		String exceptionClass = rootElement.getAttributeValue("exceptionClass", (String) null);
		String exceptionMessage = rootElement.getAttributeValue("exceptionMessage", (String) null);
		String userName = rootElement.getAttributeValue("userName", (String) null);
		String disableFlags = rootElement.getAttributeValue("disableFlags", (String) null);
		if (disableFlags != null && disableFlags.trim().length() > 0) {
			if (exceptionMessage == null) {
				exceptionMessage = "";
			}
			exceptionMessage += "\n\nRemove the following VM options:";
			for (String flag : disableFlags.trim().split(" ")) {
				exceptionMessage += "\n" + flag;
			}
		}
		if (exceptionClass != null) {
			throw new AttachException(exceptionClass, exceptionMessage, userName);
		}
		if (!Boolean.parseBoolean(rootElement.getAttributeValue("vmFound", Boolean.FALSE.toString()))) {
			throw new JvmNotFoundException();
		}
	}

	/**
	 * Sets the field and stores the value under the per-host key, so the next session to the same
	 * host and container sees it.
	 */
	public void storeJavaHome(String javaHome) {
		this.javaHome = javaHome;
		preferences().put(savedPreferenceKey(), javaHome);
	}

	public String savedJavaHome() {
		return preferences().get(savedPreferenceKey(), "");
	}

	/**
	 * Host alone, or host and container name joined by an underscore: host "db1" with container
	 * "app" gives "db1_app".
	 */
	private String savedPreferenceKey() {
		DockerContainer agentInfo = getAgentInfo();
		return sshConnection.getHost() + (agentInfo != null ? "_" + agentInfo.getName() : "");
	}

	private Preferences preferences() {
		return Preferences.userRoot().node(ApplicationContext.getInstance().getPreferenceRootPath()).node(sshJvmsNode);
	}

	public void setLoginInfo(SshLogin sshLoginInfo) {
		this.sshLoginInfo = sshLoginInfo;
	}

	public PerfData getCliClient() {
		return cliClient;
	}

	public void close() {
		sshConnection.close();
	}

	/**
	 * Shows the input dialog on the event thread, filled with the saved value; a cancel (null)
	 * returns false and leaves javaHome unchanged.
	 */
	public boolean askJavaHome() {
		String javaHome = SwingLafUtils.callOnEdt(() -> {
			return new TypedDialog(BaseFrame.getActiveWindow())
					.title(FrontendMessages.getMessage("no.jre.found.title"))
					.header(FrontendMessages.getMessage("no.jre.found.header.label"))
					.footer(FrontendMessages.getMessage("no.jre.found.footer.label"))
					.initialValue(savedJavaHome())
					.showDialog();
		});
		if (javaHome != null) {
			storeJavaHome(javaHome);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Immutable user switch settings; NONE holds empty user and password. readCommandOutput reads
	 * the password field directly.
	 */
	public static class SshLogin {
		public static final SshLogin NONE = new SshLogin(SubstituteType.NONE, "", "");

		private final SubstituteType substituteType;
		private final String user;
		private final String password;

		public SshLogin(SubstituteType type, String user, String password) {
			this.substituteType = type;
			this.user = user;
			this.password = password;
		}

		public boolean isRoot() {
			return Objects.equals(user, "root");
		}

		public SubstituteType getType() {
			return substituteType;
		}

		public String getUser() {
			return user;
		}

		@Override
		public String toString() {
			StringBuilder result = new StringBuilder();
			if (substituteType == SubstituteType.NONE) {
				result.append(FrontendMessages.getMessage("ssh.login.user.label"));
			} else {
				result.append(user);
				// Switched logins show as the user name followed by the lowercased switch type,
				// for example "bob (via su)" in the message pattern.
				result.append(" (").append(FrontendMessages.getMessage("via.0.label", substituteType.name().toLowerCase())).append(")");
			}
			return result.toString();
		}

	}

	/**
	 * Labels are resolved from the message bundle once, when the enum is first loaded.
	 */
	public enum SubstituteType {
		NONE(FrontendMessages.getMessage("remote.attach.substitute.type.none")),
		SU(FrontendMessages.getMessage("remote.attach.substitute.type.su")),
		SUDO(FrontendMessages.getMessage("remote.attach.substitute.type.sudo"));

		private String label;

		SubstituteType(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Progress phases sent to ProgressListener; labels are looked up once when the enum is loaded.
	 */
	public enum AttachPhase {
		CHECKING(FrontendMessages.getMessage("remote.attach.phase.checking")),
		DOWNLOADING_AGENT(FrontendMessages.getMessage("remote.attach.phase.downloading.agent")),
		UPLOADING_AGENT(FrontendMessages.getMessage("remote.attach.phase.uploading.agent")),
		UNPACKING_AGENT(FrontendMessages.getMessage("remote.attach.phase.unpacking.agent")),
		DUMPING_HEAP(FrontendMessages.getMessage("remote.attach.phase.dumping.heap")),
		DOWNLOADING_HPROF(FrontendMessages.getMessage("remote.attach.phase.downloading.hprof")),
		RECORDING(FrontendMessages.getMessage("remote.attach.phase.recording")),
		DOWNLOADING_JFR(FrontendMessages.getMessage("remote.attach.phase.downloading.jfr")),
		;

		private String label;

		AttachPhase(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Phases without a size are reported as -1, -1; transfer phases report bytes done against the
	 * expected total.
	 */
	public interface ProgressListener {
		void onProgress(AttachPhase phase, long currentBytes, long totalBytes);
	}

	@FunctionalInterface
	public interface CancelCheck {
		boolean isCanceled();
	}

	/**
	 * Remote failure reported by the agent only by class name and message, never as a thrown
	 * object; the message is "class: message", or just the class when the message is null.
	 */
	public static class AttachException extends Exception {

		private final String exceptionClass;
		private final String exceptionMessage;
		private final String userName;

		public AttachException(String exceptionClass, String exceptionMessage, String userName) {
			super(exceptionClass + (exceptionMessage == null ? "" : ": " + exceptionMessage));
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
	 * Carries a dialog title and content instead of a detail message, so getMessage returns null.
	 */
	public static abstract class RemoteException2 extends Exception {

		private final String title;
		private final String content;

		public RemoteException2(String title, String content) {
			this.title = title;
			this.content = content;
		}

		public String getTitle() {
			return title;
		}

		public String getContent() {
			return content;
		}
	}

	public static final class JvmNotFoundException extends RemoteException2 {
		public JvmNotFoundException() {
			super(FrontendMessages.getMessage("ssh.error.jvm.not.found"), FrontendMessages.getMessage("ssh.error.content.jvm.not.found"));
		}
	}

	public static final class AuthFailedException extends RemoteException2 {
		public AuthFailedException() {
			// Title and message come from RemoteAttachPanel's constants.
			super(RemoteAttachPanel.switchUserErrorTitle, RemoteAttachPanel.sshSwitchUserErrorMessage);
		}
	}

	public static final class UnknownUserException extends RemoteException2 {
		public UnknownUserException() {
			super(FrontendMessages.getMessage("ssh.error.username"), FrontendMessages.getMessage("ssh.error.username.switch.user.message"));
		}
	}

	public static final class WrongPasswordException extends RemoteException2 {
		public WrongPasswordException() {
			super(FrontendMessages.getMessage("ssh.error.password"), FrontendMessages.getMessage("ssh.error.password.switch.user.message"));
		}
	}

	public static final class DownloadFailedException extends RemoteException2 {
		public DownloadFailedException() {
			super(FrontendMessages.getMessage("ssh.error.download"), FrontendMessages.getMessage("ssh.error.content.download"));
		}
	}

	public static final class AttachNotSupportedException2 extends RemoteException2 {
		public AttachNotSupportedException2(HostPlatform osType) {
			// The platform is inserted into the content message.
			super(FrontendMessages.getMessage("ssh.error.attach.not.supported"), FrontendMessages.getMessage("ssh.error.attach.not.supported.on.0", osType));
		}
	}

	public static final class PlatformNotSupportedException extends RemoteException2 {
		public PlatformNotSupportedException() {
			super(FrontendMessages.getMessage("ssh.error.platform.not.supported"), FrontendMessages.getMessage("ssh.error.content.platform.not.supported"));
		}
	}

	// exit status 83 is reported by the agent's attach command
	void checkNewAgent(CommandResult commandResult) {
		// Integer.valueOf(83).equals copes with a null exit status, which counts as false.
		newAgent = Integer.valueOf(83).equals(commandResult.getExitStatus());
	}

	/**
	 * Each char is cut to its low 8 bits and the bytes are decoded as UTF-8, so the chars 0xC3 and
	 * 0xA9 become "é".
	 */
	private static String bytesToUtf8(String str) {
		char[] chars = str.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Returns null for anything that is not a RuntimeException. Otherwise it follows the cause
	 * chain, with an identity set that stops on cycles, down to the deepest cause: an IOException,
	 * InterruptedException or RemoteException2 is thrown, an AttachException is returned, and
	 * anything else throws the last RuntimeException seen before that cause. For example,
	 * RuntimeException(AttachException) returns the AttachException.
	 */
	private static AttachException rethrowAttachException(Throwable e) throws IOException, RemoteException2, InterruptedException {
		if (e instanceof RuntimeException) {
			RuntimeException result = (RuntimeException) e;
			Set<Throwable> ignore = Collections.newSetFromMap(new IdentityHashMap<>());
			ignore.add(e);
			while (e.getCause() != null && ignore.add(e.getCause())) {
				if (e instanceof RuntimeException) {
					result = (RuntimeException) e;
				}
				e = e.getCause();
			}
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			if (e instanceof InterruptedException) {
				throw (InterruptedException) e;
			}
			if (e instanceof RemoteException2) {
				throw (RemoteException2) e;
			}
			if (e instanceof AttachException) {
				return (AttachException) e;
			}
			throw result;
		}
		return null;
	}
	
	/**
	 * Turns a wrapped AttachException into a thrown one; null lets the caller rethrow the original
	 * throwable.
	 */
	private static void checkAttachException(Throwable e) throws IOException, RemoteException2, InterruptedException, AttachException {
		AttachException attachException = rethrowAttachException(e);
		if (attachException != null) {
			throw attachException;
		}
	}

	public SshLogin getLoginInfo() {
		return sshLoginInfo;
	}

	public SshConnection.ShellChannel openShell() throws IOException {
		// isLoggedIn tells DockerManager whether a user switch is configured.
		return operations.createChannel(this.isLoggedIn());
	}

	/**
	 * True whenever su or sudo is configured.
	 */
	public boolean isLoggedIn() {
		return sshLoginInfo.getType() != SubstituteType.NONE;
	}

	public DockerContainer getAgentInfo() {
		return operations.getContainer();
	}

	/**
	 * Hooks through which DockerManager runs commands with this instance's user switch, temp
	 * directory and platform.
	 */
	private class SessionCallbacks implements DockerManager.DockerHost {

		@Override
		public CommandResult execute(String cmd, boolean sudo) throws Exception {
			// Without a user switch the command runs as is; otherwise it is wrapped in su or sudo,
			// and with sudo set the agent directory rights are opened for the call and revoked
			// again in finally, with revoke errors ignored.
			if (sshLoginInfo.getType() == SubstituteType.NONE) {
				return sshConnection.execute(cmd);
			} else {
				if (sudo) {
					RemoteAttach.this.applyPermissions(remoteTempDir, sshConnection, true);
				}
				try {
					return RemoteAttach.this.runRemoteCommand(RemoteAttach.this.wrapRemoteCommand(cmd), RemoteAttach.this.outputStartMarker, false);
				} finally {
					try {
						if (sudo) {
							RemoteAttach.this.applyPermissions(remoteTempDir, sshConnection, false);
						}
					} catch (Throwable e) {
					}
				}
			}
		}

		@Override
		public Session.Command openCommand(String cmd) throws Exception {
			return startCommand(cmd);
		}

		@Override
		public String getAgentDir() throws Exception {
			// Without a user switch this is remoteTempDir, which may be empty; otherwise
			// resolveHomeDir supplies an absolute directory.
			return sshLoginInfo.getType() == SubstituteType.NONE ? remoteTempDir : resolveHomeDir();
		}

		@Override
		public void prepareDirectory(String flagDir, CommandExecutor executor) throws Exception {
			applyPermissions(flagDir, executor, false);
		}

		@Override
		public void createDirectory(String tempDir, CommandExecutor executor) throws Exception {
			createAgentDirectories(tempDir, executor);
		}

		@Override
		public HostPlatform getOsType() {
			return osType;
		}

		@Override
		public boolean isWindows() {
			return isLoggedIn();
		}
	}

	/**
	 * Echoed first by wrapRemoteCommand, so readCommandOutput can tell the start of real output
	 * from a password prompt.
	 */
	private static final String outputStartMarker = "JPOUTPUTSTART";
	private static final String downloadBaseUrl = "https://downloads.vendor.example/zendeno/";

	/**
	 * Without a user switch the command is returned unchanged, with no marker. Otherwise the
	 * marker echo, the command and exitCodeSuffix go into one single-quoted argument, for example
	 * su - bob -c 'echo JPOUTPUTSTART && ls ; exco=$?; ...'; sudo runs it through /bin/sh -c.
	 */
	private String wrapRemoteCommand(String cmd) {
		String arg = singleQuote("echo " + outputStartMarker + " && " + cmd + exitCodeSuffix);
		switch (sshLoginInfo.getType()) {
		case SUDO:
			return "sudo -u " + sshLoginInfo.getUser() + " -H -p Password: -- /bin/sh -c " + arg;
		case SU:
			return "su - " + sshLoginInfo.getUser() + " -c " + arg;
		default:
			return cmd;
		}
	}

	/**
	 * Each ' becomes '\'', which closes the quote, adds an escaped quote and reopens, so it's
	 * becomes 'it'\''s'.
	 */
	private static String singleQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * Escapes the four characters that keep a special meaning inside double quotes, so a$b becomes
	 * "a\$b".
	 */
	private static String doubleQuote(String s) {
		StringBuilder sb = new StringBuilder("\"");
		for (char c : s.toCharArray()) {
			if (c == '\\' || c == '"' || c == '$' || c == '`') {
				sb.append('\\');
			}
			sb.append(c);
		}
		return sb.append('"').toString();
	}

	/**
	 * Opens the wrapped command and sends its standard error to System.err. With a user switch it
	 * reads past the password exchange and marker in unbuffered mode, so the caller reads only the
	 * command's data. On any failure the command is closed; on success the caller owns it and must
	 * close it.
	 */
	Session.Command startCommand(String cmd) throws IOException, WrongPasswordException, AuthFailedException, UnknownUserException {
		Session.Command command = sshConnection.openCommand(wrapRemoteCommand(cmd), isLoggedIn());
		try {
			new StreamPump(command.getErrorStream(), null, System.err).start();
			if (sshLoginInfo.getType() != SubstituteType.NONE) {
				readCommandOutput(command, false, outputStartMarker, false);
				checkSuExit(command, "");
			}
			return command;
		} catch (Throwable e) {
			try {
				command.close();
			} catch (Throwable e1) {
			}
			throw e;
		}
	}

	public boolean isConnected() {
		return sshConnection.isConnected();
	}

}
