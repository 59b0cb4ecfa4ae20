/*
 * Tab button that owns one lazily created snapshot-aware view. Clicking it shows the card whose
 * name equals the title and activates the view. The lifecycle calls from MBeanCardPanel are
 * forwarded to the matching view methods: snapshot selection to onSnapshot, refresh to
 * attachListener, reload to onShow, clear to resetCursor, and dispose to detach.
 */
package com.zendeno.frontend.k.e.mbeanview;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.core.source.snapshots.Snapshot;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.ViewPanel;
import com.zendeno.frontend.views.mbean.MBeanPanel;

import java.awt.event.ActionEvent;

public abstract class MBeanViewAction<V extends ViewPanel<FrontendFrame> & SnapshotListener> extends ButtonSpec {

    private MBeanCardPanel panel;
    private String title;
    private V view;

    protected MBeanViewAction(MBeanCardPanel panel, String title) {
        this.panel = panel;
        this.title = title;
        // The title is both the button text and the card name, so titles must be unique within one
        // panel.
        putValue("buttonText", title);
    }

    protected abstract V createView();

    public String getTitle() {
        return title;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The card is switched first, so the view is visible when it activates.
        panel.showCard(title);
        getView().activate();
    }

    public V getView() {
        // Created on first access. This includes calls from the panel's constructor when it
        // registers cards, and dispose, which creates a view that was never built.
        if (view == null) {
            view = createView();
        }

        return view;
    }

    protected MBeanCardPanel getPanel() {
        return panel;
    }

    protected MBeanPanel getMBeanView() {
        return panel.getOwner();
    }

    public void onSnapshotSelected(Snapshot snapshot) {
        getView().onSnapshot(snapshot);
    }

    public void refresh() {
        getView().attachListener();
    }

    public void reloadView() {
        getView().onShow();
    }

    public void clearSelection() {
        getView().resetCursor();
    }

    @Override
    public void dispose() {
        super.dispose();
        // The button's own cleanup runs before the view detaches.
        getView().detach();
    }
}
