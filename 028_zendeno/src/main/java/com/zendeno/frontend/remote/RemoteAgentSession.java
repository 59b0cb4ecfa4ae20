/*
 * Keeps an agent available on a remote host over SSH and runs agent and shell commands there. On
 * the first connect it detects the remote platform, then reuses an agent it finds or uploads and
 * unpacks an archive into the login directory or a per-user temporary directory. Commands run
 * directly, or, depending on the elevation mode in auth, wrapped in sudo or su. Wrapped output is
 * read through Expect, which answers a password prompt and waits for a start marker. Deployment
 * sets agentDir, osType and installDir, and every later path built here depends on them. The inner
 * executor builds on the same helpers for shell-level operations.
 */
package com.zendeno.frontend.remote;

import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.io.StreamGobbler;
import com.welneria.framework.terminal.Expect;
import com.welneria.net.ssh.client.SshConnection;
import com.zendeno.frontend.remote.shell.ShellCommand;
import com.zendeno.platform.Platform;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.xfer.TransferListener;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class RemoteAgentSession extends AbstractRemoteSession {
	private final SshConnection connection;
	private final CommandRunner commandRunner;
	/**
	 * Output of pwd, filled on first need by resolveBaseDir and reused after that.
	 */
	private volatile String homeDir;
	/**
	 * Whether we already checked/deployed an agent.
	 */
	private volatile boolean agentChecked;

	public RemoteAgentSession(RemoteDescription remoteDescription, Consumer<String> textFilter, SshConnection connection) {
		super(remoteDescription, textFilter);
		this.connection = connection;
		// Runs a ShellCommand's command line as the login user with no user switch;
		// AgentDeployment helpers use this for directory and permission work.
		this.commandRunner = (ShellCommand cmd) -> {
			return connection.execute(cmd.getCommandLine());
		};
	}

	@Override
	public void connect(ConfigPanel confPanel, Window window, AgentDeployment.ProgressListener progressHelper) throws Exception {
		// startDeployment sets agentChecked before deploying, so a later connect does not retry a
		// deployment that failed.
		if (!agentChecked) {
			startDeployment(window);
		}
		super.connect(confPanel, window, progressHelper);
	}

	/**
	 * Check whether an agent needs to be deployed, and deploy it when necessary.
	 */
	public void deployAgent(Window window, AgentDeployment.ProgressListener progressUI) throws IOException, RemoteSessionException, SshConnection.SshException, InterruptedException {
		progressUI.update(AgentDeployment.State.CHECKING, -1, -1);
		AgentDeployment.UploadInstructions uploadInstructions = AgentDeployment.detect(commandRunner);

		// These inherited fields are read later by execute and the executor when they build agent
		// paths.
		agentDir = uploadInstructions.agentDir;
		osType = uploadInstructions.platform;
		// Windows hosts are rejected. On any other platform the archive is fetched and uploaded
		// only when prepareDir finds no usable agent.
		switch (osType) {
			case WINDOWS:
				throw new RemoteSessionException.UnsupportedPlatformException(osType);
			default:
				if (!prepareDir("")) {
					uploadAndUnpack(progressUI, "", AgentDeployment.getAgentArchive(window, progressUI, osType));
				}
		}
	}

	/**
	 * Any failure other than an IOException is wrapped in one, so callers handle a single checked
	 * type.
	 */
	private void uploadAndUnpack(AgentDeployment.ProgressListener progressUI, String extraDirSuffix, File archive) throws IOException {
		try {
			long length = archive.length();
			progressUI.update(AgentDeployment.State.UPLOADING_AGENT, 0, length);

			AgentDeployment.createAgentDir(installDir, extraDirSuffix, commandRunner);
			// With installDir "/tmp/zendeno_u/", the archive goes to that directory plus the agent
			// directory name plus "/archive.gz". With an empty installDir the path is relative to
			// the remote shell's starting directory.
			String remoteArchivePath = installDir + getAgentDirName(extraDirSuffix) + "/archive.gz";
			connection.upload(archive, remoteArchivePath, new TransferListener() {
				public TransferListener directory(String name) { return this; }
        
				public StreamCopier.Listener file(String name, long size) {
					// Upload progress is reported as bytes transferred against the local archive
					// length.
					return transferred -> progressUI.update(AgentDeployment.State.UPLOADING_AGENT, transferred, length);
				}
			});
			
			progressUI.update(AgentDeployment.State.UNPACKING_AGENT, -1, -1);
			// gunzip strips the .gz suffix, which is why the tar and rm commands name the file
			// plain "archive".
			connection.execute("gunzip " + remoteArchivePath).check("could not run gunzip");
			connection.execute("cd " + installDir + getAgentDirName(extraDirSuffix) + " && tar xf archive").check("could not untar agent");
			connection.execute("rm " + installDir + getAgentDirName(extraDirSuffix) + "/archive");
			// Writes a one-line shell script that fileExists later pipes into a file check; mode
			// 644 keeps it readable and non-executable.
			connection.execute("echo '#!/bin/sh' > " + getTestExecutablePath(extraDirSuffix));
			connection.execute("chmod 644 " + getTestExecutablePath(extraDirSuffix));
			// An agent in the login directory (empty installDir) gets setPermissions with false; a
			// temporary install directory gets fixPermissions instead.
			if (installDir.isEmpty()) {
				AgentDeployment.setPermissions(installDir, extraDirSuffix, commandRunner, false);
			} else {
				AgentDeployment.fixPermissions(installDir, commandRunner);
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	private String getTestExecutablePath(String extraDirSuffix) {
		return installDir + getAgentDirName(extraDirSuffix) + "/.zendeno_test_executable.sh";
	}
	
	/**
	 * Returns true when a usable agent is found, possibly after switching installDir to a
	 * temporary directory; false tells the caller to upload. A temporary directory is tried only
	 * when installDir is empty and the current directory is not writable.
	 */
	private boolean prepareDir(String extraDirSuffix) throws IOException, RemoteSessionException.CheckException, SshConnection.SshException, InterruptedException {
		try {
			if (hasAgentInstalled(extraDirSuffix)) {
				return true;
			}
			if (installDir.isEmpty() && !isWritable(".")) {
				return selectTempDir(extraDirSuffix);
			}
			return false;
		} catch (IOException | SshConnection.SshException ex) {
			throw ex;
		} catch (Exception ex) {
			throw AgentDeployment.toException(ex);
		}
	}

	/**
	 * /var/tmp is tried before /tmp. For user "u" installDir becomes "/var/tmp/zendeno_u/". True
	 * means an agent is already there. Otherwise the directory is created and false is returned
	 * with installDir left set. If neither is writable, installDir is unchanged.
	 */
	private boolean selectTempDir(String extraDirSuffix) throws Exception {
		if (isWritable("/var/tmp")) {
			installDir = "/var/tmp/zendeno_" + connection.getUserName() + "/";
			if (hasAgentInstalled(extraDirSuffix)) return true;
		} else if (isWritable("/tmp")) {
			installDir = "/tmp/zendeno_" + connection.getUserName() + "/";
			if (hasAgentInstalled(extraDirSuffix)) return true;
		} else {
			return false;
		}
		// The mkdir result is not checked, so a directory that already exists does not stop the
		// flow.
		connection.execute("mkdir \"" + installDir + "\"");
		return false;
	}
	
	private boolean isWritable(String path) throws Exception {
		// Only test's exit status counts, so a path that does not exist is also reported as not
		// writable.
		return connection.execute("test -w \"" + path + "\"").isSuccess();
	}
	
	private boolean hasAgentInstalled(String extraDirSuffix) throws Exception {
		SshConnection.CommandResult result = connection.execute("ls \"" + installDir + getAgentExecutable(extraDirSuffix) + "\"");
		// A successful ls alone is not enough; its output must also contain "jpenable".
		if (result.isSuccess() && result.getOutput().contains("jpenable")) {
			return true;
		}
		return false;
	}

	/**
	 * A non-empty installDir wins. When elevating to a user other than root, the agent is copied
	 * from the login directory into a temporary directory. That directory is then made reachable
	 * with fixPermissions. If no temporary directory is usable, or the copy fails, the login
	 * directory from pwd is used.
	 */
	private String resolveBaseDir() throws Exception {
		if (!installDir.isEmpty()) {
			return installDir;
		}
		if (auth.getMode() != ElevationMode.NONE && !Objects.equals(auth.getUser(), "root")) {
			if (selectTempDir("")) {
				return installDir;
			}
			if (!installDir.isEmpty()) {
				AgentDeployment.createAgentDir(installDir, "", commandRunner);
				// copy the agent from the home directory into the temporary directory
				if (connection.execute("cp -R \"" + getAgentDirName("") + "/zendeno14\" \"" + installDir + getAgentDirName("") + "\"").isSuccess()) {
					AgentDeployment.fixPermissions(installDir, commandRunner);
					return installDir;
				}
				// Clearing installDir after a failed copy makes later agent paths point back into
				// the login directory.
				installDir = "";
			}
		}
		
		if (homeDir == null) {
			SshConnection.CommandResult pwdResult = connection.execute("pwd");
			pwdResult.check("could not execute pwd");
			// Line endings become spaces and are trimmed, so "/home/u\r\n" yields "/home/u".
			homeDir = pwdResult.getOutput().replace('\r', ' ').replace('\n', ' ').trim();
		}
		return homeDir;
	}

	@Override
	protected SshConnection.CommandResult execute(List<String> argList, InputStream stdin) throws Exception {
		// Arguments are joined into one string, with "-jvm=" prepended as the first argument when
		// a JVM option is set.
		String cmd = joinArguments(withJvmOption(argList), false, "\"");
		UserSwitch userSwitch = auth;
		// Without elevation the agent runs straight from installDir. When stdin is given, a
		// command channel is opened so input can be piped in before output is collected.
		if (userSwitch.getMode() == ElevationMode.NONE) {
			if (stdin != null) {
				try (Session.Command s = connection.openCommand(installDir + getAgentExecutable("") + " " + cmd, false)) {
					pipeInput(stdin, s.getOutputStream());
					StreamGobbler.Output r = StreamGobbler.readAll(s.getInputStream(), s.getErrorStream(), null, Duration.ZERO);
					s.close();
					return new SshConnection.CommandResult(s.getExitStatus(), r.stdout, r.stderr);
				}
			} else {
				return connection.execute(installDir + getAgentExecutable("") + " " + cmd);
			}
		}
		
		// A trailing slash is added to the base, so "/home/u" becomes "/home/u/"; an empty base
		// stays empty and the agent path stays relative.
		String base = resolveBaseDir();
		if (!base.isEmpty() && !base.endsWith("/")) {
			base += "/";
		}
		// Permissions are opened before the elevated run and reset afterwards only for an agent in
		// the login directory. Errors from the reset are swallowed so they cannot replace the
		// command's own result or exception.
		AgentDeployment.setPermissions(installDir, "", commandRunner, true);
		try {
			switch (userSwitch.getMode()) {
				case SUDO:
					// The sudo prompt is fixed to "Password:" so readOutput recognises it. "<?xml"
					// marks where agent output starts, and runCommand keeps that marker in the
					// returned text.
					return runCommand("sudo -u " + userSwitch.getUser() + " -H -p Password: \"" + base + getAgentExecutable("") + "\" " + cmd, "<?xml", true, null, stdin);
				case SU:
					// The agent call is wrapped in the same exit-code remapping as wrapForUser, so
					// a remaining exit status of 1 can be blamed on su.
					return runCommand("su - " + userSwitch.getUser() + " -c " + "'\"" + base + getAgentExecutable("") + "\" " + cmd + " ; exco=$?; if [ $exco -eq 1 ]; then exit 2; else exit $exco; fi'", "<?xml", true, null, stdin);
				default:
					throw new IllegalStateException();
			}
		} finally {
			try {
				if (installDir.isEmpty()) {
					AgentDeployment.setPermissions(installDir, "", commandRunner, false);
				}
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * Returns a new list only when an option is set; otherwise the caller's list is returned as
	 * is.
	 */
	private List<String> withJvmOption(List<String> argList) {
		if (jvmOption != null && !jvmOption.isEmpty()) {
			List<String> options = new ArrayList<>();
			options.add("-jvm=" + jvmOption);
			options.addAll(argList);
			return options;
		}
		return argList;
	}

	/**
	 * Runs on a pty while stderr is collected in the background and mirrored to the log sinks.
	 * readOutput deals with the prompt and stdout. Here collectStdout decides whether the marker
	 * is kept at the front of the returned output. After close, the exit status is checked for an
	 * su authentication failure.
	 */
	private SshConnection.CommandResult runCommand(String command, String outputStartMarker, boolean collectStdout, Consumer<String> cmdLogSink, InputStream stdin) throws IOException, RemoteSessionException.AuthenticationException, RemoteSessionException.UnknownFailureException, SshConnection.SshException, RemoteSessionException.UnknownUserException, RemoteSessionException.ErrorOutputException {
		try (Session.Command s = connection.openCommand(command, true)) {
			StreamGobbler.Collector streamReader = new StreamGobbler.Collector(s.getErrorStream(), false, true);
			StreamGobbler.startCollecting(streamReader, cmdLogSink, logSink);
			String cleaned = readOutput(RemoteProcess.fromSshCommand(s), true, outputStartMarker, collectStdout, stdin);
			String stderr = streamReader.getText();
			s.close();
			checkAuthFailure(RemoteProcess.fromSshCommand(s), "");
			return new SshConnection.CommandResult(s.getExitStatus(), cleaned, stderr);
		}
	}
	
	@Override
	protected void uploadFile(String remoteArchivePath, File dumpFile, long length, AgentDeployment.ProgressListener progressUI, AgentDeployment.State progressState) throws IOException, RemoteSessionException.AuthenticationException, RemoteSessionException.UnknownFailureException, RemoteSessionException.UnknownUserException, InterruptedException, RemoteSessionException.ErrorOutputException {
		// The remote file is removed after a successful download and also after a failed one.
		String cmd = "rm \"" + remoteArchivePath + "\"";
		if (auth.getMode() == ElevationMode.NONE) {
			try {
				connection.download(remoteArchivePath, dumpFile, new TransferListener() {
					public TransferListener directory(String name) { return this; }
					
					public StreamCopier.Listener file(String name, long size) {
						return transferred -> progressUI.update(progressState, transferred, length);
					}
				});
			} catch (IOException ex) {
				// A partial local file is deleted. A failing remote cleanup is only printed, so
				// the original IOException is the one rethrown.
				dumpFile.delete();
				try {
					// remove the remote file also when the transfer failed
					connection.execute(cmd);
				} catch (Throwable cleanupError) {
					cleanupError.printStackTrace();
				}
				throw ex;
			}
			connection.execute(cmd);
		} else {
			// When elevated, the file is streamed with cat through the wrapped command, with the
			// pty switched to raw mode without echo. JPDUMPSTART is printed before the content.
			// The rm runs afterwards as a callback handed to DumpTransfer.
			RemoteProcess catProcess = startCommand(sttyPrefix(true) + "echo JPDUMPSTART && cat \"" + remoteArchivePath + "\"", false, null);
			DumpTransfer.download(catProcess, dumpFile, length, progressState, progressUI, () -> runCommand(wrapForUser(cmd), "JPOUTPUTSTART", false, null, null));
		}
	}

	/**
	 * stderr is collected when output is merged or a log sink is given, and copied to System.err
	 * otherwise. In elevated modes output is consumed up to JPOUTPUTSTART, answering any password
	 * prompt, so the caller reads only the command's own output. On any failure the channel is
	 * closed before rethrowing.
	 */
	RemoteProcess startCommand(String cmd, boolean mergeOutputAndError, Consumer<String> cmdLogSink) throws IOException, RemoteSessionException.AuthenticationException, RemoteSessionException.UnknownFailureException, RemoteSessionException.UnknownUserException, RemoteSessionException.ErrorOutputException {
		Session.Command session = connection.openCommand(wrapForUser(cmd), isPtyRequired());
		StreamGobbler.Collector errReader = null;
		try {
			if (mergeOutputAndError || cmdLogSink != null) {
				StreamGobbler.Collector streamReader = new StreamGobbler.Collector(session.getErrorStream(), false, true);
				StreamGobbler.startCollecting(streamReader, cmdLogSink, logSink);
				if (mergeOutputAndError) {
					errReader = streamReader;
				}
			} else {
				new StreamGobbler(session.getErrorStream(), null, System.err).start();
			}
			if (auth.getMode() != ElevationMode.NONE) {
				String outputStartMarker = "JPOUTPUTSTART";
				readOutput(RemoteProcess.fromSshCommand(session), false, outputStartMarker, false, null);
				checkAuthFailure(RemoteProcess.fromSshCommand(session), "");
			}
		} catch (Throwable ex) {
			try {
				session.close();
			} catch (Throwable ignored) {}
			throw ex;
		}
		// errReader is non-null only when merged output was requested.
		return RemoteProcess.fromSshCommand(session, errReader);
	}

	private String readOutput(RemoteProcess s, boolean collectStdout, String outputStartMarker, boolean includeOutputStartMarker, InputStream stdin) throws IOException, RemoteSessionException.AuthenticationException, RemoteSessionException.UnknownFailureException, RemoteSessionException.UnknownUserException, RemoteSessionException.ErrorOutputException {
		Expect trs = new Expect(s.getInputStream(), s.getOutputStream(), collectStdout ? 1024 : 1, () -> s.isClosed() || !s.isAlive());
		String rawOutput = "";
		try {
			// Index 0 means the password prompt came first. The password is sent once, and a
			// second prompt means it was rejected, so the process is destroyed. Seeing the marker
			// first means no password was needed.
			if (trs.expect(promptPattern, new String[]{"Password:", outputStartMarker}) == 0) {
				trs.send(auth.getPassword() + "\n");
				try {
					if (trs.expect(promptPattern, new String[]{"Password:", outputStartMarker}) == 0) {
						s.destroy();
						throw new RemoteSessionException.AuthenticationException();
					}
				} catch (Expect.EofException ex) {
					String buf = trs.getBuffer();
					checkAuthFailure(s, buf);
					throwOnError(buf);
				}
			}
			// stdin is copied only after prompt handling, so none of it is taken as the password.
			if (stdin != null) {
				FileUtils.copy(stdin, s.getOutputStream());
				s.getOutputStream().flush();
			}
			if (collectStdout) {
				trs.expectEof(promptPattern);
				rawOutput = (includeOutputStartMarker ? outputStartMarker : "") + decodeBytes(trs.output);
			}
		} catch (Expect.TimeoutException ex) {
			throw new IOException("timeout");
		} catch (Expect.EofException ex) {
			String buf = trs.getBuffer();
			// End of stream before the marker is first matched against the su and sudo
			// unknown-user messages; anything else goes to throwOnError.
			if (buf.contains("su: user " + auth.getUser() + " does not exist") || buf.contains("sudo: unknown user")) {
				throw new RemoteSessionException.UnknownUserException();
			} else {
				throwOnError(buf);
			}
		}
		return rawOutput;
	}

	/**
	 * Always throws: UnknownFailureException for blank text, ErrorOutputException carrying the
	 * stripped text otherwise.
	 */
	private void throwOnError(String buf) throws RemoteSessionException.UnknownFailureException, RemoteSessionException.ErrorOutputException {
		String text = buf.strip();
		if (text.isEmpty()) {
			throw new RemoteSessionException.UnknownFailureException();
		} else {
			throw new RemoteSessionException.ErrorOutputException(text);
		}
	}

	/**
	 * Keeps the low byte of each char and decodes the result as UTF-8. For example, chars 0xC3
	 * 0xA9 become "é".
	 */
	private static String decodeBytes(String str) {
		char[] chars = str.toCharArray();
		byte[] bytes = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			bytes[i] = (byte) chars[i];
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}
	
	/**
	 * Applies only in su mode with an exit status of exactly 1; a null status does not match. With
	 * no password given and no known su failure text, the cause is reported as unknown.
	 */
	private void checkAuthFailure(RemoteProcess s, String text) throws RemoteSessionException.UnknownFailureException, RemoteSessionException.AuthenticationException {
		// the wrapped script maps its own exit code 1 to 2, so 1 comes from su itself
		if (auth.getMode() == ElevationMode.SU && Integer.valueOf(1).equals(s.getExitStatus())) {
			if (!auth.isPasswordProvided() && !text.contains("su: Authentication failure") && !text.contains("su: Sorry")) {
				throw new RemoteSessionException.UnknownFailureException();
			}
			throw new RemoteSessionException.AuthenticationException();
		}
	}
	
	/**
	 * Without elevation the command is returned without the marker. With sudo the script runs
	 * under /bin/sh -c; with su it runs in the target user's login shell.
	 */
	private String wrapForUser(String cmd) {
		String script = "'echo JPOUTPUTSTART && " + cmd + " ; exco=$?; if [ $exco -eq 1 ]; then exit 2; else exit $exco; fi'";
		switch (auth.getMode()) {
			case SUDO:
				return "sudo -u " + auth.getUser() + " -H -p Password: -- /bin/sh -c " + script;
			case SU:
				return "su - " + auth.getUser() + " -c " + script;
			default:
				return cmd;
		}
	}

	public static String sttyPrefix(boolean raw) {
		return raw ? "stty raw -echo && " : "";
	}

	@Override
	protected String getHost() {
		return connection.getHost();
	}

	@Override
	public void close() {
		super.close();
		// The session's own cleanup runs before the SSH connection closes.
		connection.close();
	}
	
	@Override
	public boolean isConnected() {
		return connection.isConnected();
	}

	@Override
	protected CommandExecutor createExecutor() {
		return new RemoteExecutor();
	}

	@Override
	public void startDeployment(Window window) throws Exception {
		agentChecked = true;
		super.startDeployment(window);
		deployAgent(window, new ProgressUI(window));
	}
	
	private class RemoteExecutor implements CommandExecutor {
		/**
		 * Without elevation the command runs directly with stdin piped in. Otherwise it is wrapped
		 * for the target user, and hidePassword also opens permissions for the run and resets them
		 * afterwards for an agent in the login directory.
		 */
		private SshConnection.CommandResult runRemote(String cmd, boolean hidePassword, Consumer<String> cmdLogSink, InputStream stdin) throws Exception {
			if (auth.getMode() == ElevationMode.NONE) {
				try (Session.Command s = connection.openCommand(cmd, false)) {
					AbstractRemoteSession.pipeInput(stdin, s.getOutputStream());
					StreamGobbler.Output r = StreamGobbler.readAll(s.getInputStream(), s.getErrorStream(), cmdLogSink, AbstractRemoteSession.logSink);
					s.close();
					return new SshConnection.CommandResult(s.getExitStatus(), r.stdout, r.stderr);
				}
			} else {
				if (hidePassword) {
					AgentDeployment.setPermissions(installDir, "", commandRunner, true);
				}
				try {
					return runCommand(wrapForUser(cmd), "JPOUTPUTSTART", false, cmdLogSink, stdin);
				} finally {
					try {
						if (hidePassword && installDir.isEmpty()) {
							AgentDeployment.setPermissions(installDir, "", commandRunner, false);
						}
					} catch (Throwable ignored) {}
				}
			}
		}
		
		@Override
		public SshConnection.CommandResult execute(ShellCommand cmd, boolean hidePassword) throws Exception {
			return executeWithStream(cmd, hidePassword, null);
		}

		@Override
		public SshConnection.CommandResult executeWithStream(ShellCommand cmd, boolean hidePassword, InputStream stdin) throws Exception {
			// hidePassword only chooses whether a log consumer is created; runRemote always
			// receives false here.
			return runRemote(cmd.getCommandLine(), false, hidePassword ? createLogConsumer(cmd) : null, stdin);
		}
		
		@Override
		public RemoteProcess startProcess(ShellCommand cmd, boolean mergeOutputAndError) throws Exception {
			return startCommand(cmd.getCommandLine(), mergeOutputAndError, createLogConsumer(cmd));
		}

		/**
		 * The argument is ignored and the detected platform is always returned.
		 */
		@Override
		public Platform getRemoteFiles(boolean installDir) {
			return osType;
		}

		@Override
		public boolean isActive() {
			// Active here means a pty is required.
			return isPtyRequired();
		}

		/**
		 * The installDir parameter is the copy target and hides the field. An archive other than
		 * the bundled one for the remote platform gets a platform suffix and is uploaded when
		 * missing. The agent is then copied with a tar pipe, or entry by entry when tar is not
		 * available.
		 */
		@Override
		public SshConnection.CommandResult installAgent(Window window, AgentDeployment.ProgressListener progress, AgentDeployment.UploadInstructions uploadInstructions,
				ShellCommand.Features shellFeatures, String installDir) throws Exception {
			String extraDirSuffix = "";
			File archive = AbstractRemoteSession.getAgentArchive(window, progress, uploadInstructions);
			if (!archive.equals(AgentDeployment.getBundledArchive(getRemoteFiles(false), false))) {
				extraDirSuffix = "_" + uploadInstructions.platform.getIdentifier(false);
			}
			String localBaseDir;
			if (auth.getMode() == ElevationMode.NONE) {
				// The qualified name is needed to reach the field, since the parameter hides it.
				localBaseDir = RemoteAgentSession.this.installDir;
			} else {
				localBaseDir = resolveBaseDir();
			}
			
			String agentDir = AbstractRemoteSession.getAgentDirName(extraDirSuffix);
			// A base of "/var/tmp/zendeno_u" and a directory name "d" give "/var/tmp/zendeno_u/d";
			// an empty base leaves the name relative.
			if (!localBaseDir.isEmpty()) {
				if (localBaseDir.endsWith("/")) {
					agentDir = localBaseDir + agentDir;
				} else {
					agentDir = localBaseDir + "/" + agentDir;
				}
			}
            if (!extraDirSuffix.isEmpty() && !prepareDir(extraDirSuffix)) {
				uploadAndUnpack(progress, extraDirSuffix, archive);
			}
			
            // The z flag is added to both tar calls only when the gzip check succeeds.
            if (checkTool(shellFeatures, "tar")) {
				String method = "";
				if (checkTool(shellFeatures, "gzip")) {
					method = "z";
				}
				return runRemote(
					"tar -c" + method + "f - -C \"" + agentDir + "\" zendeno14 | " + shellFeatures.getPrefix() +
						"tar -x" + method + "f - -C \"" + installDir + "\"", true, getOutputConsumer(), null
				);
            } else {
            	SshConnection.CommandResult r = null;
				// without tar on the remote side, copy the archive entries one by one
            	try (TarArchiveInputStream tr = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(archive))))) {
					for (TarArchiveEntry ent = tr.getNextEntry(); ent != null; ent = tr.getNextEntry()) {
						String name = ent.getName();
						// The root entry "./" is skipped.
						if (name.equals("./")) {
							continue;
						}
						String remoteFile = installDir + "/" + name;
						if (ent.isDirectory()) {
							r = runRemote(shellFeatures.getPrefix() + "mkdir -p \"" + remoteFile + "\"", true, getOutputConsumer(), null);
						} else if (ent.isFile()) {
							// File contents are read from the already unpacked remote agent
							// directory, not from the local archive, and written through the
							// feature prefix.
							r = runRemote("cat \"" + agentDir + "/" + name + "\" | " + shellFeatures.getPrefix() + "sh -c \"cat > " + ShellCommands.quote(remoteFile) + "\"", true, getOutputConsumer(), null);
	
							// 0100 is the owner execute bit: mode 0755 gets chmod u+x, while 0644
							// does not.
							if (r.isSuccess() && (ent.getMode() & 0100) != 0) {
								r = runRemote(shellFeatures.getPrefix() + "chmod u+x \"" + remoteFile + "\"", true, getOutputConsumer(), null);
							}
						} else {
			                System.err.println("UNEXPECTED AGENT TAR ENTRY2: " + ent);
			            }
						// The loop stops at the first failure. The last result is returned, which
						// is null if nothing was copied.
						if (r != null && !r.isSuccess()) {
							break;
						}
					}
				}
            	return r;
            }
		}

		private boolean checkTool(ShellCommand.Features shellFeatures, String tool) throws Exception {
			// A tool counts as available when its check, run through execute with hidePassword
			// true, succeeds.
			return execute(new ShellCommands.ToolCheck(tool, isActive(), isLocal()).build(shellFeatures), true).isSuccess();
		}
		
		@Override
		public boolean isLocal() {
			return false;
		}

		@Override
		public boolean supportsPty() {
			return false;
		}

		@Override
		public boolean fileExists(String name, ShellCommand.Features shellFeatures) throws Exception {
			String fileCmd = new ShellCommands.FileCheck(name, isActive(), isLocal()).build(shellFeatures).getCommandLine();
			// The test script's content is piped into the file check command.
			return runRemote("cat \"" + getTestExecutablePath("") + "\" | " + fileCmd, true, getOutputConsumer(), null).isSuccess();
		}
	}
}
