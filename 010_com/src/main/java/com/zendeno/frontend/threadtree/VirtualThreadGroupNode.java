/*
 * Node for a set of virtual threads that share a stack, built on one VirtualThreadNode. State,
 * stack lines, label, id and the base display text are all taken from that source node. Names of
 * the grouped threads are collected through addName, which substitutes a numbered name for an
 * empty one. Their count is appended to the display text.
 */
package com.zendeno.frontend.threadtree;

import com.welneria.framework.gui.ThrottledProgress;
import com.zendeno.core.model.ThreadStatus;
import com.zendeno.frontend.threaddump.Messages2;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a set of similar virtual threads.
 */
public class VirtualThreadGroupNode extends LazyStackNode implements ThreadNameSource {
    private final VirtualThreadNode source;
    /**
     * Starts empty, so the display text shows a count of 0 until addName is called.
     */
    private List<String> names = new ArrayList<>();

    public VirtualThreadGroupNode(VirtualThreadNode source) {
        this.source = source;
    }

    @Override
    public ThreadStatus getState() {
        return source.getState();
    }

    @Override
    public List<String> getStackLines(ThrottledProgress progress) {
        return source.getStackLines(progress);
    }

    @Override
    public String getLabel() {
        return source.getLabel();
    }

    @Override
    protected NodeKind getKind() {
        return NodeKind.GROUPED_VIRTUAL_THREAD;
    }

    @Override
    public long getId() {
        return source.getId();
    }

    @Override
    public List<String> getThreadNames() {
        // Returns the live list, so later addName calls show up in it.
        return names;
    }

    public void addName(String name, long id, boolean virtual) {
        // name must be non-null. An empty name with id 7 becomes "Virtual Thread #7", or "Thread
        // #7" when the thread is not virtual.
        if (name.isEmpty()) {
            if (virtual) {
                name = "Virtual Thread #" + id;
            } else {
                name = "Thread #" + id;
            }
        }

        names.add(name);
    }

    @Override
    public String getDisplayText(boolean styledText) {
        StringBuilder elementText = new StringBuilder();
        elementText.append(source.getDisplayText(styledText));
        // Counts every added name, unlike SimilarThreadsNode, which leaves out the thread it
        // displays.
        elementText.append(" [").append(Messages2.getString("and.0.similar.threads.2", names.size())).append("]");
        return elementText.toString();
    }
}
