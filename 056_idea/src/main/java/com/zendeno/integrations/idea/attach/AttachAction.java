/*
 * Adds an "attach" menu item to the IDE's action groups when the application starts. initComponent
 * builds one group holding a separator and an AttachMenuAction, then inserts that group into two
 * existing action groups looked up by id. The action is registered with the plugin's id only when
 * the first group is found. The menu action is handed this component and calls back through
 * invokeShowAttachDialog, which opens an AttachDialog for the event's project. Every id, key and
 * icon path is read from the strings table, which the static initializer fills before any method
 * runs.
 */
package com.zendeno.integrations.idea.attach;

import com.intellij.ide.plugins.cl.PluginClassLoader;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Anchor;
import com.intellij.openapi.actionSystem.Constraints;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.IconLoader;
import com.zendeno.integrations.idea.runner.AbstractProfilingRunner;
import com.zendeno.integrations.idea.util.MessageBundle;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

class AttachAction implements ApplicationComponent {
  public void initComponent () {
    int counter = AbstractProfilingRunner.counter;
    // The icon path and the two message keys come from table slots 5, 4 and 3. The action keeps a
    // reference to this component so its clicks can be sent back here.
    Icon attachActionIcon = IconLoader.getIcon(strings[5]);
    AnAction attachImg = new AttachMenuAction(this, MessageBundle.message(strings[4]), MessageBundle.message(strings[3]), attachActionIcon);
    // The same group instance goes into both target groups, so each menu shows a separator
    // followed by the attach item.
    DefaultActionGroup group = new DefaultActionGroup();
    group.add(Separator.getInstance());
    group.add(attachImg);


    ActionManager actionManager = ActionManager.getInstance();
    AnAction startProfilingActionGroup = actionManager.getAction(strings[0]);
    // The instanceof test also fails on a null lookup, so a missing or non-group action is skipped
    // without an error.
    if (startProfilingActionGroup instanceof DefaultActionGroup) {
      ((DefaultActionGroup)startProfilingActionGroup).add(group, new Constraints(Anchor.AFTER, strings[2]));
      // The cast requires that this class was loaded by the platform's plugin class loader. The
      // action id used for registration is the action's class name.
      PluginId pluginId = ((PluginClassLoader)this.getClass().getClassLoader()).getPluginId();
      actionManager.registerAction(attachImg.getClass().getName(), attachImg, pluginId);
    }

    // The second target has no anchor id, so the group is simply appended at the end.
    AnAction toolsProfilingActionGroup = actionManager.getAction(strings[1]);
    if (toolsProfilingActionGroup instanceof DefaultActionGroup) {
      ((DefaultActionGroup)toolsProfilingActionGroup).add(group, new Constraints(Anchor.LAST, null));
    }

    if (counter != 0) {
      MessageBundle.tickCount++;
    }
  }

  public void disposeComponent () {
  }

  private void showAttachDialog (AnActionEvent e) {
    // When the event carries no project, nothing is shown.
    Project project = e.getData(PlatformDataKeys.PROJECT);
    if (project != null) {
      AttachDialog dialog = new AttachDialog(project);
      dialog.show();
    }
  }

  /**
   * Static bridge that lets other classes in the package reach the private method.
   */
  static void invokeShowAttachDialog (AttachAction action, AnActionEvent e) {
    action.showAttachDialog(e);
  }

  @NonNls
  @NotNull
  public String getComponentName () {
    // The fully qualified class name serves as the component's unique name.
    return this.getClass().getName();
  }

  /**
   * Seven slots, filled in index order by the initializer below. Slots 0 to 5 are read in this
   * class.
   */
  private static final String[] strings;
  // decodes the string table
  static {
    String[] table = new String[7];
    String[] target = table;
    int index = 0;
    String encoded = "";
    // Step starts at -1, so the default branch stores the first result at index 0. Steps 0 to 4
    // then fill indices 1 to 5, and step 5 fills index 6, publishes the table and ends the loop.
    int step = -1;

    outer:
    while (true) {
      int current = step;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int pos = 0;
      // strings of at most one char are decoded before the length is checked
      boolean decodeNext = length <= 1;

      while (true) {
        if (decodeNext) {
          int key;
          // The XOR key repeats with period 5 by position, so positions 0, 5 and 10 share one key.
          switch (pos % 5) {
            case 0:
              key = 38;
              break;
            case 1:
              key = 110;
              break;
            case 2:
              key = 77;
              break;
            case 3:
              key = 32;
              break;
            default:
              key = 83;
              break;
          }
          // The character is XORed in place, and applying the same key again restores it.
          chars[pos] = (char)(chars[pos] ^ key);
          pos++;
          decodeNext = false;
          continue;
        }

        // Once every position has been processed, the interned result is stored in the current
        // slot and the state advances to the next slot.
        if (length <= pos) {
          String decoded = (new String(chars)).intern();
          switch (current) {
            case 0:
              target[index] = decoded;
              target = table;
              index = 2;
              encoded = "";
              step = 1;
              continue outer;
            case 1:
              target[index] = decoded;
              target = table;
              index = 3;
              encoded = "";
              step = 2;
              continue outer;
            case 2:
              target[index] = decoded;
              target = table;
              index = 4;
              encoded = "";
              step = 3;
              continue outer;
            case 3:
              target[index] = decoded;
              target = table;
              index = 5;
              encoded = "";
              step = 4;
              continue outer;
            case 4:
              target[index] = decoded;
              target = table;
              index = 6;
              encoded = "";
              step = 5;
              continue outer;
            case 5:
              target[index] = decoded;
              strings = table;
              break outer;
            default:
              target[index] = decoded;
              target = table;
              index = 1;
              encoded = "";
              step = 0;
              continue outer;
          }
        }
        // The inner loop alternates: it checks for the end, then decodes one position and repeats.
        // For a three-char string it decodes positions 0, 1 and 2, then stores at pos 3.
        decodeNext = true;
      }
    }
  }
}
