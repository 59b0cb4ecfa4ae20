/*
 * Abstract Swing dialog that lists Named entries through an EntryListPanel and runs in one of the
 * DialogMode values. showDialog loads the mode and entries, shows the dialog and, once setVisible
 * returns, packs the outcome into a Model built from the panel's state. Subclasses supply the item
 * noun and icon, while the panel calls back into markChanged, updateOkEnabled, onCancel and
 * getItemName, so both sides share the mode and the changed flag. The list panel is created in
 * createButtons, and createContentComponent and the shown listener use it, so they depend on
 * createButtons having run first.
 */
package com.A.A.B.chooser;

import com.app.core.DialogService;
import com.welneria.framework.platform.StringUtils;
import com.app.ui.BaseDialog;
import com.app.ui.CascadeFrame;
import com.app.ui.OkCancelDialog;
import com.app.ui.YesNoOption;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

// Base class for the chooser dialog.
public abstract class EntryDialog<T extends Named> extends OkCancelDialog {

    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 400;

    private EntryListPanel<T> listPanel;
    /**
     * Stays OPEN until showDialog sets it; updateOkEnabled and the panel read it.
     */
    private DialogMode mode = DialogMode.OPEN;
    /**
     * Set when the panel renames an entry and reset at each initialize, so it covers only the
     * current showing.
     */
    private boolean changed;

    protected abstract String getItemName(boolean plural);
    protected abstract Icon getEntryIcon();

    public EntryDialog(BaseDialog parent) {
        super(parent);
        buildDialog();
    }

    public EntryDialog(CascadeFrame frame) {
        super(frame);
        buildDialog();
    }

    // Name of the selected entry (in OPEN mode) or the name
    // entered in the name field (in SAVE mode).
    public Model<T> showDialog(DialogMode mode, List<T> entries) {
        initialize(mode, entries);
        setVisible(true);
        // Built from the panel's state after setVisible returns.
        return buildResult();
    }

    // Creates the return value object using current selections.
    private Model<T> buildResult() {
        // When isConfirmed is true the result carries only the full list, with null name and
        // entry; otherwise it holds the trimmed name text and the matched entry.
        if (isConfirmed()) {
            // Return all entries to be saved.
            return new Model<T>(null, null, listPanel.getAllItems());
        } else {
            // Return the control information chosen by the user.
            T selectedEntry = listPanel.getSelectedEntry();
            String name = listPanel.getNameText();
            // Example: in SAVE mode with no row selected and Draft typed, findByName returns the
            // entry named Draft if there is one, else null.
            if (selectedEntry == null) {
                // User entered a non-existing name and/or it is different from the selection.
                selectedEntry = listPanel.findByName(name);
            }
            return new Model<T>(name, selectedEntry, listPanel.getAllItems());
        }
    }

    // Loads the input parameters and updates the controls.
    private void initialize(DialogMode mode, List<T> entries) {
        this.mode = mode;
        // Cleared so a rename from an earlier showing is not reported again.
        changed = false;
        listPanel.setItems(entries);
        listPanel.updateVisibility();
        String modeName = getModeName(mode);

        // SHOW titles use the plural noun; OPEN and SAVE put the mode label before the singular
        // noun.
        if (mode == DialogMode.SHOW) {
            setTitle("Manage Existing " + StringUtils.capitalize(getItemName(true)));
        } else {
            setTitle(StringUtils.capitalize(modeName + " " + getItemName(false)));
        }
        // OK button text follows the mode label: OK, Open or Save.
        getOkButton().setText(modeName);
        updateOkEnabled();
    }

    public DialogMode getMode() {
        return mode;
    }

    public void markChanged() {
        changed = true;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    protected String getDialogTitle() {
        // Empty because initialize sets the real title on every showing.
        return "";
    }

    @Override
    protected int getPreferredWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // Created here so listPanel exists before the content and listeners that use it.
        listPanel = createListPanel();
    }

    protected void addListeners() {
        super.addListeners();
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Focus goes to the list or the name field depending on the mode.
                listPanel.focusField();
            }
        });
    }

    protected EntryListPanel<T> createListPanel() {
        return new EntryListPanel<T>(this);
    }

    protected JComponent createContentComponent() {
        JPanel pn = new JPanel(new MigLayout("insets 3", "[fill, grow]", "[fill, grow]"));
        pn.add(listPanel);
        return pn;
    }

    @Override
    protected void onCancel() {
        String itemName = getItemName(false);

        // If the user tries to save using a name that exists, confirm overwrite.
        if (mode == DialogMode.SAVE && listPanel.nameExists()) {
            if (DialogService.getInstance().showConfirm(this, StringUtils.capitalize(StringUtils.indefiniteArticle(itemName)) +
                " " + itemName + " with the selected name already exists. Do you want to overwrite it?",
                YesNoOption.YES, YesNoOption.NO, 3) == YesNoOption.NO)
            {
                return;
            }
        }
        super.onCancel();
    }

    protected void updateOkEnabled() {
        // Recomputed after each list selection change and, through invokeLater, after each key
        // press in the name field.
        switch (mode) {
        case OPEN:
            getOkButton().setEnabled(listPanel.getSelectedEntry() != null);
            break;
        case SAVE:
            // The name text is trimmed, so a name made only of spaces leaves OK disabled.
            getOkButton().setEnabled(listPanel.getNameText().length() > 0);
            break;
        case SHOW:
            getOkButton().setEnabled(true);
        }
    }

    /**
     * Subclasses can override this to change the title and button wording.
     */
    protected String getModeName(DialogMode mode) {
        return mode.toString();
    }
}
