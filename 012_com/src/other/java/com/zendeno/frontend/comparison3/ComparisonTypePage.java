/*
 * Wizard page that chooses which value is taken from each snapshot: the current value, the
 * maximum, or the value at a named bookmark. Bookmark mode needs a chooser filled by analyzing all
 * snapshots. Picking it before that asks the user; on consent the analysis is queued as a silent
 * wizard check, and on refusal the previously selected radio button is restored. bookmarksAnalyzed
 * records whether the chooser holds analyzed names, and lastSelectedButton holds the last accepted
 * choice. Options can also come from properties, where a bookmark is given by name alone, and
 * storeOptions copies the final choice into the payload.
 */
package com.zendeno.frontend.comparison3;

import com.zendeno.frontend.FrontendUtil;
import com.app.ui.EnumRadioGroup;
import com.app.ui.MessageDialogs;
import com.app.ui.MessageLabel;
import com.zendeno.core.model.BookmarkType;
import com.zendeno.core.model.ProfileNode;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison.view.Payload;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.SilentValidator;
import com.zendeno.frontend.comparison2.ValidationCheck;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.view.ValueFormat;
import com.zendeno.core.analysis.AnalysisException;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JRadioButton;

public class ComparisonTypePage extends WizardPage {
    private static final String pageId = ComparisonTypePage.class.getName();

    private static final String VALUE_TYPE_KEY = "valuetype";
    private static final String BOOKMARK_NAME_KEY = "bookmarkname";

    public static final String TELEMETRY_VALUE_TYPE_KEY = "telemetryValueType";
    public static final String BOOKMARK_KEY = "bookmark";

    private EnumRadioGroup<ValueSelection> valueTypeGroup;
    private JRadioButton lastSelectedButton;
    private boolean bookmarksAnalyzed = false;
    private BookmarkChooser bookmarkChooser;
    private MessageLabel bookmarkHint;

    public ComparisonTypePage(ComparisonPage comparison) {
        super(comparison, pageId);
        init();
    }

    public void describeOptions(List<NameHolder> names) {
        names.add(new NameHolder(VALUE_TYPE_KEY, ValueFormat.formatValues(ValueSelection.values()), "Type of the value that is calculated for each " +
                "snapshot. Default is the current value."));
        names.add(new NameHolder(BOOKMARK_NAME_KEY, "If valuetype is set to '" + ValueSelection.BOOKMARK.getKey() + "', the name of the bookmark for which " +
                "the value should be calculated."));
    }

    public boolean loadOptions(Properties props, ExportRequest.ExportFormat format) {
        String value = props.getProperty(VALUE_TYPE_KEY, null);
        ValueSelection type = ValueSelection.fromKey(value);
        if (type == null) {
            System.err.println("Could not find value type with name \"" + value + "\"");
            return false;
        }

        if (type == ValueSelection.BOOKMARK) {
            String name = props.getProperty(BOOKMARK_NAME_KEY, null);
            if (name == null) {
                System.err.println("The 'bookmarkname' option must be specified for this value type.");
                return false;
            }

            // Builds a node from the name alone, so the chooser holds a selectable bookmark
            // without any analysis. bookmarksAnalyzed is left unchanged on this path.
            ProfileNode node = new ProfileNode(BookmarkType.INTERACTIVE, 0, name);
            LinkedList<ProfileNode> list = new LinkedList<>();
            list.add(node);
            bookmarkChooser.setBookmarks(list);
            // Needed because setBookmarks only restores an earlier equal selection and otherwise
            // leaves the placeholder selected.
            bookmarkChooser.setSelectedItem(node);
        }

        valueTypeGroup.selectKey(type);

        return true;
    }

    public void storeOptions(Payload payload) {
        ValueSelection type = getValueType();
        Map values = payload.getValues();
        values.put(TELEMETRY_VALUE_TYPE_KEY, new ComparisonProperty<>("Value type", type));
        // The bookmark entry is added only in bookmark mode. Its value is the chooser's node, or
        // null when the placeholder is selected.
        if (type == ValueSelection.BOOKMARK)
            values.put(BOOKMARK_KEY, new ComparisonProperty<>("Bookmark", bookmarkChooser.getSelectedBookmark()));
    }

    public ValueSelection getValueType() {
        return valueTypeGroup.getSelectedKey();
    }

    public void setBookmarks(LinkedList<ProfileNode> bookmarks) {
        // Null, as ComparisonPage sends outside bookmark mode, empties the chooser to its
        // placeholder and marks bookmarks as not analyzed. The next switch to bookmark mode
        // therefore asks the user again.
        if (bookmarks == null) {
            bookmarkChooser.resetItems();
            bookmarksAnalyzed = false;
        } else {
            bookmarkChooser.setBookmarks(bookmarks);
            bookmarksAnalyzed = true;
        }
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (valueTypeGroup.containsButton(source)) {
            ValueSelection key = valueTypeGroup.getKeyFor(source);
            // Only a switch to bookmark mode without analyzed bookmarks asks the user. Any other
            // radio choice just updates the chooser's enabled state.
            if (key == ValueSelection.BOOKMARK && !bookmarksAnalyzed) {
                int result = FrontendUtil.askOption2(this,
                        "All snapshots have to be analyzed in order to determine the suitable bookmark names.\n\nDo you wish to proceed?",
                        MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE);
                // Any answer other than the first option declines. The previous button is selected
                // again, and lastSelectedButton keeps its value.
                if (result != 0) {
                    lastSelectedButton.setSelected(true);
                    return;
                }
                // On consent, the chooser's enabled state is updated only after the queued check
                // has run, through runAfterChecks.
                analyzeAllSnapshots();
            } else {
                updateBookmarkEnabled();
            }
            // Reached only for accepted choices, so a later refusal can revert to this button.
            lastSelectedButton = (JRadioButton) source;
        } else {
            super.actionPerformed(e);
        }
    }

    private void analyzeAllSnapshots() {
        ComparisonWizard wizard = getWizard();
        // The check runs the analysis when the wizard processes its checks and returns true either
        // way. A failure only sets the message text.
        wizard.addCheck(new SilentValidator() {
            public boolean validate(ComparisonWizard wizard) {
                try {
                    getComparisonType().runAnalysisStep();
                } catch (AnalysisException ex) {
                    setMessage("Error analyzing snapshots: " + ex.getMessage());
                }
                return true;
            }
        });
        wizard.runAfterChecks(new Runnable() {
            public void run() {
                updateBookmarkEnabled();
            }
        });
    }

    protected ValidationCheck createCheck() {
        return new ValidationCheck(getName()) {
            public boolean validate(ComparisonWizard wizard) {
                // Bookmark mode requires a real node. The placeholder at index 0 yields null,
                // which blocks the page and puts focus on the chooser.
                if (valueTypeGroup.isKeySelected(ValueSelection.BOOKMARK)) {
                    if (bookmarkChooser.getSelectedBookmark() == null) {
                        setMessage("Please select a bookmark.");
                        setFocusComponent(bookmarkChooser);
                        return false;
                    }
                }
                return true;
            }
        };
    }

    public String getPageName() {
        return "Comparison type";
    }

    protected void initComponents() {
        super.initComponents();
        valueTypeGroup = new EnumRadioGroup<ValueSelection>(ValueSelection.values());
        // Captured at creation, so a refusal of the very first switch still has a button to return
        // to.
        lastSelectedButton = valueTypeGroup.getSelectedButton();
        bookmarkChooser = new BookmarkChooser();
    }

    protected void onActivated() {
        super.onActivated();
        // Refreshes the chooser and the hint on each activation, because loadOptions selects the
        // key without calling updateBookmarkEnabled.
        updateBookmarkEnabled();
    }

    protected void registerListeners() {
        super.registerListeners();
        valueTypeGroup.addActionListener(this);
    }

    protected void layoutComponents(GridBagConstraints c) {
        addNote("One value is extracted from each snapshot for the comparison graph. Please select what kind of value should be compared:\n", c);
        c.fill = GridBagConstraints.NONE;
        add(valueTypeGroup.getButton(ValueSelection.CURRENT), c);
        c.gridy++;
        add(valueTypeGroup.getButton(ValueSelection.MAXIMUM), c);
        c.gridy++;
        add(valueTypeGroup.getButton(ValueSelection.BOOKMARK), c);
        c.gridy++;
        // The chooser and its hint are indented under the bookmark button with no top gap.
        // Afterwards the top inset is set to 5 and the left inset is reduced by the same INDENT.
        c.insets.left += INDENT;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.top = 0;
        add(bookmarkChooser, c);
        c.gridy++;
        // Kept so that updateBookmarkEnabled can enable and disable the hint together with the
        // chooser.
        bookmarkHint = addNote("Only bookmark names that exist in all snapshots are shown.", c);
        c.insets.top = 5;
        c.insets.left -= INDENT;
    }

    protected String getDescription() {
        return "Choose the comparison type";
    }

    private void updateBookmarkEnabled() {
        boolean selected = valueTypeGroup.isKeySelected(ValueSelection.BOOKMARK);
        bookmarkChooser.setEnabled(selected);
        bookmarkHint.setEnabled(selected);
    }
}
