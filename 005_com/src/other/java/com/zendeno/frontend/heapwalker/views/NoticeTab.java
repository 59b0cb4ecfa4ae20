/*
 * Abstract tab that shows one message label with a notice icon, centered in its content panel, and
 * offers no buttons, action, menus or object set. Subclasses supply the text through getMessage,
 * which is read when the panel is built and again by updateMessage.
 */
package com.zendeno.frontend.heapwalker.views;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.sections.ViewAvailability;
import com.zendeno.frontend.heapwalker.ui.base.BaseViewPanel;
import com.zendeno.frontend.heapwalker.view.ProfileView;
import com.zendeno.frontend.k.c.b.views.ViewAction;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Informs the user why the view is not available.
 */
public abstract class NoticeTab extends BaseViewPanel {

    private JLabel messageLabel;

    public NoticeTab(ProfileView model) {
        super(model, false);
        initComponents();
    }

    protected abstract String getMessage();

    @Override
    protected boolean showButtons() {
        return false;
    }

    @Override
    protected ViewAction createAction() {
        return null;
    }

    @Override
    protected JPanel createContentPanel() {
        // Push gaps on both sides of the single row and the single column center the label.
        JPanel panel = new JPanel(new MigLayout("", "push[]push", "push[]push"));
        panel.setBackground(SwingUtils.getControlBackgroundColor());
        
        messageLabel = new JLabel(getMessage());
        messageLabel.setIcon(ViewAvailability.NOTICE_ICON);
        panel.add(messageLabel);

        return panel;
    }

    /**
     * Re-reads getMessage into the label; only usable after createContentPanel has created it.
     */
    protected void updateMessage() {
        messageLabel.setText(getMessage());
    }

    @Override
    protected Action getDefaultAction() {
        return null;
    }

    @Override
    protected MenuBuilder createPrimaryModel() {
        return null;
    }

    @Override
    protected MenuBuilder createSecondaryModel() {
        return null;
    }

    @Override
    public BasePanel getObjectSet() {
        return null;
    }
}
