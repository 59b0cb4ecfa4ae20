/*
 * Builds the header row of an attach panel: a title label followed by a HeaderPanel with an icon,
 * a description and an action label whose action calls onAction. The constructor calls the
 * abstract getters, so subclass overrides run before the subclass's own fields are assigned. addTo
 * places both parts into a MigLayout panel. findWindow picks a visible window to act as dialog
 * parent.
 */
package com.zendeno.frontend.attach.containers;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.HeaderPanel;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.Window;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class HeaderPanelBase {

    /**
     * Appended to getName() to name the title label; for example, a name of "remote" gives
     * "remoteheaderLabel".
     */
    public static final String HEADER_LABEL_NAME = "headerLabel";
    private HeaderPanel header;
    private AbstractAttachPanel owner;

    public HeaderPanelBase(AbstractAttachPanel owner) {
        this.owner = owner;
        header = HeaderPanel.create(getIcon(), getDescription(), getLabel(), e -> onAction());
        header.setName(getName());
    }

    protected abstract String getTitle();

    protected abstract String getDescription();

    protected abstract String getLabel();

    protected abstract Icon getIcon();

    protected abstract void onAction();

    protected abstract String getName();

    protected AbstractAttachPanel getOwner() {
        return owner;
    }

    protected void setHeaderText(String text) {
        StyledLabel headerLabel = header.getStyledLabel();
        // With the default false the text is set as is; a subclass returning true has it parsed as
        // styled-label markup.
        if (isStyled()) {
            StyledLabelBuilder.setStyledText(headerLabel, text);
        }
        else {
            headerLabel.setText(text);
        }
    }
    protected boolean isStyled() {
        return false;
    }

    public void addTo(JPanel panel) {
        JLabel titleLabel = new JLabel(getTitle());
        titleLabel.setName(getName() + HEADER_LABEL_NAME);
        // The shared "header" size group gives every title label added this way the same width, so
        // header rows line up.
        panel.add(titleLabel, "sgx header, split");
        panel.add(header, "growx, wrap");
    }

    protected Window findWindow() {
        Window window = SwingUtilities.getWindowAncestor(owner);
        if (!window.isVisible()) {
            // If the owner's window is hidden, its parent window is tried next, then the currently
            // active window.
            window = (Window) window.getParent();
        }
        if (window == null || !window.isVisible()) {
            window = BaseFrame.getActiveWindow();
        }
        return window;
    }

}
