/*
 * Shows an error in a ConfirmDialog subclass whose content is an ErrorPanel created in
 * createButtons. showError builds the dialog on the active window with a heading message, the
 * formatted stack trace as text with links, and a localized instruction as detail, then shows it
 * and disposes it once setVisible returns. The cancel button is hidden by buildLayout and becomes
 * visible again only through setButtonText. Opening or activating the window asks the panel to
 * scroll to the top if a scroll is pending.
 */
package com.welneria.framework.gui;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import com.welneria.framework.listener.ListUtil;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings ("serial")
public class ErrorDialog extends ConfirmDialog {

    private static final int DEFAULT_WIDTH = 450;
    private static final int DEFAULT_HEIGHT = 600;

    // The setters below call through to this panel, so they only work once createButtons has run.
    private ErrorPanel stackTracePanel;

    public ErrorDialog(Window owner) {

        super(owner);
        initialize();
    }

    /**
     * Shows a dialog with an i18n'd message and the stack trace of the given exception.
     *
     * @param ex the Exception to show
     */
    public static void showError(Throwable ex) {

        ErrorDialog dialog = new ErrorDialog(BaseFrame.getActiveWindow());
        dialog.setMessage(Messages2.getString("internal.error.occurred.label"));
        // The formatted stack trace goes in through setNote, which the panel shows as text with
        // links, while the localized instruction below goes in through setStackTrace and is shown
        // as detail.
        dialog.setNote(ListUtil.formatStackTrace(ex));
        dialog.setStackTrace(Messages2.getText("internal.error.occurred", "Please send the stack trace below to support@vendor.example to get help. You should restart the application before continuing with your work."));
        dialog.setVisible(true);
        // Disposing after setVisible returns frees the window's resources once the user has closed
        // it.
        dialog.dispose();
    }

    @Override
    public void setTitle(String title) {

        super.setTitle(title);
    }

    public void setMessage(String message) {

        stackTracePanel.setMessage(message);
    }

    public void setStackTrace(String stackTrace) {

        stackTracePanel.setDetail(stackTrace);
    }

    public void setNote(String note) {

        stackTracePanel.setTextWithLinks(note);
    }

    public void setButtonText(String text) {

        // The hidden cancel button is turned into a second, visible labelled button.
        JButton button = getCancelButton();
        button.setVisible(true);
        button.setText(text);
    }

    public void setLabelText(String text) {

        getOkButton().setText(text);
    }

    @Override
    public void setVisible(boolean visible) {

        if (visible) {
            // The content pane is invalidated and validated before showing so text set after
            // construction is laid out with its final size.
            Container contentPane = getContentPane();
            contentPane.invalidate();
            contentPane.validate();
        }
        super.setVisible(visible);
    }

    @Override
    protected int getBaseWidth() {

        return DEFAULT_HEIGHT;
    }

    @Override
    protected int getBaseHeight() {

        return DEFAULT_WIDTH;
    }

    @Override
    protected void createButtons() {

        super.createButtons();

        stackTracePanel = new ErrorPanel(true, 15);
    }

    @Override
    protected void buildLayout() {

        super.buildLayout();

        // The cancel button stays hidden unless setButtonText is called.
        getCancelButton().setVisible(false);
    }

    @Override
    protected void addListeners() {

        super.addListeners();

        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent event) {

                // Both opening and every later activation call this, so returning to the dialog
                // also scrolls if a scroll is pending.
                getCredentials();
            }

            @Override
            public void windowActivated(WindowEvent event) {

                getCredentials();
            }
        });
    }

    private void getCredentials() {

        stackTracePanel.scrollToTopIfPending();
    }

    @Override
    protected String createTitle() {

        return Messages2.getString("error.title");
    }

    @Override
    protected JComponent getScaledSavedBounds() {

        // The panel sits in a single growing column; grow and pushy let it fill the width and take
        // any extra height.
        JPanel panelTemp = new JPanel(new MigLayout("", "[grow]"));
        panelTemp.add(stackTracePanel, "grow, pushy");
        return panelTemp;
    }
}
