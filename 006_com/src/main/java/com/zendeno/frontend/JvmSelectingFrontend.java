/*
 * Base for console tools that pick a local JVM to attach to. selectJvm gathers attach targets from
 * the local attach API and, on Windows when the user agrees, from an elevated service helper,
 * keeps those that pass the profiling filter or match a given PID, then reports none, takes the
 * only one, or lets the user choose. Attach code's messages reach the console through accept, and
 * several paths end the process through exit().
 */
package com.zendeno.frontend;

import com.welneria.framework.platform.JavaVersion;
import com.welneria.framework.platform.StringUtils;
import com.install4j.api.Util;
import com.install4j.api.context.UserCanceledException;
import com.install4j.runtime.installer.helper.ConsoleImpl;
import com.zendeno.frontend.attach.ElevatedAttach;
import com.zendeno.frontend.attach.JvmAttachTarget;
import com.zendeno.frontend.attach.MessageListener;
import com.zendeno.frontend.elevation.AccessDeniedException;
import com.zendeno.frontend.elevation.NoElevationException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class JvmSelectingFrontend extends CommandLineApplication implements MessageListener{
  /**
   * Set the system property zendeno.debugAttach to print attach diagnostics.
   */
  protected static final boolean debugAttach = Boolean.getBoolean("zendeno.debugAttach");
  protected ConsoleImpl console;

  public JvmSelectingFrontend() {
    console = ConsoleImpl.getInstance();
  }

  @Override
  protected boolean requiresArguments() {
    return true;
  }

  @Override
  public void accept(String message) {
    console.println(message);
  }

   protected JvmAttachTarget selectJvm(ProfilingFilter profilingFilter, Integer pid) throws UserCanceledException {
    List jvms = listVirtualMachines();
    // The service question is asked only when no PID was given; missing elevation is ignored
    // silently, while access and I/O failures print a hint and selection continues with the local
    // JVMs.
    if (pid == null && Util.isAtLeastWindowsXP() && console.askYesNo("Do you want to search for JVMs running as service?", false)) {
      try {
        List elevatedJvms = ElevatedAttach.listJvms();
        jvms.addAll(elevatedJvms);
      } catch(NoElevationException e) {
        //ignore
      } catch (AccessDeniedException e) {
        console.println("Error connecting to service helper. You would have to run this tool as Administrator.");
      } catch (IOException e) {
        console.println("Error connecting to service helper");
        if (debugAttach){
          console.println("Exception: ");
          e.printStackTrace(System.out);
        }
      }
    }
    List profilableJvms = new ArrayList();
    List descriptions = new ArrayList();
    for (Iterator iterator = jvms.iterator(); iterator.hasNext();) {
      JvmAttachTarget jvmTarget = (JvmAttachTarget) iterator.next();
      if (matchesFilter(jvmTarget, profilingFilter, pid)) {
        profilableJvms.add(jvmTarget);
        // Descriptions are shortened in the middle to at most 70 characters and kept at the same
        // index as their target, so a chosen option index maps straight back into profilableJvms.
        descriptions.add(StringUtils.abbreviateMiddle(jvmTarget.getDescription(), 70));
      }
    }

    switch (descriptions.size()) {
      case 0: {
        if (pid == null)
          console.println("No " + profilingFilter.getPrefix() + "JVMs found.");
        else
          console.println("No JVM with PID " + pid + " found that is running as the same user.");
        // exit() ends the process, so the null return matters only if exit() returns.
        exit();
        return null;
      }
      case 1: {
        console.println("Connecting to " + descriptions.get(0) + " ...");
        return (JvmAttachTarget) profilableJvms.get(0);
      }
      default: {
        int index = console.askOption("Select a JVM:", (String[]) descriptions.toArray(new String[descriptions.size()]), null, -1, true, true);
        // An index of -1 is taken as no selection and ends the process.
        if (index == -1) {
          console.println("No JVM selected.");
          exit();
        }
        return (JvmAttachTarget) profilableJvms.get(index);
      }
    }
  }

  /**
   * Without a PID, a target matches when the filter accepts it and it is not marked as ignored.
   * With a PID, only the target whose PID string equals it can match; if that one fails the filter
   * the tool says so and exits instead of reaching the no-JVM message.
   */
  private boolean matchesFilter(JvmAttachTarget jvmAttachTarget, ProfilingFilter profilingFilter, Integer pid) {
    if (pid == null)
      return profilingFilter.matches(jvmAttachTarget) && !jvmAttachTarget.shouldIgnoreProcess();

    if (jvmAttachTarget.getPid().equals(pid.toString())){
      if (profilingFilter.matches(jvmAttachTarget))
        return true;
      console.println("The JVM with PID " + pid + " is not " + profilingFilter.getPrefix().trim() + ".");
      exit();
    }

    return false;
  }

  private List listVirtualMachines() {
    // Descriptors that cannot become attach targets are skipped, with the exception printed only
    // in debug mode; the result is a new ArrayList so selectJvm can append service JVMs to it.
    List virtualMachineDescriptors = VirtualMachine.list();
    List result = new ArrayList();
    for (Iterator iterator = virtualMachineDescriptors.iterator(); iterator.hasNext();) {
      VirtualMachineDescriptor virtualMachineDescriptor = (VirtualMachineDescriptor)iterator.next();
      if (debugAttach)
        console.println("Checking " + virtualMachineDescriptor.id() + " " + virtualMachineDescriptor.displayName());
      try {
        JvmAttachTarget jvmAttachTarget = JvmAttachTarget.forDescriptor(virtualMachineDescriptor);
        if (debugAttach) {
          console.println("Profiled: " + jvmAttachTarget.isLoaded());
          console.println("Offline: " + jvmAttachTarget.isOffline());
          console.println("Connected: " + jvmAttachTarget.isGuiConnected());
          console.println("Port: " + jvmAttachTarget.getPort());
        }
        result.add(jvmAttachTarget);
      } catch (IOException e) {
        if (debugAttach){
          console.println("Exception: ");
          e.printStackTrace(System.out);
        }
      }
    }
    return result;
  }

  protected void fail(Exception e){
    e.printStackTrace();
    System.exit(1);
  }

  protected void exit(){
    System.exit(0);
  }

  /**
   * An unsupported Java version ends the process with status 1 before any GUI initialization.
   */
  protected void start() {
    if (!JavaVersion.isSupported()) {
      console.println("This application can only be executed with Java 1.6 or higher.");
      System.exit(1);
    }

    FrontendApplication.initForGui();
  }

}
