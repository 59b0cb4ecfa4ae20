/*
 * Read-only dialog that shows a summary label above a scrollable, word-wrapped text area with one
 * row's details. The constructor creates the components first, because createContentPanel adds the
 * label and scroll pane they provide, then lays out and sets up the buttons. Callers fill in the
 * summary and text afterwards through the two setters.
 */
package com.zendeno.frontend.controlobjects;

import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.components.BaseDialog;

import java.awt.EventQueue;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

public class NestedDetailDialog extends BaseDialog
{
    private static final int DEFAULT_WIDTH = 600;
    private static final int DEFAULT_HEIGHT = 400;

    private JLabel titleLabel;
    private JScrollPane scrollPane;
    private JTextArea textArea;

    public NestedDetailDialog(BaseWindow owner)
    {
        super(owner);
        initComponents();
        initLayout();
        configureButtons();
    }

    @Override
    protected JComponent createContentPanel()
    {
        JPanel contentPanel = new JPanel();
        // One growing column; the label row keeps its natural height and the second row, holding
        // the scroll pane, takes all extra height.
        contentPanel.setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][grow]"));
        contentPanel.add(titleLabel);
        contentPanel.add(scrollPane, "grow");
        return contentPanel;
    }

    @Override
    protected String getHelpTopic()
    {
        // No help topic; the help button is also hidden in configureButtons.
        return null;
    }

    @Override
    protected String getTitle()
    {
        return "Details for Selected Row";
    }

    public void setSummary(String summary)
    {
        // A colon is appended, so "Row 5" shows as "Row 5:"; a null summary shows as "null:".
        titleLabel.setText(summary + ":");
    }

    public void setDetailText(String detailText)
    {
        textArea.setText(detailText);
        // Scrolling back to the top is queued on the event thread so it runs after the new text
        // has been taken in, not while the text area is still updating.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A small rectangle at the origin is enough to bring the first lines into view.
                textArea.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
            }
        });
    }

    @Override
    protected int getDefaultWidth()
    {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getDefaultHeight()
    {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected String getDialogName()
    {
        return "NestedDetailDialog";
    }

    private void initComponents()
    {
        titleLabel = new JLabel();
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        scrollPane = new JScrollPane(textArea);
        // Lines wrap at word boundaries, so a horizontal scroll bar is never needed.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }

    private void configureButtons()
    {
        // Button text and visibility are set before configureButtonBar and finishLayout, so the
        // bar is built from the final button state.
        getCloseButton().setText("Close");
        getHelpButton().setVisible(false);
        configureButtonBar();
        finishLayout();
    }
}
