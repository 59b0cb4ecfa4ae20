/*
 * Action that tells the graph view to fit its content into view. It is labelled with a localized
 * name and tooltip and with two zoom-fit icons of different sizes.
 */
package com.zendeno.frontend.ui.graph.text;

import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class FitContentAction extends GraphAction {
    /**
     * Both icons are loaded once when the class initializes and shared by every instance; the
     * larger one is stored under the key largeIcon.
     */
    private static final Icon largeIcon = Resources.getIcon("zoom_fit_24.png");
    private static final Icon smallIcon = Resources.getIcon("zoom_fit_16.png");

    public FitContentAction(GraphView graph) {
        super(graph);
        this.initProperties();
    }

    public FitContentAction() {
        this.initProperties();
    }

    private void initProperties() {
        this.putValue("Name", FrontendMessages.getMessage("fit.content.action"));
        this.putValue("ShortDescription", FrontendMessages.getMessage("fit.content.description"));
        this.putValue("SmallIcon", smallIcon);
        this.putValue("largeIcon", largeIcon);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.graph.fitContent();
    }
}
