/*
 * Runs the page that selects a thread, a thread group or no group (ThreadGroupEntry.NONE) in each
 * of two snapshots. A selection made against the first snapshot's model is carried into the second
 * snapshot's model by matching the group name and then the thread name. Thread specs given as
 * text, such as "group.thread" with backslash-escaped dots, are parsed into group or thread
 * selections. hasValue decides whether both choosers name the same item. The hooks convertThreads,
 * getDefaultValue and getSameValue connect these steps to the base selection page.
 */
package com.zendeno.frontend.comparison.profiling;

import com.zendeno.api.platform.structures.ThreadInfo;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.comparison2.ComparisonSelectionPage;
import com.zendeno.frontend.view.chooser.ThreadSelectionBox;
import com.zendeno.frontend.detail.ValueEditor;
import com.zendeno.frontend.detail.tree.ThreadGroupEntry;
import com.zendeno.frontend.detail.tree.ThreadSelection;

import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Thread / thread group selection page for profiling comparisons.
 */
public class ThreadGroupFilter extends ComparisonSelectionPage {

    /**
     * Group 2 takes everything before the last dot that is not preceded by a backslash, and group
     * 3 takes the rest. Example: "a.b.c" gives group "a.b" and thread "c", and "a\.b.c" gives
     * group "a\.b" and thread "c".
     */
    private static final Pattern THREAD_SPEC_PATTERN = Pattern.compile("((.*[^\\\\])\\.)?(.*)");

    public ThreadGroupFilter(ProfilingComparison comparison, boolean requiresSecondSnapshot) {
        super(comparison, requiresSecondSnapshot);
    }

    /**
     * Label and item text are plural when a second snapshot must be chosen.
     */
    protected String getSnapshotLabel(boolean requiresSecondSnapshot) {
        return requiresSecondSnapshot ? "threads" : "thread";
    }

    protected String getItemName(boolean requiresSecondSnapshot) {
        return requiresSecondSnapshot ? "threads or thread groups" : "thread or thread group";
    }

    /**
     * Carries the first chooser's value, resolved against the first chooser's model, over to the
     * second chooser's model.
     */
    protected ThreadSelection resolveSelection() {
        return chooseSelection((ThreadSelection) getFirstValue(), getStartModel(), getEndModel());
    }

    protected ValueEditor<ThreadSelection> createChooser() {
        return new ThreadSelectionBox();
    }

    protected ThreadSelection createDefaultSelection() {
        return new ThreadSelection(ThreadGroupEntry.NONE);
    }

    /**
     * The group of a selected thread is looked up before the model is reset, because the reset
     * clears the entries needed for that lookup. The selection is then matched against the model
     * reloaded from threadInfos; the result is null when it has no match there.
     */
    protected ThreadSelection mapThreadsToSelection(Collection<ThreadInfo> threadInfos, ValueEditor<ThreadSelection> selectionBox) {
        ThreadSelectionBox.Model model = (ThreadSelectionBox.Model) ((ThreadSelectionBox) selectionBox).getModel();
        ThreadSelection selection = selectionBox.getValue();
        Object selectedValue = selection.getSelection();
        ThreadGroupEntry groupEntry = null;
        if (selectedValue instanceof ThreadRecord) {
            ThreadRecord threadRecord = (ThreadRecord) selectedValue;
            groupEntry = model.findGroupFor(threadRecord);
        }
        model.reset();
        model.loadThreads(threadInfos);
        return normalizeSelection(selection, groupEntry, model);
    }

    protected boolean applyValue(String value, ValueEditor chooser) {
        ThreadSelectionBox selectionBox = (ThreadSelectionBox) chooser;
        // With no value, the second chooser copies the first chooser's selection, and the first
        // chooser falls back to NONE.
        if (value == null) {
            if (selectionBox == getSecondChooser()) {
                selectionBox.setSelectionValue((ThreadSelection) getFirstChooser().getValue());
            }
            else {
                selectionBox.setValue(new ThreadSelection(ThreadGroupEntry.NONE));
            }
        }
        else {
            // group.*          -> thread group
            // group.thread     -> thread in group
            // group.with\.dot  -> "with.dot" in group
            // with\.dot        -> "with.dot" without a group name

            Matcher matcher = THREAD_SPEC_PATTERN.matcher(value);
            // find always succeeds, because the whole pattern can match an empty string.
            if (!matcher.find()) {
                throw new AssertionError(value);
            }
            // Group 2 is null when the spec has no unescaped dot; "with\.dot" thus becomes thread
            // "with.dot" with a null group name. The spec "*" alone gives a group entry whose name
            // is null.
            String groupName = unescapeDots(matcher.group(2));
            String threadName = unescapeDots(matcher.group(3));

            ThreadSelection selection;
            if (threadName.equals("*")) {
                selection = new ThreadSelection(new ThreadGroupEntry(groupName));
            }
            else {
                selection = new ThreadSelection(new ThreadRecord(threadName, groupName));
            }
            selectionBox.setSelectionValue(selection);
        }
        return true;
    }

    private String unescapeDots(String s) {
        return s == null ? null : s.replace("\\.", ".");
    }

    protected void appendHelp(StringBuffer buf) {
        buf.append(" Specify thread groups like 'group.*' and threads in specific thread groups like 'group.thread'."
                + " Escape dots in thread names with backslashes.");
    }

    /**
     * The thread's group is found in the first model, but the normalized result comes from the
     * second model.
     */
    private ThreadSelection chooseSelection(ThreadSelection selection, ThreadSelectionBox.Model firstModel, ThreadSelectionBox.Model secondModel) {
        Object selectedValue = selection.getSelection();
        ThreadGroupEntry groupEntry = null;
        if (selectedValue instanceof ThreadRecord) {
            ThreadRecord threadRecord = (ThreadRecord) selectedValue;
            groupEntry = firstModel.findGroupFor(threadRecord);
        }

        return normalizeSelection(selection, groupEntry, secondModel);
    }

    /**
     * NONE is kept as it is. A group is looked up by name in the second model. A thread is looked
     * up by the name of groupEntry and then by its own name inside that group, so groupEntry must
     * be non-null for thread selections. A null return means no match in the second model.
     */
    private ThreadSelection normalizeSelection(ThreadSelection selection, ThreadGroupEntry groupEntry, ThreadSelectionBox.Model secondModel) {
        Object value = selection.getSelection();
        Object toInsert = null;
        if (value == ThreadGroupEntry.NONE) {
            toInsert = ThreadGroupEntry.NONE;
        }
        else if (value instanceof ThreadGroupEntry) {
            ThreadGroupEntry groupEntry2 = (ThreadGroupEntry) value;
            toInsert = secondModel.findGroup(groupEntry2.getGroupName());
        }
        else if (value instanceof ThreadRecord) {
            ThreadRecord threadRecord = (ThreadRecord) value;
            ThreadGroupEntry secondGroup = secondModel.findGroup(groupEntry.getGroupName());
            if (secondGroup != null) {
                toInsert = secondGroup.findThread(threadRecord.getThreadName());
            }
        }
        if (toInsert == null) {
                    return null;
        }
        else {
                    return new ThreadSelection(toInsert);
                }
    }

    /**
     * The two selections must be of the same class: a group against a thread always gives false.
     * Groups match by name. Threads match by thread name and by group names that are either both
     * null or equal.
     */
    protected boolean hasValue() {
        ThreadSelection selection = (ThreadSelection) getFirstChooser().getValue();
        Object firstValue = selection.getSelection();
        ThreadSelection otherSelection = (ThreadSelection) getSecondChooser().getValue();
        Object secondValue = otherSelection.getSelection();
        if (firstValue.getClass() != secondValue.getClass()) {
                    return false;
        }
        else if (firstValue == ThreadGroupEntry.NONE) {
                    return true;
        }
        else if (firstValue instanceof ThreadGroupEntry) {
            ThreadGroupEntry groupEntry = (ThreadGroupEntry) firstValue;
            ThreadGroupEntry otherGroupEntry = (ThreadGroupEntry) secondValue;
                    return groupEntry.getGroupName().equals(otherGroupEntry.getGroupName());
        }
        else if (firstValue instanceof ThreadRecord) {
            ThreadRecord threadRecord = (ThreadRecord) firstValue;
            ThreadRecord secondRecord = (ThreadRecord) secondValue;
            String firstGroupName = threadRecord.getGroupName();
            String secondGroupName = secondRecord.getGroupName();
                    return threadRecord.getThreadName().equals(secondRecord.getThreadName())
                            && ((firstGroupName == null && secondGroupName == null) || (firstGroupName != null && firstGroupName.equals(secondGroupName)));
        }
        else {
            return false;
        }
    }

    private ThreadSelectionBox.Model getStartModel() {
        return (ThreadSelectionBox.Model) ((ThreadSelectionBox) getFirstChooser()).getModel();
    }

    private ThreadSelectionBox.Model getEndModel() {
        return (ThreadSelectionBox.Model) ((ThreadSelectionBox) getSecondChooser()).getModel();
    }

    /**
     * The base page passes raw thread data, which is treated as a collection of ThreadInfo and
     * mapped onto the given chooser's model.
     */
    protected Object convertThreads(Object data, ValueEditor chooser) {
        return mapThreadsToSelection((Collection<ThreadInfo>) data, chooser);
    }

    protected Object getDefaultValue() {
        return createDefaultSelection();
    }

    /**
     * The second snapshot's counterpart of the first chooser's current selection, or null if it
     * has none.
     */
    protected Object getSameValue() {
        return resolveSelection();
    }
}
