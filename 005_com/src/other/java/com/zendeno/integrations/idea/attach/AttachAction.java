/*
 * Registers an action that opens an attach dialog, inserting it into two existing IDE action
 * groups when the application component starts. A static block fills a string table once at class
 * load by running each entry through decode. initComponent then reads that table by index for the
 * icon path, the message keys, the action ids and the anchor id. The action item receives this
 * component and calls back through the static showAttachDialog bridge, which forwards to the
 * private instance method.
 */
package com.zendeno.integrations.idea.attach;

import com.intellij.ide.plugins.cl.PluginClassLoader;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.zendeno.integrations.idea.runner.RunnerConfig;
import com.zendeno.integrations.idea.util.PluginHelper;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

class AttachAction implements ApplicationComponent {
    /**
     * Filled by the static initialiser before any instance method runs, so every index read
     * elsewhere must stay below its length.
     */
    private static final String[] STRINGS;

    static {
        // String constants are stored encoded and decoded once when the class is loaded
        String[] encoded = {"", "", "", "", "", "", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    /**
     * Each character is XORed with one of five keys chosen by its position modulo 5; for example,
     * position 7 uses the key for remainder 2. Running the same pass twice returns the input. The
     * result is interned, so equal constants share one instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 44;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    @NonNls
    @NotNull
    public String getComponentName() {
        // The fully qualified class name serves as the component's unique name.
        return getClass().getName();
    }

    public void initComponent() {
        boolean active = RunnerConfig.active;
        Icon icon = IconLoader.getIcon(STRINGS[6]);

        AnAction attachAction = new AttachActionItem(this, PluginHelper.getMessage(STRINGS[8]), PluginHelper.getMessage(STRINGS[5]), icon);
        // The separator and the action are wrapped in one group, so a single object can be
        // inserted into both parent groups below.
        DefaultActionGroup group = new DefaultActionGroup(new AnAction[]{Separator.getInstance(), attachAction});

        ActionManager instance = ActionManager.getInstance();
        AnAction action = instance.getAction(STRINGS[4]);
        // Insertion and registration happen only when the looked-up action exists and is a group;
        // otherwise this step is skipped without any error.
        if (action instanceof DefaultActionGroup) {
            DefaultActionGroup actionGroup = (DefaultActionGroup) action;
            actionGroup.add(group, new Constraints(Anchor.AFTER, STRINGS[3]));
            // Registering under the item's class name lets the action manager find the action by
            // that id. The plugin id is taken from the class loader that loaded this class.
            instance.registerAction(attachAction.getClass().getName(), attachAction, ((PluginClassLoader) (Object) getClass().getClassLoader()).getPluginId());
        }

        action = instance.getAction(STRINGS[7]);
        if (action instanceof DefaultActionGroup) {
            DefaultActionGroup actionGroup = (DefaultActionGroup) action;
            // The anchor id is null because LAST places the group at the end without reference to
            // a sibling action.
            actionGroup.add(group, new Constraints(Anchor.LAST, null));
        }

        if (active) {
            PluginHelper.counter++;
        }
    }

    public void disposeComponent() {
    }

    /**
     * Does nothing when the event carries no project, so the dialog is only ever created with a
     * non-null project.
     */
    private void showAttachDialog(AnActionEvent anActionEvent) {
        Project project = (Project) anActionEvent.getData(CommonDataKeys.PROJECT);
        if (project != null) {
            new AttachDialog(project).show();
        }
    }

    /**
     * Static entry point that lets other classes in the package trigger the private dialog method
     * on a given instance.
     */
    static void showAttachDialog(AttachAction attachAction, AnActionEvent anActionEvent) {
        attachAction.showAttachDialog(anActionEvent);
    }
}
