package com.zendeno.frontend.detail;

import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.view.AbstractDetailView;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;

/**
 * Dialog that shows read-only detail text for the selected node. The widgets are built before the
 * buttons and before the dialog is configured.
 */
public class DetailPanel extends AbstractDetailView {
    private static final String DIALOG_ID = "zendeno.views.detailDialog";
    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 200;

    private JLabel titleLabel;
    private JScrollPane scrollPane;
    private JTextArea textArea;


    public DetailPanel(GraphModel model) {
        super(model);
        // Must run first: createContentPane adds titleLabel and scrollPane, and packDialog sizes
        // them. Without this call those fields are still null.
        createWidgets();
        createButtons();
        configureDialog();
    }

    protected JComponent createContentPane() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.gridx = 0;
        cons.gridy = 0;
        cons.anchor = GridBagConstraints.NORTHWEST;
        cons.weightx = 1.0;
        cons.fill = GridBagConstraints.HORIZONTAL;
        // A small gap under the title. Only the scroll pane row gets vertical weight, so extra
        // height goes to the text.
        cons.insets.bottom = 3;
        panel.add(titleLabel, cons);

        cons.insets.bottom = 0;
        cons.gridy++;
        cons.insets.top = 0;
        cons.weighty = 1.0;
        cons.fill = GridBagConstraints.BOTH;
        panel.add(scrollPane, cons);
        cons.gridy++;
        cons.insets.top = 5;

        return panel;
    }

    protected String getDialogId() {
        return DIALOG_ID;
    }

    protected String getDialogTitle() {
        return "Details for Selected Node";
    }

    public void setDetailText(String text) {
        textArea.setText(text);
        // After new text is set, scroll back to the top-left so a long text starts at its
        // beginning, not at the old scroll position.
        textArea.scrollRectToVisible(new Rectangle(0, 0, 10, 10));
    }

    protected int getDefaultWidth() {
        return DEFAULT_WIDTH;
    }

    protected int getDefaultHeight() {
        return DEFAULT_HEIGHT;
    }

    //----------------------- private methods

    private void createWidgets() {
        titleLabel = new JLabel("Details:");
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        textArea = new JTextArea();
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);

        scrollPane = new JScrollPane(textArea);
        // Lines wrap at word boundaries, so the text never needs a horizontal scroll bar.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    }

    private void configureDialog() {
        getCloseButton().setText("Close");
        getHelpButton().setVisible(false);

        // Pack before centering so that centering uses the final dialog size.
        packDialog();
        centerDialog();
    }

}
