/*
 * Catalog of every trigger action: each constant pairs a display name, an ActionFactory that
 * supplies the persisted name and the concrete action class, a category, a help text and the Java
 * versions it needs. The lookups scan values() in declaration order and return the first match or
 * null. fromName maps saved XML element names back to a type, while fromAction and fromClass match
 * on the exact class. createAction instantiates the factory's class reflectively, which is how
 * Trigger rebuilds the actions it reads from XML.
 */
package com.zendeno.trigger;

import com.zendeno.action.AddBookmarkAction;
import com.zendeno.action.HprofHeapdumpAction;
import com.zendeno.action.InvokeInterceptorAction;
import com.zendeno.action.OverrideThreadStatusAction;
import com.zendeno.action.PrintMessageAction;
import com.zendeno.action.PrintMethodInvocationAction;
import com.zendeno.action.RunInterceptorScriptAction;
import com.zendeno.action.RunScriptAction;
import com.zendeno.action.SaveSnapshotAction;
import com.zendeno.action.SleepAction;
import com.zendeno.action.StartCallTracerAction;
import com.zendeno.action.StartMonitorRecordingAction;
import com.zendeno.action.StartProbeRecordingAction;
import com.zendeno.action.StartProbeTrackingAction;
import com.zendeno.action.StartRecordingAction;
import com.zendeno.action.StopCallTracerAction;
import com.zendeno.action.StopMonitorRecordingAction;
import com.zendeno.action.StopProbeRecordingAction;
import com.zendeno.action.StopProbeTrackingAction;
import com.zendeno.action.StopRecordingAction;
import com.zendeno.action.TriggerHeapdumpAction;
import com.zendeno.action.TriggerThreadDumpAction;
import com.zendeno.action.WaitForFinishAction;

import java.io.File;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Declaration order is the order values() returns and the lookups scan, so if two factories shared
 * a name or a class the earlier constant would win.
 */
public enum ActionType {
   /**
    * Most constants use the four-argument constructor and so report an empty supported-version
    * set.
    */
   START_RECORDING("Start recording",
      StartRecordingAction.DESCRIPTOR,
      ActionCategory.RECORDING,
      "Starts recording of CPU, allocation, thread or VM telemetry data. " +
      "When profiling offline, no profiling data is being recorded at the beginning. "
      + "If you want to save such data to a snapshot, you have to add this action some time before the snapshot is saved."),

   STOP_RECORDING("Stop recording",
      StopRecordingAction.DESCRIPTOR,
      ActionCategory.RECORDING,
      "Stops recording of CPU, allocation, thread or VM telemetry data. This action is usually paired with a \"Start recording\" action. "
      + "If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between."),

   START_CALL_TRACER("Start call tracer",
      StartCallTracerAction.descriptor,
      ActionCategory.RECORDING,
      "Starts recording data for the \"Call tracer\" view. The recorded data will only be available after a \"Stop call tracer\" action is executed."
      + "If the ZendeNo GUI is attached, all previously recorded call traces will be deleted without warning."),

   STOP_CALL_TRACER("Stop call tracer",
      StopCallTracerAction.DESCRIPTOR,
      ActionCategory.RECORDING,
      "Stops recording data for the \"Call tracer\" view. This action must be paired with a \"Start recording\" action. "
      + "If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between."),

   START_MONITOR_RECORDING("Start monitor recording",
      StartMonitorRecordingAction.DESCRIPTOR,
      ActionCategory.RECORDING,
      "Starts recording data for the \"Locking history graph\" and the \"Monitor history\" view. "
      + "This action is usually paired with a \"Stop monitor recording\" action. "
      + "If you want to save such data to a snapshot, you have to add this action some time before the snapshot is saved."),

   STOP_MONITOR_RECORDING("Stop monitor recording",
      StopMonitorRecordingAction.DESCRIPTOR,
      ActionCategory.RECORDING,
      "Stops recording monitor data. This action is usually paired with a \"Start monitor recording\" action. "
      + "If both of these actions are added to the same trigger, make sure there is a \"Wait for the event to finish\" or a \"Sleep\" action in between."),

   TRIGGER_HEAPDUMP("Trigger heap dump",
      TriggerHeapdumpAction.DESCRIPTOR,
      ActionCategory.RECORDING,
      "Triggers a heap dump for the heap walker. If you profile offline and want to use the heap walker in a saved snapshot, you have to execute this action at some point, otherwise the heap walker will not be available."
      + " If the ZendeNo GUI is attached, the previously displayed heap dump will be deleted without warning."),

   TRIGGER_THREAD_DUMP("Trigger thread dump",
      TriggerThreadDumpAction.DESCRIPTOR,
      ActionCategory.RECORDING,
      "Triggers a dump of all current stack traces and displays it in the \"Thread dumps\" view. All threads that can be displayed in the thread history view are included."),

   START_PROBE_RECORDING("Start probe recording",
      StartProbeRecordingAction.DESCRIPTOR,
      ActionCategory.PROBES,
      "Start probe recording for a specific probe. Probes that do not have the \"record at startup\" option selected in the session settings can be started this way."),

   STOP_PROBE_RECORDING("Stop probe recording",
      StopProbeRecordingAction.DESCRIPTOR,
      ActionCategory.PROBES,
      "Stop probe recording for a specific probe. If probe recording should only be done for a specific use case, you can use this action to switch off recording."),

   START_PROBE_TRACKING("Start probe tracking",
      StartProbeTrackingAction.DESCRIPTOR,
      ActionCategory.PROBES,
      "Start probe tracking for a particular element. The recorded data will be shown in the \"tracker\" view of the \"JEE and probes\" section."),

   STOP_PROBE_TRACKING("Stop probe tracking",
      StopProbeTrackingAction.DESCRIPTOR,
      ActionCategory.PROBES,
      "Stop probe tracking for a particular element. This only has an effect if you have executed the \"Start probe tracking\" action first."),

   SAVE_SNAPSHOT("Save snapshot",
      SaveSnapshotAction.descriptor,
      ActionCategory.SAVING,
      "Saves a snapshot of all recorded profiling data to disk. Since this action pauses the profiled application for its duration and consumes a lot of disk space, it should be executed infrequently."),

   /**
    * The only constant with a version set, listing JAVA6; every other constant goes through the
    * four-argument constructor with an empty set.
    */
   HPROF_HEAPDUMP("Create an HPROF heap dump",
      HprofHeapdumpAction.DESCRIPTOR,
      EnumSet.of(JavaVersion.JAVA6),
      ActionCategory.SAVING,
      "Saves a snapshot of the heap to disk in the format or an HPROF heap dump. This action is much less expensive than a combination of \"Trigger heap dump\" and \"Save snapshot\" actions."),

   /**
    * Listed in both ActionSets.ALL_ACTIONS and ActionSets.WAIT_ONLY.
    */
   WAIT_FOR_FINISH("Wait for the event to finish",
      WaitForFinishAction.DESCRIPTOR,
      ActionCategory.EXECUTION,
      "Wait for the trigger event to finish and execute subsequent actions at that point. "
      + "For example, the actions of a method trigger are executed when the method is invoked. "
      + "By adding this action you can execute subsequent actions after the method returns."),

   OVERRIDE_THREAD_STATUS("Override thread status for current method",
      OverrideThreadStatusAction.DESCRIPTOR,
      ActionCategory.METHOD_RELATED,
      "Forces a particular thread status for a method. "
      + "Sometimes, you have external knowledge about the thread status that does not match with the measurements of ZendeNo. "
      + "For example, a particular method from a third-party library might be classified as Net I/O, "
      + "but ZendeNo does not know that."),

   PRINT_METHOD_INVOCATION("Print method invocation",
      PrintMethodInvocationAction.DESCRIPTOR,
      ActionCategory.METHOD_RELATED,
      "Prints details about the method that triggered the event. "
      + "All messages will be printed to the destination configured on the \"Output\" tab of the trigger settings."),

   /**
    * Its description embeds <br><br> line breaks, as does RUN_INTERCEPTOR_SCRIPT's, unlike the
    * plain-text descriptions of the other constants.
    */
   RUN_SCRIPT("Run script",
      RunScriptAction.descriptor,
      ActionCategory.GENERAL,
      "Run an arbitrary code snippet that you can enter in the ZendeNo GUI."
      + "<br><br>If you want to access method parameters, please use the \"Run interceptor script\" action instead."),

   RUN_INTERCEPTOR_SCRIPT("Run interceptor script",
      RunInterceptorScriptAction.descriptor,
      ActionCategory.METHOD_RELATED,
      "Run a code snippet when the method that triggered the event is invoked. "
      + "There are three separate scripts that are executed when the method is entered, exited normally and exited via an exception."
      + "<br><br>Note that the signatures of all methods configured in the trigger must be the same, only the method and class names can be different."),

   /**
    * The sample path is joined with File.separator when the enum class initializes, giving
    * api/samples/interceptor on Unix-like systems and api\samples\interceptor on Windows.
    */
   INVOKE_INTERCEPTOR("Invoke pre-compiled interceptor",
      InvokeInterceptorAction.DESCRIPTOR,
      ActionCategory.METHOD_RELATED,
      "Invokes an interceptor developed with the ZendeNo API. "
      + "An interceptor is a class derived from com.zendeno.api.agent.interceptor.Interceptor. "
      + "The getInterceptionMethods() method of the interceptor will be ignored if the interceptor is invoked in this way. "
      + "Please see the api" + File.separator + "samples" + File.separator + "interceptor directory for an example of an interceptor."),

   ADD_BOOKMARK("Add bookmark",
      AddBookmarkAction.DESCRIPTOR,
      ActionCategory.GENERAL,
      "Adds a named bookmark to the time-resolved views in ZendeNo."),

   SLEEP("Sleep",
      SleepAction.descriptor,
      ActionCategory.EXECUTION,
      "Sleeps some time before the subsequent actions will be executed. "
      + "For example, to record one minute of CPU data when a certain CPU usage threshold is crossed, "
      + "you would add a \"Start recording\" action, a \"Sleep action\" with a one minute sleep time and a \"Stop Recording\" action."),

   PRINT_MESSAGE("Print message",
      PrintMessageAction.DESCRIPTOR,
      ActionCategory.GENERAL,
      "Print an arbitrary message. All messages will be printed to the destination configured on the \"Output\" tab of the trigger settings.");

   /**
    * Label returned by toString; separate from getName, which comes from the factory.
    */
   private String displayName;
   /**
    * Source of both the persisted name and the class that createAction builds and the class
    * lookups compare against.
    */
   private ActionFactory factory;
   /**
    * Used by getCategoryLabels; every category is shared by at least two constants.
    */
   private ActionCategory category;
   private String description;
   /**
    * Unmodifiable view of JavaVersion constants; an empty set means no version is listed.
    */
   private Set supportedVersions;


   /**
    * Compares s with each factory name in turn. Trigger.readActions passes XML element names here
    * and drops elements for which null comes back, so changing a factory name makes actions saved
    * under the previous name vanish on load.
    */
   public static ActionType fromName(String s) {
      for (ActionType actionType : values()) {
         if (actionType.getName().equals(s)) {
            return actionType;
         }
      }

      return null;
   }


   /**
    * Matches by class identity, so an instance of a subclass of a registered action class returns
    * null; Trigger.execute calls toString on the result, so every executed action must be of an
    * exactly registered class. A null action throws NullPointerException from getClass.
    */
   public static ActionType fromAction(TriggerAction action) {
      for (ActionType actionType : values()) {
         if (actionType.factory.getActionClass() == action.getClass()) {
            return actionType;
         }
      }

      return null;
   }


   /**
    * Same exact-class test as fromAction, but taking the Class directly instead of an instance.
    */
   public static ActionType fromClass(Class clazz) {
      for (ActionType actionType : values()) {
         if (actionType.factory.getActionClass() == clazz) {
            return actionType;
         }
      }

      return null;
   }


   /**
    * Delegates with EnumSet.noneOf(JavaVersion.class), a new empty set for each constant.
    */
   ActionType(String displayName, ActionFactory factory, ActionCategory category, String description) {
      this(displayName, factory, EnumSet.noneOf(JavaVersion.class), category, description);
   }


   ActionType(String displayName,
              ActionFactory factory,
              EnumSet set,
              ActionCategory category,
              String description) {
      this.displayName = displayName;
      this.factory = factory;
      this.category = category;
      this.description = description;
      // Wrapping makes the set read-only for callers of getSupportedVersions; each set passed here
      // is created inline for its own constant, so no other code holds it.
      this.supportedVersions = Collections.unmodifiableSet(set);
   }


   public Set getSupportedVersions() {
      return supportedVersions;
   }


   /**
    * Trigger.writeActions names each action element with TriggerAction.getName, while fromName on
    * reload only recognises this factory name, so the two must agree for an action to survive a
    * save and load.
    */
   public String getName() {
      return factory.getName();
   }


   public ActionCategory getCategory() {
      return category;
   }


   public String getDescription() {
      return description;
   }


   @Override
   public String toString() {
      return displayName;
   }


   /**
    * Calls the no-argument constructor of the factory's class through Class.newInstance, so each
    * action class needs an accessible one. Any failure, including a class that is not a
    * TriggerAction since the cast runs inside the try, comes out wrapped in a RuntimeException.
    */
   public TriggerAction createAction() {
      try {
         return (TriggerAction)factory.getActionClass().newInstance();
      } catch (Exception e1) {
         throw new RuntimeException(e1);
      }
   }


   /**
    * Two-element array from the category: its label first, then this type's display name.
    */
   public String[] getCategoryLabels() {
      return category.getDisplayParts(this);
   }

}
