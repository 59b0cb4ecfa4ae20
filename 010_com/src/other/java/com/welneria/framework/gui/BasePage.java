/*
 * Base for one page of a page dialog: a padded, one-column scrollable panel that reports edits to
 * its PageHost and offers hooks the dialog calls on show, tab change, validation and reset.
 * Subclasses supply isPageValid and call valueChanged or markDirty when a field changes, which
 * sets the host's dirty flag.
 */
package com.welneria.framework.gui;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public abstract class BasePage extends ScrollablePanel {

    private PageHost host;

    /**
     * One border shared by every page instance.
     */
    private static final Border padding = GuiUtils.createEmptyBorder(7, 7, 0, 7);

    public BasePage(PageHost host) {
        this.host = host;
        setBorder(padding);
        // Replaces the null layout set by the no-argument ScrollablePanel constructor.
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
    }

    public void addToHost() {
        // With BasePageDialog as host this only selects the page's tab.
        host.addPage(this);
    }

    public void revalidateLayout() {
        revalidate();
    }

    public void onShow() {

    }

    public abstract boolean isPageValid();

    public void reset() {

    }

    public PageHost getHost() {
        return host;
    }

    protected BaseDialog getContext() {
        return host.getContext();
    }

    protected void beforeShow() {

    }

    /**
     * Called when this page's tab becomes the selected tab.
     */
    public void onTabSelected() {

    }

    /**
     * Called when this page's tab is no longer the selected tab.
     */
    public void onTabDeselected() {

    }

    public void valueChanged(int oldValue, int newValue) {
        if (oldValue != newValue) {
            markDirty();
        }
    }

    /**
     * oldValue must be non-null; a null newValue counts as a change.
     */
    public void valueChanged(Object oldValue, Object newValue) {
        if (!oldValue.equals(newValue)) {
            markDirty();
        }
    }

    /**
     * Enum constants are singletons, so identity comparison is enough.
     */
    public void valueChanged(Enum oldValue, Enum newValue) {
        if (oldValue != newValue) {
            markDirty();
        }
    }

    public void valueChanged(boolean oldValue, boolean newValue) {
        if (oldValue != newValue) {
            markDirty();
        }
    }

    public void markDirty() {
        // Without a host the change is ignored.
        if (host != null) {
            host.setDirty(true);
        }
    }

    protected JSpinner newSpinner(int min, int max, String constraints) {
        return SpinnerFactory.createSpinner(min, max, constraints);
    }

    protected JSpinner newSpinner(int val, String constraints) {
        return SpinnerFactory.createSpinner(val, constraints);
    }

    protected JPanel newPanel(String constraints) {
        return SpinnerFactory.createHeaderPanel(constraints);
    }

    public void afterShow() {
    }

    public void onClose() {
    }

}
