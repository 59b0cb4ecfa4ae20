/*
 * Enum-style class on the retrotranslator runtime listing the twelve action kinds a trigger can
 * run. Each constant pairs a display label, an optional editor panel class, an action descriptor
 * and a set of Java requirements, and it loads two icons from the descriptor name when it is
 * constructed. Lookups by key, by action instance or by action class scan values() in order and
 * return null when nothing matches. newAction and createEvent use reflection to create the
 * descriptor's action class and the panel class.
 */
package com.zendeno.frontend.triggers;

import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.action.AddBookmarkCommand;
import com.zendeno.frontend.settings.action.HeapDumpCommand;
import com.zendeno.frontend.settings.action.InvokeInterceptorCommand;
import com.zendeno.frontend.settings.action.OverrideThreadStatusCommand;
import com.zendeno.frontend.settings.action.PrintMessageCommand;
import com.zendeno.frontend.settings.action.PrintMethodInvocationCommand;
import com.zendeno.frontend.settings.action.SaveSnapshotSettings;
import com.zendeno.frontend.settings.action.SleepCommand;
import com.zendeno.frontend.settings.action.StartRecordingCommand;
import com.zendeno.frontend.settings.action.StopRecordingCommand;
import com.zendeno.frontend.settings.action.TriggerHeapdumpCommand;
import com.zendeno.frontend.settings.action.WaitForFinishCommand;
import com.zendeno.frontend.settings.editor.panel.ActionsMenu;
import com.zendeno.frontend.settings.editor.panel.BaseActionPanel;
import com.zendeno.frontend.settings.editor.panel.BookmarkDescriptionPanel;
import com.zendeno.frontend.settings.editor.panel.CheckBoxListPanel;
import com.zendeno.frontend.settings.editor.panel.InterceptorClassPanel;
import com.zendeno.frontend.settings.editor.panel.MessagePanel;
import com.zendeno.frontend.settings.editor.panel.ObjectTrackingPanel;
import com.zendeno.frontend.settings.editor.panel.ResetOptionsPanel;
import com.zendeno.frontend.settings.editor.panel.SleepTimePanel;
import com.zendeno.frontend.settings.editor.panel.SnapshotFilePanel;
import com.zendeno.frontend.settings.editor.panel.SnapshotSettingsPanel;
import com.zendeno.frontend.settings.editor.panel.ThreadStatusPanel;

import java.util.Collections;
import java.util.Set;

import javax.swing.Icon;

import net.sf.retrotranslator.runtime.java.lang.Enum_;
import net.sf.retrotranslator.runtime.java.util.EnumSet_;

public final class ActionType extends Enum_<ActionType>
{
    private String label;
    /**
     * Editor panel class for this action; when null, createEvent falls back to a plain
     * BaseActionPanel.
     */
    private Class<? extends BaseActionPanel> eventClass;
    /**
     * Source of the key, the icon names and the action class used by every lookup and by
     * newAction.
     */
    private ActionDescriptor definition;
    /**
     * Wrapped read-only in the constructor; it is empty for every constant except HPROF_HEAPDUMP,
     * which requires JAVA_6.
     */
    private Set<JavaRequirement> flags;
    private Icon smallIcon;
    private Icon largeIcon;

    /**
     * Ordinals run 0 to 11 in the same order as VALUES; a new constant needs the next ordinal and
     * an entry in VALUES.
     */
    public static final ActionType START_RECORDING = new ActionType("START_RECORDING", 0, "Start recording", ResetOptionsPanel.class, StartRecordingCommand.START_RECORDING_TYPE);
    public static final ActionType STOP_RECORDING = new ActionType("STOP_RECORDING", 1, "Stop recording", CheckBoxListPanel.class, StopRecordingCommand.STOP_RECORDING_TYPE);
    public static final ActionType TRIGGER_HEAPDUMP = new ActionType("TRIGGER_HEAPDUMP", 2, "Trigger heap dump", ObjectTrackingPanel.class, TriggerHeapdumpCommand.TRIGGER_HEAPDUMP_TYPE);
    public static final ActionType SAVE_SNAPSHOT = new ActionType("SAVE_SNAPSHOT", 3, "Save snapshot", SnapshotFilePanel.class, SaveSnapshotSettings.descriptor);
    public static final ActionType HPROF_HEAPDUMP = new ActionType("HPROF_HEAPDUMP", 4, "Create an HPROF heap dump", SnapshotSettingsPanel.class, HeapDumpCommand.HPROF_HEAPDUMP_TYPE, EnumSet_.of(JavaRequirement.JAVA_6));
    /**
     * No panel class is given here or for PRINT_METHOD_INVOCATION, so createEvent builds a bare
     * BaseActionPanel for both.
     */
    public static final ActionType WAIT_FOR_FINISH = new ActionType("WAIT_FOR_FINISH", 5, "Wait for the event to finish", null, WaitForFinishCommand.WAIT_FOR_FINISH_TYPE);
    public static final ActionType OVERRIDE_THREAD_STATUS = new ActionType("OVERRIDE_THREAD_STATUS", 6, "Override thread status for current method", ThreadStatusPanel.class, OverrideThreadStatusCommand.OVERRIDE_THREAD_STATUS_TYPE);
    public static final ActionType PRINT_METHOD_INVOCATION = new ActionType("PRINT_METHOD_INVOCATION", 7, "Print method invocation", null, PrintMethodInvocationCommand.PRINT_METHOD_INVOCATION_TYPE);
    public static final ActionType INVOKE_INTERCEPTOR = new ActionType("INVOKE_INTERCEPTOR", 8, "Invoke interceptor", InterceptorClassPanel.class, InvokeInterceptorCommand.INTERCEPTOR_TYPE);
    public static final ActionType ADD_BOOKMARK = new ActionType("ADD_BOOKMARK", 9, "Add bookmark", BookmarkDescriptionPanel.class, AddBookmarkCommand.ADD_BOOKMARK_TYPE);
    public static final ActionType SLEEP = new ActionType("SLEEP", 10, "Sleep", SleepTimePanel.class, SleepCommand.SLEEP_TYPE);
    public static final ActionType PRINT_MESSAGE = new ActionType("PRINT_MESSAGE", 11, "Print message", MessagePanel.class, PrintMessageCommand.PRINT_MESSAGE_TYPE);

    /**
     * Declared after the constants, so static initialization fills it with instances that have
     * already been built.
     */
    private static final ActionType[] VALUES = {
        START_RECORDING, STOP_RECORDING, TRIGGER_HEAPDUMP, SAVE_SNAPSHOT, HPROF_HEAPDUMP, WAIT_FOR_FINISH,
        OVERRIDE_THREAD_STATUS, PRINT_METHOD_INVOCATION, INVOKE_INTERCEPTOR, ADD_BOOKMARK, SLEEP, PRINT_MESSAGE
    };

    /**
     * Must run after VALUES is assigned, because values() clones that array; static initializers
     * run in textual order, which guarantees this.
     */
    static
    {
        // registers the constants with the retrotranslator enum runtime
        Enum_.setEnumConstants(ActionType.class, values());
    }

    public static final ActionType[] values()
    {
        // A copy is returned so callers cannot reorder or overwrite the shared array.
        return (ActionType[])VALUES.clone();
    }

    public static ActionType valueOf(String name)
    {
        // Resolves by constant name, such as "SLEEP", whereas findByKey matches the descriptor
        // name.
        return (ActionType)Enum_.valueOf(ActionType.class, name);
    }

    public static ActionType findByKey(String key)
    {
        // A null key matches nothing and yields null, since equals is called on each descriptor
        // name, not on the key.
        for (ActionType t : values())
            if (t.getKey().equals(key))
                return t;
        return null;
    }

    public static ActionType forAction(Action2 action)
    {
        // Classes are compared by identity, so an instance of a subclass of a descriptor's action
        // class finds no match; a null action throws NullPointerException.
        for (ActionType t : values())
            if (t.definition.getActionClass() == action.getClass())
                return t;
        return null;
    }

    public static ActionType forClass(Class actionClass)
    {
        for (ActionType t : values())
            if (t.definition.getActionClass() == actionClass)
                return t;
        return null;
    }

    private ActionType(String name, int ordinal, String label, Class<? extends BaseActionPanel> type, ActionDescriptor definition)
    {
        // Actions with no Java requirement get an empty requirement set rather than null.
        this(name, ordinal, label, type, definition, EnumSet_.noneOf(JavaRequirement.class));
    }

    private ActionType(String name, int ordinal, String label, Class<? extends BaseActionPanel> eventClass, ActionDescriptor definition, EnumSet_<JavaRequirement> flags)
    {
        super(name, ordinal);
        this.label = label;
        this.eventClass = eventClass;
        this.definition = definition;

        // getFlags hands out this read-only view, so callers cannot alter a constant's
        // requirements.
        this.flags = Collections.unmodifiableSet(flags);

        // Icons are loaded eagerly, so the first use of ActionType loads all twenty-four images,
        // two for each of the twelve constants.
        smallIcon = createIcon("_16");
        largeIcon = createIcon("_24");
    }

    private Icon createIcon(String suffix)
    {
        // Builds names of the form action_<descriptor name>_16.png and action_<descriptor
        // name>_24.png.
        return FrontendUtil.loadImage("action_" + definition.getName() + suffix + ".png");
    }

    public Set<JavaRequirement> getFlags()
    {
        return flags;
    }

    public String getKey()
    {
        return definition.getName();
    }

    public Icon getSmallIcon()
    {
        return smallIcon;
    }

    public Icon getLargeIcon()
    {
        return largeIcon;
    }

    public String toString()
    {
        // Yields the label, for example "Sleep" for SLEEP, not the constant name.
        return label;
    }

    public Action2 newAction()
    {
        try
        {
            // Needs an accessible no-argument constructor on the action class; any reflective
            // failure is rethrown unchecked, with the cause kept.
            return (Action2)definition.getActionClass().newInstance();
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public BaseActionPanel createEvent(ActionsMenu actionsMenu)
    {
        if (eventClass == null)
            return new BaseActionPanel(actionsMenu);

        try
        {
            // getConstructor finds only a public constructor whose single parameter is exactly
            // ActionsMenu; without one, a RuntimeException wraps the failure.
            return eventClass.getConstructor(new Class[] {
                ActionsMenu.class
            }).newInstance(actionsMenu);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
}
