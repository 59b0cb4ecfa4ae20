/*
 * Thread-specific selection step built on ClassSelectionBase. It supplies the titles and messages,
 * a ThreadChooser per snapshot, and the logic that carries a selection across thread lists. A
 * selection is all threads, a group or a single thread, and it is mapped from one list to another
 * by name. applyValue receives a snapshot's thread records, reloads the chooser's list model and
 * resolves the earlier selection in the new list. restoreSelection parses saved strings of the
 * form group.thread, with escaped dots and "*" for a whole group. isSameSelection compares the two
 * choices by kind and name.
 */
package com.zendeno.frontend.comparison.difference;

import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.comparison.ClassSelectionBase;
import com.zendeno.frontend.d.b.thread.ThreadChooser;
import com.zendeno.frontend.d.b.thread.ThreadGroup;
import com.zendeno.frontend.d.b.thread.ThreadListModel;
import com.zendeno.frontend.d.display.ValueEditor;
import com.zendeno.frontend.snapshots.SnapshotMessages;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadSelection extends ClassSelectionBase
{
	// optional group name with escaped dots, followed by the thread name
	private static final Pattern GROUP_THREAD_PATTERN = Pattern.compile("((.*[^\\\\])\\.)?(.*)");

	public ThreadSelection(AbstractComparison parent, boolean incremental)
	{
		super(parent, incremental);
	}

	@Override
	protected String getTitle()
	{
		return SnapshotMessages.getString("comparison.threads.selection.title");
	}

	@Override
	protected String getItemType()
	{
		return "thread";
	}

	@Override
	protected String getRadioLabel()
	{
		return SnapshotMessages.getString("different.thread.radio");
	}

	@Override
	protected String getChooseLabel()
	{
		return SnapshotMessages.getString("choose.thread.for.comparison");
	}

	@Override
	protected String getPreviousNotFoundMessage()
	{
		return SnapshotMessages.getString("comparison.previous.threads.not.found");
	}

	@Override
	protected String getSameSelectionMessage()
	{
		return SnapshotMessages.getString("comparison.thread.selection.must.be.different");
	}

	@Override
	protected String getNotFoundInSecondMessage()
	{
		return SnapshotMessages.getString("comparison.thread.not.found.in.second.snapshot");
	}

	@Override
	protected String getLabelText()
	{
		return SnapshotMessages.getString("comparison.thread.selection.label");
	}

	@Override
	protected String getConsoleHelp()
	{
		return SnapshotMessages.getString("comparison.help.thread.selection.console");
	}

	protected com.zendeno.frontend.ui.display.thread.ThreadSelection createSelectedThread()
	{
		// Maps the first chooser's selection into the second chooser's model. The result is null
		// if the group or thread does not exist there.
		return resolveThread((com.zendeno.frontend.ui.display.thread.ThreadSelection)getFirstValue(),
			getFirstModel(), getSecondModel());
	}

	@Override
	protected ValueEditor<com.zendeno.frontend.ui.display.thread.ThreadSelection> createChooser()
	{
		return new ThreadChooser();
	}

	protected com.zendeno.frontend.ui.display.thread.ThreadSelection createAllThreads()
	{
		return new com.zendeno.frontend.ui.display.thread.ThreadSelection(ThreadGroup.ALL_THREADS);
	}

	protected com.zendeno.frontend.ui.display.thread.ThreadSelection loadThreads(Collection<ThreadRecord> records,
		ValueEditor<com.zendeno.frontend.ui.display.thread.ThreadSelection> base)
	{
		// Assumes the editor is a ThreadChooser backed by a ThreadListModel.
		ThreadListModel model = (ThreadListModel)((ThreadChooser)base).getModel();

		com.zendeno.frontend.ui.display.thread.ThreadSelection value = base.getValue();
		Object selection = value.getValue();
		// A single thread's group is looked up before the model is cleared, because after clearing
		// the old record can no longer be found.
		ThreadGroup group = null;
		if (selection instanceof ThreadRecord)
			group = model.getGroupOf((ThreadRecord)selection);

		model.clear();
		model.setThreads(records);

		// Returns null when the earlier selection is missing from the new threads.
		return resolveThreadInModel(value, group, model);
	}

	@Override
	protected boolean restoreSelection(String string, ValueEditor container)
	{
		ThreadChooser chooser = (ThreadChooser)container;

		// Without a saved string, the second chooser copies the first chooser's value and the
		// first chooser falls back to all threads.
		if (string == null)
		{
			if (chooser == getSecondChooser())
				chooser.setSelection((com.zendeno.frontend.ui.display.thread.ThreadSelection)getFirstChooser().getValue());
			else
				chooser.selectValue(new com.zendeno.frontend.ui.display.thread.ThreadSelection(ThreadGroup.ALL_THREADS));
		}
		else
		{
			// The greedy pattern splits at the last dot not preceded by a backslash. For example,
			// "main\.pool.worker-1" gives group "main\.pool" and thread "worker-1", and "worker-1"
			// alone gives a null group.
			Matcher matcher = GROUP_THREAD_PATTERN.matcher(string);
			if (!matcher.find())
				throw new AssertionError(string);

			// After unescaping, the example group becomes "main.pool".
			String groupName = unescapeDot(matcher.group(2));
			String threadName = unescapeDot(matcher.group(3));

			com.zendeno.frontend.ui.display.thread.ThreadSelection selection;
			// A thread name of "*" selects the whole group; for example, "pool.*" selects group
			// "pool".
			if (threadName.equals("*"))
				selection = new com.zendeno.frontend.ui.display.thread.ThreadSelection(new ThreadGroup(groupName));
			else
				selection = new com.zendeno.frontend.ui.display.thread.ThreadSelection(new ThreadRecord(threadName, groupName));

			chooser.setSelection(selection);
		}

		return true;
	}

	private String unescapeDot(String groupName)
	{
		// Replaces every "\." with "."; null passes through unchanged.
		return groupName == null ? null : groupName.replace("\\.", ".");
	}

	@Override
	protected void appendConsoleHelp(StringBuffer message)
	{
		message.append(" ");
		message.append(SnapshotMessages.getString("specify.thread.groups.console"));
	}

	private com.zendeno.frontend.ui.display.thread.ThreadSelection resolveThread(
		com.zendeno.frontend.ui.display.thread.ThreadSelection base, ThreadListModel baseModel,
		ThreadListModel secondModel)
	{
		ThreadGroup group = null;
		Object value = base.getValue();
		// The group is taken from the model the thread came from, since resolution looks up groups
		// by name.
		if (value instanceof ThreadRecord)
			group = baseModel.getGroupOf((ThreadRecord)value);

		return resolveThreadInModel(base, group, secondModel);
	}

	private com.zendeno.frontend.ui.display.thread.ThreadSelection resolveThreadInModel(
		com.zendeno.frontend.ui.display.thread.ThreadSelection base,
		ThreadGroup group, ThreadListModel model)
	{
		Object value = base.getValue();
		Object found = null;
		// All threads needs no lookup and is matched by identity.
		if (value == ThreadGroup.ALL_THREADS)
			found = ThreadGroup.ALL_THREADS;
		else if (value instanceof ThreadGroup)
			found = model.getGroup(((ThreadGroup)value).getName());
		else if (value instanceof ThreadRecord)
		{
			// A single thread is found by name within the same-named group of the target model. If
			// either is missing, found stays null.
			ThreadGroup foundGroup = model.getGroup(group.getName());
			if (foundGroup != null)
				found = foundGroup.findThread(((ThreadRecord)value).getThreadName());
		}

		// A match is wrapped in a new selection.
		return found == null ? null : new com.zendeno.frontend.ui.display.thread.ThreadSelection(found);
	}

	@Override
	protected boolean isSameSelection()
	{
		com.zendeno.frontend.ui.display.thread.ThreadSelection first =
			(com.zendeno.frontend.ui.display.thread.ThreadSelection)getFirstChooser().getValue();
		com.zendeno.frontend.ui.display.thread.ThreadSelection second =
			(com.zendeno.frontend.ui.display.thread.ThreadSelection)getSecondChooser().getValue();

		Object firstValue = first.getValue();
		Object secondValue = second.getValue();
		// Different kinds, such as a group against a single thread, never count as the same.
		if (firstValue.getClass() != secondValue.getClass())
			return false;
		else if (firstValue == ThreadGroup.ALL_THREADS)
			return true;
		else if (firstValue instanceof ThreadGroup)
		{
			ThreadGroup firstGroup = (ThreadGroup)firstValue;
			ThreadGroup secondGroup = (ThreadGroup)secondValue;
			return firstGroup.getName().equals(secondGroup.getName());
		}
		else if (firstValue instanceof ThreadRecord)
		{
			ThreadRecord firstThread = (ThreadRecord)firstValue;
			ThreadRecord secondThread = (ThreadRecord)secondValue;
			String firstGroupName = firstThread.getGroupName();
			String secondGroupName = secondThread.getGroupName();
			// Threads match when their names are equal and their group names are equal or both
			// null. For example, "worker" with no group and "worker" in "pool" differ.
			return firstThread.getThreadName().equals(secondThread.getThreadName()) &&
				(firstGroupName == null && secondGroupName == null ||
					firstGroupName != null && firstGroupName.equals(secondGroupName));
		}
		else
			return false;
	}

	private ThreadListModel getFirstModel()
	{
		return (ThreadListModel)((ThreadChooser)getFirstChooser()).getModel();
	}

	private ThreadListModel getSecondModel()
	{
		return (ThreadListModel)((ThreadChooser)getSecondChooser()).getModel();
	}

	@Override
	protected Object applyValue(Object value, ValueEditor base)
	{
		// Unchecked casts; a value of another type fails only when it is used.
		@SuppressWarnings("unchecked")
		Collection<ThreadRecord> records = (Collection<ThreadRecord>)value;
		@SuppressWarnings("unchecked")
		ValueEditor<com.zendeno.frontend.ui.display.thread.ThreadSelection> editor =
			(ValueEditor<com.zendeno.frontend.ui.display.thread.ThreadSelection>)base;

		return loadThreads(records, editor);
	}

	@Override
	protected Object createDefaultValue()
	{
		// The default selection is all threads.
		return createAllThreads();
	}

	@Override
	protected Object createCurrentValue()
	{
		// The current value is the first selection resolved in the second chooser's thread list.
		return createSelectedThread();
	}
}
