/*
 * Installs a profiling agent on a remote host over SSH and runs it, either as the SSH login user
 * or as another user through su or sudo. The first checkAndInstall call goes through start2, which
 * detects the remote platform, reuses an installed agent if one is found, or else uploads a gzip
 * archive, unpacks it and adjusts permissions. runCommand starts the agent script; with a
 * substitute user, readOutput answers the password prompt and waits for an output marker before
 * capturing the result. The inner SshCommandRunner gives container code the same execution paths
 * and copies the agent into a target directory. All these methods share the inherited agentDir,
 * platform, is64Bit and loginUser fields.
 */
package com.zendeno.frontend.docker;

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
import com.welneria.framework.archive.StreamGobbler;
import com.welneria.framework.listener.ExpectReader;
import com.welneria.remote.ssh.transport.SshTunnel;
import com.zendeno.frontend.docker.elevated.ElevatedCommand;
import com.zendeno.frontend.elevated.ExecCommand;
import com.zendeno.probe.Platform;

import net.schmizz.sshj.common.StreamCopier;
import net.schmizz.sshj.connection.channel.direct.Session;
import net.schmizz.sshj.xfer.TransferListener;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class SshAgentDeployer extends AbstractSshDeployer {
  private final SshTunnel shell;
  private final CommandRunner commandRunner;
  /**
   * Output of pwd in the login shell, fetched on first need by resolveWorkingDirectory and reused
   * after that.
   */
  private volatile String workingDirectory;
  /**
   * Set by start2 before it does any work, so checkAndInstall starts and installs at most once,
   * even if that first start throws.
   */
  private volatile boolean started;

  public SshAgentDeployer(DeployContext deployContext, Consumer<String> outputConsumer, SshTunnel shell) {
    super(deployContext, outputConsumer);
    this.shell = shell;
    // Runs the command text directly as the SSH login user, never through su or sudo; the
    // AgentDeployer helpers use it for probing, directory creation and permission changes.
    this.commandRunner = cmd -> shell.exec(cmd.getCommand());
  }

  @Override
  public void checkAndInstall(ContainerTarget target, Window parent, AgentDeployer.ProgressListener progressListener) throws Exception {
    if (!started) {
      start2(parent);
    }
    super.checkAndInstall(target, parent, progressListener);
  }

  public void installAgent(Window parent, AgentDeployer.ProgressListener progressListener) throws IOException, SshException, SshTunnel.CommandFailedException, InterruptedException {
    progressListener.onProgress(AgentDeployer.AttachPhase.CHECKING, -1, -1);
    // Detection fills is64Bit and platform, which getArchInfo later returns to container code.
    AgentDeployer.AgentTarget target = AgentDeployer.detectTarget(commandRunner);
    is64Bit = target.is64Bit;
    platform = target.platform;
    // Attaching on Windows hosts is refused; every other platform takes the install path.
    switch (platform) {
      case WINDOWS:
        throw new SshException.AttachNotSupportedException(platform);
      default:
        // prepareDirectory returns true only when an installed agent was found, and in that case
        // nothing is uploaded.
        if (!prepareDirectory()) {
          File archiveFile = AgentDeployer.ensureAgent(parent, progressListener, platform);
          try {
            // The archive size is read once and passed as the total to every progress callback,
            // whatever file size the transfer reports.
            long size = archiveFile.length();
            progressListener.onProgress(AgentDeployer.AttachPhase.UPLOADING_AGENT, 0, size);
            AgentDeployer.createDirectories(agentDir, commandRunner);
            String path = agentDir + agentDirName + "/archive.gz";
            shell.upload(archiveFile, path, new TransferListener() {
              @Override
              public TransferListener directory(String name) {
                return this;
              }

              @Override
              public StreamCopier.Listener file(String fileName, long fileSize) {
                return transferred -> progressListener.onProgress(AgentDeployer.AttachPhase.UPLOADING_AGENT, transferred, size);
              }
            });
            progressListener.onProgress(AgentDeployer.AttachPhase.UNPACKING_AGENT, -1, -1);
            // gunzip turns archive.gz into archive, tar unpacks it and rm deletes it; gunzip and
            // tar failures throw through orFail, but the result of rm is not checked.
            shell.exec("gunzip " + path).orFail("could not run gunzip");
            shell.exec("cd " + agentDir + agentDirName + " && tar xf archive").orFail("could not untar agent");
            shell.exec("rm " + agentDir + agentDirName + "/archive");
            // An empty agentDir means the agent sits relative to the login directory and gets its
            // permissions set; a non-empty agentDir is a chosen directory whose write access is
            // revoked.
            if (agentDir.isEmpty()) {
              AgentDeployer.setPermissions(agentDir, commandRunner, false);
            } else {
              AgentDeployer.revokeWriteAccess(agentDir, commandRunner);
            }
          } catch (IOException e) {
            throw e;
          } catch (Exception e) {
            throw new IOException(e);
          }
        }
        break;
    }
  }

  /**
   * Returns true only if the agent script is already present. With an empty agentDir, a writable
   * current directory gives false so the agent is installed there; otherwise the temp directory
   * logic decides. A set agentDir without an agent also gives false.
   */
  private boolean prepareDirectory() throws IOException, SshException.PlatformNotSupportedException, SshTunnel.CommandFailedException, InterruptedException {
    try {
      if (isAgentInstalled()) {
        return true;
      }
      if (agentDir.isEmpty()) {
        if (isWritableDirectory(".")) {
          return false;
        }
        return chooseTempDirectory();
      }
    } catch (IOException | SshTunnel.CommandFailedException e) {
      throw e;
    } catch (Exception e) {
      throw AgentDeployer.unwrapException(e);
    }
    return false;
  }

  /**
   * Prefers /var/tmp over /tmp and adds the remote user id, so user id 1000 gives
   * "/var/tmp/zendeno_1000/". Returns true if the agent already exists there. Otherwise it creates
   * the directory, without checking the mkdir result, and returns false. If neither directory is
   * writable, agentDir is left unchanged.
   */
  private boolean chooseTempDirectory() throws Exception {
    if (isWritableDirectory("/var/tmp")) {
      agentDir = "/var/tmp/zendeno_" + shell.getUserId() + "/";
      if (isAgentInstalled()) {
        return true;
      }
    } else if (isWritableDirectory("/tmp")) {
      agentDir = "/tmp/zendeno_" + shell.getUserId() + "/";
      if (isAgentInstalled()) {
        return true;
      }
    } else {
      return false;
    }
    shell.exec("mkdir \"" + agentDir + "\"");
    return false;
  }

  private boolean isWritableDirectory(String path) throws Exception {
    return shell.exec("test -w \"" + path + "\"").isSuccess();
  }

  private boolean isAgentInstalled() throws Exception {
    SshTunnel.CommandResult commandResult = shell.exec("ls \"" + agentDir + agentScript + "\"");
    // A zero exit status is not enough; the ls output must also contain "jpenable".
    if (commandResult.isSuccess() && commandResult.getStdout().contains("jpenable")) {
      return true;
    }
    return false;
  }

  /**
   * Finds the directory from which a substitute user runs the agent script. A non-root su or sudo
   * user gets a temp directory and a copy of the relative zendeno14 install. If that copy fails,
   * agentDir is reset to empty and the login shell's pwd is used instead.
   */
  private String resolveWorkingDirectory() throws Exception {
    if (!agentDir.isEmpty()) {
      return agentDir;
    }
    if (loginUser.getSubstituteType() != SubstituteType.NONE && !Objects.equals(loginUser.getUserName(), "root")) {
      if (chooseTempDirectory()) {
        return agentDir;
      }
      if (!agentDir.isEmpty()) {
        AgentDeployer.createDirectories(agentDir, commandRunner);
        SshTunnel.CommandResult commandResult = shell.exec("cp -R \"" + agentDirName + "/zendeno14\" \"" + agentDir + agentDirName + "\"");
        if (commandResult.isSuccess()) {
          AgentDeployer.revokeWriteAccess(agentDir, commandRunner);
          return agentDir;
        }
        agentDir = "";
      }
    }
    if (workingDirectory == null) {
      SshTunnel.CommandResult commandResult = shell.exec("pwd");
      commandResult.orFail("could not execute pwd");
      // Line breaks become spaces before trimming, so "/home/u\r\n" becomes "/home/u".
      workingDirectory = commandResult.getStdout().replace('\r', ' ').replace('\n', ' ').trim();
    }
    return workingDirectory;
  }

  @Override
  protected SshTunnel.CommandResult runCommand(List<String> arguments, InputStream inputStream) throws Exception {
    String argumentString = formatArguments(withJvmOption(arguments), false, "\"");
    SshLoginUser user = this.loginUser;
    // Without a substitute user the script runs directly. Only when input must be fed is a raw
    // session opened, so that stdin can be written before output is captured.
    if (user.getSubstituteType() == SubstituteType.NONE) {
      if (inputStream != null) {
        try (Session.Command session = shell.exec(agentDir + agentScript + " " + argumentString, false)) {
          copyStream(inputStream, session.getOutputStream());
          StreamGobbler.CapturedOutput capturedOutput = StreamGobbler.capture(session.getInputStream(), session.getErrorStream(), null, Duration.ZERO);
          // The session is closed before the exit status is read; every capture path in this class
          // uses this order.
          session.close();
          return new SshTunnel.CommandResult(session.getExitStatus(), capturedOutput.stdout, capturedOutput.stderr);
        }
      }
      return shell.exec(agentDir + agentScript + " " + argumentString);
    }
    String dir = resolveWorkingDirectory();
    // A slash is added so the script path can be appended, turning "/home/u" into "/home/u/"; an
    // empty dir stays empty, so the script is run relative to the current directory.
    if (!dir.isEmpty() && !dir.endsWith("/")) {
      dir = dir + "/";
    }
    // The agent files are opened up for the other user while the command runs; the finally block
    // narrows them again only when agentDir is empty.
    AgentDeployer.setPermissions(agentDir, commandRunner, true);
    try {
      switch (user.getSubstituteType()) {
        case SUDO:
          // -p sets sudo's prompt to the literal "Password:" that readOutput waits for. The
          // "<?xml" marker is consumed while matching, and search=true puts it back in front of
          // the captured output.
          return runSshCommand("sudo -u " + user.getUserName() + " -H -p Password: " + "\"" + dir + agentScript + "\" " + argumentString, "<?xml", true, null, inputStream);
        case SU:
          // The trailer turns a script exit status of 1 into 2, so checkSuPermission can treat
          // status 1 as a failure of su itself.
          String command = "su - " + user.getUserName() + " -c '\"" + dir + agentScript + "\" " + argumentString + " ; exco=$?; if [ $exco -eq 1 ]; then exit 2; else exit $exco; fi'";
          return runSshCommand(command, "<?xml", true, null, inputStream);
        default:
          // NONE returned earlier, so no constant reaches this branch.
          throw new IllegalStateException();
      }
    } finally {
      try {
        if (agentDir.isEmpty()) {
          AgentDeployer.setPermissions(agentDir, commandRunner, false);
        }
      } catch (Throwable ignore) {
      }
    }
  }

  /**
   * Prepends one option carrying all JVM options, so "-Xmx64m" gives ["-jvm=-Xmx64m",
   * ...arguments]. A null or empty value returns the list unchanged.
   */
  private List<String> withJvmOption(List<String> arguments) {
    if (jvmOptions != null && !jvmOptions.isEmpty()) {
      List<String> withJvm = new ArrayList<>();
      withJvm.add("-jvm=" + jvmOptions);
      withJvm.addAll(arguments);
      return withJvm;
    }
    return arguments;
  }

  /**
   * Asks for a PTY so the su or sudo password prompt reaches the output stream. stderr is
   * collected in the background while readOutput handles the prompt and the marker. The su exit
   * status is checked only after the session is closed.
   */
  private SshTunnel.CommandResult runSshCommand(String command, String marker, boolean search, Consumer<String> stderrConsumer, InputStream inputStream) throws IOException, SshException.PasswordException, SshException.ConnectionErrorException, SshTunnel.CommandFailedException, SshException.UsernameException, SshException.DetailException {
    try (Session.Command session = shell.exec(command, true)) {
      StreamGobbler.StreamCapture stderrCapture = new StreamGobbler.StreamCapture(session.getErrorStream(), false, true);
      StreamGobbler.scheduleCallback(stderrCapture, stderrConsumer, timeout);
      String stdout = readOutput(SshProcess.fromSshCommand(session), true, marker, search, inputStream);
      String stderr = stderrCapture.awaitString();
      session.close();
      checkSuPermission(SshProcess.fromSshCommand(session), "");
      return new SshTunnel.CommandResult(session.getExitStatus(), stdout, stderr);
    }
  }

  @Override
  protected void downloadFile(String path, File target, long expectedSize, AgentDeployer.ProgressListener progressListener, AgentDeployer.AttachPhase downloadPhase) throws IOException, SshException.PasswordException, SshException.ConnectionErrorException, SshException.UsernameException, InterruptedException, SshException.DetailException {
    // In both modes the remote file is removed after the download. If a direct download fails, the
    // partial local file is deleted, the remote removal is tried, and the original exception is
    // rethrown.
    String command = "rm \"" + path + "\"";
    SshLoginUser user = this.loginUser;
    if (user.getSubstituteType() == SubstituteType.NONE) {
      try {
        shell.download(path, target, new TransferListener() {
          @Override
          public TransferListener directory(String name) {
            return this;
          }

          @Override
          public StreamCopier.Listener file(String fileName, long fileSize) {
            return transferred -> progressListener.onProgress(downloadPhase, transferred, expectedSize);
          }
        });
      } catch (IOException e) {
        target.delete();
        try {
          shell.exec(command);
        } catch (Throwable e1) {
          e1.printStackTrace();
        }
        throw e;
      }
      shell.exec(command);
    } else {
      // As a substitute user, the file is streamed through cat behind a JPDUMPSTART line. The
      // callback passed here runs the wrapped rm as that same user.
      FileReceiver.receiveFile(openSshCommand(ExecCommand.sttyPrefix(true) + "echo JPDUMPSTART && cat \"" + path + "\"", false, null), target, expectedSize, downloadPhase, progressListener, () -> runSshCommand(wrapCommand(command), "JPOUTPUTSTART", false, null, null));
    }
  }

  /**
   * Returns a running process. stderr is printed to System.err when neither redirection nor a
   * consumer is requested, and captured otherwise. For su or sudo, the prompt and the
   * JPOUTPUTSTART marker are consumed first, so the caller's stdout starts with the command's own
   * output.
   */
  SshProcess openSshCommand(String command, boolean redirectStderr, Consumer<String> stderrConsumer) throws IOException, SshException.PasswordException, SshException.ConnectionErrorException, SshException.UsernameException, SshException.DetailException {
    Session.Command session = shell.exec(wrapCommand(command), usesPty());
    StreamGobbler.StreamCapture stderrCapture = null;
    boolean replaced = false;
    try {
      if (!redirectStderr && stderrConsumer == null) {
        new StreamGobbler(session.getErrorStream(), null, System.err).start();
      } else {
        StreamGobbler.StreamCapture stream = new StreamGobbler.StreamCapture(session.getErrorStream(), false, true);
        StreamGobbler.scheduleCallback(stream, stderrConsumer, timeout);
        if (redirectStderr) {
          stderrCapture = stream;
        }
      }
      if (loginUser.getSubstituteType() != SubstituteType.NONE) {
        readOutput(SshProcess.fromSshCommand(session), false, "JPOUTPUTSTART", false, null);
        checkSuPermission(SshProcess.fromSshCommand(session), "");
      }
      // replaced marks that setup succeeded; from here on the returned SshProcess owns the
      // session, and the session is closed only if setup threw.
      replaced = true;
    } finally {
      if (!replaced) {
        try {
          session.close();
        } catch (Throwable ignore) {
        }
      }
    }
    return SshProcess.fromSshCommand(session, stderrCapture);
  }

  private String readOutput(SshProcess process, boolean capture, String marker, boolean search, InputStream inputStream) throws IOException, SshException.PasswordException, SshException.ConnectionErrorException, SshException.UsernameException, SshException.DetailException {
    // The buffer is 1024 when output is captured and 1 otherwise; the reader stops once the stream
    // is at EOF or closed.
    ExpectReader reader = new ExpectReader(process.getInputStream(), process.getOutputStream(), capture ? 1024 : 1, () -> process.isEof() || !process.isOpen());
    try {
      // expect returns the index of the matched pattern, so 0 is a password prompt and 1 is the
      // marker.
      int n = reader.expect(readTimeout, "Password:", marker);
      if (n == 0) {
        reader.send(loginUser.getPassword() + "\n");
        try {
          n = reader.expect(readTimeout, "Password:", marker);
          // A second prompt after sending the password means the password was rejected, so the
          // session is hung up.
          if (n == 0) {
            process.sendHangup();
            throw new SshException.PasswordException();
          }
        } catch (ExpectReader.NoMatchException e) {
          String text = reader.getText();
          checkSuPermission(process, text);
          throwOnFailure(text);
        }
      }
      // Input is written only after the prompt and the marker, so it reaches the command and not
      // su or sudo.
      if (inputStream != null) {
        FileUtils.copy(inputStream, process.getOutputStream());
        process.getOutputStream().flush();
      }
      if (capture) {
        reader.drain(readTimeout);
        String stdout = decodeOutput(reader.output);
        return (search ? marker : "") + stdout;
      } else {
        return "";
      }
    } catch (ExpectReader.ExpectTimeoutException e) {
      throw new IOException("timeout");
    } catch (ExpectReader.NoMatchException e) {
      String text = reader.getText();
      if (text.contains("su: user " + loginUser.getUserName() + " does not exist") || text.contains("sudo: unknown user")) {
        throw new SshException.UsernameException();
      } else {
        throwOnFailure(text);
        return "";
      }
    }
  }

  /**
   * Always throws: blank output gives ConnectionErrorException, and any other text is passed on as
   * the detail.
   */
  private void throwOnFailure(String output) throws SshException.ConnectionErrorException, SshException.DetailException {
    String text = output.strip();
    if (text.isEmpty()) {
      throw new SshException.ConnectionErrorException();
    } else {
      throw new SshException.DetailException(text);
    }
  }

  // The reader yields one char per received byte, so the chars are turned back into bytes and decoded as UTF-8.
  private static String decodeOutput(String output) {
    char[] chars = output.toCharArray();
    byte[] bytes = new byte[chars.length];
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      bytes[i] = (byte) c;
    }
    return new String(bytes, StandardCharsets.UTF_8);
  }

  // The wrapped commands map exit status 1 to 2, so an exit status of 1 comes from su itself.
  private void checkSuPermission(SshProcess process, String output) throws SshException.ConnectionErrorException, SshException.PasswordException {
    if (loginUser.getSubstituteType() == SubstituteType.SU && Integer.valueOf(1).equals(process.getExitStatus())) {
      // For root, or when su reports a failed authentication, status 1 is a wrong password; any
      // other status 1 is a connection error.
      if (loginUser.isRoot() || output.contains("su: Authentication failure") || output.contains("su: Sorry")) {
        throw new SshException.PasswordException();
      } else {
        throw new SshException.ConnectionErrorException();
      }
    }
  }

  /**
   * The command first echoes JPOUTPUTSTART so readOutput can find where its output begins. For su
   * user "bob" and line "ls", this gives su - bob -c 'echo JPOUTPUTSTART && ls ; exco=$?; ...'.
   * NONE returns the line unchanged, with no marker.
   */
  private String wrapCommand(String line) {
    String wrapped = "'echo JPOUTPUTSTART && " + line + " ; exco=$?; if [ $exco -eq 1 ]; then exit 2; else exit $exco; fi'";
    switch (loginUser.getSubstituteType()) {
      case SUDO:
        return "sudo -u " + loginUser.getUserName() + " -H -p Password: -- /bin/sh -c " + wrapped;
      case SU:
        return "su - " + loginUser.getUserName() + " -c " + wrapped;
      default:
        return line;
    }
  }

  @Override
  protected String getDescription() {
    return shell.getHostDescription();
  }

  @Override
  public void dispose() {
    super.dispose();
    shell.close();
  }

  @Override
  public boolean isConnected() {
    return shell.isConnected();
  }

  @Override
  protected ContainerClient createCommandRunner() {
    return new SshCommandRunner();
  }

  @Override
  public void start2(Window parent) throws Exception {
    started = true;
    super.start2(parent);
    installAgent(parent, new ProgressDialogListener(parent));
  }

  /**
   * Runs container commands with the same user substitution as the agent commands.
   */
  private class SshCommandRunner implements ContainerClient {
    /**
     * For NONE, the line runs without a PTY under the deployer's timeout. Otherwise it is wrapped
     * for su or sudo. publishChanges opens agent permissions for the call and narrows them again
     * afterwards when agentDir is empty.
     */
    private SshTunnel.CommandResult executeCommand(String line, boolean publishChanges, Consumer<String> stderrConsumer, InputStream inputStream) throws Exception {
      if (SshAgentDeployer.this.loginUser.getSubstituteType() == SubstituteType.NONE) {
        try (Session.Command command = SshAgentDeployer.this.shell.exec(line, false)) {
          copyStream(inputStream, command.getOutputStream());
          StreamGobbler.CapturedOutput capturedOutput = StreamGobbler.capture(command.getInputStream(), command.getErrorStream(), stderrConsumer, timeout);
          command.close();
          return new SshTunnel.CommandResult(command.getExitStatus(), capturedOutput.stdout, capturedOutput.stderr);
        }
      } else {
        if (publishChanges) {
          AgentDeployer.setPermissions(SshAgentDeployer.this.agentDir, SshAgentDeployer.this.commandRunner, true);
        }
        try {
          return SshAgentDeployer.this.runSshCommand(wrapCommand(line), "JPOUTPUTSTART", false, stderrConsumer, inputStream);
        } finally {
          try {
            if (publishChanges && SshAgentDeployer.this.agentDir.isEmpty()) {
              AgentDeployer.setPermissions(SshAgentDeployer.this.agentDir, SshAgentDeployer.this.commandRunner, false);
            }
          } catch (Throwable ignore) {
          }
        }
      }
    }

    @Override
    public SshTunnel.CommandResult execute(ElevatedCommand command, boolean capture) throws Exception {
      return executeWithInput(command, capture, null);
    }

    @Override
    public SshTunnel.CommandResult executeWithInput(ElevatedCommand command, boolean capture, InputStream inputStream) throws Exception {
      // capture only decides whether stderr goes to the command's output consumer; stdout is
      // always returned.
      return executeCommand(command.getCommand(), false, capture ? SshAgentDeployer.this.outputFor(command) : null, inputStream);
    }

    @Override
    public SshProcess startProcess(ElevatedCommand command, boolean redirectStderr) throws Exception {
      return SshAgentDeployer.this.openSshCommand(command.getCommand(), redirectStderr, SshAgentDeployer.this.outputFor(command));
    }

    @Override
    public boolean isAvailable() {
      return SshAgentDeployer.this.usesPty();
    }

    @Override
    public Platform getArchInfo(boolean is64Bit) {
      // The argument is ignored and the platform detected during install is returned.
      return SshAgentDeployer.this.platform;
    }

    @Override
    public SshTunnel.CommandResult copyAgent(Window parent, AgentDeployer.ProgressListener progressListener, AgentDeployer.AgentTarget target, ElevatedCommand.Elevation elevation, String dest) throws Exception {
      String localDirectory;
      if (SshAgentDeployer.this.loginUser.getSubstituteType() == SubstituteType.NONE) {
        localDirectory = SshAgentDeployer.this.agentDir;
      } else {
        localDirectory = SshAgentDeployer.this.resolveWorkingDirectory();
      }
      String extractDir = AbstractSshDeployer.agentDirName;
      if (!localDirectory.isEmpty()) {
        // Joins with exactly one slash, so "/var/tmp/zendeno_1000/" and "/var/tmp/zendeno_1000"
        // give the same extractDir.
        if (localDirectory.endsWith("/")) {
          extractDir = localDirectory + extractDir;
        } else {
          extractDir = localDirectory + "/" + extractDir;
        }
      }
      File agent = AbstractSshDeployer.resolveAgentFile(parent, progressListener, target);
      if (agent.equals(AgentDeployer.agentFile(getArchInfo(false), false))) {
        if (checkTool(elevation, "tar")) {
          String z = "";
          if (checkTool(elevation, "gzip")) {
            z = "z";
          }
          // Packs zendeno14 without elevation and unpacks it under the elevation prefix into dest;
          // the z flag is used only if gzip was found.
          return executeCommand("tar -c" + z + "f - -C \"" + extractDir + "\" " + "zendeno14" + " | " + elevation.prefix() + "tar -x" + z + "f - -C \"" + dest + "\"", true, SshAgentDeployer.this.getOutputConsumer(), null);
        } else {
          SshTunnel.CommandResult result = null;
          // Without tar, the local archive supplies only the entry names and modes; file contents
          // are read from the remote extractDir with cat.
          try (TarArchiveInputStream tis = new TarArchiveInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(agent))))) {
            TarArchiveEntry entry;
            while ((entry = tis.getNextTarEntry()) != null) {
              String name = entry.getName();
              if (name.equals("./")) {
                continue;
              }
              String destName = dest + "/" + name;
              if (entry.isDirectory()) {
                result = executeCommand(elevation.prefix() + "mkdir -p \"" + destName + "\"", true, SshAgentDeployer.this.getOutputConsumer(), null);
              } else if (entry.isFile()) {
                result = executeCommand("cat \"" + extractDir + "/" + name + "\" | " + elevation.prefix() + "sh -c \"cat > " + ContainerConnection.escapeSpaces(destName) + "\"", true, SshAgentDeployer.this.getOutputConsumer(), null);
                // 64 is octal 0100, the owner execute bit, which chmod u+x restores on the copy.
                if (result.isSuccess() && (entry.getMode() & 64) != 0) {
                  result = executeCommand(elevation.prefix() + "chmod u+x \"" + destName + "\"", true, SshAgentDeployer.this.getOutputConsumer(), null);
                }
              } else {
                System.err.println("UNEXPECTED AGENT TAR ENTRY2: " + entry);
              }
              // The loop stops at the first failed command. result stays null if the archive holds
              // only "./" entries.
              if (result != null && !result.isSuccess()) {
                break;
              }
            }
          }
          return result;
        }
      } else {
        return SshAgentDeployer.this.copyAgentFile(this, elevation, dest, agent);
      }
    }

    private boolean checkTool(ElevatedCommand.Elevation elevation, String tool) throws Exception {
      // Runs a probe for the tool under the given elevation; a zero exit status counts as present.
      ElevatedCommand command = new ContainerConnection.ProbeCommand(tool, isAvailable(), needsChown()).withElevation(elevation);
      return execute(command, true).isSuccess();
    }

    @Override
    public boolean needsChown() {
      return false;
    }

    @Override
    public boolean isAlpine() {
      return false;
    }
  }
}
