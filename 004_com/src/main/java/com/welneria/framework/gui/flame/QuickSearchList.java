/*
 * Holds an ordered list of track items and answers position and name queries over it, always
 * relative to a parent item. findItemAt maps an x coordinate to an item, filter2 narrows the list
 * to items overlapping a parent, and search steps from the current selection to the next or
 * previous name match. The constructor keeps the caller's list rather than a copy, so changes the
 * caller makes show through.
 */
package com.welneria.framework.gui.flame;

import com.welneria.framework.gui.search.SearchDirection;
import com.welneria.framework.gui.search.SearchPattern;
import com.welneria.framework.gui.search.TextSearch;

import java.util.List;
import java.util.stream.Collectors;

public class QuickSearchList<F extends TrackItem> {
    private List<F> items;
    
    public QuickSearchList(List<F> items) {
        this.items = items;
    }
    
    public List<F> getItems() {
        return items;
    }
    
    /**
     * Assumes items are ordered by relative start, because the loop stops at the first item
     * starting after x. With items [0,10) and [20,30), x 15 and maxX 35 give the second item; with
     * maxX 25 the result is null.
     */
    public F findItemAt(float x, float maxX, F parent) {
        for (F item : items) {
            float itemX = item.getRelativeStart(parent);
            float right = itemX + item.getRelativeLength(parent);
            if (x >= itemX && x < right) {
                return item;
            }
            if (itemX > x) {
                // x lies in a gap: take the next item if it ends before maxX
                if (right < maxX) {
                    return item;
                }
                break;
            }
        }
        return null;
    }
    
    /**
     * Returns a new list object and leaves this one unchanged.
     */
    public QuickSearchList<F> filter2(F parent) {
        List<F> filteredItems = items.stream().filter(i -> {
            return i.overlaps(parent);
        }).collect(Collectors.toList());
        return new QuickSearchList<F>(filteredItems);
    }
    
    /**
     * Returns the first item matching the pattern from the start index in the given direction,
     * without wrapping around, or null. Any direction other than QUICKSEARCH_PREVIOUS steps
     * forward.
     */
    public F search(SearchPattern pattern, SearchDirection dir, F selection) {
        int start = getStartIndex(selection, dir);
        while (start > -1 && start < items.size()) {
            TrackItem i = items.get(start);
            if (TextSearch.matches(i.getName(), getSearchChars(), pattern)) {
                return (F) i;
            }
            if (dir == SearchDirection.QUICKSEARCH_PREVIOUS) {
                --start;
            } else {
                ++start;
            }
        }
        return null;
    }
    
    protected char[] getSearchChars() {
        return null;
    }
    
    /**
     * Starts one past the selection for QUICKSEARCH_NEXT or one before it for
     * QUICKSEARCH_PREVIOUS, and returns -1 at either end, which stops the search. Other directions
     * start on the selection itself. A selection not in the list has index -1, which NEXT moves to
     * 0. For example, with 5 items and the selection at index 4, NEXT gives -1.
     */
    private int getStartIndex(F selection, SearchDirection dir) {
        int start;
        if (selection != null) {
            start = items.indexOf(selection);
            if (dir == SearchDirection.QUICKSEARCH_NEXT) {
                if (start < items.size() - 1) {
                    ++start;
                } else {
                    start = -1;
                }
            } else if (dir == SearchDirection.QUICKSEARCH_PREVIOUS) {
                if (start > 0) {
                    --start;
                } else {
                    start = -1;
                }
            }
        } else if (dir == SearchDirection.QUICKSEARCH_PREVIOUS) {
            start = items.size() - 1;
        } else {
            start = 0;
        }
        return start;
    }
    
    /**
     * Calls onClick on every item, in list order.
     */
    public void releaseAll() {
        for (TrackItem item : items) {
            item.onClick();
        }
    }
}
