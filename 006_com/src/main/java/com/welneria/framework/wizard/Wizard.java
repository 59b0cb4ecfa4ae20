package com.welneria.framework.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

/**
 * A modal wizard: an ordered list of steps, each shown by a {@link Page}, with Back, Next, Finish
 * and Cancel buttons and an optional index of the steps on the left.
 * <p>
 * A subclass defines the steps in {@link #buildSteps()} with {@link #addStep(String, String)}
 * (the constructor runs it a first time, before the pages exist), calls {@link #initWizard()} from
 * its constructor, adds its pages there with {@link #addPage(Page)} and binds each to the key of
 * its step with {@link #bindPage(Page, String)}; the page that answers
 * {@link Page#isFirstPage()} shows the first step. While the steps are pending (only the first
 * steps are known), Next on the last known step tells the listener the step key
 * {@code "defineRest"}, so it can define the remaining steps and move on. Each showing opens the
 * wizard at {@link #getStartStepKey()}.
 */
public abstract class Wizard extends JDialog {

    private static final String DEFINE_REST_KEY = "defineRest";

    private final StepListener listener;
    private final List<String> stepKeys = new ArrayList<>();
    private final Map<String, String> stepLabels = new HashMap<>();
    private final List<Page> pages = new ArrayList<>();
    private final Map<String, Page> boundPages = new HashMap<>();
    private boolean stepsPending;
    private String currentKey;
    private Window parentWindow;

    private CardLayout cards;
    private JPanel cardPanel;
    private DefaultListModel<String> indexModel;
    private JList<String> indexList;
    private JButton backButton;
    private JButton nextButton;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * @param listener told which step is shown; with null, the wizard itself must be the listener
     * @param title the title of the wizard window
     */
    protected Wizard(StepListener listener, String title) {
        super((Window) null, title, ModalityType.APPLICATION_MODAL);
        this.listener = listener != null ? listener : (StepListener) this;
        setName(getWizardId());
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                cancel();
            }
        });
        createComponents();
        updateSteps();
    }

    // ---- hooks

    /**
     * Defines the steps with {@link #addStep(String, String)}; runs again on each
     * {@link #updateSteps()}.
     */
    protected abstract void buildSteps();

    /**
     * Lays out the wizard and gives it its initial size; a subclass calls it from its constructor,
     * once its own fields are set, and adds its pages after calling super.
     */
    protected void initWizard() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, indexList.getSelectionBackground()));
        buttonPanel.add(backButton);
        buttonPanel.add(nextButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        JPanel content = new JPanel(new BorderLayout());
        if (isStepIndexShown()) {
            JScrollPane indexPane = new JScrollPane(indexList);
            indexPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
            content.add(indexPane, BorderLayout.WEST);
        }
        content.add(cardPanel, BorderLayout.CENTER);
        content.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(nextButton);
        setSize(getInitialWidth(), getInitialHeight());
    }

    private void createComponents() {
        cards = new CardLayout();
        cardPanel = new JPanel(cards);
        cardPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        indexModel = new DefaultListModel<>();
        indexList = new JList<>(indexModel);
        indexList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        indexList.setFocusable(false);
        indexList.setEnabled(false);

        backButton = new JButton("< Back");
        nextButton = new JButton("Next >");
        okButton = new JButton("Finish");
        cancelButton = new JButton("Cancel");
        backButton.addActionListener(e -> goBack());
        nextButton.addActionListener(e -> goNext());
        okButton.addActionListener(e -> finish());
        cancelButton.addActionListener(e -> cancel());
    }

    protected boolean isStepIndexShown() {
        return false;
    }

    protected String getWizardId() {
        return getClass().getName();
    }

    protected String getStartStepKey() {
        return stepKeys.isEmpty() ? null : stepKeys.get(0);
    }

    protected int getInitialWidth() {
        return 700;
    }

    protected int getInitialHeight() {
        return 500;
    }

    // ---- steps and pages

    protected void addStep(String key, String label) {
        stepKeys.add(key);
        stepLabels.put(key, label);
    }

    protected List<String> getStepKeys() {
        return Collections.unmodifiableList(stepKeys);
    }

    protected void setStepsPending(boolean stepsPending) {
        this.stepsPending = stepsPending;
    }

    /**
     * Whether only the first steps are defined yet.
     */
    public boolean isStepsPending() {
        return stepsPending;
    }

    protected void addPage(Page page) {
        if (!pages.contains(page)) {
            pages.add(page);
            cardPanel.add(page, cardName(page));
        }
    }

    protected void bindPage(Page page, String key) {
        boundPages.put(key, page);
    }

    /**
     * Defines the steps again, keeping the step that is shown.
     */
    public void updateSteps() {
        stepKeys.clear();
        stepLabels.clear();
        buildSteps();
        refreshIndex();
        updateButtons();
    }

    /**
     * Defines the steps again and forgets the step that was shown.
     */
    public void resetSteps() {
        currentKey = null;
        updateSteps();
    }

    public void showStep(String key) {
        currentKey = key;
        Page page = getPage(key);
        if (page != null) {
            cards.show(cardPanel, cardName(page));
        }
        refreshIndex();
        updateButtons();
        listener.stepActivated(key);
    }

    /**
     * Shows the step of the page with the given name.
     */
    public void showPage(String pageName) {
        for (String key : stepKeys) {
            Page page = getPage(key);
            if (page != null && pageName.equals(page.getName())) {
                showStep(key);
                return;
            }
        }
    }

    public void goToNextStep() {
        int index = stepKeys.indexOf(currentKey);
        if (index + 1 < stepKeys.size()) {
            showStep(stepKeys.get(index + 1));
        }
    }

    /**
     * Enables Back, Next and Finish for the step shown; the page shown may change them in
     * {@link Page#configureButtons()}.
     */
    public void updateButtons() {
        int index = stepKeys.indexOf(currentKey);
        boolean last = index == stepKeys.size() - 1;
        backButton.setEnabled(index > 0);
        nextButton.setEnabled(index >= 0 && (!last || stepsPending));
        okButton.setText("Finish");
        okButton.setEnabled(last && !stepsPending);
        Page page = getPage(currentKey);
        if (page != null) {
            page.configureButtons();
        }
    }

    protected void setWizardTitle(String title) {
        setTitle(title);
    }

    public void setParentWindow(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    public void cancel() {
        setVisible(false);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            setLocationRelativeTo(parentWindow);
            showStep(getStartStepKey());
        }
        super.setVisible(visible);
    }

    boolean isStepShown(Page page) {
        for (String key : stepKeys) {
            if (getPage(key) == page) {
                return true;
            }
        }
        return false;
    }

    JButton getNextButton() {
        return nextButton;
    }

    JButton getOkButton() {
        return okButton;
    }

    private Page getPage(String key) {
        if (key == null) {
            return null;
        }
        Page page = boundPages.get(key);
        if (page == null && key.equals(getStartKeyOfSteps())) {
            for (Page p : pages) {
                if (p.isFirstPage()) {
                    return p;
                }
            }
        }
        return page;
    }

    private String getStartKeyOfSteps() {
        return stepKeys.isEmpty() ? null : stepKeys.get(0);
    }

    private String cardName(Page page) {
        return "page" + pages.indexOf(page);
    }

    private void refreshIndex() {
        indexModel.clear();
        for (int i = 0; i < stepKeys.size(); i++) {
            indexModel.addElement((i + 1) + ". " + stepLabels.get(stepKeys.get(i)));
        }
        if (stepsPending) {
            indexModel.addElement((stepKeys.size() + 1) + ". ...");
        }
        indexList.setSelectedIndex(stepKeys.indexOf(currentKey));
    }

    private void goBack() {
        int index = stepKeys.indexOf(currentKey);
        if (index > 0) {
            showStep(stepKeys.get(index - 1));
        }
    }

    private void goNext() {
        Page page = getPage(currentKey);
        if (page != null && !page.isPageValid()) {
            return;
        }
        if (stepKeys.indexOf(currentKey) == stepKeys.size() - 1 && stepsPending) {
            listener.stepActivated(DEFINE_REST_KEY);
        } else {
            goToNextStep();
        }
    }

    private void finish() {
        Page page = getPage(currentKey);
        if (page != null && !page.isPageValid()) {
            return;
        }
        for (String key : stepKeys) {
            Page stepPage = getPage(key);
            if (stepPage != null) {
                stepPage.applyChanges();
            }
        }
        setVisible(false);
    }
}
