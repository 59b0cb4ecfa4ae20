/*
 * A combo box for choosing all threads, one thread group or one thread, over a ThreadComboModel
 * that shows the All entry and group headers. setModel installs the model's own renderer, so the
 * row flags set in getElementAt reach the renderer that paints them. Selections travel as
 * ThreadSelection values, and selectThread finds an entry by group and thread name and reports
 * misses as console errors.
 */
package com.zendeno.frontend.threads;

import com.welneria.framework.gui.ListComboBox;
import com.zendeno.cli.ConsoleOutput;
import com.zendeno.core.session.SessionData;
import com.zendeno.core.threads.ThreadRecord;
import com.zendeno.frontend.ui.Messages;
import com.zendeno.frontend.export.ThreadSelectable;

import javax.swing.ComboBoxModel;
import javax.swing.JComponent;

public class ThreadChooser extends ListComboBox<Object> implements ThreadSelectable {
  public static final String COMPONENT_NAME = "threadChooser";

  private ThreadSelection selection;

  public ThreadChooser(SessionData sessionData) {
    setName(COMPONENT_NAME);

    ThreadComboModel model = new ThreadComboModel(true, false, sessionData);
    setModel(model);
    // The All marker sizes the box, so the width follows the All label.
    setPrototypeDisplayValue(ThreadGroup.ALL_THREADS);
  }

  public void setSelection(ThreadSelection selection) {
    this.selection = selection;
  }

  public ThreadSelection getSelection() {
    // A stored selection wins over the current item; otherwise one is built from the selected
    // item, and a null item fails in that constructor.
    return selection != null ? selection : new ThreadSelection(getSelectedItem());
  }

  public void setSelectedThread(ThreadSelection selection) {
    setSelectedItem(selection.getValue());
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public void setModel(ComboBoxModel<Object> comboModel) {
    super.setModel(comboModel);

    if (comboModel instanceof ThreadComboModel threadComboModel) {
      setRenderer(threadComboModel.getRenderer());
    }
  }

  /**
   * Group names match case-insensitively and thread names exactly. With only a group name, the
   * group header is selected. With both names, the search continues after the last matching header
   * and stops at the next header. With only a thread name, the first thread of that name in any
   * group wins.
   */
  public boolean selectThread(String groupName, String threadName) {
    if (groupName == null && threadName == null) {
      setSelectedIndex(0);
      return true;
    }

    ComboBoxModel model = getModel();
    int size = model.getSize();

    // Starts at 1 to skip the All entry at index 0.
    int offset = 1;
    if (groupName != null) {
      boolean found = false;
      for (int i = offset; i < size; ++i) {
        Object element = model.getElementAt(i);
        if (element instanceof ThreadGroup group) {
          if (group.getName().equalsIgnoreCase(groupName)) {
            found = true;
            if (threadName == null) {
              setSelectedIndex(i);
              return true;
            } else {
              // The loop keeps going, so when group names repeat, the last matching header sets
              // the offset.
              offset = i + 1;
            }
          }
        }
      }

      if (!found) {
        ConsoleOutput.printError(Messages.format("thread.group.0.not.found.console", new Object[]{groupName}));
        return false;
      }
    }

    for (int i = offset; i < size; ++i) {
      Object element = model.getElementAt(i);
      if (groupName != null && element instanceof ThreadGroup) {
        // A header here means the named group ended without the thread; this returns false without
        // printing an error.
        return false;
      } else if (element instanceof ThreadRecord) {
        ThreadRecord record = (ThreadRecord) element;
        if (record.getThreadName().equals(threadName)) {
          setSelectedIndex(i);
          return true;
        }
      }
    }

    ConsoleOutput.printError(Messages.format("thread.0.not.found.console", new Object[]{threadName}));

    return false;
  }

  @Override
  public void setSelectedValue(Object selectedValue) {
    setSelectedThread((ThreadSelection) selectedValue);
  }

  @Override
  public Object getSelectedValue() {
    return getSelection();
  }
}
