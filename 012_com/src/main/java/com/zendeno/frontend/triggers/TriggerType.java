/*
 * Catalogue of the trigger kinds the frontend offers. Each kind bundles a label, help text, a
 * one-shot flag, a settings page class, a TriggerDescriptor, the allowed ActionType set and any
 * JavaRequirement constraints. The descriptor ties the kind to a Trigger subclass: fromTypeName
 * matches on the descriptor name, fromTrigger matches on the exact trigger class, and
 * createTrigger instantiates that class reflectively. Icons are loaded once per constant during
 * class initialization, from file names derived from the descriptor name.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.triggers2.CpuThresholdTrigger;
import com.zendeno.frontend.triggers2.HeapThresholdTrigger;
import com.zendeno.frontend.triggers2.MethodInvocationTrigger;
import com.zendeno.frontend.triggers2.OutOfMemoryTrigger;
import com.zendeno.frontend.triggers2.TimerTrigger;
import com.zendeno.frontend.triggers.ui.SettingsPage;
import com.zendeno.frontend.settings.editor.page.AllocationSettingsPage;
import com.zendeno.frontend.settings.editor.page.CpuSettingsPage;
import com.zendeno.frontend.settings.editor.page.HeapSettingsPage;
import com.zendeno.frontend.settings.editor.page.ProbeSettingsPage;
import com.zendeno.frontend.settings.editor.page.ThreadSettingsPage;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import net.sf.retrotranslator.runtime.java.lang.Enum_;
import net.sf.retrotranslator.runtime.java.util.EnumSet_;

public final class TriggerType extends Enum_<TriggerType> {
   /**
    * Action sets are built by ActionSets.union over a specific set plus the common one; a constant
    * given no requirements argument goes through the shorter constructor and gets none.
    */
   public static final TriggerType METHOD_INVOCATION = new TriggerType("METHOD_INVOCATION", 0, "Method invocation", "This event occurs when a method is called. Several methods can be configured for the same action sequence. Besides the standard actions, there are several special actions for this trigger type.", false, CpuSettingsPage.class, MethodInvocationTrigger.TYPE, ActionSets.union(new EnumSet_[]{ActionSets.METHOD_ACTIONS, ActionSets.COMMON_ACTIONS}));
   public static final TriggerType HEAP_THRESHOLD = new TriggerType("HEAP_THRESHOLD", 1, "Heap usage threshold", "This event occurs when the heap usage exceeds a certain threshold in percent of the maximum heap size for a minimum period of time.", false, AllocationSettingsPage.class, HeapThresholdTrigger.TYPE, ActionSets.union(new EnumSet_[]{ActionSets.THRESHOLD_ACTIONS, ActionSets.COMMON_ACTIONS}), EnumSet_.of(JavaRequirement.JAVA_1_4));
   public static final TriggerType CPU_THRESHOLD = new TriggerType("CPU_THRESHOLD", 2, "CPU load threshold", "This event occurs when the CPU load exceeds a certain threshold in percent for a minimum period of time.", false, HeapSettingsPage.class, CpuThresholdTrigger.TYPE, ActionSets.union(new EnumSet_[]{ActionSets.THRESHOLD_ACTIONS, ActionSets.COMMON_ACTIONS}), EnumSet_.of(JavaRequirement.SUN_JVM, JavaRequirement.JAVA_6));
   /**
    * The only constant marked one-shot, and its action set holds only SAVE_SNAPSHOT.
    */
   public static final TriggerType OOM = new TriggerType("OOM", 3, "Out of memory exception", "This event occurs when an OutOfMemoryException is thrown. You can save a memory snapshot in this case.\n\nFor Java 1.5.0_07+ or Java 1.4.2_12+, you can add -XX:+HeapDumpOnOutOfMemoryError to the command line error to achieve the same effect.", true, ThreadSettingsPage.class, OutOfMemoryTrigger.TYPE, EnumSet_.of(ActionType.SAVE_SNAPSHOT), EnumSet_.of(JavaRequirement.JAVA_6));
   public static final TriggerType TIMER = new TriggerType("TIMER", 4, "Timer", "With a timer trigger, you can periodically execute a certain set of actions, such as saving a snapshot.", false, ProbeSettingsPage.class, TimerTrigger.TYPE, ActionSets.COMMON_ACTIONS);
   private String label;
   private String description;
   private boolean oneShot;
   private Class<? extends SettingsPage> triggerClass;
   private TriggerDescriptor descriptor;
   private Set<ActionType> actionTypes;
   private Set<JavaRequirement> javaRequirements;
   private Icon icon16;
   private Icon icon32;
   /**
    * Kept below the constants so the static block's values() call sees all five.
    */
   private static final TriggerType[] VALUES = new TriggerType[]{METHOD_INVOCATION, HEAP_THRESHOLD, CPU_THRESHOLD, OOM, TIMER};

   // registers the constants with the retrotranslator enum runtime
   static {
      Enum_.setEnumConstants(TriggerType.class, values());
   }

   public static final TriggerType[] values() {
      return VALUES.clone();
   }

   public static TriggerType valueOf(String name) {
      return (TriggerType)Enum_.valueOf(TriggerType.class, name);
   }

   /**
    * Linear scan by descriptor name; an unknown or null name yields null instead of an exception.
    */
   public static TriggerType fromTypeName(String typeName) {
      TriggerType[] types = values();
      int count = types.length;

      for(int i = 0; i < count; ++i) {
         TriggerType type = types[i];
         if(type.getTypeName().equals(typeName)) {
            return type;
         }
      }

      return null;
   }

   /**
    * Compares classes with ==, so a subclass of a registered trigger class is not recognised and
    * yields null; a null trigger throws NullPointerException.
    */
   public static TriggerType fromTrigger(Trigger trigger) {
      TriggerType[] types = values();
      int count = types.length;

      for(int i = 0; i < count; ++i) {
         TriggerType type = types[i];
         if(type.descriptor.getTriggerClass() == trigger.getClass()) {
            return type;
         }
      }

      return null;
   }

   private TriggerType(String name, int ordinal, String label, String description, boolean oneShot, Class<? extends SettingsPage> triggerClass, TriggerDescriptor descriptor, EnumSet_<ActionType> actionTypes) {
      // Delegates with an empty requirement set, so getJavaRequirements never returns null for
      // these constants.
      this(name, ordinal, label, description, oneShot, triggerClass, descriptor, actionTypes, EnumSet_.noneOf(JavaRequirement.class));
   }

   private TriggerType(String name, int ordinal, String label, String description, boolean oneShot, Class<? extends SettingsPage> triggerClass, TriggerDescriptor descriptor, EnumSet_<ActionType> actionTypes, EnumSet_<JavaRequirement> javaRequirements) {
      super(name, ordinal);
      this.label = label;
      this.description = description;
      this.oneShot = oneShot;
      this.triggerClass = triggerClass;
      this.descriptor = descriptor;
      // The stored sets are read-only views over the passed EnumSet_ objects, so callers cannot
      // change a type's allowed actions or requirements through the getters.
      this.actionTypes = Collections.unmodifiableSet(actionTypes);
      this.javaRequirements = Collections.unmodifiableSet(javaRequirements);
      // Runs during class initialization, so each descriptor must already be non-null here,
      // because loadIcon reads its name. A descriptor named "Timer" would give
      // trigger_timer_16.png and trigger_timer_32.png.
      this.icon16 = this.loadIcon("_16");
      this.icon32 = this.loadIcon("_32");
   }

   private Icon loadIcon(String suffix) {
      return FrontendUtil.loadImage("trigger_" + this.descriptor.getName().toLowerCase() + suffix + ".png");
   }

   private String getTypeName() {
      return this.descriptor.getName();
   }

   public Set<JavaRequirement> getJavaRequirements() {
      return this.javaRequirements;
   }

   public Set<ActionType> getActionTypes() {
      return this.actionTypes;
   }

   public String toString() {
      return this.label;
   }

   /**
    * Needs the trigger class to have an accessible no-argument constructor; any reflective failure
    * is rethrown unchecked with the cause attached.
    */
   public Trigger createTrigger() {
      try {
         return (Trigger)this.descriptor.getTriggerClass().newInstance();
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   public Icon getIcon16() {
      return this.icon16;
   }

   public Icon getIcon32() {
      return this.icon32;
   }

   /**
    * Instantiates the settings page class given to the constructor, not a Trigger; reflective
    * failures are wrapped unchecked as in createTrigger.
    */
   public SettingsPage newTriggerInstance() {
      try {
         return this.triggerClass.newInstance();
      } catch (Exception ex) {
         throw new RuntimeException(ex);
      }
   }

   public String getDescription() {
      return this.description;
   }

   public boolean isOneShot() {
      return this.oneShot;
   }
}
