/*
 * Menu action for picking a graph layout. Each instance holds a layout type code and takes its
 * display name from it. When fired, it passes itself to its listener, which reads the code back
 * through getLayoutType.
 */
package com.zendeno.frontend.ui.graph.text;

import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class LayoutAction extends AbstractAction {
    private LayoutListener listener;
    private int layoutType;

    public LayoutAction(LayoutListener listener, int layoutType) {
        this.listener = listener;
        this.layoutType = layoutType;
        this.putValue("Name", this.getLayoutName(layoutType));
    }

    /**
     * Codes 1 to 4 map to the hierarchic, organic, orthogonal and top-to-bottom hierarchic names.
     * Any other code yields the literal <unknown>; for example, type 5 is labelled <unknown> but
     * still fires normally.
     */
    private String getLayoutName(int type) {
        switch (type) {
            case 1:
                return FrontendMessages.getMessage("hierarchic.layout.action");
            case 2:
                return FrontendMessages.getMessage("organic.layout.action");
            case 3:
                return FrontendMessages.getMessage("orthogonal.layout.action");
            case 4:
                return FrontendMessages.getMessage("hierarchic.layout.top.to.bottom.action");
            default:
                return "<unknown>";
        }
    }

    public int getLayoutType() {
        return this.layoutType;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        this.listener.layoutSelected(this);
    }

    public interface LayoutListener {
        void layoutSelected(LayoutAction layoutAction);
    }
}
