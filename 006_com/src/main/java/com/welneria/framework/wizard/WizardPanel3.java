/*
 * Base panel for one wizard step: subclasses supply the heading, help id and content, and setupGui
 * builds the page. It creates the navigation buttons, lays out title, separator, content and
 * button bar, then wires listeners and key bindings, in that order, since each later step uses the
 * buttons the first one creates. Button clicks come back to actionPerformed, which forwards to the
 * owning wizard as back, validated next, cancel or finish. Helpers check for empty fields, show
 * prompts, find the enclosing window and disable input controls recursively.
 */
package com.welneria.framework.wizard;

import com.welneria.framework.AppFramework;
import com.welneria.framework.gui.AppDialog;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.grid.editing.ExpandableTablePanel;
import com.welneria.framework.platform.SystemUtil;
import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.help.CSH;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/**
 * Base class for a single wizard step panel with navigation buttons.
 */
public abstract class WizardPanel3 extends JPanel implements ActionListener {
    /**
     * Measured once at class load from an unlabeled control, so the value follows the look and
     * feel active at that moment.
     */
    protected static final int radioWidth = new JRadioButton("").getPreferredSize().width + 1;
    protected static final int checkBoxWidth = new JCheckBox("").getPreferredSize().width;
    /**
     * Pixel gap between the back/next and cancel/finish groups, and the height of the vertical
     * spacers in the button area.
     */
    protected static final int gap = 5;
    protected static final Icon backIcon = IconLoader.loadIcon("wizard_back_16.png");
    protected static final Icon nextIcon = IconLoader.loadIcon("wizard_forward_16.png");
    protected static final Icon dropdownIcon = IconLoader.loadIcon("wizard_down_16.png");

    /**
     * Inner margin in pixels inside panels built by createTitledPanel.
     */
    private static final int padding = 3;
    private static final Dimension verticalSpacer = new Dimension(0, gap);

    protected JButton helpButton;
    protected JButton backButton;
    protected JButton nextButton;
    protected JButton cancelButton;
    public JButton finishButton;

    /**
     * Set by createContentPanel and read by getContentBounds, so it stays null until layout has
     * run.
     */
    private Box contentBox;
    private WizardPanel2 wizard;
    private boolean modified = false;

    public WizardPanel3 (WizardPanel2 wizard, String name) {
        this.wizard = wizard;
        setName(name);
    }

    /**
     * Provide help id of this panel; used by CSH to show context-specific help.
     **/
    public abstract String getHelpId();

    /**
     * Title displayed at top of main content area.
     **/
    protected abstract String getHeading();

    /**
     * Cancels the wizard.
     **/
    protected void cancel () {
        getWizard().cancel();
    }

    /**
     * Ends the wizard; called when the finish button is pressed.
     **/
    protected void finish () {
        // The onPrepare hook runs first. The wizard is then marked interactive for the leave check
        // and finish, and the finally block resets it even when the check refuses or finish
        // throws.
        prepareFinish();
        wizard.setInteractive(true);
        try {
            // A false answer for the dialogCompleted phase leaves the wizard open without
            // finishing.
            if (!wizard.canLeavePhase("dialogCompleted")) {
                return;
            }
            wizard.finish();
        } finally {
            wizard.setInteractive(false);
        }
    }

    /**
     * Creates the main content component of this step.
     **/
    protected abstract JPanel createContent();

    /**
     * Dispatches by comparing the event source with the four navigation buttons; any other source
     * does nothing.
     */
    public void actionPerformed (ActionEvent event) {
        WizardPanel2 wizardPanel = getWizard();
        Object source = event.getSource();
        if (source == backButton) {
            wizardPanel.goBack();
        } else if (source == nextButton) {
            // A failed validation stops here, before the wizard is asked to advance; the onNext
            // hook runs only when advance returns false.
            if (validateStep()) {
                if (!wizardPanel.advance()) {
                    onNext();
                }
            }
        } else if (source == cancelButton) {
            cancel();
        } else if (source == finishButton) {
            finish();
        }
    }

    /**
     * Empty by default; it is called only when the wizard did not advance after a successful
     * validation.
     */
    protected void onNext () {
    }

    /**
     * Disabled fields always pass. Blank text after trimming, e.g. three spaces, fails: the
     * message goes to showError when the panel is not showing, then a warning naming the label
     * appears and focus moves to the field.
     */
    public boolean validateText (String msg, JTextComponent component, String label) {
        if (!component.isEnabled())
            return true;
        if (component.getText().trim().length() == 0) {
            if (!isShowing())
                showError(msg);
            promptForField(label, component);
            return false;
        }
        return true;
    }

    /**
     * Same rule as validateText, applied to a table with zero child rows; unlike text fields, a
     * disabled table is still checked.
     */
    public boolean validateList (String msg, ExpandableTablePanel list, String label) {
        if (list.getChildRows().size() == 0) {
            if (!isShowing())
                showError(msg);
            promptForField(label, list);
            return false;
        }
        return true;
    }

    /**
     * Routes the message through the wizard's goToPhase, the same call that menu items use with
     * phase names.
     */
    public void showError (String message) {
        getWizard().goToPhase(message);
    }

    /**
     * Builds the panel: creates, lays out and wires the components.
     **/
    protected void setupGui () {
        // Order matters: layout and listeners use the buttons that initialize creates, and
        // bindKeys reads their enabled state, so a finish button disabled in initialize gets no
        // shortcut.
        initialize();
        layoutComponents();
        addListeners();
        bindKeys();
        onSetupComplete();
    }

    /**
     * Hook called after the panel has been built.
     **/
    protected void onSetupComplete () {
    }

    /**
     * Creates the wizard buttons.
     **/
    protected void initialize () {
        // The help id may be null here; in that case createButtonBar leaves this button out of the
        // bar.
        helpButton = AppFramework.getInstance().createButton(getHelpId());
        helpButton.setName("help");
        backButton = new JButton("Back", SystemUtil.iconForPlatform(backIcon));
        backButton.setName("back");
        nextButton = new JButton("Next", SystemUtil.iconForPlatform(nextIcon));
        nextButton.setName("next");
        // Puts the text before the icon so the forward arrow sits on the trailing side.
        nextButton.setHorizontalTextPosition(SwingConstants.LEADING);
        finishButton = ButtonUtils.withSmallIcon(new JButton("Finish"));
        finishButton.setName("finish");
        // Decided once, at build time, through the overridable isFinishDisabled.
        if (isFinishDisabled()) {
            finishButton.setEnabled(false);
        }
        cancelButton = ButtonUtils.withSmallIcon(new JButton("Cancel"));
        cancelButton.setName("cancel");
    }

    protected boolean isFinishDisabled () {
        return false;
    }

    /**
     * Adds components to the step.
     **/
    protected void layoutComponents () {
        // One growing column. Its rows are title, separator, growing content and button area, and
        // wrap places each added component on its own row.
        setLayout(new MigLayout("insets 5 0 0 5, wrap", "[grow]", "[][][grow][]"));
        add(createTitleLabel());
        add(createSeparator(), "growx");
        add(createContent(), "grow");
        // The button bar is placed inside the content panel with a separator above it; this call
        // also sets contentBox.
        add(createContentPanel(createButtonBar(), true), "growx");
    }

    /**
     * Adds listeners to the buttons and the panel.
     **/
    protected void addListeners () {
        backButton.addActionListener(this);
        nextButton.addActionListener(this);
        cancelButton.addActionListener(this);
        finishButton.addActionListener(this);

        // The help id is registered here as well; activate registers it again when it is not null.
        AppFramework.getInstance().setComponentTitle(this, getHelpId());

        // Moves focus to this panel every time it is shown.
        addComponentListener(new FocusOnShowListener(this));
    }

    /**
     * Binds keyboard shortcuts to the wizard buttons.
     **/
    protected void bindKeys () {
        // Escape always triggers cancel. Alt+Right, Alt+Left and Alt+End are bound to next, back
        // and finish only if that button is enabled at this moment, so a button enabled later gets
        // no shortcut.
        KeyBindings2.bindListener(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, cancelButton, this, this,
            KeyEvent.VK_ESCAPE, 0);
        if (nextButton.isEnabled()) {
            KeyBindings2.bindListener(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, nextButton, this, this,
                KeyEvent.VK_RIGHT, InputEvent.ALT_MASK);
        }
        if (backButton.isEnabled()) {
            KeyBindings2.bindListener(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, backButton, this, this,
                KeyEvent.VK_LEFT, InputEvent.ALT_MASK);
        }
        if (finishButton.isEnabled()) {
            KeyBindings2.bindListener(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, finishButton, this, this,
                KeyEvent.VK_END, InputEvent.ALT_MASK);
        }
    }

    protected Box createButtonBar () {
        Box backNext = ButtonUtils.horizontalBox(new Component[] { backButton, nextButton }, 0);
        Box cancelFinish;
        // On macOS cancel comes before finish; on other platforms finish comes first.
        if (SystemUtil.isMacOs())
            cancelFinish = ButtonUtils.horizontalBox(new Component[] { cancelButton, finishButton }, 0);
        else
            cancelFinish = ButtonUtils.horizontalBox(new Component[] { finishButton, cancelButton }, 0);
        Box buttonBar = Box.createHorizontalBox();
        // With a null help id the help button is left out, and the glue pushes both button groups
        // to the right edge.
        if (getHelpId() != null)
            buttonBar.add(helpButton);
        buttonBar.add(Box.createHorizontalGlue());
        buttonBar.add(backNext);
        buttonBar.add(Box.createHorizontalStrut(gap));
        buttonBar.add(cancelFinish);
        return buttonBar;
    }

    /**
     * @param pathPrefix String used to show all steps in that category.
     **/
    protected JButton createAdvancedButton (String pathPrefix) {
        // The popup starts empty; PopupMenuPopulator fills it with the category's steps the first
        // time it opens.
        JPopupMenu menu = new JPopupMenu("Advanced option categories:");
        menu.addPopupMenuListener(new PopupMenuPopulator(this, pathPrefix, menu));
        return new DropdownButton("Advanced Options", dropdownIcon, menu);
    }

    protected JPanel createTitledPanel (String title, LayoutManager layout) {
        JPanel panel = new JPanel();
        // A titled border on the outside and a padding-wide empty border inside; a null layout
        // keeps JPanel's default FlowLayout.
        panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(title),
            BorderFactory.createEmptyBorder(padding, padding, padding, padding)));
        if (layout != null)
            panel.setLayout(layout);
        return panel;
    }

    protected void promptForField (String label, JComponent component) {
        // For the label name this shows the warning "Please enter the name." on the enclosing
        // window, then moves focus to the field.
        AppFramework.getInstance().showMessage(getWindow(), "Please enter the " + label + ".",
            JOptionPane.WARNING_MESSAGE);
        component.requestFocus();
    }

    private JLabel createTitleLabel () {
        JLabel titleLabel = new JLabel(getHeading());
        Font font = titleLabel.getFont();
        // Bold and four points larger than the default label font, e.g. 12 becomes 16.
        titleLabel.setFont(font.deriveFont(Font.BOLD, font.getSize() + 4));
        return titleLabel;
    }

    public WizardPanel2 getWizard () {
        return wizard;
    }

    /**
     * Activates this panel in the wizard and installs its help id.
     **/
    public void activate () {
        // The wizard is told to show this panel before it takes focus. With a help id, the root
        // pane title, the panel title and the help button's context help id are all set.
        wizard.activatePanel(this);
        requestFocus();

        String helpId = getHelpId();
        if (null != helpId) {
            AppFramework.getInstance().setRootPaneTitle(getRootPane(), helpId);
            AppFramework.getInstance().setComponentTitle(this, helpId);
            CSH.setHelpIDString(helpButton, getHelpId());
        }
    }

    /**
     * Called before the wizard finishes.
     * @see WizardPanel2.finish
     **/
    public boolean prepareFinish () {
        // Always returns true; subclasses put their own work in onPrepare.
        onPrepare();
        return true;
    }

    /**
     * Hook called by prepareFinish.
     **/
    protected void onPrepare () {
    }

    /**
     * With no validator the step passes. If the wizard has pending actions or is interactive, the
     * validator is queued and the step passes for now. Otherwise it runs at once, and a failed
     * validate calls apply on the wizard and blocks the step.
     */
    public boolean validateStep () {
        SimpleAction action = getValidator();
        if (null != action) {
            WizardPanel2 wizardPanel = getWizard();
            if (wizardPanel.hasPendingActions() || wizardPanel.isInteractive()) {
                wizardPanel.addAction(action);
            } else if (!action.validate(wizardPanel)) {
                action.apply(wizardPanel);
                return false;
            }
        }
        return true;
    }

    /**
     * Provide a validator and pass to Wizard.
     * @see WizardPanel2.addAction
     **/
    protected SimpleAction getValidator () {
        return null;
    }

    /**
     * Creates the panel holding the button box at the bottom of the page, optionally with a separator above it.
     **/
    protected JPanel createContentPanel (Box buttonBox, boolean includeSeparator) {
        JPanel panel = new JPanel(new BorderLayout());
        // Replaces contentBox on each call, so getContentBounds reports the box from the most
        // recent call.
        contentBox = createContentBox();

        if (includeSeparator) {
            // Strut, separator, strut: leaves a gap-high space on each side of the line.
            contentBox.add(Box.createVerticalStrut(verticalSpacer.height));
            contentBox.add(createSeparator());
            contentBox.add(Box.createVerticalStrut(verticalSpacer.height));
        }
        contentBox.add(buttonBox);
        // Leaves a gap-high space below the buttons.
        contentBox.add(Box.createRigidArea(verticalSpacer));

        // In the SOUTH slot the box keeps its preferred height at the bottom of the panel.
        panel.add(contentBox, BorderLayout.SOUTH);
        return panel;
    }

    protected Box createContentBox () {
        return Box.createVerticalBox();
    }

    protected JSeparator createSeparator () {
        JSeparator separator = new JSeparator();
        // Setting the minimum to the preferred size keeps layouts from squeezing the separator
        // down to zero height.
        separator.setMinimumSize(separator.getPreferredSize());
        return separator;
    }

    public boolean isModified () {
        return modified;
    }

    public void setModified (boolean modified) {
        this.modified = modified;
    }

    public Window getWindow () {
        // Prefers an enclosing AppDialog, otherwise the nearest AppFrame, or null when the panel
        // is inside neither.
        AppDialog wizard = getWizardFrame();
        if (wizard != null)
            return wizard;
        return getDialogAncestor();
    }

    public AppFrame getDialogAncestor () {
        return (AppFrame) SwingUtilities.getAncestorOfClass(AppFrame.class, this);
    }

    public AppDialog getWizardFrame () {
        return (AppDialog) SwingUtilities.getAncestorOfClass(AppDialog.class, this);
    }

    /**
     * The default ignores the console and returns true.
     */
    public boolean runConsole (Console console) throws UserCanceledException {
        return true;
    }

    public Rectangle getContentBounds () {
        // Converts contentBox's bounds from its parent's coordinates into the root pane's content
        // pane; the panel must be laid out and attached so that contentBox and the root pane both
        // exist.
        JRootPane rootPane = (JRootPane) SwingUtilities.getAncestorOfClass(JRootPane.class, contentBox);
        JComponent parent = (JComponent) rootPane.getContentPane();
        Rectangle bounds = contentBox.getBounds();
        return SwingUtilities.convertRectangle(contentBox.getParent(), bounds, parent);
    }

    /**
     * Disables the enabled input controls of this panel.
     * @param disabledControls list that receives the disabled components
     **/
    public void disableInputs (List disabledControls) {
        disableRecursive(this, disabledControls);
    }

    /**
     * Enabled input components are disabled and recorded without looking inside them. Any other
     * component, including a disabled input, is searched through its children. Children that are
     * not Swing components are skipped, so the list ends up holding exactly the components this
     * call switched off.
     */
    private void disableRecursive (JComponent parent, List disabledControls) {
        Component[] components = parent.getComponents();
        for (Component child : components) {
            if (!(child instanceof JComponent))
                continue;
            JComponent component = (JComponent) child;
            if (isInputComponent(component) && component.isEnabled()) {
                component.setEnabled(false);
                disabledControls.add(component);
            } else {
                disableRecursive(component, disabledControls);
            }
        }
    }

    /**
     * Text fields, any button including check boxes and radios, combo boxes, trees and InputWidget
     * count as inputs; overriding this changes what disableInputs switches off.
     */
    protected boolean isInputComponent (JComponent component) {
        return component instanceof JTextField || component instanceof AbstractButton
            || component instanceof JComboBox || component instanceof JTree || component instanceof InputWidget;
    }

}
