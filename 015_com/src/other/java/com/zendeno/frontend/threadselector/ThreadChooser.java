/*
 * A combo box for picking all threads, one thread group or a single thread, exposing the choice as
 * a ThreadSelection through the ValueComponent get and set pair. Installing a ThreadComboModel
 * also installs that model's own renderer, which shares tree-position state with it. selectByName
 * lets callers choose an entry by group and thread name.
 */
package com.zendeno.frontend.threadselector;

import com.zendeno.core.threads.ThreadInfo;
import com.zendeno.frontend.views.controls.ValueComponent;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

public class ThreadChooser extends JComboBox<Object> implements ValueComponent
{
	public static final String CHOOSER_NAME = "threadChooser";
	private ThreadSelection selection;

	public ThreadChooser()
	{
		setName(CHOOSER_NAME);
		setModel(new ThreadComboModel(true, false));
		// Using the "all" marker as the prototype makes the combo size itself from that entry's
		// text.
		setPrototypeDisplayValue(ThreadGroup.ALL_GROUPS);
	}

	public void setSelection(ThreadSelection selection)
	{
		this.selection = selection;
	}

	public ThreadSelection getSelection()
	{
		// A selection set through setSelection overrides the combo's current item. Otherwise the
		// current item is wrapped fresh on each call, and ThreadSelection throws for items it does
		// not recognize.
		return selection == null ? new ThreadSelection(getSelectedItem()) : selection;
	}

	public void selectValue(ThreadSelection value)
	{
		setSelectedItem(value.getSelected());
	}

	@Override
	public JComponent getComponent()
	{
		return this;
	}

	public void setModel(ComboBoxModel<Object> model)
	{
		super.setModel(model);
		if (model instanceof ThreadComboModel)
			setRenderer(((ThreadComboModel) model).getRenderer());
	}

	/**
	 * If both names are null, index 0 (the "all" entry) is selected. Group names match ignoring
	 * case, and thread names must match exactly. A group with no thread name selects the first
	 * matching group row. With both names given, the thread search starts after the last matching
	 * group row and fails at the next group row. With no group, the first thread of that name
	 * anywhere is selected.
	 */
	public boolean selectByName(String group, String thread)
	{
		if (group == null && thread == null)
		{
			setSelectedIndex(0);
			return true;
		}
		ComboBoxModel model = getModel();
		int count = model.getSize();
		// Index 0 is the "all" entry, so searches begin at 1.
		int firstThreadIndex = 1;
		if (group != null)
		{
			boolean found = false;
			for (int i = firstThreadIndex; i < count; i++)
			{
				Object element = model.getElementAt(i);
				if (element instanceof ThreadGroup)
				{
					ThreadGroup threadGroup = (ThreadGroup) element;
					if (threadGroup.getName().equalsIgnoreCase(group))
					{
						if (thread == null)
						{
							setSelectedIndex(i);
							return true;
						}
						else
						{
							found = true;
							firstThreadIndex = i + 1;
						}
					}
				}
			}
			if (!found)
			{
				System.err.println("Could not find thread group with name \"" + group + "\"");
				return false;
			}
		}
		for (int i = firstThreadIndex; i < count; i++)
		{
			Object element = model.getElementAt(i);
			// Reaching the next group row means the named thread is not in the chosen group.
			if (group != null && element instanceof ThreadGroup)
				return false;
			if (element instanceof ThreadInfo)
			{
				ThreadInfo _thread = (ThreadInfo) element;
				if (_thread.getThreadName().equals(thread))
				{
					setSelectedIndex(i);
					return true;
				}
			}
		}
		System.err.println("Could not find thread with name \"" + thread + "\"");
		return false;
	}

	@Override
	public void setValue(Object object)
	{
		selectValue((ThreadSelection) object);
	}

	@Override
	public Object getValue()
	{
		return getSelection();
	}
}
