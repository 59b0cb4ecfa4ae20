/*
 * Menu action for choosing a graph layout. It keeps an integer layout type and derives its display
 * name from that type. When fired, it passes itself to a LayoutListener, which can call
 * getLayoutType to tell which layout was picked.
 */
package com.zendeno.frontend.actions;

import com.zendeno.frontend.FrontendUtil;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class LayoutAction extends AbstractAction {
    public static interface LayoutListener {
        public void layoutSelected(LayoutAction action);
    }

    private LayoutListener listener;
    private int            layoutType;

    public LayoutAction(LayoutListener listener, int layoutType) {
        this.listener = listener;
        this.layoutType = layoutType;

        String name = "";

        // Only types 1 to 4 get a name. Any other value keeps the empty name, so type 5 yields an
        // action with a blank label.
        switch (layoutType) {
            case 1: {
                name = "Hierarchic Layout";
                break;
            }

            case 4: {
                name = "Hierarchic Layout (Top To Bottom)";
                break;
            }

            case 2: {
                name = "Organic Layout";
                break;
            }

            case 3: {
                name = "Orthogonal Layout";
                break;
            }
        }

        putValue(Action.NAME, name);
        putValue(Action.SMALL_ICON, FrontendUtil.spacerIcon);
    }

    public int getLayoutType() {
        return layoutType;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        listener.layoutSelected(this);
    }
}
