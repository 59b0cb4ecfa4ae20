package com.welneria.framework.selection;

import com.welneria.framework.FrameworkApplication;
import com.welneria.framework.gui.AbstractDialog;
import com.welneria.framework.gui.YesNo;
import com.welneria.framework.util.StringUtils;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Modal dialog that opens, saves or manages a list of named items and reports the outcome as a
 * SelectionResult once it closes.
 */
public abstract class SelectionDialog<T extends Named> extends AbstractDialog {

    private static final int defaultWidth = 400;
    private static final int defaultHeight = 400;

    private RenamableListPanel<T> listPanel;

    private DialogAction mode = DialogAction.OPEN;

    private boolean modified;

    public SelectionDialog(Window parent) {
        super(parent);
        // Runs once at construction; the list panel is created in createButtons, which must run
        // before computeSize and addListeners reference it.
        initialize2();
    }

    /**
     * Returns the display name of the item type handled by this dialog.
     * 
     * @param enabled	{@code true} for the form used in the "Manage Existing" title,
     *                  {@code false} for the form used in other titles and messages
     * @return	item type name
     */
    protected abstract String getItemLabel(boolean enabled);

    protected abstract Icon getIcon();

    /**
     * Shows this dialog in the requested mode with the provided list of items.
     * 
     * @param mode	dialog action
     * @param items the complete list of available items to be included
     * @return	selection resrult
     */
    public SelectionResult<T> showDialog(DialogAction mode, List<T> items) {
        // The mode and items have to be in place before the dialog becomes visible, because the
        // title, the OK caption and the save fields depend on them.
        prepare(mode, items);
        // Blocks here until the dialog closes, so the result is built from the final state of the
        // panel.
        setVisible(true);
        return buildResult();
    }

    // Internal result builder
    private SelectionResult<T> buildResult() {
        // A cancelled dialog still returns the edited items, so renames made before cancelling are
        // not lost.
        if (isCancelled()) {
            return new SelectionResult<T>(null, null, listPanel.getEditedItems());
        } else {
            T item = listPanel.getSelectedItem();
            String name = listPanel.getNameText();
            // When nothing is selected, as in save mode after typing a name, the item is looked up
            // by that exact name; it stays null when the name is new.
            if (item == null) {
                item = listPanel.findByName(name);
            }
            return new SelectionResult<T>(name, item, listPanel.getEditedItems());
        }
    }

    /**
     * Gets the mode type for this dialog.
     *
     * @return the mode
     */
    public DialogAction getMode() {
        return mode;
    }

    /**
     * Marks that the data has been modified.
     */
    public void markModified() {
        modified = true;
    }

    /**
     * Returns whether the data has been modified.
     *
     * @return	true if modified
     */
    public boolean isModified() {
        return modified;
    }

    @Override
    protected String getHeaderText() {
        return "";
    }

    @Override
    protected int getBaseWidth() {
        return defaultWidth;
    }

    @Override
    protected int getBaseHeight() {
        return defaultHeight;
    }

    @Override
    protected void createButtons() {
        super.createButtons();
        // The list panel is built here rather than in the constructor, so subclasses can override
        // createListPanel.
        listPanel = createListPanel();
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // initialize after showing
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                // Focus can only be requested once the component is on screen, so it is deferred
                // to the shown event.
                listPanel.focusInitialField();
            }
        });
    }

    protected RenamableListPanel<T> createListPanel() {
        return new RenamableListPanel<T>(this);
    }

    /**
     * Computes the GUI component(s) for this panel. The default implementation is
     * a simple panel that fills the dialog.
     */
    @Override
    protected JComponent computeSize() {
        JPanel panel = new JPanel(new MigLayout("insets 3", "[fill, grow]", "[fill, grow]"));
        panel.add(listPanel);
        return panel;
    }

    @Override
    protected void initialize() {
        // The singular form of the item type name is used in the overwrite question.
        String itemName = getItemLabel(false);

        // Saving under a name that already exists asks first; answering No leaves the dialog open.
        if (mode == DialogAction.SAVE && listPanel.nameExists()) {
            YesNo result = FrameworkApplication.getInstance().showOptionDialog(this, "Confirm overwrite",
                    StringUtils.capitalizeWords(StringUtils.indefiniteArticle(itemName)) + " " + itemName
                            + " with the selected name already exists. Do you want to overwrite it?",
                    YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE);
            if (result == YesNo.NO) {
                return;
            }
        }

        super.initialize();
    }

    private void prepare(DialogAction mode, List<T> items) {
        // initialize list
        this.mode = mode;
        // The flag is cleared on every show, so isModified reflects only this session.
        modified = false;
        listPanel.setItems(items);
        // The mode must already be assigned, because the visibility of the save fields is read
        // from it.
        listPanel.updateSaveFields();

        String modeText = setModalListener(mode);

        // final cleanup and set dialog title
        if (mode == DialogAction.SHOW) {
            // Manage mode uses the other name form and ignores the mode caption in the title.
            setTitle("Manage Existing " + StringUtils.capitalizeWords(getItemLabel(true)));
        } else {
            setTitle(StringUtils.capitalizeWords(modeText + " " + getItemLabel(false)));
        }
        getOkButton().setText(modeText);

        updateOkButton();
    }

    protected void updateOkButton() {
        // OPEN needs a selected item, SAVE needs a non-blank trimmed name, and SHOW is always
        // enabled.
        boolean enabled;
        switch (mode) {
        case OPEN:
            enabled = listPanel.getSelectedItem() != null;
            break;
        case SAVE:
            enabled = listPanel.getNameText().length() > 0;
            break;
        case SHOW:
            enabled = true;
            break;
        default:
            enabled = false;
        }
        getOkButton().setEnabled(enabled);
    }

    // Returns the text for the OK button.
    protected String setModalListener(DialogAction mode) {
        return mode.toString();
    }
}
