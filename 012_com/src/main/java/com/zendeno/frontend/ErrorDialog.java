/*
 * Shows a modal dialog with an error icon, a fixed help message and the full stack trace of a
 * throwable in a read-only scrolling text area, with an OK button below. create picks the
 * constructor that matches the parent's type. Both constructors run initialize, which stores the
 * error and then creates, lays out, wires and styles the components in that order. OK, Escape and
 * the title-bar close all only hide the dialog.
 */
package com.zendeno.frontend;

import com.app.core.PlatformInfo;
import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.KeyBindings;
import com.app.ui.MessageLabel;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ErrorDialog extends BaseDialog implements ActionListener{
    private static Icon errorIcon = FrontendUtil.loadImage("error_32.png");

    private static final int DEFAULT_HEIGHT = 300;
    private static final int DEFAULT_WIDTH = 400;

    private Throwable error;
    private MessageLabel messageLabel;
    private JTextArea stackTraceArea;
    private JScrollPane stackTraceScroll;
    private JButton okButton;

    /**
     * A BaseDialog parent goes to the dialog constructor. Any other parent is cast to
     * CascadeFrame, so it must be one or null.
     */
    public static ErrorDialog create(Window parent, Throwable error) {
        if (parent != null && parent instanceof BaseDialog) {
            return new ErrorDialog((BaseDialog) parent, error);
        } else {
            return new ErrorDialog((CascadeFrame) parent, error);
        }
    }

    public ErrorDialog(BaseDialog parent, Throwable error) {
        super(parent);
        initialize(error);
    }

    public ErrorDialog(CascadeFrame parent, Throwable error) {
        super(parent);
        initialize(error);
    }

    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == okButton) {
            setVisible(false);
        }
    }

    protected int getPreferredWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getPreferredHeight() {
        return DEFAULT_HEIGHT;
    }

    /**
     * The error has to be stored before createComponents, because that method reads it to build
     * the trace text.
     */
    private void initialize(Throwable error) {
        this.error = error;
        createComponents();
        layoutComponents();
        registerListeners();
        applyStyle();
    }

    private void createComponents() {
        okButton = new JButton("OK");
        messageLabel = new MessageLabel();
        messageLabel.setText("An internal error has occured. Please send the stack trace below to support@vendor.example to get help. You should restart ZendeNo before continuing with your work.");
        stackTraceArea = new JTextArea();
        // printStackTrace writes the trace, including any chain of causes, through the PrintWriter
        // into the StringWriter. The text is captured once here and is not refreshed afterwards.
        StringWriter tempWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(tempWriter);
        error.printStackTrace(pw);
        stackTraceArea.setEditable(false);
        stackTraceArea.setText(tempWriter.getBuffer().toString());
        stackTraceScroll = new JScrollPane(stackTraceArea);
    }

    private void layoutComponents() {
        setTitle("Internal Error");
        setModal(true);
        setBounds(getCenteredBounds());

        Container contentPane = getContentPane();
        contentPane.setLayout(new GridBagLayout());

        // Row 0 puts the icon in column 0 and the message in column 1, and the message takes all
        // spare width.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(7, 7, 7, 7);

        contentPane.add(new JLabel(errorIcon), c);

        c.gridx = 1;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        contentPane.add(messageLabel, c);

        c.gridx = 0;
        // The trace spans both columns and has weighty 1, so it takes all extra height.
        c.gridwidth = 2;
        c.gridy = 1;
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        c.insets = new Insets(3, 3, 3, 3);
        contentPane.add(stackTraceScroll, c);

        c.weighty = 0;
        c.fill = GridBagConstraints.NONE;
        c.gridy = 2;
        // gridwidth is still 2 and fill is NONE, so OK keeps its natural size, centered under both
        // columns.
        contentPane.add(okButton, c);

        // The title-bar close hides the dialog like OK does, rather than disposing it.
        setDefaultCloseOperation(HIDE_ON_CLOSE);

        // Only under the Aqua look and feel, an 11 pixel empty border is added below the content.
        if (PlatformInfo.isAquaLookAndFeel()) {
            ((JComponent)contentPane).setBorder(BorderFactory.createEmptyBorder(0, 0, 11, 0));
        }
    }

    private void registerListeners() {
        okButton.addActionListener(this);
        addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                // show the top of the stack trace when the dialog opens
                stackTraceArea.scrollRectToVisible(new Rectangle(0, 0, 0, 0));
            }
        });
    }

    private void applyStyle() {
        // escape closes the dialog like the OK button
        KeyBindings.createActionBinding(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, okButton, (JComponent)getContentPane(), this, KeyEvent.VK_ESCAPE, 0);
    }
}
