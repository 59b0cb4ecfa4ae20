/*
 * Gathers popup menu items into numbered groups, joins them in ascending group order and builds a
 * popup menu from them. Items are created from Actions or passed in directly, and are appended or
 * prepended within a group; spacer markers are placed the same way. getItems removes the markers
 * and flags the item after each one with the "spacer" client property. populatePopup turns each
 * flag into a separator above that item.
 */
package com.zendeno.frontend.ui.components;

import com.app.ui.ContextMenu;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class ImportContext implements MenuProvider {
    /**
     * The TreeMap sorts the keys, so GROUP_FIRST items come first and GROUP_LAST items come last;
     * other Integer keys fall between them by value.
     */
    public static final Integer GROUP_FIRST = _Integer.valueOf(10);
    public static final Integer GROUP_LOW = _Integer.valueOf(100);
    public static final Integer GROUP_MID = _Integer.valueOf(200);
    public static final Integer GROUP_HIGH = _Integer.valueOf(300);
    public static final Integer GROUP_LAST = _Integer.valueOf(400);
    private static final Object spacer = new Object();
    private TreeMap<Integer, LinkedList<Object>> groups = new TreeMap<Integer, LinkedList<Object>>();
    private boolean dirty = false;
    private JMenuItem[] items;

    public JMenuItem addActionLast(Action action, Integer buttonGroup) {
        JMenuItem menuItem = new JMenuItem(action);
        appendItem(menuItem, buttonGroup);
        return menuItem;
    }

    public void appendItem(JMenuItem menuItem, Integer buttonGroup) {
        getGroup(buttonGroup).addLast(menuItem);
    }

    public JMenuItem addActionFirst(Action action, Integer buttonGroup) {
        JMenuItem menuItem = new JMenuItem(action);
        prependItem(menuItem, buttonGroup);
        return menuItem;
    }

    public void prependItem(JMenuItem menuItem, Integer buttonGroup) {
        getGroup(buttonGroup).addFirst(menuItem);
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

    public JMenuItem[] getItems() {
        // dirty is set by every add and is not cleared here, so after any add each call rebuilds
        // the array, but from the same JMenuItem objects.
        if(dirty || items == null) {
            LinkedList<Object> combined = new LinkedList<Object>();
            for(LinkedList<Object> currentGroup : groups.values()) {
                combined.addAll(currentGroup);
            }
            markSpacers(combined);
            items = (JMenuItem[]) combined.toArray(new JMenuItem[combined.size()]);
        }
        return items;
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

    // Removes the spacer markers and flags the item following each marker with the "spacer" property.
    private void markSpacers(LinkedList<Object> combined) {
        Iterator<?> it = combined.iterator();
        while(it.hasNext()) {
            Object obj = it.next();
            // Consecutive markers collapse: in X, spacer, spacer, Y both markers are removed and
            // only Y is flagged; a trailing marker is removed and nothing is flagged.
            while(obj == spacer) {
                it.remove();
                if(it.hasNext()) {
                    obj = it.next();
                    if(obj instanceof JMenuItem) {
                        ((JMenuItem) obj).putClientProperty("spacer", Boolean.TRUE);
                    }
                }
                else {
                    obj = null;
                }
            }
        }
    }


    public JPopupMenu createPopupMenu() {
        JPopupMenu result = new ContextMenu();
        populatePopup(result);
        return result;
    }

    public void populatePopup(JPopupMenu popupMenu) {
        for(JMenuItem menuItem : getItems()) {
            // MenuBuilder can also set this flag, on the first item of its second provider. An
            // item that is flagged and sits at position zero puts a separator at the top of the
            // menu.
            if(menuItem.getClientProperty("spacer") != null) {
                popupMenu.addSeparator();
            }
            // Swing gives a component only one parent, so filling a second popup with the same
            // items moves them out of the first popup.
            popupMenu.add(menuItem);
        }
    }

}
