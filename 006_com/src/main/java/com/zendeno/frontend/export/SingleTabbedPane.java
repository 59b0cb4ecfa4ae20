/*
 * JTabbedPane subclass that answers from one BaseViewPanel kept in a field, not added as a real
 * tab. The tab count is 0 or 1, every index resolves to that panel, every location to index 0, and
 * selection and focus requests are ignored.
 */
package com.zendeno.frontend.export;

import java.awt.Component;

import javax.swing.JTabbedPane;

public class SingleTabbedPane extends JTabbedPane {

    private BaseViewPanel component;

    public BaseViewPanel getComponent() {
        return component;
    }

    public void setComponent(BaseViewPanel component) {
        this.component = component;
    }

    public Component getSelectedComponent() {
        return component;
    }

    public void setSelectedComponent(Component component) {
        // ignore
    }

    public int getTabCount() {
        return component == null ? 0 : 1;
    }

    public Component getComponentAt(int i) {
        return component;
    }

    public void setSelectedIndex(int i) {
    }

    public void requestFocus() {
    }

    public int indexAtLocation(int x, int y) {
        return 0;
    }

}
