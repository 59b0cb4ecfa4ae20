/*
 * Collects toolbar buttons into numbered groups and flattens them into one array for display, in
 * ascending group order. Buttons are built from ToolbarAction descriptors or passed in directly,
 * and are appended or prepended within their group. Spacer markers are placed the same way.
 * getButtons joins the groups, removes the markers, flags the button after each marker with the
 * "spacer" client property, and caches the resulting array.
 */
package com.zendeno.frontend.ui.components;

import com.welneria.framework.gui.ToolbarAction;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JToggleButton;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class ExportContext implements ButtonProvider {
    /**
     * The TreeMap sorts group keys, so with 100, 200 and 300 the left buttons come before the
     * center and right ones; any other Integer key also works and is placed by its value.
     */
    public static final Integer GROUP_LEFT = _Integer.valueOf(100);
    public static final Integer GROUP_CENTER = _Integer.valueOf(200);
    public static final Integer GROUP_RIGHT = _Integer.valueOf(300);
    /**
     * Identity marker held among the buttons; markSpacers finds it with == and removes it, so it
     * never reaches the returned array.
     */
    private static final Object spacer = new Object();
    private TreeMap<Integer, LinkedList<Object>> groups = new TreeMap<Integer, LinkedList<Object>>();
    private boolean dirty = false;
    private AbstractButton[] buttons;
    private boolean compact;

    /**
     * The compact flag is passed to every button that the ToolbarAction descriptors create here.
     */
    public ExportContext(boolean compact) {
        this.compact = compact;
    }

    public JToggleButton addToggleButton(ToolbarAction descriptor, Integer buttonGroup) {
        JToggleButton result = descriptor.createToggleButton(compact);
        appendComponent(result, buttonGroup);
        return result;
    }

    public AbstractButton addButton(ToolbarAction descriptor, Integer buttonGroup) {
        JButton button = descriptor.createButton(compact);
        appendComponent(button, buttonGroup);
        return button;
    }

    public void appendComponent(AbstractButton button, Integer buttonGroup) {
        getGroup(buttonGroup).addLast(button);
    }

    public JToggleButton prependToggleButton(ToolbarAction descriptor, Integer buttonGroup) {
        JToggleButton result = descriptor.createToggleButton(compact);
        prependComponent(result, buttonGroup);
        return result;
    }

    public AbstractButton prependButton(ToolbarAction descriptor, Integer buttonGroup) {
        JButton button = descriptor.createButton(compact);
        prependComponent(button, buttonGroup);
        return button;
    }

    public void prependComponent(AbstractButton button, Integer buttonGroup) {
        // Prepending goes before everything already in the group, so prepending A and then B gives
        // B, A.
        getGroup(buttonGroup).addFirst(button);
    }

    public void addSpacerLast(Integer buttonGroup) {
        getGroup(buttonGroup).addLast(spacer);
    }

    public void addSpacerFirst(Integer buttonGroup) {
        getGroup(buttonGroup).addFirst(spacer);
    }

    public boolean isDirty() {
        return dirty;
    }

    public AbstractButton[] getButtons() {
        // dirty is set by every add in getGroup and is not cleared in this class, so after any add
        // each call builds a fresh array from the same button objects.
        if(dirty || buttons == null) {
            LinkedList<Object> combined = new LinkedList<Object>();
            for(LinkedList<Object> currentGroup : groups.values()) {
                combined.addAll(currentGroup);
            }
            markSpacers(combined);
            buttons = (AbstractButton[]) combined.toArray(new AbstractButton[combined.size()]);
        }
        return buttons;
    }

    // Removes the spacer markers and flags the button following each marker with the "spacer" property.
    private void markSpacers(LinkedList<Object> combined) {
        Iterator<?> it = combined.iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            // The inner loop handles runs of markers: in A, spacer, spacer, B both markers are
            // removed and only B is flagged.
            while(obj == spacer) {
                it.remove();
                if(it.hasNext()) {
                    obj = it.next();
                    if(obj instanceof AbstractButton) {
                        ((AbstractButton) obj).putClientProperty("spacer", Boolean.TRUE);
                    }
                }
                else {
                    // A marker at the very end has no button after it, so it is only removed, and
                    // null ends the inner loop.
                    obj = null;
                }
            }
        }
    }

    private LinkedList<Object> getGroup(Integer buttonGroup) {
        dirty = true;
        LinkedList<Object> currentGroup = groups.get(buttonGroup);
        if(currentGroup == null) {
            currentGroup = new LinkedList<Object>();
            groups.put(buttonGroup, currentGroup);
        }
        return currentGroup;
    }

}
