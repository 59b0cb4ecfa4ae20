/*
 * Toolbar action tied to one card of an MbeanPanel. Performing it shows the card named by its
 * button text and then shows its view. The view is created on the first getView call and cached,
 * and selection, refresh, enable and disable calls are forwarded to that view.
 */
package com.zendeno.frontend.view2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.core.comm.mbean.MBeanDataResponse;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.DockableView;
import com.zendeno.frontend.views.mbeans.MBeanBrowserView;

import java.awt.event.ActionEvent;

public abstract class PanelAction<V extends DockableView<MainWindow> & SelectionAware> extends ToolbarAction {
    private MbeanPanel container;
    private String buttonText;
    private V cachedView;

    protected PanelAction(MbeanPanel container, String buttonText) {
        this.container = container;
        this.buttonText = buttonText;
        // The text is also stored as an action property under "buttonText", so it can be read
        // through getValue.
        this.putValue("buttonText", buttonText);
    }

    protected abstract V createView();

    public String getButtonText() {
        return this.buttonText;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        this.container.showCard(this.buttonText);
        this.getView().showView();
    }

    public V getView() {
        if (this.cachedView == null) {
            // Later calls return this same instance, so createView is not called again once it has
            // produced a view.
            this.cachedView = this.createView();
        }
        return this.cachedView;
    }

    protected MbeanPanel getContainer() {
        return this.container;
    }

    protected MBeanBrowserView getMainView() {
        return this.container.getMainView();
    }

    public void propagateSelection(MBeanDataResponse response) {
        ((SelectionAware) this.getView()).onSelect(response);
    }

    public void refreshView() {
        // Refreshing means attaching the view again.
        this.getView().attach();
    }

    public void enableView() {
        this.getView().onActivate();
    }

    public void disableView() {
        this.getView().onDeactivate();
    }
}
