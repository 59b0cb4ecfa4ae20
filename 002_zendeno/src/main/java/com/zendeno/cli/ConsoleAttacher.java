/*
 * Base for interactive console tools that pick a local JVM to attach to. selectJvm lists JVMs from
 * all sessions, keeping one entry per process id. On Windows it can also add service JVMs through
 * an elevated helper. It filters the list by profiled state and an optional pid, then exits,
 * connects to the single match or asks the user to choose one. Messages go to the console prompt,
 * and exits go through CliApplication.exit. findOwnerUser reads the hsperfdata temp directories to
 * find which user owns a process, so the tool can suggest re-running under sudo.
 */
package com.zendeno.cli;

import com.welneria.framework.listener.TextUtils;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.AgentJar;
import com.zendeno.attach.AttachMessages;
import com.zendeno.attach.AttachFailedException;
import com.zendeno.attach.AttachableInfo;
import com.zendeno.attach.AttachableVm;
import com.zendeno.attach.VmDescriptor;
import com.zendeno.attach.VmProvider;
import com.zendeno.attach.ProgressReporter;
import com.zendeno.attach.hotspot.AttachAccessDeniedException;
import com.zendeno.attach.hotspot.HotspotDescriptor;
import com.zendeno.attach.hotspot.HsperfdataProvider;
import com.exe4j.runtime.WinLauncher;
import com.zendeno.attach.support.ElevatedAttach;
import com.zendeno.cli.console.CliException;
import com.zendeno.cli.console.ConsolePrompt;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.frontend.elevation.NoElevationException;
import com.zendeno.platform.NativeLibraryLoader;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ConsoleAttacher
   extends CliApplication
   implements ProgressReporter {

   /**
    * Read once when the class loads from the system property zendeno.debugAttach, and gates all
    * stderr debug output.
    */
   public static final boolean DEBUG_ATTACH = Boolean.getBoolean("zendeno.debugAttach");
   protected ConsolePrompt console = ConsolePrompt.getInstance();

   @Override
   protected boolean isInteractive() {
      return true;
   }

   @Override
   public void report(String string) {
      console.println(string);
   }

   protected final AttachableVm selectJvm(JvmFilter jvmFilter, Integer requestedPidOrNull)
      throws CliException {
      List<AttachableVm> unintegratedJvms = listJvms(VmProvider.SessionScope.ALL_SESSIONS);
      // The list is sorted by pid so the choices appear in pid order. Each index then maps
      // straight into knownCandidateJvms.
      unintegratedJvms.sort(Comparator.comparingInt(AttachableVm::getId));
      // The service question is asked only when no pid was given, on Windows, and when RMI classes
      // can be loaded. The default answer is no.
      if (requestedPidOrNull == null && PlatformDetector.isWindows()
         && isRmiAvailable() && console.askYesNo(AttachMessages.getString("search.for.jvms.as.service.console"), false)) {
         try {
            // If no elevation is available, the normal list is kept without any message. Access or
            // I/O failures only print a note.
            ElevatedAttach.addServiceJvms(unintegratedJvms);
         } catch (NoElevationException ignored) {
         } catch (AccessDeniedException adminException) {
            console.println(AttachMessages.getString("service.helper.admin.error.console"));
         } catch (IOException ioException) {
            console.println(AttachMessages.getString("service.helper.error.console"));
            if (DEBUG_ATTACH) {
               debugLog("Exception: ");
               ioException.printStackTrace(System.err);
            }
         }
      }

      // These lists are kept in parallel. The name at index i belongs to the JVM at index i, so an
      // index returned by choose selects the matching VM.
      List<AttachableVm> knownCandidateJvms = new ArrayList<>();
      List<String> knownCandidateNames = new ArrayList<>();

      for (AttachableVm candidateJvmX : unintegratedJvms) {
         addCandidate(candidateJvmX, jvmFilter, requestedPidOrNull, knownCandidateJvms, knownCandidateNames);
      }
      // Linux fallback for a requested pid that did not appear in the listing: its hsperfdata
      // entry is looked up directly. A FileNotFoundException is ignored and leads to the "not
      // found" message below.
      if (knownCandidateNames.isEmpty() && requestedPidOrNull != null && AgentEnvironment.isLinux()) {
         try {
            HotspotDescriptor process = HsperfdataProvider.INSTANCE.findByPid(requestedPidOrNull);
            if (process != null) {
               AttachableInfo target = AttachableVm.create(process);
               // create can return an AttachableInfo that is not an AttachableVm. Only attachable
               // ones become candidates.
               if (target instanceof AttachableVm) {
                  addCandidate((AttachableVm) target, jvmFilter, requestedPidOrNull, knownCandidateJvms, knownCandidateNames);
               }
            }
         } catch (AttachAccessDeniedException accessDeniedException) {
            console.println("Access was denied for process with id " + requestedPidOrNull + ".");
         } catch (FileNotFoundException ignored) {
         } catch (IOException ioException) {
            console.println(ioException.getMessage());
         } catch (AttachFailedException notSupportedException) {
            console.println("Attach is not supported for process with id " + requestedPidOrNull + ".");
         }
      }

      if (knownCandidateNames.isEmpty()) {
         if (requestedPidOrNull == null) {
            console.println(jvmFilter.getEmptyMessage());
         } else {
            console.println(AttachMessages.getString("no.jvm.0.found.as.same.user", requestedPidOrNull));
         }

         // On non-Windows systems the JVM may belong to another user, so the exact command is
         // shown again prefixed with sudo -u.
         if (!PlatformDetector.isWindows()) {
            console.newLine();
            console.println(AttachMessages.getString("jvm.running.as.different.user.restart.as"));
            console.println("    sudo -u [user] " + getCommandLine());
         }

         // exit ends the process through System.exit. The return is only there to satisfy the
         // compiler.
         exitWithError();
         return null;
      } else if (knownCandidateNames.size() == 1) {
         console.println(AttachMessages.getString("connecting.to.0.console", knownCandidateNames.get(0)));
         return knownCandidateJvms.get(0).refreshAgent();
      } else {
         int selectedIndex =
            console.choose(AttachMessages.getString("select.jvm.console"), knownCandidateNames.toArray(new String[0]), null, -1,
               true, true);
         // -1 means the user picked nothing, and the tool exits with status 1.
         if (selectedIndex == -1) {
            console.println(AttachMessages.getString("no.jvm.selected.console"));
            exitWithError();
         }

         return knownCandidateJvms.get(selectedIndex).refreshAgent();
      }
   }

   /**
    * Adds the VM and its display name, wrapped at 70 columns, to the two parallel lists in the
    * same step.
    */
   private void addCandidate(AttachableVm candidateX, JvmFilter jvmFilterX, Integer pidXOrNull,
                             List<AttachableVm> knownCandidateJvms, List<String> knownCandidateNames) {
      if (matchesFilter(candidateX, jvmFilterX, pidXOrNull)) {
         knownCandidateJvms.add(candidateX);
         knownCandidateNames.add(TextUtils.wrapText(candidateX.getDisplayName(), 70, ""));
      }

   }

   /**
    * Without a pid, the filter must match and the VM must not be marked filtered out. With a pid,
    * isFilteredOut is ignored. A pid that matches but fails the filter ends the process: for
    * example, PROFILED with pid 1234 naming an unprofiled JVM prints the "not profiled" message
    * and exits with status 1.
    */
   private boolean matchesFilter(AttachableVm sessionX, JvmFilter filterX, Integer pidXOrNull) {
      if (pidXOrNull == null) {
         return filterX.matches(sessionX) && !sessionX.isFilteredOut();
      } else if (sessionX.getId() != pidXOrNull) {
         return false;
      } else if (filterX.matches(sessionX)) {
         return true;
      } else {
         console.println(filterX.formatPidMessage(pidXOrNull));
         exitWithError();
         return false;
      }
   }

   /**
    * Keeps only entries that are AttachableVm instances. listAllJvms below keeps every
    * AttachableInfo.
    */
   protected List<AttachableVm> listJvms(VmProvider.SessionScope profiledFilter) {
      ArrayList<AttachableVm> list = new ArrayList<>();
      collectJvms(list, AttachableVm.class, profiledFilter);
      return list;
   }

   protected List<AttachableInfo> listAllJvms(VmProvider.SessionScope profiledFilter) {
      ArrayList<AttachableInfo> list = new ArrayList<>();
      collectJvms(list, AttachableInfo.class, profiledFilter);
      return list;
   }

   /**
    * Wraps each descriptor with AttachableVm.create and keeps those of the requested class. The
    * processed set means only the first entry seen for a pid is kept.
    */
   protected <T extends AttachableInfo> void collectJvms(List<T> list, Class<T> clazz, VmProvider.SessionScope filterX) {
      List<VmDescriptor> connectionDescriptions = VmProvider.listAllVms(filterX);
      Set<Integer> processed = new HashSet<>();
      for (VmDescriptor info : connectionDescriptions) {
         if (DEBUG_ATTACH) {
            debugLog("Checking " + info.getVmId() + " " + info.getDisplayName());
         }

         AttachableInfo genericJvm = AttachableVm.create(info);
         if (clazz.isInstance(genericJvm)) {
            addUniqueJvm(list, processed, clazz.cast(genericJvm));
         }
      }
   }

   /**
    * Entries are kept in the order VmProvider.listAllVms returns them. A later entry with an
    * already seen pid is dropped.
    */
   private <T extends AttachableInfo> void addUniqueJvm(List<T> list, Set<Integer> previousPids, T jvm) {
      if (DEBUG_ATTACH) {
         logJvmDetails(jvm);
      }

      int pid = jvm.getId();
      if (previousPids.contains(pid)) {
         if (DEBUG_ATTACH) {
            debugLog("Skip " + pid + " because it was already processed");
         }
      } else {
         previousPids.add(pid);
         list.add(jvm);
      }
   }

   /**
    * Static, so code without an instance can log. It prints nothing unless DEBUG_ATTACH is set.
    */
   public static void debugLog(String message) {
      if (DEBUG_ATTACH) {
         System.err.println("DEBUG> " + message);
      }

   }

   private void logJvmDetails(AttachableInfo jvm) {
      debugLog("Profiled: " + jvm.isProfiled());
      debugLog("Offline: " + jvm.isOffline());
      debugLog("Connected: " + jvm.isConnectedToGui());
      debugLog("Port: " + jvm.getProfilingPort());
   }

   /**
    * Prints a sudo hint only when the VM's owner was found and differs from the current USER.
    */
   protected void reportDifferentUser(AttachableVm session) {
      if (session != null) {
         String owner = findOwnerUser(session.getId());
         if (owner != null) {
            console.println(AttachMessages.getString("jvm.running.with.different.user.console"));
            console.println(AttachMessages.getString("run.tool.with.console"));
            console.println("    sudo -u " + owner + " " + getCommandLine());
         }

      }
   }

   /**
    * Runs only on systems other than Windows and macOS, and not when running as a service. It
    * returns the user part of the first hsperfdata_ directory holding the pid. For example, pid
    * 4321 found in hsperfdata_svc gives "svc", or null when USER is also svc. It returns null when
    * nothing matches or the temp directory cannot be listed.
    */
   public static String findOwnerUser(int pid) {
      if (!PlatformDetector.isWindows() && !PlatformDetector.isMacOs() && !WinLauncher.isService()) {
         // each hsperfdata_<user> directory holds one entry per process of that user
         File[] directories = HsperfdataProvider.getTempDir().listFiles();
         if (directories != null) {
            for (File directory : directories) {
               if (directory.isDirectory() && directory.getName().startsWith("hsperfdata_")
                  && containsPid(pid, directory)) {
                  String owner = directory.getName().substring("hsperfdata_".length());
                  if (owner.equals(System.getenv("USER"))) {
                     return null;
                  }

                  return owner;
               }
            }
         }
      }

      return null;
   }

   /**
    * Throwable is caught, so linkage errors as well as ClassNotFoundException give false.
    */
   private static boolean isRmiAvailable() {
      try {
         Class.forName("java.rmi.RemoteException");
         return true;
      } catch (Throwable throwable) {
         return false;
      }
   }

   /**
    * Matches file names against the decimal pid string. A directory that cannot be listed returns
    * null and counts as not containing the pid.
    */
   private static boolean containsPid(int pid, File directory) {
      File[] files = directory.listFiles();
      if (files != null) {
         File[] children = files;

         for (File file : children) {
            if (file.getName().equals(String.valueOf(pid))) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Prints the stack trace to stderr and exits with status 1.
    */
   protected void handleError(Throwable t) {
      t.printStackTrace();
      exitWithError();
   }

   protected void exitNormally() {
      exit(0);
   }

   protected void exitWithError() {
      exit(1);
   }

   /**
    * A failure to initialize the agent jar is printed to stderr with its title and message instead
    * of being thrown. In that case loadMsvcr is skipped.
    */
   protected void cleanup() {
      try {
         AgentJar.initialize();
         NativeLibraryLoader.loadMsvcr();
      } catch (AgentJar.AlertException loadException) {
         printError(loadException.getTitle());
         printError(loadException.getMessage());
      }

   }

   /**
    * Used in the sudo hints, so it should return the command that starts this tool.
    */
   protected abstract String getCommandLine();

   /**
    * Each constant carries the message shown when no JVM matches. formatPidMessage is used when a
    * requested pid exists but fails the filter. ALL matches every VM, so its placeholder text is
    * never reached from matchesFilter.
    */
   public enum JvmFilter {
      PROFILED(AttachMessages.getString("no.profiled.jvms.console")) {
         @Override
         public String formatPidMessage(int pid) {
            return AttachMessages.getString("jvm.0.not.profiled.console", pid);
         }
      },
      UNPROFILED(AttachMessages.getString("no.unprofiled.jvms.console")) {
         @Override
         public String formatPidMessage(int pid) {
            return AttachMessages.getString("jvm.0.not.unprofiled", pid);
         }
      },
      ALL(AttachMessages.getString("no.jvms.console")) {
         @Override
         public String formatPidMessage(int pid) {
            return "<error>";
         }
      };

      private final String message;

      JvmFilter(String message) {
         this.message = message;
      }

      public abstract String formatPidMessage(int pid);

      public String getEmptyMessage() {
         return this.message;
      }

      public boolean matches(AttachableVm session) {
         boolean profiled = session.isProfiled();
         // && binds tighter than ||, so this reads as (PROFILED and profiled) or (UNPROFILED and
         // not profiled) or ALL.
         return this == PROFILED && profiled || this == UNPROFILED && !profiled || this == ALL;
      }
   }
}
