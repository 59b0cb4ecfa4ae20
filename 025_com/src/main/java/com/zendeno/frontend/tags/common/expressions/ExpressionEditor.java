package com.zendeno.frontend.tags.common.expressions;

import com.zendeno.config.ClassPathProvider;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.splitting.ExpressionSettings;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

/**
 * Modal editor for the text of a script expression, such as a splitting script. showDialog()
 * opens it with the text set by setExpression() and returns whether OK was pressed; an empty
 * text is refused with the empty message. The settings name the definitions the script can use.
 */
public class ExpressionEditor {
    private final Window owner;
    private final SessionConfig scriptEnvironment;
    private final ClassPathProvider classSource;
    private final Component parent;
    private ExpressionSettings expressionSettings;
    private String expression = "";
    private String originalExpression = "";
    private String emptyMessage;
    private boolean changed;

    public ExpressionEditor(Window owner, SessionConfig scriptEnvironment, ClassPathProvider classSource, Component parent) {
        this.owner = owner;
        this.scriptEnvironment = scriptEnvironment;
        this.classSource = classSource;
        this.parent = parent;
    }

    public SessionConfig getScriptEnvironment() {
        return scriptEnvironment;
    }

    public ClassPathProvider getClassSource() {
        return classSource;
    }

    public void setExpressionSettings(ExpressionSettings expressionSettings) {
        this.expressionSettings = expressionSettings;
    }

    public ExpressionSettings getExpressionSettings() {
        return expressionSettings;
    }

    /**
     * Sets the text to edit; it also becomes the original text that changes are measured against.
     */
    public void setExpression(String expression) {
        this.expression = expression != null ? expression : "";
        this.originalExpression = this.expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setOriginalExpression(String originalExpression) {
        this.originalExpression = originalExpression != null ? originalExpression : "";
    }

    public void setEmptyMessage(String emptyMessage) {
        this.emptyMessage = emptyMessage;
    }

    /**
     * Whether a confirmed edit changed the text since this flag was last reset.
     */
    public boolean isChanged() {
        return changed;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * Shows the editor; a read-only editor can only be closed.
     *
     * @return true if the dialog was closed with OK
     */
    public boolean showDialog(boolean editable) {
        final JDialog dialog = new JDialog(owner != null ? owner : (parent != null ? javax.swing.SwingUtilities.getWindowAncestor(parent) : null),
                "Edit script", java.awt.Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        final JTextArea textArea = new JTextArea(expression, 15, 60);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, textArea.getFont().getSize()));
        textArea.setEditable(editable);
        textArea.setTabSize(4);

        JPanel content = new JPanel(new BorderLayout(0, 6));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        String definitions = expressionSettings == null || expressionSettings.getDefinitionNames().isEmpty()
                ? null : String.join(", ", expressionSettings.getDefinitionNames());
        if (definitions != null)
            content.add(new JLabel("Available definitions: " + definitions), BorderLayout.NORTH);
        content.add(new JScrollPane(textArea), BorderLayout.CENTER);

        final boolean[] confirmed = new boolean[1];
        JButton okButton = new JButton("OK");
        okButton.setEnabled(editable);
        okButton.addActionListener(e -> {
            String text = textArea.getText();
            if (text.trim().isEmpty() && emptyMessage != null) {
                JOptionPane.showMessageDialog(dialog, emptyMessage, dialog.getTitle(), JOptionPane.ERROR_MESSAGE);
                return;
            }
            confirmed[0] = true;
            dialog.dispose();
        });
        JButton cancelButton = new JButton(editable ? "Cancel" : "Close");
        cancelButton.addActionListener(e -> dialog.dispose());
        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "cancel");
        dialog.getRootPane().getActionMap().put("cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttons.add(okButton);
        buttons.add(cancelButton);
        content.add(buttons, BorderLayout.SOUTH);

        dialog.setContentPane(content);
        dialog.pack();
        dialog.setMinimumSize(new Dimension(400, 250));
        dialog.setLocationRelativeTo(parent != null ? parent : owner);
        dialog.setVisible(true);

        if (confirmed[0]) {
            expression = textArea.getText();
            if (!expression.equals(originalExpression))
                changed = true;
            return true;
        }
        return false;
    }
}
