/*
 * Builds a titled description header for a HostPanel. Subclasses supply the title, description,
 * help text, icon, component name and the handler that DescriptionHeader invokes. addTo places a
 * title label and the header side by side in a MiG layout panel.
 */
package com.zendeno.frontend.startcenter.attach;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.DescriptionHeader;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class HeaderPanel {

    public static final String HEADER_LABEL_NAME = "headerLabel";

    private DescriptionHeader header;

    private HostPanel           host;

    public HeaderPanel(HostPanel host) {
        this.host = host;

        // The constructor calls the abstract getIcon, getDescription, getHelpText and getName.
        // Overrides must therefore not rely on subclass fields, which are still unset when these
        // calls run.
        header = DescriptionHeader.create(getIcon(), getDescription(), getHelpText(), e -> onAction());
        header.setName(getName());
    }

    protected abstract String getTitle();

    protected abstract String getDescription();

    protected abstract String getHelpText();

    protected abstract Icon getIcon();

    protected abstract void onAction();

    protected abstract String getName();

    protected HostPanel getHost() {
        return host;
    }

    protected void setHeaderText(String text) {
        StyledLabel label = header.getLabel();
        // When a subclass overrides isStyled to true, the text is parsed as StyledLabel markup;
        // otherwise it is shown verbatim.
        if (isStyled()) {
            StyledLabelBuilder.setStyledText(label, text);
        } else {
            label.setText(text);
        }
    }

    protected boolean isStyled() {
        return false;
    }

    public void addTo(JPanel panel) {
        JLabel headerLabel = new JLabel(getTitle());
        // The name is getName() plus "headerLabel"; for example, "remote" gives
        // "remoteheaderLabel".
        headerLabel.setName(getName() + HEADER_LABEL_NAME);
        // "sgx header" puts all header title labels in one width group so they line up across
        // headers, and "split" keeps the header in the same cell row.
        panel.add(headerLabel, "sgx header, split");
        panel.add(header, "growx, wrap");
    }

    protected Window getParentWindow() {
        // Steps from a hidden window to its parent, then falls back to the application's main
        // window if neither is visible.
        Window window = SwingUtilities.getWindowAncestor(host);
        if (!window.isVisible()) {
            window = (Window) window.getParent();
        }
        if (window != null && window.isVisible()) {
            return window;
        }

        return AppFrame.getMainWindow();
    }
}
