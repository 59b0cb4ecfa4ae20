package com.welneria.framework.wizard;

import com.welneria.framework.gui.ErrorHandler;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * One page of a {@link Wizard}: a header with the page title above the content. A subclass calls
 * {@link #initPage()} at the end of its constructor, which creates the components, lays out the
 * header and {@link #createContentPanel()} and adds the listeners. Invalid input is reported
 * through {@link ErrorHandler#invalidData(String, JComponent)}.
 */
public abstract class Page extends JPanel implements ErrorHandler {

    private final Wizard wizard;

    /** The title header above the content; a page may hide it. */
    protected JComponent header;
    /** The wizard's Next and Finish buttons, for {@link #configureButtons()}. */
    protected JButton nextButton;
    protected JButton okButton;

    /**
     * @param name the name of the page, as {@link #showPage(String)} finds it
     */
    protected Page(Wizard wizard, String name) {
        super(new BorderLayout(0, 10));
        this.wizard = wizard;
        setName(name);
        nextButton = wizard.getNextButton();
        okButton = wizard.getOkButton();
    }

    protected void initPage() {
        createComponents();
        add(header, BorderLayout.NORTH);
        add(createContentPanel(), BorderLayout.CENTER);
        addListeners();
    }

    protected abstract String getPageTitle();

    protected abstract JPanel createContentPanel();

    protected void createComponents() {
        JLabel title = new JLabel(getPageTitle());
        title.setFont(title.getFont().deriveFont(Font.BOLD, title.getFont().getSize2D() * 1.2f));
        title.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
        header = title;
    }

    protected void addListeners() {
    }

    public Wizard getWizard() {
        return wizard;
    }

    protected Window getOwnerWindow() {
        return wizard;
    }

    /**
     * Whether this page shows the first step, which is not bound to a key.
     */
    protected boolean isFirstPage() {
        return false;
    }

    /**
     * Checks the input before the wizard leaves the page with Next or Finish.
     */
    public boolean isPageValid() {
        return true;
    }

    public void pageActivated() {
    }

    /**
     * Called when the page is shown, after the wizard has set the buttons for the step.
     */
    protected void configureButtons() {
    }

    /**
     * Called for each page of the current steps when the wizard is finished.
     */
    protected void applyChanges() {
    }

    /**
     * Whether the page belongs to the current steps of the wizard.
     */
    protected boolean isApplicable() {
        return wizard.isStepShown(this);
    }

    protected void showPage(String pageName) {
        wizard.showPage(pageName);
    }

    protected void selectStep(String key) {
        wizard.showStep(key);
    }

    /**
     * Tells the user that the field of the page with the given name must not be empty; the page
     * is shown first when it is not showing.
     */
    protected boolean checkFieldNotEmpty(String pageName, JTextField field, String message) {
        if (field.getText().trim().isEmpty()) {
            if (!isShowing()) {
                showPage(pageName);
            }
            invalidData(message, field);
            return false;
        }
        return true;
    }
}
