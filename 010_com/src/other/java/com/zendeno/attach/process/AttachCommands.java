/*
 * Runs VM attach operations as remote tasks through ElevationClient, so that listing VMs, loading
 * agents, taking heap and JFR dumps and querying flags happen in the elevated helper service.
 * Public static methods build one private RemoteTask per operation, send it through runRemote or
 * straight to ElevationClient, and turn RemoteException causes back into their own exception
 * types. On the service side each task's execute works on the VM, mostly through runWithFallback,
 * which retries from a helper install directory after an attach or agent failure. Dumps go to a
 * path the service can write via consumeWritablePath and, when that differs from the requested
 * file, are copied back by a further CopyFileCommand.
 */
package com.zendeno.attach.process;

import com.welneria.framework.io.FileUtil;
import com.exe4j.runtime.util.ResourceHelper;
import com.zendeno.attach.AccessDeniedException;
import com.zendeno.attach.AgentKind;
import com.zendeno.attach.AgentLoadException;
import com.zendeno.attach.AttachException;
import com.zendeno.attach.AttachSource;
import com.zendeno.attach.Attachable;
import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.JfrException;
import com.zendeno.attach.ProfiledVm;
import com.zendeno.attach.ProfiledVmFinder;
import com.zendeno.attach.ProviderRegistry;
import com.zendeno.attach.info.VmProperties;
import com.zendeno.attach.jfr.DumpRequest;
import com.zendeno.attach.jfr.RecordingInfo;
import com.zendeno.attach.util.AttachRegistry;
import com.zendeno.attach.util.SessionFactory;
import com.zendeno.common.ElevationPolicy;
import com.zendeno.elevation.CancelledException;
import com.zendeno.elevation.ElevationClient;
import com.zendeno.elevation.ElevationFailedException;
import com.zendeno.elevation.HelperInstaller;
import com.zendeno.elevation.HelperService;
import com.zendeno.elevation.RemoteTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Executes commands for attaching to a Java VM in the elevation service.
 */
public class AttachCommands {

  /**
   * Read once at class load; when the zendeno.attachTemp system property is set it replaces the
   * default temp directory handed to GetVmsCommand.
   */
  private final static String attachTempDir = System.getProperty("zendeno.attachTemp");

  /**
   * Adds VMs found by the elevated service to result, where an entry with the same PID is kept or
   * replaced as shouldAdd decides.
   */
  public static void addVms(final List<Attachable> result) throws IOException, CancelledException, ElevationFailedException {
    List<Attachable> elevatedVms = listVms();
    mergeVms(result, elevatedVms);
  }

  /**
   * Same as addVms, but only AttachableVm entries from the service are considered.
   */
  public static void addJvms(final List<AttachableVm> result) throws IOException, CancelledException, ElevationFailedException {
    List<Attachable> elevatedVms = listVms();
    mergeJvms(result, elevatedVms);
  }

  private static String getTempDir() {
    return attachTempDir != null ? attachTempDir : defaultTempDir();
  }

  /**
   * When PID subdirectories are in use, a default dir named like 4711 is replaced by its parent so
   * the service looks in the shared base; a non-numeric name is kept as is.
   */
  private static String defaultTempDir() {
    File dir = SessionFactory.getDefaultDir();
    if (ElevationPolicy.usesPidSubdirs()) {
      try {
        Integer.parseInt(dir.getName());
        dir = dir.getParentFile();
      } catch (NumberFormatException e1) {
        // only remove the suffix if it is a PID
      }
    }
    return dir.getAbsolutePath();
  }

  private static List<Attachable> listVms() throws IOException, ElevationFailedException, CancelledException {
    String tempDir = getTempDir();
    // The task lists VMs inside the service process; each returned entry is marked elevated before
    // callers merge it.
    List<Attachable> elevatedVms = ElevationClient.getInstance().runTask(new GetVmsCommand(tempDir));
    for (Attachable attachable : elevatedVms) {
      attachable.setElevated(true);
    }
    return elevatedVms;
  }

  public static VmProperties fetchVmProperties(AttachableVm jvm) throws IOException, AttachException {
    return runRemote(new GetJvmInfoCommand(jvm));
  }

  /**
   * For native agents only the last directory and the file name are sent, e.g. a fixed file
   * .../bin/linux-x64/libagent.so becomes linux-x64/libagent.so, which LoadAgentCommand resolves
   * again below the service's runtime bin directory. RemoteException causes of the three attach
   * exception types are rethrown directly.
   */
  public static Properties loadAgentProperties(AttachableVm jvm, AgentKind agentKind, String agent, String options) throws IOException, AgentLoadException, AccessDeniedException, AttachException {
    try {
      String agentFile;
      if (agentKind == AgentKind.NATIVE) {
        File fixedFile = FileUtil.checkAndFixAgentLibName(new File(agent));
        agentFile = fixedFile.getParentFile().getName() + File.separator + fixedFile.getName();
      } else {
        agentFile = agent;
      }
      return ElevationClient.getInstance().runTask(new LoadAgentCommand(agentKind, agentFile, options, jvm));
    } catch (ElevationFailedException e) {
      throw new AgentLoadException("uac cancelled");
    } catch (CancelledException e) {
      throw new AgentLoadException("access denied to service");
    } catch (RemoteException e) {
      if (e.getCause() instanceof AccessDeniedException) {
        throw (AccessDeniedException) e.getCause();
      } else if (e.getCause() instanceof AgentLoadException) {
        throw (AgentLoadException) e.getCause();
      } else if (e.getCause() instanceof AttachException) {
        throw (AttachException) e.getCause();
      } else {
        throw e;
      }
    }
  }

  /**
   * The service may write the dump to another file when it cannot write fileName; moveRecording
   * then copies that file to fileName.
   */
  public static void dumpHeap(AttachableVm jvm, String fileName, boolean allObjects) throws IOException, AttachException {
    String fileUsed = runRemote(new DumpHprofCommand(fileName, allObjects, jvm));
    moveRecording(fileName, fileUsed);
  }

  private static void moveRecording(String target, String fileUsed) throws IOException, AttachException {
    // A null fileUsed means the dump went straight to the target, so nothing is copied.
    if (fileUsed != null) {
      runRemote(new CopyFileCommand(fileUsed, target, true));
    }
  }

  public static String getLocalConnectorAddress(AttachableVm jvm) throws IOException, AttachException {
    return runRemote(new LoadJcmdManagementCommand(jvm));
  }

  public static boolean isUnlockSupported(AttachableVm jvm) throws IOException, AttachException {
    return runRemote(new CheckFlagCommand(jvm));
  }

  public static void stopRecordingToFile(Attachable attachable, String fileName) throws IOException, AttachException {
    String fileDumped = runRemote(new DumpFileCommand(attachable, fileName));
    checkJfrResult(fileName, fileDumped);
  }

  private static void checkJfrResult(String fileName, String fileDumped) throws IOException, AttachException {
    // An empty string is what DumpJfrCommand and DumpFileCommand return from fallbackResult, so it
    // is taken as a failed dump rather than a file name.
    if ("".equals(fileDumped)) {
      throw new IOException("JFR dump not successful");
    }
    moveRecording(fileName, fileDumped);
  }

  public static RecordingInfo getRecordingInfo(AttachableVm jvm) throws IOException, AttachException, JfrException {
    try {
      RecordingInfo recordingInfo = runRemote(new GetJfrInfoCommand(jvm));
      // GetJfrInfoCommand's fallbackResult is null, so a null result is reported as an
      // IOException.
      if (recordingInfo == null) {
        throw new IOException("JFR recording info not available");
      }
      return recordingInfo;
    }
    catch (RemoteException e) {
      // JfrException must be unwrapped here because runRemote only unwraps IOException and
      // AttachException causes.
      if (e.getCause() instanceof JfrException) {
        throw (JfrException) e.getCause();
      }
      else {
        throw e;
      }
    }
  }

  public static int runCommand(AttachableVm jvm, boolean imode, DumpRequest statRequest) throws IOException, AttachException, JfrException {
    try {
      Integer statResult = runRemote(new GetIntCommand(jvm, imode, statRequest));
      // A null result becomes 0, the same value GetIntCommand uses as its fallback.
      return statResult == null ? 0 : statResult;
    }
    catch (RemoteException e) {
      if (e.getCause() instanceof JfrException) {
        throw (JfrException) e.getCause();
      }
      else {
        throw e;
      }
    }
  }

  public static void dumpRecording(AttachableVm jvm, String fileName, int timeoutInSeconds) throws IOException, AttachException, JfrException {
    String result = runRemote(new DumpJfrCommand(jvm, fileName, timeoutInSeconds));
    checkJfrResult(fileName, result);
  }

  /**
   * Converts elevation failures to IOException and rethrows an IOException or AttachException
   * carried as the RemoteException cause with its own type; other RemoteExceptions pass through
   * unchanged, which the signature allows because RemoteException is an IOException.
   */
  private static <T> T runRemote(RemoteTask<T> task) throws IOException, AttachException {
    try {
      return ElevationClient.getInstance().runTask(task);
    } catch (ElevationFailedException e) {
      throw new IOException("uac cancelled");
    } catch (CancelledException e) {
      throw new IOException("access denied to service");
    } catch (RemoteException e) {
      if (e.getCause() instanceof IOException) {
        throw (IOException) e.getCause();
      } else if (e.getCause() instanceof AttachException) {
        throw (AttachException) e.getCause();
      } else {
        throw e;
      }
    }
  }

  private static void mergeJvms(final List<AttachableVm> result, List<Attachable> addend) {
    // The index is built once from result and kept in step by shouldAdd, so duplicate PIDs within
    // addend are handled too.
    Map<Integer, Attachable> byPid = indexByPid(result);
    for (final Attachable attachable : addend) {
      if (attachable instanceof AttachableVm) {
        if (shouldAdd(result, byPid, attachable)) {
          result.add((AttachableVm) attachable);
        }
      }
    }
  }

  private static void mergeVms(final List<Attachable> result, List<Attachable> addend) {
    Map<Integer, Attachable> byPid = indexByPid(result);
    for (final Attachable attachable : addend) {
      if (shouldAdd(result, byPid, attachable)) {
        result.add(attachable);
      }
    }
  }

  /**
   * Adds when the PID is new, or replaces the listed entry when it is not an AttachableVm or still
   * needs HotSpot info, removing the old object from result by identity. Example: result holds a
   * non-AttachableVm entry for PID 42 and the service returns one for PID 42, so the old entry is
   * removed and true is returned; an existing AttachableVm that needs no HotSpot info is kept and
   * the new one is dropped.
   */
  private static boolean shouldAdd(List<? extends Attachable> result, Map<Integer, Attachable> byPid, Attachable attachable) {
    Attachable existingVm = byPid.get(attachable.getPid());
    boolean replace = existingVm != null &&
      (!(existingVm instanceof AttachableVm) || ((AttachableVm)existingVm).needsHotspotInfo());
    if (existingVm == null || replace) {
      byPid.put(attachable.getPid(), attachable);
      if (replace) {
        for (Iterator<? extends Attachable> iterator = result.iterator(); iterator.hasNext();) {
          Attachable vm = iterator.next();
          if (vm == existingVm) {
            iterator.remove();
            break;
          }
        }
      }
      return true;
    }
    return false;
  }

  private static Map<Integer, Attachable> indexByPid(List<? extends Attachable> result) {
    Map<Integer,Attachable> map = new HashMap<Integer, Attachable>();
    for (Attachable attachable : result) {
      map.put(attachable.getPid(), attachable);
    }
    return map;
  }

  private interface StringConsumer {
    /**
     * Receives the path to write to; anything it throws is passed on by consumeWritablePath.
     */
    void consume(String fileName) throws Throwable;
  }

  /**
   * Returns null when targetPath itself was used; otherwise the consumer writes next to a fresh
   * temp file and that path is returned for the caller to copy. Example: /data/a.hprof is not
   * writable and the temp file is /tmp/jphra123.tmp, so the dump goes to /tmp/jphra123.tmp.hprof.
   * Only the placeholder temp file is deleted afterwards, not the written sibling.
   */
  private static String consumeWritablePath(String targetPath, StringConsumer consumer) throws Throwable {
    if (isWritable(targetPath)) {
      consumer.consume(targetPath);
      return null;
    } else {
      File temp = File.createTempFile("jphra", ".tmp");
      try {
        String sibling = temp.getAbsolutePath() + targetPath.substring(targetPath.lastIndexOf('.'));
        HelperService.log("Service cannot write to " + targetPath + ", using " + sibling + " instead");
        consumer.consume(sibling);
        return sibling;
      } finally {
        temp.delete();
      }
    }
  }

  /**
   * Probes by opening the file for reading and writing, which creates it when missing; a file
   * created that way is deleted again, while an existing file is kept.
   */
  private static boolean isWritable(String targetPath) {
    File file = new File(targetPath);
    boolean existed = file.exists();
    try (RandomAccessFile test = new RandomAccessFile(file, "rw")) {
        return true;
    } catch (Exception ex) {
        return false;
    }
    finally {
        if (!existed) {
          file.delete();
        }
    }
  }

  private interface ThrowingSupplier<T> {
    T run() throws Throwable;
  }

  /**
   * The fallback calls the same supplier again after the helper tool has been switched, so the
   * retry repeats the whole operation.
   */
  private static <T> T runWithFallback(Attachable attachable, ThrowingSupplier<T> supplier) throws Throwable {
    return runWithFallbackAction(attachable, supplier, file -> supplier.run());
  }

  private interface FileAction<T> {
    T run(File file) throws Throwable;
  }

  /**
   * Only AgentLoadException and AttachException lead to a retry, and only for an AttachableVm with
   * a temp dir when HelperInstaller reports an install dir; the helper tool is set to
   * bin\helper\jphelper.exe there before fallbackAction runs with that dir. Every other case
   * rethrows the original exception, and a failure in the retry propagates as it is.
   */
  private static <T> T runWithFallbackAction(Attachable attachable, ThrowingSupplier<T> supplier, FileAction<T> fallbackAction) throws Throwable {
    try {
      return supplier.run();
    }
    catch (AgentLoadException | AttachException e) {
      if (attachable instanceof AttachableVm) {
        AttachableVm attachableVm = (AttachableVm) attachable;
        if (attachableVm.hasTempDir()) {
          File installDir = HelperInstaller.getInstallDirIfNeeded();
          if (installDir != null) {
            HelperService.log("Command from " + HelperInstaller.BASE_DIR + " failed, trying to run from " + installDir.getAbsolutePath());
            attachableVm.setHelperTool(new File(installDir, "bin\\helper\\jphelper.exe"));
            return fallbackAction.run(installDir);
          }
        }
      }
      throw e;
    }
  }

  /**
   * Service-side task that gathers attach sources and profiled VMs from the provider's temp dirs,
   * the optional extra dir and the default (null) directory.
   */
  private static class GetVmsCommand implements RemoteTask<List<Attachable>> {
    private String additionalTempDir;

    /**
     * Creates a new <code>GetVMsCommand</code> instance.
     *
     * @param tempDir the custom temp dir to use (may be <code>null</code>)
     */
    public GetVmsCommand(String tempDir) {
      additionalTempDir = tempDir;
    }

    @Override
    public List<Attachable> fallbackResult() {
      return fallbackVms();
    }

    public List<Attachable> fallbackVms() {
      return Collections.emptyList();
    }

    @Override
    public List<Attachable> execute() {
      return listVmsAcrossTempDirs();
    }

    public List<Attachable> listVmsAcrossTempDirs() {
      Set<String> directories = new HashSet<String>(TempDirProvider.getInstance().getTempDirs());
      if (additionalTempDir != null) {
        directories.add(additionalTempDir);
      }
      // Adds null as an entry of its own so each listing call is also made without a directory.
      directories.add(null);
      final List<Attachable> result = new ArrayList<Attachable>();
      Map<Integer, String> pidToDir = new HashMap<Integer, String>();
      try {
        List<AttachSource> scheduledForDeletion = new ArrayList<AttachSource>();
        for (String directory : directories) {
          HelperService.log("Using temp dir: " + directory);
          List<AttachSource> attachSources = ProviderRegistry.listSources(directory, ProviderRegistry.SessionFilter.CURRENT_SESSION_ONLY);
          HelperService.log("Got descriptors: " + attachSources);
          for (AttachSource source : attachSources) {
            // The first directory reporting a PID is kept for it; null is stored as an empty
            // string and mapped back to null when the VM is created.
            if (!pidToDir.containsKey(source.getPid())) {
              pidToDir.put(source.getPid(), directory == null ? "" : directory);
              scheduledForDeletion.add(source);
            }
          }
        }
        // All newly found sources are handed to AttachRegistry in one call before the VMs are
        // built from them.
        AttachRegistry.register(scheduledForDeletion);
        for (AttachSource source : scheduledForDeletion) {
          String dir = pidToDir.get(source.getPid());
          if ("".equals(dir)) {
            dir = null;
          }
          result.add(AttachableVm.create(source, dir));
        }
        for (String directory : directories) {
          HelperService.log("Using temp dir for profiled VMs: " + directory);
          List<ProfiledVm> jvms = ProfiledVmFinder.findVms(directory, false);
          for (ProfiledVm profiledVm : jvms) {
            // Profiled VMs are added only for PIDs not already found as attach sources.
            if (!pidToDir.containsKey(profiledVm.getPid())) {
              result.add(profiledVm);
            }
          }
        }
      }
      catch (Exception e) {
        // Any failure is logged and the VMs collected so far are returned.
        HelperService.logThrowable(e);
      }
      return result;
    }

    @Override
    public String toString() {
      return "GetVMsCommand{" +
          "additionalTempDir='" + additionalTempDir + '\'' +
          '}';
    }
  }

  private static class LoadAgentCommand implements RemoteTask<Properties> {
    private AgentKind agentType;
    private String agent;
    private String options;
    private AttachableVm jvm;

    /**
     * Creates a new <code>LoadAgentCommand</code> instance.
     *
     * @param agentType the agent type
     * @param agent     the agent file
     * @param options   agent options
     * @param jvm       VM to attach to
     */
    public LoadAgentCommand(AgentKind agentType, String agent, String options, AttachableVm jvm) {
      this.agentType = agentType;
      this.agent = agent;
      this.options = options;
      this.jvm = jvm;
    }

    @Override
    public Properties fallbackResult() {
      return emptyProperties();
    }

    public Properties emptyProperties() {
      return new Properties();
    }

    @Override
    public Properties execute() throws Throwable {
      return loadAgentProperties();
    }

    public Properties loadAgentProperties() throws Throwable {
      String effectiveAgent;
      if (agentType == AgentKind.NATIVE) {
        // A relative native agent name is resolved below the runtime dir's ../bin in the service
        // and passed through checkAndFixAgentLibName; absolute paths and other agent kinds are
        // used unchanged.
        if (!new File(agent).isAbsolute()) {
          File restrictedTo = new File(ResourceHelper.getRuntimeDir(), "../bin");
          File validatedFile = FileUtil.checkAndFixAgentLibName(new File(restrictedTo, agent));
          effectiveAgent = validatedFile.getAbsolutePath();
        } else {
          effectiveAgent = agent;
        }
      } else {
        effectiveAgent = agent;
      }
      // The fallback resolves the relative agent name as received, below the helper install dir's
      // bin directory, instead of using effectiveAgent.
      return runWithFallbackAction(jvm, () -> jvm.loadAgentProperties(agentType, effectiveAgent, options), helperDir -> {
        File agentPath = new File(helperDir, "bin");
        File agentFile = new File(agentPath, agent);
        return jvm.loadAgentProperties(agentType, FileUtil.checkAndFixAgentLibName(agentFile).getAbsolutePath(), options);
      });
    }

    @Override
    public String toString() {
      return "LoadAgentCommand{" +
          "agentType=" + agentType +
          ", agent='" + agent + '\'' +
          ", options='" + options + '\'' +
          ", jvm=" + jvm +
          '}';
    }
  }

  private static class GetJvmInfoCommand implements RemoteTask<VmProperties> {
    private AttachableVm jvm;

    /**
     * Creates a new <code>GetJVMInfoCommand</code> instance.
     *
     * @param jvm the JVM to query
     */
    public GetJvmInfoCommand(AttachableVm jvm) {
      this.jvm = jvm;
    }

    @Override
    public VmProperties fallbackResult() {
      return nullVmProperties();
    }

    public VmProperties nullVmProperties() {
      return null;
    }

    @Override
    public VmProperties execute() throws Throwable {
      return fetchVmProperties();
    }

    public VmProperties fetchVmProperties() throws Throwable {
      return jvm.fetchVmProperties();
    }
  }

  private static class DumpHprofCommand implements RemoteTask<String> {
    private String fileName;
    private boolean allObjects;
    private AttachableVm jvm;

    public DumpHprofCommand(String fileName, boolean allObjects, AttachableVm jvm) {
      this.fileName = fileName;
      this.allObjects = allObjects;
      this.jvm = jvm;
    }

    @Override
    public String fallbackResult() {
      return fallbackPath();
    }

    public String fallbackPath() {
      // A null path makes dumpHeap's moveRecording skip the copy.
      return null;
    }

    @Override
    public String execute() throws Throwable {
      return dumpHeap();
    }

    public String dumpHeap() throws Throwable {
      // The service writes to fileName if it can, otherwise to a temp sibling whose path is
      // returned; the whole write is retried from the helper install dir on an attach failure.
      return runWithFallback(jvm, () -> consumeWritablePath(fileName, fileToDump -> jvm.dumpHeap(fileToDump, allObjects)));
    }

    @Override
    public String toString() {
      return "DumpHprofCommand{" +
          "fileName='" + fileName + '\'' +
          ", allObjects=" + allObjects +
          ", jvm=" + jvm +
          '}';
    }
  }

  private static class LoadJcmdManagementCommand implements RemoteTask<String> {
    private AttachableVm jvm;

    /**
     * Creates a new <code>LoadJCMDManagementCommand</code> instance.
     *
     * @param jvm the VM
     */
    public LoadJcmdManagementCommand(AttachableVm jvm) {
      this.jvm = jvm;
    }

    @Override
    public String fallbackResult() {
      return fallbackString();
    }

    public String fallbackString() {
      return null;
    }

    @Override
    public String execute() throws Throwable {
      return getLocalConnectorAddress();
    }

    public String getLocalConnectorAddress() throws Throwable {
      return runWithFallback(jvm, () -> jvm.getLocalConnectorAddress());
    }

    @Override
    public String toString() {
      return "LoadJcmdManagementCommand{" +
          "jvm=" + jvm +
          '}';
    }
  }

  private static class GetIntCommand implements RemoteTask<Integer> {
    private AttachableVm jvm;
    private boolean imode;
    private final DumpRequest statRequest;

    /**
     * Creates a new <code>GetIntCommand</code> instance.
     *
     * @param jvm     VM object in which the command is run
     * @param imode   mode flag passed on to the VM
     * @param request request
     */
    public GetIntCommand(AttachableVm jvm, boolean imode, DumpRequest request) {
      this.jvm = jvm;
      this.imode = imode;
      this.statRequest = request;
    }

    @Override
    public Integer fallbackResult() {
      return fallbackRunResult();
    }

    public Integer fallbackRunResult() {
      return 0;
    }

    @Override
    public Integer execute() throws Throwable {
      return runCommandInVm();
    }

    public Integer runCommandInVm() throws Throwable {
      return runWithFallback(jvm, () -> jvm.runCommand(imode, statRequest));
    }
  }

  private static class DumpJfrCommand implements RemoteTask<String> {
    private static final String EMPTY = "";
    private final AttachableVm vm;
    private final String path;
    private final int timeoutInSeconds;

    public DumpJfrCommand(AttachableVm vm, String path, int timeoutInSeconds) {
      this.vm = vm;
      this.path = path;
      this.timeoutInSeconds = timeoutInSeconds;
    }

    @Override
    public String fallbackResult() {
      return fallbackRecording();
    }

    public String fallbackRecording() {
      return EMPTY;
    }

    @Override
    public String execute() throws Throwable {
      return dumpRecording();
    }

    public String dumpRecording() throws Throwable {
      // Returns the written temp path, or null when the target was used directly; checkJfrResult
      // tells both apart from the empty fallback string.
      return runWithFallback(vm, () -> consumeWritablePath(path, targetPath -> vm.dumpRecording(targetPath, timeoutInSeconds)));
    }
  }

  private static class CheckFlagCommand implements RemoteTask<Boolean> {
    private AttachableVm jvm;

    public CheckFlagCommand(AttachableVm jvm) {
      this.jvm = jvm;
    }

    @Override
    public Boolean fallbackResult() {
      return fallbackBoolean();
    }

    public Boolean fallbackBoolean() {
      return false;
    }

    @Override
    public Boolean execute() throws Throwable {
      return isUnlockSupported();
    }

    public Boolean isUnlockSupported() throws Throwable {
      return runWithFallback(jvm, () -> jvm.isUnlockSupported());
    }
  }

  private static class DumpFileCommand implements RemoteTask<String> {
    private Attachable attachable;
    private final String path;

    public DumpFileCommand(Attachable attachable, String path) {
      this.attachable = attachable;
      this.path = path;
    }

    @Override
    public String fallbackResult() {
      return fallbackPath();
    }

    public String fallbackPath() {
      return "";
    }

    @Override
    public String execute() throws Throwable {
      return stopRecording();
    }

    public String stopRecording() throws Throwable {
      // Takes any Attachable; runWithFallback retries only when it is an AttachableVm.
      return runWithFallback(attachable, () -> consumeWritablePath(path, targetFile -> attachable.stopRecording(targetFile)));
    }
  }

  private static class GetJfrInfoCommand implements RemoteTask<RecordingInfo> {
    private final AttachableVm vm;

    public GetJfrInfoCommand(AttachableVm vm) {
      this.vm = vm;
    }

    @Override
    public RecordingInfo fallbackResult() {
      return nullRecordingInfo();
    }

    public RecordingInfo nullRecordingInfo() {
      return null;
    }

    @Override
    public RecordingInfo execute() throws Throwable {
      return getRecordingInfo();
    }

    public RecordingInfo getRecordingInfo() throws Throwable {
      // Retried like the other commands; a null from the VM reaches the null check in the outer
      // getRecordingInfo.
      return runWithFallback(vm, vm::getRecordingInfo);
    }
  }
}
