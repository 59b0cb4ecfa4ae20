/*
 * A wizard step choosing which value of each telemetry is compared: the current value, the maximum
 * value or the value at a named bookmark. Bookmark names are known only after all snapshots are
 * analyzed. Picking the bookmark radio before that asks to run the analysis, and declining
 * restores the radio tracked in selectedRadio. setBookmarks fills or resets the SnapshotComboBox
 * and the bookmarksLoaded flag. The combo box is enabled only while the bookmark type is selected,
 * and the validator rejects the bookmark type without a chosen bookmark.
 */
package com.zendeno.frontend.comparison.base;

import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.wizard.NamedAction;
import com.welneria.framework.wizard.PhasedDialog;
import com.zendeno.cli.CliOption;
import com.zendeno.core.bookmark.BookmarkDescriptor;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.comparison.ComparisonWizard;
import com.zendeno.frontend.comparison.FailOnErrorAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * This page permits the user to select which kind of value should be used in the telemetry comparison.
 * The values can be the current or maximum values, or the values at a bookmark.
 */
public class ValueTypePage extends ComparisonStep {
    /**
     * This property is stored as {@link TelemetryValueType} and specifies the selected value type.
     */
    public static final String valueTypeProperty = "valueType";
    
    /**
     * This property is stored as {@link BookmarkDescriptor} and denotes
     * the bookmark selected if {@code valueTypeProperty} is {@code bookmark}.
     */
    public static final String bookmarkProperty = "bookmark";
    
    private static final String pageName = ValueTypePage.class.getName();
    /**
     * Command-line option names, distinct from the property names used in ComparisonData.
     */
    private static final String valueTypeOption = "valuetype";
    private static final String bookmarkOption = "bookmarkname";
    
    private EnumRadioButtonGroup<TelemetryValueType> valueTypeSelector;
    /**
     * The radio button last accepted, used to restore the selection when the user cancels a
     * bookmark click.
     */
    private JRadioButton selectedRadio;
    /**
     * True only while the combo box holds bookmarks from an analysis, as set by setBookmarks.
     */
    private boolean bookmarksLoaded = false;
    private SnapshotComboBox bookmarkSelector;

    /**
     * @param comparisonTab the <code>ComparisonTab</code> that is associated with this page
     */
    public ValueTypePage(ComparisonTab comparisonTab) {
        super(comparisonTab, pageName);
        init();
    }
    
    public void addCommandLineOptions(List<CliOption> options) {
        CliOption option = new CliOption(valueTypeOption, BasePanel.joinPipe(TelemetryValueType.values()), 
                SnapshotMessages.getString("compare.value.type.help.console"));
        options.add(option);
        // The bookmark option's help text is given the value type option name and the bookmark
        // key, so it can refer to "valuetype" and "bookmark".
        option = new CliOption(bookmarkOption, 
                SnapshotMessages.getString("bookmark.name.console", valueTypeOption, TelemetryValueType.BOOKMARK.getLabel()));
        options.add(option);
    }

    /**
     * @return {@code true} if settings could be loaded successfully, {@code false} if that failed
     */
    public boolean loadFromProperties(Properties properties) {
        String valueTypeLabel = properties.getProperty(valueTypeOption, null);
        // A missing option yields CURRENT. Only a present but unknown key fails.
        TelemetryValueType type = TelemetryValueType.fromKey(valueTypeLabel);
        if (type == null) {
            System.err.println("Could not find value type with name \"" + valueTypeLabel + "\"");
            return false;
        }
        else if (type == TelemetryValueType.BOOKMARK) {
            String bookmarkName = properties.getProperty(bookmarkOption, null);
            // The bookmark type cannot be loaded without a bookmark name, so the load fails here.
            if (bookmarkName == null) {
                System.err.println("The '" + bookmarkOption + "' option must be specified for this value type.");
                return false;
            }
            // The combo box is filled with only this descriptor, built from the name, so it can be
            // selected before any analysis. bookmarksLoaded stays false.
            BookmarkDescriptor bookmarkDescriptor = new BookmarkDescriptor(BookmarkType.INTERACTIVE, 0, bookmarkName);
            LinkedList<BookmarkDescriptor> descriptors = new LinkedList<>();
            descriptors.add(bookmarkDescriptor);
            bookmarkSelector.populate(descriptors);
            bookmarkSelector.setSelectedItem(bookmarkDescriptor);
        }
        // The value type is applied last, after every check has passed, so a failed load never
        // changes the radio selection.
        valueTypeSelector.setSelectedValue(type);
        return true;
    }

    public void saveParameters(ComparisonData comparisonData) {
        // Value type
        TelemetryValueType valueType = getValueType();
        comparisonData.addEntry(valueTypeProperty, SnapshotMessages.getString("value.type.parameter.label"), valueType);
        
        // Bookmark
        if (valueType == TelemetryValueType.BOOKMARK) {
            // Stores whatever the combo box holds; the validator rejects a null value before
            // parameters are saved.
            comparisonData.addEntry(bookmarkProperty, SnapshotMessages.getString("bookmark.parameter.label"), bookmarkSelector.getSelectedSnapshot());
        }
    }
    
    /**
     * @return the kind of value to be compared
     */
    public TelemetryValueType getValueType() {
        return valueTypeSelector.getSelectedValue();
    }
    
    /**
     * This method sets the bookmark selections that the user can choose from.
     * If no bookmarks have been determined, this parameter should be {@code null}.
     * @param bookmarks the bookmarks
     */
    public void setBookmarks(LinkedList<BookmarkDescriptor> bookmarks) {
        // A null list clears the combo box and marks the bookmarks as not loaded, so the next
        // bookmark click asks for an analysis again.
        if (bookmarks == null) {
            bookmarkSelector.reset();
            bookmarksLoaded = false;
        }
        else {
            bookmarkSelector.populate(bookmarks);
            bookmarksLoaded = true;
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (valueTypeSelector.containsButton(source)) {
            // Only a bookmark click before bookmarks are loaded triggers the prompt. A click on
            // current, maximum, or bookmark with bookmarks loaded just updates the combo box's
            // enabled state.
            if ((valueTypeSelector.getValueOf(source) == TelemetryValueType.BOOKMARK) && !bookmarksLoaded) {
                boolean unAnalyzedProceed = DialogUtil.showEnumDialog(this, analyzeAllAlert,
                        SnapshotMessages.getText("analyze.all.snapshots.bookmarks.message",
                        "All snapshots have to be analyzed in order to " +
                        "determine the suitable bookmark names.\n\nDo you wish to proceed?"),
                        ConfirmChoice.PROCEED, ConfirmChoice.CANCEL, JOptionPane.QUESTION_MESSAGE).isProceed();
                if (unAnalyzedProceed) {
                    // The combo box is enabled later by the analysis callback; the bookmark radio
                    // is still recorded below as the accepted choice.
                    startBookmarkAnalysis();
                }
                else {
                    // Declining reselects the previous radio and returns before selectedRadio
                    // changes. For example, a user on MAXIMUM who clicks BOOKMARK and cancels ends
                    // up on MAXIMUM again.
                    selectedRadio.setSelected(true);
                    return;
                }
            }
            else {
                updateBookmarkEnabled();
            }
            // Records the accepted button so a later cancel can return to it.
            selectedRadio = (JRadioButton) source;
        }
        else {
            super.actionPerformed(e);
        }
    }
    
    private void startBookmarkAnalysis() {
        ComparisonWizard wizard = getWizard();
        // The listener is attached before runAnalysis, so it is in place for the run started here.
        wizard.addAnalysisListener(new FailOnErrorAction(this));
        
        // analyze all snapshots, then update the enabled state of the bookmark selector
        wizard.runAnalysis(this::updateBookmarkEnabled);
    }

    @Override
    protected NamedAction createValidator() {
        // Requires a bookmark if the bookmark value type is selected
        return new NamedAction(getName()) {
            @Override
            public boolean validate(PhasedDialog wizard) {
                // Fails only when the bookmark type is chosen and no bookmark is selected in the
                // combo box.
                if (valueTypeSelector.isSelected(TelemetryValueType.BOOKMARK) 
                        && (bookmarkSelector.getSelectedSnapshot() == null)) {
                    setErrorMessage(SnapshotMessages.getString("select.bookmark.alert"));
                    setErrorComponent(bookmarkSelector);
                    return false;
                }
                else {
                    return true;
                }
            }
        };
    }

    @Override
    public String getStepTitle() {
        return SnapshotMessages.getString("comparison.type.index.label");
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        valueTypeSelector = new EnumRadioButtonGroup<>(TelemetryValueType.values());
        // Starts from the group's initially selected button, so a cancel on the very first
        // bookmark click has a radio to restore.
        selectedRadio = valueTypeSelector.getSelectedButton();
        bookmarkSelector = new SnapshotComboBox();
    }
    
    @Override
    protected void refresh() {
        super.refresh();
        // Re-syncs the combo box's enabled state with the selected value type whenever the page is
        // refreshed.
        updateBookmarkEnabled();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        valueTypeSelector.addActionListener((ActionListener) this);
    }
    
    @Override
    public JPanel createPanel() {
        // prepare the settings panels
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", 
                "[grow]", 
                "[]para[][][][][]"));
        
        // add the first label
        String text = SnapshotMessages.getString("comparison.telemetry.value.type");
        panel.add(new MessageLabel(text), "growx");
        panel.add(valueTypeSelector.getButton(TelemetryValueType.CURRENT));
        panel.add(valueTypeSelector.getButton(TelemetryValueType.MAXIMUM));
        panel.add(valueTypeSelector.getButton(TelemetryValueType.BOOKMARK));
        // The combo box and its hint label are indented by gap under the bookmark radio.
        panel.add(bookmarkSelector, "growx, gapleft " + gap);
        MessageLabel bookmarkLabel = new MessageLabel(
                SnapshotMessages.getString("comparison.bookmarks.in.snapshots"));
        panel.add(SwingLafUtils.bindEnabled(bookmarkLabel, bookmarkSelector), "growx, gapleft " + gap);
        return panel;
    }

    @Override
    protected String getChooseLabel() {
        return SnapshotMessages.getString("choose.comparison.type.label");
    }
    
    private void updateBookmarkEnabled() {
        // The combo box is enabled only while the bookmark type is selected, and disabled for
        // current or maximum.
        boolean bookmarkEnabled = valueTypeSelector.isSelected(TelemetryValueType.BOOKMARK);
        bookmarkSelector.setEnabled(bookmarkEnabled);
    }
}
