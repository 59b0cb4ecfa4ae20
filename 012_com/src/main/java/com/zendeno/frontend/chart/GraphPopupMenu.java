package com.zendeno.frontend.chart;

/**
 * Popup menu used in the graph charts.
 */
public class GraphPopupMenu extends BookmarkMenu {

    /**
     * Class constructor.
     */
    public GraphPopupMenu(GraphView view) {
        // The menu is built only after the superclass constructor has stored the view.
        super(view);

        // create the actual menu
        this.build();
    }
}
