/*
 * Chooser page for picking a thread, a thread group or all groups in each of two snapshots, using
 * thread selector combos whose models hold the snapshots' threads. Text items such as
 * 'group.thread' or 'group.*' are parsed by isItemValid into selections, while resolveSelection
 * maps an existing selection from one model onto another by group and thread names.
 * createSelection refills a chooser's model with a filtered thread collection and keeps its
 * selection where the names still exist. isCustomAllowed reports whether both choosers select the
 * same target.
 */
package com.zendeno.frontend.comparison.threads;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.comparison2.SnapshotChooserPage;
import com.zendeno.frontend.export.ComponentSource;
import com.zendeno.frontend.threads.selector.ThreadGroupNode;
import com.zendeno.frontend.threads.selector.ThreadSelection;
import com.zendeno.frontend.threads.selector.ThreadSelectorComboBox;
import com.zendeno.frontend.threads.selector.ThreadSelectorModel;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadSelectionSpec extends SnapshotChooserPage {
  // Splits "group.thread" at the last dot that is not escaped with a backslash
  private static final Pattern THREAD_PATTERN = Pattern.compile("((.*[^\\\\])\\.)?(.*)");

  public ThreadSelectionSpec(ThreadSelectionComparison parent, boolean computeIntersection) {
    super(parent, computeIntersection);
  }

  @Override
  protected String getItemName(boolean plural) {
    return plural ? "threads" : "thread";
  }

  @Override
  protected String getTargetName(boolean plural) {
    return plural ? "threads or thread groups" : "thread or thread group";
  }

  protected ThreadSelection createDefaultThreadSelection() {
    // Maps the first chooser's selection into the second chooser's model, giving null when no
    // group or thread with that name exists there.
    return resolveSelection((ThreadSelection) getFirstSelection(), getStartModel(), getEndModel());
  }

  @Override
  protected ComponentSource createChooser() {
    return new ThreadSelectorComboBox();
  }

  protected ThreadSelection createAllThreadsSelection() {
    return new ThreadSelection(ThreadGroupNode.ALL_GROUPS);
  }

  protected ThreadSelection createSelection(Collection filteredIntersection, ComponentSource startChooser) {
    // The chooser's current model and selection are read before the model is refilled.
    ThreadSelectorModel newModel = (ThreadSelectorModel) ((ThreadSelectorComboBox) startChooser).getModel();
    ThreadSelection selection = (ThreadSelection) startChooser.getValue();
    Object value = selection.getValue();
    ThreadGroupNode newGroupValue = null;
    // The thread's group is found in the old model before clear, since afterwards the model holds
    // only the new threads.
    if (value instanceof ThreadInfo2) {
      newGroupValue = newModel.getGroupForThread((ThreadInfo2) value);
    }

    newModel.clear();
    // The model now holds only the filtered intersection, and the previous selection is resolved
    // against it by name.
    newModel.setThreads(filteredIntersection);

    return resolveSelection(selection, newGroupValue, newModel);
  }

  @Override
  protected boolean isItemValid(String item, ComponentSource selectedSource) {
    ThreadSelectorComboBox chooser = (ThreadSelectorComboBox) selectedSource;
    if (item == null) {
      // An empty item makes the second chooser copy the first chooser's selection, while the first
      // chooser falls back to all groups.
      if (chooser == getSecondChooser()) {
        chooser.setSelection((ThreadSelection) getFirstChooser().getValue());
      }
      else {
        chooser.applySelection(new ThreadSelection(ThreadGroupNode.ALL_GROUPS));
      }
    }
    else {
      // For "main.worker" group 2 is "main" and group 3 "worker"; for "a\.b" the only dot is
      // escaped, so group 2 is null and the thread name becomes "a.b".
      Matcher matcher = THREAD_PATTERN.matcher(item);
      if (!matcher.find()) throw new AssertionError(item);

      String groupName = createOption(matcher.group(2));
      String threadName = createOption(matcher.group(3));

      ThreadSelection selection;
      // A thread name of "*" selects the whole group, so "main.*" selects group main.
      if (threadName.equals("*")) {
        selection = new ThreadSelection(new ThreadGroupNode(groupName));
      }
      else {
        selection = new ThreadSelection(new ThreadInfo2(threadName, groupName));
      }
      chooser.setSelection(selection);
    }
    // Any item is accepted; unknown names are not rejected at this point.
    return true;
  }

  // Removes the backslash escapes from dots
  private String createOption(String option) {
    return option == null ? null : option.replace("\\.", ".");
  }

  @Override
  protected void appendDescription(StringBuffer message) {
    message.append(" Specify thread groups like 'group.*' and threads in specific thread groups like 'group.thread'. Escape dots in thread names with backslashes.");
  }

  private ThreadSelection resolveSelection(ThreadSelection selection, ThreadSelectorModel oldModel, ThreadSelectorModel model) {
    ThreadGroupNode newGroupValue = null;
    Object value = selection.getValue();
    if (value instanceof ThreadInfo2) {
      // For a thread, its group in the old model supplies the group name looked up in the target
      // model.
      newGroupValue = oldModel.getGroupForThread((ThreadInfo2) value);
    }
    return resolveSelection(selection, newGroupValue, model);
  }

  private ThreadSelection resolveSelection(ThreadSelection selection, ThreadGroupNode newGroupValue, ThreadSelectorModel model) {
    Object value = selection.getValue();
    Object newValue = null;
    // All groups map to themselves, a group maps to the same-named group in the model, and a
    // thread maps to the same-named thread inside the same-named group; anything unresolved
    // returns null.
    if (value == ThreadGroupNode.ALL_GROUPS) {
      newValue = ThreadGroupNode.ALL_GROUPS;
    }
    else if (value instanceof ThreadGroupNode) {
      newValue = model.getGroup(((ThreadGroupNode)value).getName());
    }
    else if (value instanceof ThreadInfo2) {
      ThreadGroupNode newGroup = model.getGroup(newGroupValue.getName());
      if (newGroup != null) {
        newValue = newGroup.findThread(((ThreadInfo2)value).getThreadName());
      }
    }
    return newValue == null ? null : new ThreadSelection(newValue);
  }

  @Override
  protected boolean isCustomAllowed() {
    Object startValue = ((ThreadSelection) getFirstChooser().getValue()).getValue();
    Object endValue = ((ThreadSelection) getSecondChooser().getValue()).getValue();
    // Values of different kinds, such as a group and a thread, never match.
    if (startValue.getClass() != endValue.getClass()) return false;
    
    if (startValue == ThreadGroupNode.ALL_GROUPS) {
      return true;
    }
    else if (startValue instanceof ThreadGroupNode) {
      ThreadGroupNode startGroup = (ThreadGroupNode) startValue;
      ThreadGroupNode endGroup = (ThreadGroupNode) endValue;
      return startGroup.getName().equals(endGroup.getName());
    }
    else if (startValue instanceof ThreadInfo2) {
      ThreadInfo2 startThread = (ThreadInfo2) startValue;
      ThreadInfo2 endThread = (ThreadInfo2) endValue;
      String startGroup = startThread.getGroupName();
      String endGroup = endThread.getGroupName();
      // Thread names must match, and group names must either both be null or be equal.
      return startThread.getThreadName().equals(endThread.getThreadName()) &&
             (startGroup == null && endGroup == null || startGroup != null && startGroup.equals(endGroup));
    }
    return false;
  }

  private ThreadSelectorModel getStartModel() {
    return (ThreadSelectorModel) ((ThreadSelectorComboBox) getFirstChooser()).getModel();
  }

  private ThreadSelectorModel getEndModel() {
    return (ThreadSelectorModel) ((ThreadSelectorComboBox) getSecondChooser()).getModel();
  }

  @Override
  protected Object resolveItem(Object item, ComponentSource chooser) {
    // The item is taken as the filtered collection of threads for the given chooser.
    return createSelection((Collection) item, chooser);
  }

  @Override
  protected Object getDefaultItem() {
    // Returns all groups as the default selection.
    return createAllThreadsSelection();
  }

  @Override
  protected Object getFirstItem() {
    // Returns the first chooser's selection mapped onto the second chooser's model.
    return createDefaultThreadSelection();
  }
}
