/*
 * Error dialog for unexpected exceptions. showError fills in a message, the exception's stack
 * trace and a detail line, shows the dialog and disposes it once setVisible returns. The content
 * components are created in the createButtons override. computeSize places them in a MigLayout
 * panel: icon and message on top, the stack trace growing in the middle and the detail text below.
 * setStackTrace raises scrollPending, and the window listener added in addListeners consumes that
 * flag on the next open or activation to reset the trace's scroll position.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.StringUtils;

import java.awt.Container;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings({ "all" })
public class InternalErrorDialog extends AbstractDialog {

    // The detail line is shown because setDetail gets non-blank text. dispose runs only after
    // setVisible(true) returns.
    public static void showError(Throwable ex) {
        InternalErrorDialog d = new InternalErrorDialog(ResourceStrings.getParentWindow());
        d.setMessage("An internal error has occurred:");
        d.setStackTrace(StringUtils.stackTraceToString(ex));
        d.setDetail("Please send the stack trace below to support@company.example to get help. You should restart the application before continuing with your work.");
        d.setVisible(true);
        d.dispose();
    }

    private static Icon errorIcon = IconLoader.getIcon("error_32.png");
    
    private final static int preferredHeight = 450;
    private final static int preferredWidth = 600;

    // Set by setStackTrace and cleared after the first scroll, so only new trace text resets the
    // view.
    private boolean scrollPending;
    private PlainTextArea messageLabel;
    private PlainTextArea detailLabel;
    private JTextArea stackTraceArea;
    private JScrollPane scrollPane;
    
    public InternalErrorDialog(Window owner) {
        super(owner);
        initialize2();
    }
    
    public void setMessage(String message) {
        messageLabel.setText(message);
    }
    
    public void setDetail(String text) {
        detailLabel.setText(text);
        // Blank text hides the label; null text throws NullPointerException from trim.
        detailLabel.setVisible(text.trim().length() > 0);
    }
    
    public void setStackTrace(String stack) {
        stackTraceArea.setText(stack);
        scrollPending = true;
    }
    
    public void showButton(String text) {
        JButton cancelButton = getCancelButton();
        cancelButton.setVisible(true);
        cancelButton.setText(text);
    }
    
    public void setButtonText(String text) {
        getOkButton().setText(text);
    }
    
    // Revalidates the content before showing, so text set after construction is laid out again.
    public void setVisible(boolean b) {
        if(b) {
            Container c = getContentPane();
            c.invalidate();
            c.validate();
        }
        super.setVisible(b);
    }
    
    @Override
    protected int getPreferredWidth() {
        return preferredWidth;
    }
    
    @Override
    protected int getPreferredHeight() {
        return preferredHeight;
    }
    
    @Override
    protected void createButtons() {
        super.createButtons();
        
        // The setters dereference these fields, so they stay null until this method has run.
        messageLabel = new PlainTextArea();
        messageLabel.setText("Error message:");
        
        detailLabel = new PlainTextArea();
        detailLabel.setVisible(false);
        
        stackTraceArea = new JTextArea();
        stackTraceArea.setEditable(false);
        // Monospaced so stack trace columns line up, sized like a default text field's font.
        Font f = new Font("Monospaced", Font.PLAIN, new JTextField().getFont().getSize());
        stackTraceArea.setFont(f);
        
        scrollPane = new JScrollPane(stackTraceArea);
    }
    
    @Override
    protected void buildLayout() {
        super.buildLayout();
        // By default only OK shows; showButton makes the cancel button visible with its own label.
        getCancelButton().setVisible(false);
    }
    
    @Override
    protected void addListeners() {
        super.addListeners();
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                scrollIfPending();
            }        
            public void windowActivated(WindowEvent e) {
                scrollIfPending();
            }        
        });
    }

    private void scrollIfPending() {
        if(scrollPending) {
            // Scroll the stack trace back to the top
            stackTraceArea.scrollRectToVisible(SwingLafUtils.emptyRectangle);
            // Clearing the flag leaves later activations with the user's own scroll position.
            scrollPending = false;
        }
    }
    
    @Override
    protected String getDialogTitle() {
        return "Error";
    }
    
    @Override
    protected JComponent computeSize() {
        // A single growing column that wraps after each cell. Icon and message share the first row
        // through split, a paragraph gap follows, the stack trace row takes the extra height, and
        // the detail label sits last.
        JPanel p = new JPanel(new MigLayout("wrap", "[grow]", "[]para[grow][]"));
        p.add(new JLabel(errorIcon), "split, gapright 15");
        p.add(messageLabel, "growx, wrap");
        p.add(scrollPane, "grow");
        p.add(detailLabel, "growx");
        return p;
    }
}
