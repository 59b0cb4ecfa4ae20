/*
 * Installs an agent bundle on a remote machine over SSH and runs its jpenable launcher there to
 * list JVMs, attach to one, start and fetch JFR recordings, and take heap dumps. deployAgent works
 * out the remote platform with uname, downloads the matching archive into the local config
 * directory if it is not already there, and uploads it. Every later remote step goes through
 * runJpenable, which either runs the launcher as the SSH login user or switches user with su or
 * sudo, answering the password prompt in runSshCommand. The launcher replies with XML: listJvms
 * parses it with NanoXML and the other operations with JDOM, then checkErrors turns error
 * attributes into exceptions. Calls share the SSH connection, the LoginConfig from setLoginConfig,
 * the Java home learned by listJvms or saveJavaHome, and the last attach-list result.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.ApplicationInfo;
import com.welneria.framework.gui.ActiveWindowTracker;
import com.welneria.framework.gui.ProgressDialogSupport;
import com.welneria.framework.gui.ThreadHelper;
import com.welneria.framework.io.StreamGobbler;
import com.welneria.framework.terminal.PromptWaiter;
import com.welneria.net.ssh.client.SshConnection;
import com.install4j.api.context.DefaultUnattendedProgressInterface;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.content.Downloader;
import com.zendeno.attach.AttachFailedException;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.settings.AttachResult;
import com.zendeno.attach.settings.JfrSettings;
import com.zendeno.cli.AttachListResult;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.MessageDialogs;
import com.zendeno.platform.PropertyStore;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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

public class RemoteAgentAttacher {
   /**
    * Combines the application id and config version, so each version gets its own remote agent
    * directory.
    */
   private static final String agentKey = FrontendApplication.APPLICATION_ID + "_" + ConfigManager.VERSION;

   /**
    * This path is relative, so remote commands resolve it against the working directory of the SSH
    * command.
    */
   public static final String agentBaseDir = ".zendeno11/agent";
   public static final String remoteAgentDirProperty = "zendeno.remoteAgentDir";
   /**
    * The zendeno.remoteAgentDir system property overrides the default base-dir/agentKey location.
    * setSshFileRights still changes rights on agentBaseDir whichever value is used here.
    */
   private static final String remoteAgentDir = System.getProperty(remoteAgentDirProperty, agentBaseDir + "/" + agentKey);
   /**
    * This is also relative. In escalated mode runJpenable puts the remote pwd in front of it to
    * form an absolute path.
    */
   private static final String jpenablePath = remoteAgentDir + "/zendeno" + 11 + "/bin/jpenable";

   /**
    * Each prompt wait in runSshCommand gets this full budget (default 60 seconds, set by
    * zendeno.remoteAttachTimeout). One escalated command can therefore wait up to three times this
    * long.
    */
   private static final int attachTimeoutSeconds = Integer.getInteger("zendeno.remoteAttachTimeout", 60);

   private static final String XML_PREFIX = "<?xml";
   /**
    * listJvms uses this parser because AttachListResult and Attachable are built from NanoXML
    * elements.
    */
   private static final CheckedFunction<String, IXMLElement> nanoXmlParser = input -> {
      IXMLParser parser = XMLParserFactory.createDefaultXMLParser();
      parser.setReader(StdXMLReader.stringReader(input));
      return (IXMLElement) parser.parse();
   };
   /**
    * Every other launcher reply (attach, JFR, heap dump) is parsed into a JDOM root element with
    * this parser.
    */
   private static final CheckedFunction<String, Element> jdomParser = input -> new SAXBuilder().build(new StringReader(input)).getRootElement();

   /**
    * Name of the preferences child node that holds one Java home per SSH connection key.
    */
   private static final String SSH_JVMS_KEY = "sshJvms";

   /**
    * The one connection that every remote step uses, including uploads, downloads and cleanup
    * commands.
    */
   final SshConnection sshSession;

   /**
    * Starts as DEFAULT (no user switch), so runJpenable runs the launcher directly until
    * setLoginConfig replaces it.
    */
   private LoginConfig loginConfig = LoginConfig.DEFAULT;
   /**
    * When non-empty, runJpenable passes it to the launcher as INSTALL4J_JAVA_HOME. saveJavaHome
    * sets it, and so does listJvms when the reply carries myJavaHome.
    */
   private String javaHome;

   /**
    * Starts as an empty result, so getCliResult returns a value even before listJvms has run.
    */
   private AttachListResult cliResult = new AttachListResult();

   /**
    * Builds the local cache path for the archive. A version such as 2.0.1 becomes 2_0_1, giving
    * zendeno_agent_<identifier>_2_0_1 plus the platform's archive extension. deployAgent passes
    * false for agentB.
    */
   public static File agentFile(PropertyStore platform, boolean agentB) {
      File agentFileDir = new File(ConfigManager.getInstance().getConfigDir(), "agents/" + FrontendApplication.APPLICATION_ID);
      // Creates the cache directory as a side effect. The mkdirs result is ignored, and any later
      // failure shows up when the file is written.
      agentFileDir.mkdirs();

      return new File(agentFileDir, "zendeno_agent" +
                           '_' +
                           platform.getIdentifier(agentB) +
                           '_' +
                           ConfigManager.VERSION.replace('.', '_') +
                           platform.getArchiveExtension());
   }

   public static boolean downloadAgent(File target, Window parentWindow) {
      // The remote name is taken from the local file name, so the name agentFile builds must match
      // the published archive name.
      String url =
            "https://downloads.example/zendeno/" +
                  target.getName();

      // Each percentage reported by the downloader is also sent to the progress dialog belonging
      // to parentWindow.
      Downloader downloader = new Downloader(1, new DefaultUnattendedProgressInterface() {
         @Override
         public void setPercentCompleted(int percentCompleted) {
            super.setPercentCompleted(percentCompleted);
            ProgressDialogSupport.setProgress(percentCompleted, parentWindow);
         }
      });
      // Proxy and error dialogs are parented to the open progress window when there is one,
      // otherwise to the given window.
      Window owner = ProgressDialogSupport.findProgressWindow(parentWindow);
      if (owner == null) {
         owner = parentWindow;
      }
      downloader.setParentWindow(owner);
      downloader.setShowProxyOnErrorCode(true);
      downloader.setAskForProxy(true);
      // Sets a JVM-wide property that stays set after this method returns.
      System.setProperty("install4j.proxyDialogOnEDT", "true");
      try {
         // Success is judged by whether the target file exists after the transfer, not by anything
         // the download call returns.
         downloader.connect(url).download(target, -1L, false);
         return target.isFile();
      } catch (UserCanceledException e) {
         // A user cancel ends quietly with false. Other failures print a stack trace and queue an
         // error dialog through ThreadHelper.runLater before also returning false.
         return false;
      } catch (Exception e) {
         e.printStackTrace();
         ThreadHelper.runLater(() -> MessageDialogs.showMessage(ActiveWindowTracker.getActiveWindow(), "Download failed", "An error occurred while downloading the agent archive.\n\nThe error message was: " + e.getMessage(), JOptionPane.ERROR_MESSAGE));
      }
      return false;
   }

   public RemoteAgentAttacher(SshConnection sshSession) {
      this.sshSession = sshSession;
   }

   /**
    * Steps are: detect the platform (skipped when jpenable is already present), reject unsupported
    * platforms, reuse or download the local archive, then upload it. The listener sees CHECKING,
    * then DOWNLOADING_AGENT only if a download is needed, then UPLOADING_AGENT.
    */
   public void deployAgent(Window parentWindow, ProgressListener progressListener) throws IOException, UnknownPlatformException, UnsupportedPlatformException,
                                                                                          DownloadFailedException, SshConnection.ConnectionException {
      // Callers pass -1 for both counts when no byte totals are known yet.
      progressListener.onProgress(ProgressStage.CHECKING, -1, -1);

      PropertyStore platform = detectPlatform();
      if (platform == null) {
         return; // already installed
      }

      // The Linux variants, macOS and the Solaris variants fall through and continue. A Cygwin
      // host is detected as WINDOWS and stops here.
      switch (platform) {
         case WINDOWS:
         case HPUX_PARISC:
         case HPUX_IA64:
         case AIX:
         case FREEBSD_X86:
            throw new UnsupportedPlatformException(platform);
      }

      File agentFile = agentFile(platform, false);
      // A cached archive from an earlier run is reused without being checked again.
      if (!agentFile.isFile()) {
         progressListener.onProgress(ProgressStage.DOWNLOADING_AGENT, -1, -1);
         if (!downloadAgent(agentFile, parentWindow)) {
            throw new DownloadFailedException();
         }
      }

      try {
         final long totalBytes = agentFile.length();
         progressListener.onProgress(ProgressStage.UPLOADING_AGENT, 0, totalBytes);
         // The upload runs as B2Closure2 through ThreadHelper.callAndWait, and this method blocks
         // until it finishes. IOExceptions pass through unchanged and any other failure is wrapped
         // in one.
         ThreadHelper.callAndWait(new B2Closure2(this, agentFile, progressListener, totalBytes));
      } catch (IOException e) {
         throw e;
      } catch (Exception e) {
         throw new IOException(e);
      }
   }


   /**
    * grant=true adds, and false removes, group/other read on the agent tree and search/execute on
    * the base dir, every directory under the agent dir, and jpenable. This lets another user
    * reached by su or sudo run the launcher. Command results are not checked.
    */
   private void setSshFileRights(boolean grant) throws IOException, SshConnection.ConnectionException {
      // With -Dzendeno.keepSshFileRights=true no rights are changed, either when granting or when
      // revoking.
      if (Boolean.getBoolean("zendeno.keepSshFileRights")) {
         return;
      }

      String sign = grant ? "+" : "-";
      sshSession.execute("chmod og" + sign + "r " + agentBaseDir);
      sshSession.execute("chmod -R og" + sign + "r " + remoteAgentDir);
      sshSession.execute("chmod og" + sign + "x " + agentBaseDir);
      sshSession.execute("find " + remoteAgentDir + " -type d -exec chmod og" + sign + "x {} \\;");
      sshSession.execute("chmod og" + sign + "x " + jpenablePath);
   }

   private PropertyStore detectPlatform() throws IOException, UnknownPlatformException, SshConnection.ConnectionException {
      try {
         // A successful ls whose output names jpenable counts as already installed, and null is
         // returned so deployAgent stops early.
         SshConnection.CommandResult result = ThreadHelper.callAndWait(() -> sshSession.execute("ls " + jpenablePath));
         if (result.isSuccess()) {
            if (result.getOutput().contains("jpenable")) {
               // already installed
               return null;
            }
         }

         result = ThreadHelper.callAndWait(() -> sshSession.execute("uname -m -s"));
         // Falls back to the fuller uname -a when the -m -s form fails. If that also fails, no
         // rule matches and UnknownPlatformException is thrown.
         if (!result.isSuccess()) {
            result = ThreadHelper.callAndWait(() -> sshSession.execute("uname -a"));
         }

         if (result.isSuccess()) {
            // Matching is by lower-cased substring, checked in the order written. The first
            // operating system that matches decides the result.
            String signature = result.getOutput().toLowerCase();
            if (signature.contains("linux")) {
               // Without an arm, aarch64 or ppc marker, any Linux host is taken as x86.
               if (signature.contains("arm") || signature.contains("aarch64")) {
                  return PropertyStore.LINUX_ARM;
               }
               // ppc64le must be tested before ppc, because "ppc64le" also contains "ppc".
               if (signature.contains("ppc64le")) {
                  return PropertyStore.LINUX_PPC64LE;
               }
               if (signature.contains("ppc")) {
                  return PropertyStore.LINUX_PPC;
               }
               return PropertyStore.LINUX_X86;
            }

            if (signature.contains("cygwin")) {
               return PropertyStore.WINDOWS;
            }

            if (signature.contains("aix")) {
               return PropertyStore.AIX;
            }

            if (signature.contains("hp-ux")) {
               if (signature.contains("ia64")) {
                  return PropertyStore.HPUX_IA64;
               } else {
                  return PropertyStore.HPUX_PARISC;
               }
            }

            if (signature.contains("freebsd")) {
               return PropertyStore.FREEBSD_X86;
            }

            if (signature.contains("darwin")) {
               return PropertyStore.MACOS;
            }

            if (signature.contains("solaris") || signature.contains("sunos")) {
               // A Solaris machine string such as i86pc contains "86" and maps to x86. Any other
               // Solaris machine string maps to SPARC.
               if (signature.contains("86")) {
                  return PropertyStore.SOLARIS_X86;
               } else {
                  return PropertyStore.SOLARIS_SPARC;
               }
            }
         }
      } catch (IOException | SshConnection.ConnectionException e) {
         throw e;
      } catch (Exception e) {
         // Unwraps up to ten levels of RuntimeException causes. It stops early at a
         // ConnectionException, a non-runtime exception, or a missing cause. The result is
         // rethrown as IOException or ConnectionException, or wrapped in an IOException.
         Throwable cause = e;
         for (int i =0; i<10; ++i) {
            if (!(cause instanceof RuntimeException))
               break;
            if (cause instanceof SshConnection.ConnectionException)
               break;
            if (cause.getCause() == null)
               break;
            cause = cause.getCause();
         }

         if (cause instanceof IOException) {
            throw (IOException) cause;
         } else if (cause instanceof SshConnection.ConnectionException) {
            throw (SshConnection.ConnectionException)cause;
         } else {
            throw new IOException(cause);
         }
      }
      // This is reached when uname succeeded but its output matched no rule, or when both uname
      // calls failed.
      throw new UnknownPlatformException();
   }

   /**
    * Every launcher call runs through ThreadHelper.callAndWait and blocks the caller until the
    * remote command returns. arguments is appended after one space, and callers that start it with
    * a space just give a double space.
    */
   private SshConnection.CommandResult runJpenable(final String arguments) throws Exception {
      // The Java home is wrapped in double quotes, so paths with spaces survive the remote shell.
      String extraEnv = javaHome != null && javaHome.length() > 0 ? "INSTALL4J_JAVA_HOME=\"" + javaHome + "\" " : "";
      if (loginConfig.escalation == EscalationMode.NONE) {
         return ThreadHelper.callAndWait(() -> sshSession.execute(extraEnv + jpenablePath + " " + arguments));
      } else {
         return ThreadHelper.callAndWait(() -> {
            // The working directory is read first so the launcher path can be made absolute. The
            // switched user's shell may start elsewhere, for example in that user's home after su
            // -.
            SshConnection.CommandResult r = sshSession.execute("pwd");
            r.checkSuccess("could not execute pwd");
            String pwd = r
                  .getOutput().replace('\r', ' ')
                  .replace('\n', ' ').trim();
            // Rights are granted only for the escalated run and revoked in the finally block.
            // Failures while revoking are swallowed, so the command result or its exception is
            // what the caller sees.
            setSshFileRights(true);
            try {
               switch (loginConfig.escalation) {
                  case SUDO: {
                     // -p Password: sets sudo's prompt to exactly the token runSshCommand waits
                     // for. -H sets HOME to the target user's home.
                     return runSshCommand("sudo -u " + loginConfig.user + " -H -p Password: " +
                                                extraEnv + "\"" + pwd + "/" +
                                                jpenablePath + "\" " + arguments);
                  }
                  case SU: {
                     // su -c takes a single argument, so the whole command is single-quoted as one
                     // shell word.
                     return runSshCommand("su - " + loginConfig.user + " -c " +
                                                shellQuote(extraEnv + "\"" + pwd + "/" +
                                                jpenablePath + "\" " + arguments));
                  }
               }
            } finally {
               try {
                  setSshFileRights(false);
               } catch (Throwable t) {
                  // ignore
               }
            }
            return null;
         });
      }
   }

   /**
    * Drives an interactive command. It waits for either a password prompt or the start of the XML
    * reply, answers the prompt once, then reads to the end. stderr is collected into the
    * readStdout buffer, which becomes the third field of the result.
    */
   private SshConnection.CommandResult runSshCommand(String command) throws IOException, PasswordRequiredException, PrivilegeException, SshConnection.ConnectionException {
      try (Session.Command c = sshSession.startCommand(command)) {
         final ByteArrayOutputStream readStdout = new ByteArrayOutputStream();
         // stderr is drained on its own thread, so a full error stream cannot stall the command
         // while stdout is being read.
         new StreamGobbler(c.getErrorStream(), null, new PrintStream(readStdout, true, "UTF-8")).start();
         PromptWaiter waiter =
               new PromptWaiter(c.getInputStream(), c.getOutputStream());

         String xml;

         try {
            String token = "Password:";
            // waitFor returns the index of the first token seen: 0 means the password prompt and 1
            // means the XML declaration, which skips the password step.
            if (waiter.waitFor(attachTimeoutSeconds, new String[]{token, XML_PREFIX}) == 0) {
               // The password is sent once. A second prompt means it was rejected.
               waiter.send(loginConfig.password + "\n");
               try {
                  // The HUP signal ends the waiting su or sudo process before
                  // PasswordRequiredException is thrown.
                  if (waiter.waitFor(attachTimeoutSeconds, new String[]{token, XML_PREFIX}) == 0) {
                     // wrong password
                     c.signal(Signal.HUP);
                     throw new PasswordRequiredException();
                  }
               } catch (PromptWaiter.EofException e) {
                  // If the stream ends here, su's exit status is checked first, so a more specific
                  // password or privilege error wins over the generic EOF.
                  checkSuExitStatus(c);
                  throw new IOException("eof while waiting for password");
               }
            }
            // Reads until the output ends, with the same timeout. The collected text then gets
            // XML_PREFIX put in front of it.
            waiter.waitForEnd(attachTimeoutSeconds);
            // each char holds one raw byte, so the output is decoded as UTF-8 here
            xml = XML_PREFIX + bytesToUtf8(waiter.output);
         } catch (PromptWaiter.TimeoutException e) {
            throw new IOException("timeout");
         } catch (PromptWaiter.EofException e) {
            throw new IOException("eof while waiting for password");
         }
         // Closing before checkSuExitStatus and getExitStatus gives the session time to report the
         // exit status. try-with-resources closes it again afterwards.
         c.close();
         checkSuExitStatus(c);

         // The exit code comes from the session, the output is the rebuilt XML, and the error text
         // is the collected stderr.
         return new SshConnection.CommandResult(c.getExitStatus(), xml, readStdout.toString("UTF-8"));
      }
   }

   /**
    * Acts only in SU mode with an exit status of exactly 1. A null or different status passes, and
    * sudo failures never reach these exceptions.
    */
   private void checkSuExitStatus(Session.Command c) throws PrivilegeException, PasswordRequiredException {
      if (loginConfig.escalation == EscalationMode.SU && Integer.valueOf(1).equals(c.getExitStatus())) {
         // su has exited with an error code
         if (loginConfig.isRoot()) {
            // assume that this is because of a wrong password
            throw new PasswordRequiredException();
         } else {
            // otherwise assume that we don't have permission to su
            throw new PrivilegeException();
         }
      }
   }

   /**
    * Sets cliResult and possibly javaHome as side effects. The returned list keeps only the JVMs
    * whose matchesAttachFilter(false) is false.
    */
   public List<Attachable> listJvms() throws IOException, PasswordRequiredException, PrivilegeException, SshSessionException {
      List<Attachable> result = new ArrayList<>();
      String xml = null;

      try {
         SshConnection.CommandResult procResult = runJpenable("--attach-list");
         checkExitCode(procResult);
         procResult.checkSuccess("Could not list JVMs.");
         xml = procResult.getOutput();
         // NanoXML is used here because both AttachListResult and Attachable are built from
         // IXMLElement.
         IXMLElement element = parseXmlWithFallback(xml, nanoXmlParser);
         cliResult = new AttachListResult(element);
         // A non-empty myJavaHome replaces the stored Java home, so later runJpenable calls pass
         // it as INSTALL4J_JAVA_HOME. An absent or empty value leaves the old one in place.
         String javaHome = element.getAttribute("myJavaHome", null);
         if (javaHome != null && !javaHome.isEmpty()) {
            this.javaHome = javaHome;
         }
         // Each direct child of the root element describes one JVM.
         for (IXMLElement element2 : (Vector<IXMLElement>) element.getChildren()) {
            Attachable jp = new Attachable(element2);
            if (!jp.matchesAttachFilter(false)) {
               result.add(jp);
            }
         }
         return result;
      } catch (IOException | PrivilegeException | PasswordRequiredException | SshSessionException | Error | RuntimeException e) {
         throw e;
      } catch (Throwable t) {
         // For any other failure, the raw reply is printed to stderr when one was received, then
         // the failure is wrapped in an IOException.
         if (xml != null) {
            System.err.println(xml);
         }
         throw new IOException(t);
      }
   }

   /**
    * Only parse errors from NanoXML or JDOM trigger the retry, and only when the trimmed text does
    * not already start with the declaration. Example: for "warning\n<?xml ...", the declaration is
    * at index 8 and parsing restarts there.
    */
   private static <T> T parseXmlWithFallback(String xml, CheckedFunction<String, T> parser) throws Throwable {
      try {
         return parser.apply(xml);
      } catch (XMLException|JDOMParseException e) {
         String trimmed = xml.trim();
         // Text that already starts with the declaration has nowhere else to start from, so the
         // original error is rethrown.
         if (trimmed.startsWith(XML_PREFIX)) {
            throw e;
         }

         // When no declaration appears anywhere in the text, the original parse error is rethrown.
         int index = trimmed.indexOf(XML_PREFIX);
         if (index>-1) {
            return parser.apply(trimmed.substring(index));
         } else {
            throw e;
         }
      }
   }

   /**
    * Parses a launcher reply into its JDOM root element, with the same declaration-seeking retry.
    */
   private Element parseElement(String xml) throws Throwable {
      return parseXmlWithFallback(xml, jdomParser);
   }

   /**
    * Returns the port from the reply's port attribute, or 0 when the attribute is absent.
    * offlineOptions must not be null; an empty string omits the --options switch.
    */
   public int attach(Attachable jp, String offlineOptions) throws IOException, PasswordRequiredException, PrivilegeException, SshSessionException, RemoteAgentException, VmNotFoundException {
      try {
         String arguments = " --attach-ui=" + jp.getId();
         // offlineOptions is inserted without quoting, so any spaces in it split into separate
         // shell arguments.
         if (!offlineOptions.isEmpty()) arguments += " --options=" + offlineOptions;

         SshConnection.CommandResult r = runJpenable(arguments);
         checkExitCode(r);

         r.checkSuccess("attach failed");
         String xml = r.getOutput();
         Element e = parseElement(xml);
         checkErrors(e);
         // A non-numeric port attribute throws NumberFormatException, which passes through as a
         // RuntimeException.
         return Integer.parseInt(e.getAttributeValue("port", "0"));
      } catch (IOException | PasswordRequiredException | PrivilegeException | SshSessionException | RemoteAgentException | VmNotFoundException | RuntimeException | Error e) {
         throw e;
      } catch (Throwable throwable) {
         throw new IOException(throwable);
      }
   }

   /**
    * Returns the reply's success attribute. A missing attribute counts as false.
    */
   public boolean unlockCommercialFeatures(Attachable jp) throws IOException, PasswordRequiredException, SshSessionException, RemoteAgentException, VmNotFoundException {
      try {
         SshConnection.CommandResult r = runJpenable(" --jfr-unlock=" + jp.getId());
         checkExitCode(r);

         r.checkSuccess("unlocking commercial features failed");
         String xml = r.getOutput();
         Element e = parseElement(xml);
         checkErrors(e);
         // Boolean.parseBoolean treats anything other than a case-insensitive "true" as false.
         return Boolean.parseBoolean(e.getAttributeValue("success", "false"));
      } catch (IOException | PasswordRequiredException | SshSessionException | RemoteAgentException | VmNotFoundException | RuntimeException | Error e) {
         throw e;
      } catch (Throwable throwable) {
         throw new IOException(throwable);
      }

   }

   /**
    * Returns an AgentCommand tied to this attacher for polling and download, or null when the
    * reply has no non-zero recordingId.
    */
   public AgentCommand startRecording(Attachable jp, int duration, JfrSettings settings) throws IOException, PasswordRequiredException, SshSessionException, RemoteAgentException, VmNotFoundException {
      try {
         String s2 = settings.encode();
         String settingsSwitch = s2 != null ? " --jfr-settings" + s2 : "";

         SshConnection.CommandResult r = runJpenable(" --jfr-start=" + jp.getId() + " --jfr-duration=" + duration + settingsSwitch);
         checkExitCode(r);

         r.checkSuccess("jfr recording could not be started");
         String xml = r.getOutput();
         Element e = parseElement(xml);
         try {
            checkErrors(e);
         } catch(RemoteAgentException ex) {
            // A remote AttachFailedException is rethrown as the local type. Since this method does
            // not declare it, that type is unchecked and leaves through the RuntimeException
            // branch.
            if (AttachFailedException.class.getName().equals(ex.getExceptionClass())) {
               throw new AttachFailedException();
            }

            throw ex;
         }
         String remoteFile = e.getAttributeValue("fileName", "");
         int id = Integer.parseInt(e.getAttributeValue("recordingId", "0"));
         // The id is checked before the file name, so a zero id returns null even when the file
         // name is empty.
         if (id==0) {
            return null;
         }
         if (remoteFile.length()==0) {
            throw new IOException("remote file name is empty");
         }
         return new AgentCommand(id, duration, remoteFile, jp, this);
      } catch (IOException | PasswordRequiredException | SshSessionException | RemoteAgentException | VmNotFoundException | RuntimeException | Error e) {
         throw e;
      } catch (Throwable throwable) {
         throw new IOException(throwable);
      }
   }

   /**
    * Returns the remote recording's fileLength, or -1 when the reply lacks it. downloadRecording
    * treats -1 as not yet finished.
    */
   private long checkRecording(Attachable jp, int recordingId, String remoteFile) throws IOException, PasswordRequiredException, SshSessionException, RemoteAgentException {
      try {
         // The file path is single-quoted as one shell word. --attach-user passes the SSH login
         // name to the launcher.
         SshConnection.CommandResult r = runJpenable(" --jfr-check=" + jp.getId() + " --jfr-recording=" + recordingId + " " + shellQuote("--jfr-file=" + remoteFile) + " --attach-user=" + sshSession.getUserName());
         checkExitCode(r);

         r.checkSuccess("check recording failed");
         String xml = r.getOutput();
         Element e = parseElement(xml);
         try {
            checkErrors(e);
         } catch(VmNotFoundException vex) {
            // a missing VM is not an error here
         }
         // The length is read even when the VM was not found, so a finished file can still be
         // collected after its JVM has gone.
         return Long.parseLong(e.getAttributeValue("fileLength", "-1"));
      } catch (IOException | PasswordRequiredException | SshSessionException | RemoteAgentException | RuntimeException | Error e) {
         throw e;
      } catch (Throwable throwable) {
         throw new IOException(throwable);
      }

   }

   /**
    * Polls checkRecording until the file has a length, downloads it to targetFile, then deletes it
    * on the remote host. The remote file is removed only if the download succeeded.
    */
   public void downloadRecording(final AgentCommand command, File targetFile, final ProgressListener listener) throws IOException, PasswordRequiredException, SshSessionException, RemoteAgentException, VmNotFoundException {
      try {
         // Records the last polled size and any failure, so the waiting thread can read the
         // outcome after waitForCompletion returns.
         class RemoteFinishedChecker implements AttachResult.CompletionCheck {
            private long size = -1;
            private Throwable problem;

            /**
             * Returns true either when a length is known or when polling failed. A failure also
             * ends the wait, and awaitSize rethrows it.
             */
            @Override
            public boolean isFinished() {
               try {
                  size = RemoteAgentAttacher.this.checkRecording(command.agentConnection, command.getRecordingId(), command.commandName);
                  return size != -1;
               } catch (Throwable t) {
                  this.problem = t;
                  return true;
               }
            }

            /**
             * A size of 0 or below fails too. The stored problem is rethrown if there is one,
             * otherwise a generic IOException is thrown.
             */
            public long awaitSize() throws Throwable {
               if (size<=0) {
                  if (problem != null) {
                     throw problem;
                  } else {
                     throw new IOException("flight recording failed");
                  }
               }
               return size;
            }
         }

         RemoteFinishedChecker completionCheck = new RemoteFinishedChecker();
         // Every progress update is forwarded as RECORDING, and returning true each time never
         // asks the wait to stop.
         command.waitForCompletion(completionCheck, (progress, phase, total) -> {
            listener.onProgress(ProgressStage.RECORDING, progress, total);
            return true;
         });
         // The polled length is used as the download total, instead of the size the transfer
         // reports for each file.
         final long recordingLength = completionCheck.awaitSize();

         listener.onProgress(ProgressStage.DOWNLOADING_JFR, 0, recordingLength);

         sshSession.download(command.commandName, targetFile,
                            new TransferListener() {
                               @Override
                               public TransferListener directory(String name) {
                                  return this;
                               }

                               @Override
                               public StreamCopier.Listener file(final String filename, final long size) {
                                  // Reports bytes transferred against the length from
                                  // checkRecording for every file in the transfer.
                                  return transferred -> listener.onProgress(ProgressStage.DOWNLOADING_JFR, transferred, recordingLength);
                               }
                            });
         // The remote file is deleted only after the download call returns. A thrown transfer
         // error skips the rm.
         sshSession.execute("rm " + shellQuote(command.commandName));
      } catch (IOException | PasswordRequiredException | SshSessionException | RemoteAgentException | VmNotFoundException | RuntimeException | Error e) {
         throw e;
      } catch (Throwable throwable) {
         throw new IOException(throwable);
      }

   }

   /**
    * Asks the launcher to write an HPROF file (including all objects when allObjects is set),
    * downloads it, then removes it from the remote host.
    */
   public void dumpHeap(Attachable jp, File targetFile, boolean allObjects, final ProgressListener listener) throws IOException, PasswordRequiredException, SshSessionException, RemoteAgentException, VmNotFoundException {
      try {
         listener.onProgress(ProgressStage.DUMPING_HEAP, -1, -1);

         SshConnection.CommandResult result = runJpenable(" --attach-hprof-ui=" + jp.getId() + (allObjects ? " --attach-hprof-all" : "") + " --attach-user=" + sshSession.getUserName());
         checkExitCode(result);

         result.checkSuccess("hprof dump failed");
         String xml = result.getOutput();
         Element e = parseElement(xml);
         checkErrors(e);
         String remoteFile = e.getAttributeValue("fileName", "");
         // A missing fileLength gives -1. That passes the zero check below and reaches the
         // listener as the total.
         final long fileLength = Long.parseLong(e.getAttributeValue("fileLength", "-1"));
         if (remoteFile.length()==0) {
            throw new IOException("remote file name is empty");
         }
         // Only an exact length of 0 is rejected. Any other value is passed on as the download
         // total.
         if (fileLength==0) {
            throw new IOException("remote file is empty");
         }

         listener.onProgress(ProgressStage.DOWNLOADING_HPROF, 0, fileLength);

         sshSession.download(remoteFile, targetFile,
                            new TransferListener() {
                               @Override
                               public TransferListener directory(String name) {
                                  return this;
                               }

                               @Override
                               public StreamCopier.Listener file(final String filename, final long size) {
                                  return transferred -> listener.onProgress(ProgressStage.DOWNLOADING_HPROF, transferred, fileLength);
                               }
                            });
         // Cleanup runs only after a successful download. The name is quoted so paths with spaces
         // or quotes reach rm intact.
         sshSession.execute("rm " + shellQuote(remoteFile));
      } catch (IOException | PasswordRequiredException | SshSessionException | RemoteAgentException | VmNotFoundException | RuntimeException | Error e) {
         throw e;
      } catch (Throwable throwable) {
         throw new IOException(throwable);
      }

   }

   /**
    * An exceptionClass attribute always wins and becomes a RemoteAgentException. Otherwise vmFound
    * must be "true", and a missing or false value throws VmNotFoundException.
    */
   public void checkErrors(Element e) throws RemoteAgentException, VmNotFoundException {
      String exceptionClass = e.getAttributeValue("exceptionClass", (String) null);
      String exceptionMessage = e.getAttributeValue("exceptionMessage", (String) null);
      String userName = e.getAttributeValue("userName", (String) null);
      // special "error" condition with disable flags
      String disableFlags = e.getAttributeValue("disableFlags", (String) null);
      // disableFlags only changes the message. It matters only when exceptionClass is set, because
      // otherwise the message is never used.
      if (disableFlags != null && disableFlags.trim().length() > 0) {
         if (exceptionMessage == null) {
            exceptionMessage = "";
         }
         exceptionMessage += "\n\nRemove the following VM options:";
         // Example: "-XX:A -XX:B" appends "\n\nRemove the following VM options:\n-XX:A\n-XX:B" to
         // the message.
         String[] flagList = disableFlags.trim().split(" ");
         for (String flag : flagList) {
            exceptionMessage += "\n" + flag;
         }
      }

      if (exceptionClass != null) {
         throw new RemoteAgentException(exceptionClass, exceptionMessage, userName);
      } else {
         // Only a case-insensitive "true" counts as found.
         if (!Boolean.parseBoolean(e.getAttributeValue("vmFound", Boolean.FALSE.toString()))) {
            throw new VmNotFoundException();
         }
      }
   }

   /**
    * Updates the Java home used by this instance and stores it per connection key, so a later
    * session to the same host can read it with loadJavaHome. Preferences.put rejects a null value
    * and keys longer than its maximum key length.
    */
   public void saveJavaHome(String javaHome) {
      this.javaHome = javaHome;
      prefsNode().put(prefsKey(), javaHome);
   }

   /**
    * Returns an empty string when nothing is stored. It does not change the Java home this
    * instance uses.
    */
   public String loadJavaHome() {
      return prefsNode().get(prefsKey(), "");
   }

   /**
    * The connection key separates the stored Java homes of different SSH targets.
    */
   private String prefsKey() {
      return sshSession.getConnectionKey();
   }

   /**
    * The node sits under the application's preferences path, in the sshJvms child.
    */
   private Preferences prefsNode() {
      return Preferences.userRoot().node(ApplicationInfo.getInstance().getPreferencesPath()).node(SSH_JVMS_KEY);
   }

   public void setLoginConfig(LoginConfig loginConfig) {
      this.loginConfig = loginConfig;
   }

   /**
    * Never null: it holds an empty result until listJvms succeeds.
    */
   public AttachListResult getCliResult() {
      return cliResult;
   }

   /**
    * Closes the SSH connection shared by every remote step of this instance.
    */
   public void close() {
      sshSession.close();
   }

   /**
    * Every operation calls this before checkSuccess, so exit code 0x53 raises SshSessionException
    * instead of a generic command failure.
    */
   private static void checkExitCode(SshConnection.CommandResult r) throws SshSessionException {
      if (Integer.valueOf(0x53).equals(r.getExitCode())) {
         throw new SshSessionException();
      }
   }

   /**
    * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell reads
    * one literal word, for example it's becomes 'it'\''s'.
    */
   private static String shellQuote(String value) {
      return "'" + value.replace("'", "'\\''") + "'";
   }

   /**
    * Keeps the low 8 bits of each char and decodes the result as UTF-8. For example, chars 0xC3
    * and 0xA9 become the single character é.
    */
   private static String bytesToUtf8(String input) {
      char[] resultChars = input.toCharArray();
      byte[] bytes = new byte[resultChars.length];
      for (int i = 0; i < resultChars.length; i++) {
         bytes[i] = (byte) resultChars[i];
      }
      return new String(bytes, StandardCharsets.UTF_8);
   }

   public LoginConfig getLoginConfig() {
      return loginConfig;
   }

   static String getRemoteAgentDir() {
      return remoteAgentDir;
   }

   /**
    * Gives package-level callers a way to grant or revoke the remote rights through
    * setSshFileRights.
    */
   static void access$600(RemoteAgentAttacher attacher, boolean grant) throws IOException, SshConnection.ConnectionException {
      attacher.setSshFileRights(grant);
   }

   /**
    * toString returns the label, so the label is what shows wherever the mode is turned into text.
    */
   public enum EscalationMode {
      NONE("Use the SSH login user"),
      SU("Change user via su"),
      SUDO("Change user via sudo");

      private String label;

      EscalationMode(String label) {
         this.label = label;
      }

      @Override
      public String toString() {
         return label;
      }
   }

   /**
    * Immutable choice of how the launcher is run: the escalation mode, plus the target user and
    * password for su or sudo. The outer class reads the private fields directly.
    */
   public static class LoginConfig {
      /**
       * The starting configuration: no user switch, with an empty user and password.
       */
      public static final LoginConfig DEFAULT = new LoginConfig(EscalationMode.NONE, "", "");

      private final EscalationMode escalation;
      private final String user;
      private final String password;

      public LoginConfig(EscalationMode escalation, String user, String password) {
         this.escalation = escalation;
         this.user = user;
         this.password = password;
      }

      /**
       * Used by checkSuExitStatus: a failing su to root is taken as a wrong password, and to any
       * other user as missing permission.
       */
      public boolean isRoot() {
         return Objects.equals(user, "root");
      }

      public EscalationMode getEscalation() {
         return escalation;
      }

      public String getUser() {
         return user;
      }

      /**
       * Examples: "SSH login user" for NONE, and "admin (via sudo)" for user admin with SUDO.
       */
      @Override
      public String toString() {
         StringBuilder result = new StringBuilder();
         if (escalation == EscalationMode.NONE) {
            result.append("SSH login user");
         } else {
            result.append(user);
            result.append(" (via ");
            result.append(escalation.name().toLowerCase());
            result.append(")");
         }
         return result.toString();
      }
   }

   public static final class PasswordRequiredException extends Exception {
   }

   public static final class PrivilegeException extends Exception {
   }

   public static final class SshSessionException extends Exception {
   }

   public static final class VmNotFoundException extends Exception {
   }

   /**
    * Carries the exception class, message and user name reported in a launcher reply, as read by
    * checkErrors.
    */
   public static class RemoteAgentException extends Exception {
      private final String exceptionClass;
      private final String exceptionMessage;
      private final String userName;

      public RemoteAgentException(String exceptionClass, String exceptionMessage, String userName) {
         // The message is the class alone, or the class followed by ": " and the remote message
         // when that message is not null.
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

   public static final class UnknownPlatformException extends Exception {
   }

   /**
    * Carries the detected platform, so callers can say which platform was rejected.
    */
   public static final class UnsupportedPlatformException extends Exception {
      private final PropertyStore platform;

      public UnsupportedPlatformException(PropertyStore platform) {
         this.platform = platform;
      }

      public PropertyStore getPlatform() {
         return platform;
      }
   }

   public static final class DownloadFailedException extends Exception {
   }

   /**
    * Receives a stage plus current and total counts. Callers pass -1 for both when no counts are
    * known.
    */
   public interface ProgressListener {
      void onProgress(ProgressStage progressStage, long current, long total);
   }

   /**
    * Each stage's toString returns its descriptive label for display.
    */
   public enum ProgressStage {
      CHECKING("Auto-detecting remote platform"),
      DOWNLOADING_AGENT("Downloading agent libraries to local machine"),
      UPLOADING_AGENT("Uploading agent libraries to remote machine"),
      UNPACKING_AGENT("Unpacking agent libraries on remote machine"),
      DUMPING_HEAP("Dumping heap"),
      DOWNLOADING_HPROF("Downloading HPROF file"),
      RECORDING("Recording"),
      DOWNLOADING_JFR("Downloading JFR file");

      private String label;

      ProgressStage(String label) {
         this.label = label;
      }

      @Override
      public String toString() {
         return label;
      }
   }

}
