/*
 * Lets the user pick a thread, a thread group or all groups for each of two snapshots, on top of a
 * base class that holds a first and a second chooser, each with its own model. A selection made
 * against one thread list is carried over to another by name. Groups are matched by group name,
 * and threads by thread name inside the group that held them in the source model. Command-line
 * strings are parsed into selections with a regex that separates the group and thread names.
 * isDifferentAllowed returns true only when both choosers hold the same kind of item with matching
 * names.
 */
package com.zendeno.frontend.comparison.wizard.calltime;

import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.comparison2.ComparisonChooser;
import com.zendeno.frontend.widgets.ValueEditor;
import com.zendeno.frontend.selector.threads.ThreadChooser;
import com.zendeno.frontend.selector.threads.ThreadChooserModel;
import com.zendeno.frontend.selector.threads.ThreadGroup;
import com.zendeno.frontend.selector.threads.ThreadSelection;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ThreadSelectionPanel extends ComparisonChooser {

	// splits "group.thread" at the last dot that is not escaped with a backslash
	private static final Pattern THREAD_NAME_PATTERN
			= Pattern.compile("((.*[^\\\\])\\.)?(.*)");

	public ThreadSelectionPanel(ComparisonView parent, boolean extended) {
		super(parent, extended);
	}

	@Override
	protected String getItemName(boolean plural) {
		return plural ? "threads" : "thread";
	}

	@Override
	protected String getItemLabel(boolean plural) {
		return plural
			   ? "threads or thread groups"
			   : "thread or thread group";
	}

	/**
	 * Maps the first chooser's selection onto the second chooser's model and is used as the value
	 * when both snapshots share one selection. It yields null if the second model lacks the group
	 * or thread.
	 */
	protected ThreadSelection createSelectedThreads() {
		return resolveSelection((ThreadSelection) getFirstValue(),
				getFirstModel(),
				getSecondModel());
	}

	@Override
	protected ValueEditor<ThreadSelection> createChooser() {
		return new ThreadChooser();
	}

	/**
	 * The default is the all-groups entry, which resolveNode carries over to any model unchanged.
	 */
	protected ThreadSelection createDefaultSelection() {
		return new ThreadSelection(ThreadGroup.ALL_GROUPS);
	}

	protected ThreadSelection buildSelection(Collection<ThreadInfo2> args,
			ValueEditor<ThreadSelection> chooser) {
		// The group of a selected thread is read before clear(), so it comes from the model's old
		// contents; the selection is then resolved against the refilled model.
		final ThreadChooserModel model = (ThreadChooserModel) ((ThreadChooser) chooser).getModel();
		final ThreadSelection selection = chooser.getValue();

		final Object obj = selection.getSelected();
		ThreadGroup group = null;
		if (obj instanceof ThreadInfo2) {
			group = model.getGroupOf((ThreadInfo2) obj);
		}

		model.clear();
		model.updateThreads(args);
		return resolveNode(selection, group, model);
	}

	@Override
	protected boolean parseSelection(String selectionString,
			ValueEditor selectionObject) {
		final ThreadChooser chooser = (ThreadChooser) selectionObject;
		// Without a CLI value, the second chooser copies the first chooser's selection and the
		// first chooser falls back to all groups.
		if (selectionString == null) {
			if (chooser == getSecondChooser()) {
				chooser.setSelection((ThreadSelection) getFirstChooser().getValue());
			} else {
				chooser.selectItem(new ThreadSelection(ThreadGroup.ALL_GROUPS));
			}
			return true;
		}

		// For 'main.worker', group 2 is 'main' and group 3 is 'worker'. For 'worker', group 2 is
		// null. For 'g.a\.b', the escaped dot is passed over, giving group 'g' and, after
		// unescaping, thread 'a.b'.
		final Matcher matcher = THREAD_NAME_PATTERN.matcher(selectionString);
		if (!matcher.find()) {
			throw new AssertionError(selectionString);
		}

		String threadGroupName = unescape(matcher.group(2));
		String threadName = unescape(matcher.group(3));
		final ThreadSelection selection;
		// A thread part of '*' selects the whole group, as in 'group.*'; a bare '*' gives a group
		// with a null name.
		if (threadName.equals("*")) {
			selection = new ThreadSelection(new ThreadGroup(threadGroupName));
		} else {
			selection = new ThreadSelection(new ThreadInfo2(threadName, threadGroupName));
		}
		chooser.setSelection(selection);
		return true;
	}

	private String unescape(String s) {
		// Only the two-character sequence of backslash and dot becomes a dot; other backslashes
		// are kept.
		return s == null ? null : s.replace("\\.", ".");
	}

	@Override
	protected void appendDescription(StringBuffer out) {
		out.append(" Specify thread groups like 'group.*' and threads "
				+ "in specific thread groups like 'group.thread'. Escape "
				+ "dots in thread names with backslashes.");
	}

	private ThreadSelection resolveSelection(ThreadSelection selectionBase,
			ThreadChooserModel sourceModel,
			ThreadChooserModel targetModel) {
		// A thread selection needs its group from the source model, because resolveNode looks
		// threads up only inside a group of the target model.
		ThreadGroup group = null;
		final Object selectionObj = selectionBase.getSelected();
		if (selectionObj instanceof ThreadInfo2) {
			group = sourceModel.getGroupOf((ThreadInfo2) selectionObj);
		}
		return resolveNode(selectionBase, group, targetModel);
	}

	private ThreadSelection resolveNode(ThreadSelection selectionBase,
			ThreadGroup groupBase,
			ThreadChooserModel targetModel) {
		final Object selectionObj = selectionBase.getSelected();
		Object resolved = null;
		// ALL_GROUPS is matched by identity and carries over as is.
		if (selectionObj == ThreadGroup.ALL_GROUPS) {
			resolved = ThreadGroup.ALL_GROUPS;
		} else if (selectionObj instanceof ThreadGroup) {
			final ThreadGroup selectGroup = (ThreadGroup) selectionObj;
			resolved = targetModel.getGroup(selectGroup.getName());
		} else if (selectionObj instanceof ThreadInfo2) {
			final ThreadInfo2 selectThread = (ThreadInfo2) selectionObj;
			// Requires a non-null groupBase; the thread is then searched by name in the target
			// group that has the same name.
			final ThreadGroup resolvedBaseGroup = targetModel.getGroup(groupBase.getName());
			if (resolvedBaseGroup != null) {
				resolved = resolvedBaseGroup.findThread(selectThread.getThreadName());
			}
		}

		// Yields null when the group or thread has no counterpart with the same name in the target
		// model.
		return resolved == null ? null : new ThreadSelection(resolved);
	}

	@Override
	protected boolean isDifferentAllowed() {
		final Object selectionObj1 = ((ThreadSelection) getFirstChooser().getValue()).getSelected();
		final Object selectionObj2 = ((ThreadSelection) getSecondChooser().getValue()).getSelected();
		// Both choosers must hold the same kind of item, so a group paired with a thread returns
		// false.
		if (selectionObj1.getClass() != selectionObj2.getClass()) {
			return false;
		}

		if (selectionObj1 == ThreadGroup.ALL_GROUPS) {
			return true;
		}

		if (selectionObj1 instanceof ThreadGroup) {
			final ThreadGroup group1 = (ThreadGroup) selectionObj1;
			final ThreadGroup group2 = (ThreadGroup) selectionObj2;
			return group1.getName().equals(group2.getName());
		}

		if (selectionObj1 instanceof ThreadInfo2) {
			final ThreadInfo2 thread1 = (ThreadInfo2) selectionObj1;
			final ThreadInfo2 thread2 = (ThreadInfo2) selectionObj2;
			final String groupName1 = thread1.getGroupName();
			final String groupName2 = thread2.getGroupName();
			// Threads match when their names are equal and their group names are either both null
			// or equal.
			return thread1.getThreadName().equals(thread2.getThreadName())
					&& (groupName1 == null && groupName2 == null
					|| groupName1 != null && groupName1.equals(groupName2));
		}

		return false;
	}

	private ThreadChooserModel getFirstModel() {
		return (ThreadChooserModel) ((ThreadChooser) getFirstChooser()).getModel();
	}

	private ThreadChooserModel getSecondModel() {
		return (ThreadChooserModel) ((ThreadChooser) getSecondChooser()).getModel();
	}

	@Override
	protected Object buildSelectionFromValue(Object value,
			ValueEditor chooser) {
		// The incoming value is treated as the collection of threads that refills the chooser's
		// model.
		return buildSelection((Collection<ThreadInfo2>) value, chooser);
	}

	@Override
	protected Object getDefaultValue() {
		return createDefaultSelection();
	}

	@Override
	protected Object getSameValue() {
		return createSelectedThreads();
	}

}
