/*
 * Shows threads and thread groups in a combo box backed by ThreadChooserModel, and installs that
 * model's renderer whenever such a model is set. Its value for ValueEditor callers is a
 * ThreadSelection: either one stored through setSelection or one built from the current item.
 * selectByName walks the model's flat row order to select a row from text names. In that order row
 * 0 is the all-groups entry and each group row is followed by its threads.
 */
package com.zendeno.frontend.selector.threads;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.widgets.ValueEditor;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ThreadChooser extends JComboBox<Object> implements ValueEditor {
	public static final String NAME = "threadChooser";
	private ThreadSelection selection;

	public ThreadChooser() {
		setName(NAME);
		setModel(new ThreadChooserModel(true));
		// The column width is measured from the all-groups row, whose label the renderer supplies.
		setPrototypeDisplayValue(ThreadGroup.ALL_GROUPS);
	}

	public void setSelection(ThreadSelection selection) {
		this.selection = selection;
	}

	public ThreadSelection getSelection() {
		// A stored selection takes precedence; otherwise the current combo item is wrapped.
		return selection == null ? new ThreadSelection(getSelectedItem()) : selection;
	}

	public void selectItem(ThreadSelection selection) {
		setSelectedItem(selection.getSelected());
	}

	public JComponent getComponent() {
		return this;
	}

	@Override
	public void setModel(ComboBoxModel<Object> model) {
		super.setModel(model);
		if (model instanceof ThreadChooserModel) {
			setRenderer(((ThreadChooserModel) model).getRenderer());
		}
	}

	/**
	 * Group names match ignoring case, and thread names match exactly. Example with rows [all,
	 * GroupA, t1, GroupB, t3]: ("groupb", "t3") finds GroupB at row 3, sets start to 4 and selects
	 * row 4. ("groupa", "t3") reaches GroupB before any t3 and returns false.
	 */
	public boolean selectByName(String groupName, String threadName) {
		if (groupName == null && threadName == null) {
			setSelectedIndex(0);
			return true;
		}

		ComboBoxModel model = getModel();
		int size = model.getSize();
		int start = 1;
		if (groupName != null) {
			boolean found = false;
			for (int i = start; i < size; i++) {
				Object elementAt = model.getElementAt(i);
				if (elementAt instanceof ThreadGroup) {
					ThreadGroup group = (ThreadGroup) elementAt;
					if (group.getName().equalsIgnoreCase(groupName)) {
						if (threadName == null) {
							setSelectedIndex(i);
							return true;
						} else {
							start = i + 1;
							found = true;
						}
					}
				}
			}
			if (!found) {
				System.err.println("Could not find thread group with name \"" + groupName + "\"");
				return false;
			}
		}

		// threads of the requested group follow the group entry until the next group begins
		for (int i = start; i < size; i++) {
			Object elementAt = model.getElementAt(i);
			if (groupName != null && elementAt instanceof ThreadGroup) return false;
			if (elementAt instanceof ThreadInfo2) {
				ThreadInfo2 threadInfo2 = (ThreadInfo2) elementAt;
				if (threadInfo2.getThreadName().equals(threadName)) {
					setSelectedIndex(i);
					return true;
				}
			}
		}

		System.err.println("Could not find thread with name \"" + threadName + "\"");
		return false;
	}

	public void setValue(Object value) {
		selectItem((ThreadSelection) value);
	}

	public Object getValue() {
		return getSelection();
	}
}
