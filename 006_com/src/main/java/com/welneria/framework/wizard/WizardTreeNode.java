/*
 * Tree node for either a wizard step or a plain header row. Step nodes carry an index, name, title
 * and description and build their label lazily; header nodes carry only fixed display text. A
 * selected flag and an extra string are stored for callers.
 */
package com.welneria.framework.wizard;

import javax.swing.tree.DefaultMutableTreeNode;

public class WizardTreeNode extends DefaultMutableTreeNode {
    private int index;
    private String name;
    private String title;
    private String description;
    private String displayText;
    private String extra;
    private boolean header = false;
    private boolean selected = false;

    public WizardTreeNode (int index, String name, String title, String description) {
        this.index = index;
        this.name = name;
        this.title = title;
        this.description = description;
    }

    /**
     * Header nodes leave index, name and title unset, so getName and getTitle return null for
     * them.
     */
    public WizardTreeNode (String displayText) {
        this.displayText = displayText;
        header = true;
    }

    public boolean isSelected () {
        return selected;
    }

    public void setSelected (boolean selected) {
        this.selected = selected;
    }

    public String getName () {
        return name;
    }

    public String getExtra () {
        return extra;
    }

    public void setExtra (String extra) {
        this.extra = extra;
    }

    public boolean isHeader () {
        return header;
    }

    public String getTitle () {
        return title;
    }

    public String getDescription () {
        return description;
    }

    public String toString () {
        if (displayText == null) {
            // Computed once and cached. Index 3 with title Setup gives "3. Setup", while an index
            // of 0 or below shows only the title.
            displayText = index > 0 ? "" + index + ". " + title : title;
        }
        return displayText;
    }
}
