/*
 * Holds SessionConfig entries in an ordered list and serves them to a Swing combo box. Each add or
 * remove method changes the list first and then fires the list event for the affected index.
 * Callers can also look entries up by id or position, or walk them in either order. The selected
 * item is kept apart from the list.
 */
package com.zendeno.frontend.classpath;
import com.zendeno.session.SessionConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * A combo box model holding a list of {@link SessionConfig}s.
 */
public class SessionListModel extends AbstractListModel implements ComboBoxModel {

    /**
     * Order of this list is the display order, and each position here is the index reported in
     * list events.
     */
    private List<SessionConfig> sessions;
    /**
     * Stored as given and never checked against the list, so it can be an object the list does not
     * hold.
     */
    private Object selectedItem;

    public SessionListModel() {
        this.sessions=new ArrayList<SessionConfig>();
    }

    public void clear() {
        sessions.clear();
    }

    public synchronized void addLast(SessionConfig sessionInfo) {
        sessions.add(sessionInfo);
        // The index is read after the add, so with 3 entries the new one lands at index 3 and the
        // interval [3,3] is fired.
        int newIndex=sessions.size()-1;
        fireIntervalAdded(this,newIndex,newIndex);
    }

    public synchronized void addFirst(SessionConfig sessionInfo) {
        sessions.add(0,sessionInfo);
        fireIntervalAdded(this,0,0);
    }

    /**
     * pos must be between 0 and the size, or the ArrayList throws; with 3 entries, insertAt(x,1)
     * moves the old entries 1 and 2 to 2 and 3.
     */
    public synchronized void insertAt(SessionConfig sessionInfo,int pos) {
        sessions.add(pos,sessionInfo);
        fireIntervalAdded(this,pos,pos);
    }

    public synchronized void removeSession(SessionConfig SessionConfig) {
        // The lookup is by identity, so a different but equal config is not found and nothing is
        // removed or fired.
        int pos=indexOf(SessionConfig);
        if (pos>-1) {
            sessions.remove(pos);
            fireIntervalRemoved(this,pos,pos);
        }
    }

    public synchronized void sessionChanged(SessionConfig SessionConfig) {
        // Only an instance already held by the model fires a change event, and only at its own
        // index.
        int pos=indexOf(SessionConfig);
        if (pos>-1) {
            fireContentsChanged(this,pos,pos);
        }
    }

    public Iterator<SessionConfig> iterator() {
        // Returns the backing list's iterator, so changing the model while walking it makes that
        // fail-fast iterator throw ConcurrentModificationException.
        return sessions.iterator();
    }

    public Iterator<SessionConfig> reverseIterator() {
        // Walks a reversed copy, so later changes to the model do not reach this iterator.
        List<SessionConfig> reverse=new ArrayList<SessionConfig>(sessions);
        Collections.reverse(reverse);
        return reverse.iterator();
    }

    public SessionConfig findSession(String id) {
        for (SessionConfig sessionConfig : sessions) {
            // Returns the first match in list order, or null once the loop ends without one.
            if (sessionConfig.getId().equals(id)) {
                return sessionConfig;
            }
        }
        return null;
    }

    public SessionConfig getSession(int ix) {
        // -1, the usual "no selection" index, gives null; any other index outside the list makes
        // get throw.
        if (ix==-1) {
            return null;
        }
        return sessions.get(ix);
    }

    // ------------------------------
    // Accessors for ListModel
    // ------------------------------

    public Object getElementAt(int index) {
        // A negative index gives null instead of an exception, while an index past the end still
        // throws.
        if (index<0) {
            return null;
        }
        return sessions.get(index);
    }

    public int getSize() {
        return sessions.size();
    }

    // ------------------------------
    // Accessors for ComboBoxModel
    // ------------------------------

    public void setSelectedItem(Object anItem) {
        this.selectedItem=anItem;
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    // ------------------------------
    // Utils
    // ------------------------------

    private int indexOf(SessionConfig SessionConfig) {
        for (int i=0;i<sessions.size();i++) {
            if (sessions.get(i)==SessionConfig) {
                return i;
            }
        }
        return -1;
    }

}
