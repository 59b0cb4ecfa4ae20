package com.welneria.framework.wizard;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.ButtonLayoutUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * One step of a {@link StepWizardPanel}: a title above the step's content and a row of Back,
 * Next, Finish and Cancel buttons below it. A subclass calls {@link #init()} at the end of its
 * constructor, which creates the components, lays them out and adds the listeners. The buttons
 * move the wizard; a subclass may hide or disable them in {@link #createComponents()}.
 */
public abstract class WizardStepPanel extends JPanel implements ActionListener {
    private final StepWizardPanel wizardPanel;

    protected JButton backButton;
    protected JButton nextButton;
    protected JButton finishButton;
    protected JButton cancelButton;

    /**
     * @param name the key of the step in the wizard
     */
    protected WizardStepPanel(StepWizardPanel wizardPanel, String name) {
        super(new BorderLayout(0, 10));
        this.wizardPanel = wizardPanel;
        setName(name);
    }

    protected void init() {
        createComponents();
        JLabel title = new JLabel(getTitle());
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() * 1.2f));
        add(title, BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        buttonPanel.add(createButtonBox(), BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        addListeners();
    }

    protected abstract String getTitle();

    protected abstract JPanel createContentPanel();

    /**
     * Creates the buttons: Next is enabled, Finish is disabled and Cancel is shown only if the
     * step is cancelable.
     */
    protected void createComponents() {
        backButton = ButtonFactory.style(new JButton("< Back"));
        nextButton = ButtonFactory.style(new JButton("Next >"));
        finishButton = ButtonFactory.style(new JButton("Finish"));
        cancelButton = ButtonFactory.style(new JButton("Cancel"));
        finishButton.setEnabled(false);
        cancelButton.setVisible(isCancelable());
    }

    protected void addListeners() {
        backButton.addActionListener(this);
        nextButton.addActionListener(this);
        finishButton.addActionListener(this);
        cancelButton.addActionListener(this);
    }

    /**
     * The buttons, right-aligned and of equal width.
     */
    protected Box createButtonBox() {
        return ButtonLayoutUtils.createHorizontalBox(new Component[]{
                backButton,
                Box.createHorizontalStrut(5),
                nextButton,
                Box.createHorizontalStrut(10),
                finishButton,
                Box.createHorizontalStrut(5),
                cancelButton
        }, ButtonLayoutUtils.GLUE_LEADING);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == backButton) {
            wizardPanel.back();
        } else if (source == nextButton) {
            wizardPanel.next();
        } else if (source == finishButton) {
            wizardPanel.finish();
        } else if (source == cancelButton) {
            wizardPanel.cancel();
        }
    }

    /**
     * Called each time the wizard shows this step: Back is enabled except on the first step, and
     * Next, or else Finish, becomes the default button of the dialog.
     */
    public void onActivated() {
        backButton.setEnabled(!wizardPanel.isFirstStep(this));
        JRootPane rootPane = SwingUtilities.getRootPane(this);
        if (rootPane != null) {
            if (nextButton.isVisible() && nextButton.isEnabled()) {
                rootPane.setDefaultButton(nextButton);
            } else if (finishButton.isVisible() && finishButton.isEnabled()) {
                rootPane.setDefaultButton(finishButton);
            }
        }
    }

    /**
     * @return the help topic of this step, or null for none
     */
    public String getHelpTopic() {
        return null;
    }

    /**
     * @return whether the step shows a Cancel button
     */
    protected boolean isCancelable() {
        return true;
    }

    public StepWizardPanel getWizardPanel() {
        return wizardPanel;
    }
}
