/*
 * Adds incremental search to a list. A SearchController takes the keys and calls find, which walks
 * the model from the current match in the chosen direction. The walk compares the text that the
 * renderer would display. A hit is selected, scrolled into view and marked in the renderer.
 * deactivate clears that state, and find resumes from the selection next time.
 */
package com.app.ui.cells;

import java.util.Vector;

import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

public class QuickSearchList2 extends QuickSearchList implements SearchHost, SearchStoppable
{
    private int matchIndex = -1;
    private SearchController controller;
    private boolean suspended;
    
    public QuickSearchList2()
    {
        super();
        initialize();
    }

    public QuickSearchList2(ListModel dataModel) 
    {
        super(dataModel);
        initialize();
    }

    public QuickSearchList2(Object[] listData) 
    {
        super(listData);
        initialize();
    }

    public QuickSearchList2(Vector listData) 
    {
        super(listData);
        initialize();
    }

    private void initialize()
    {
        controller = new SearchController(this);
        addKeyListener(controller.getKeyListener());
        // Goes through the override below, so the new renderer gets the current suspended flag.
        setCellRenderer(new QuickSearchListRenderer());
    }

    public SearchController getController()
    {
        return controller;
    }
    
    public boolean isSuspended()
    {
        return suspended;
    }

    public void setSuspended2(boolean suspended)
    {
        this.suspended = suspended;
    }

    public void endSearch()
    {
        controller.attach(this);
    }

    public void activate()
    {
        setSuspended(true);
    }
 
    public void setCellRenderer(ListCellRenderer cellRenderer)
    {
        super.setCellRenderer(cellRenderer);
        if ( cellRenderer instanceof QuickSearchListRenderer )
            ((QuickSearchListRenderer)cellRenderer).setHighlightAll(suspended);
    }

    public boolean find(String text, SearchMode mode)
    {
        // With no current match the search starts at the selection. For example, with item 3
        // selected and mode NEXT, the search starts at 4.
        int start = getSelectedIndex();
        if ( matchIndex == -1 && start > -1 )
            matchIndex = start;
        if ( matchIndex == -1 )
            start = 0;
        else
            start = matchIndex;
    
        if ( mode == SearchMode.QUICKSEARCH_NEXT )
            start++;
        else if ( mode == SearchMode.QUICKSEARCH_PREVIOUS )
            start--;
        
        // A NORMAL search that fails retries from item 0 if there was a match before. NEXT and
        // PREVIOUS return true even without a hit, so the current match stays.
        return searchFrom(start, text, mode)
            || (mode == SearchMode.QUICKSEARCH_NORMAL) && matchIndex != -1 && searchFrom(0, text, mode)
            || mode != SearchMode.QUICKSEARCH_NORMAL;
    }

    public void deactivate()
    {
        ((QuickSearchListRenderer)getCellRenderer()).clearQuery();
        if ( matchIndex != -1 ) 
            repaint(getCellBounds(matchIndex, matchIndex));
        matchIndex = -1;
        setSuspended(false);
    }

    /**
     * Runs the renderer on the item so that matching sees the displayed text rather than the model
     * object.
     */
    protected String getItemText(int index)
    {
    	 QuickSearchListRenderer renderer = (QuickSearchListRenderer)getCellRenderer();
         renderer.getListCellRendererComponent(this, getModel().getElementAt(index), index, false, false);
         return renderer.getText();
    }

    /**
     * Passed to the matcher as its delimiter characters; it is null here and can be overridden.
     */
    protected char[] getSearchChars()
    {
        return null;
    }

    private boolean searchFrom(int start, String text, SearchMode mode)
    {
        int oldIndex = matchIndex;
            
        int count = getModel().getSize();
        // Walks backward for PREVIOUS and forward otherwise, and stops at either end of the list
        // without wrapping.
        for ( int i = start; i > -1 && i < count; i = mode == SearchMode.QUICKSEARCH_PREVIOUS ? --i : ++i )
        {
        	String item = getItemText(i);
            if ( item != null && StringMatcher.matchesBeforeDelimiter(item, getSearchChars(), text, suspended) )
            {
                matchIndex = i;
                highlightMatch(oldIndex);
                return true;
            }
        }
        return false;
    }

    private void highlightMatch(int oldIndex)
    {
        QuickSearchListRenderer renderer = (QuickSearchListRenderer)getCellRenderer();
        renderer.setMatch(controller.getSearchText(), matchIndex);
        // Repaints the old cell so it drops its highlight before the new one is selected.
        if ( oldIndex != -1 )
            repaint(getCellBounds(oldIndex, oldIndex));
        scrollRectToVisible(getCellBounds(matchIndex, matchIndex));
        setSelectedIndex(matchIndex);
    }
}
