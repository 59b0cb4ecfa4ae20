/*
 * Runs a dialog that lists Named items so the user can show, open or save one, as chosen by a
 * DialogMode. show() stores the mode, loads the items and sets the title and OK text. It then
 * makes the dialog visible and, once setVisible returns, packs the list panel's selection and
 * typed name into a Selection. The FileListPanel created here calls back into updateOkState,
 * applySize and the abstract text getters. The mode field is shared state read by the panel, the
 * title logic and the OK rule.
 */
package com.welneria.framework.filedialog;

import com.welneria.framework.Dialogs;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.Messages2;
import com.welneria.framework.gui.listeditor.ListEditorDialog;
import com.welneria.framework.gui.list.SelectableList;

import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.List;

import javax.swing.Icon;

public abstract class AbstractFileDialog<T extends Named> extends ListEditorDialog {
    private static final int DEFAULT_WIDTH = 400;
    private static final int DEFAULT_HEIGHT = 400;
    /**
     * Current mode; stays OPEN until show() is first called.
     */
    private DialogMode mode = DialogMode.OPEN;

    public AbstractFileDialog(Window owner) {
        super(owner);
        initialize2();
    }

    public abstract String getListLabel();

    protected abstract String getButtonText(boolean plural);

    protected abstract Icon getCredentials();

    protected abstract String getItemText(int count);

    protected abstract String getOverwriteMessage();

    protected abstract String getShowTitle();

    protected abstract String getOpenTitle();

    protected abstract String getSaveTitle();

    public abstract String getActionText();

    public abstract String getHelpText();

    public abstract String getRenameTitle();

    public abstract String getRenameMessage();

    public Selection<T> show(DialogMode mode, List<T> items) {
        applyMode(mode, items);
        setVisible(true);
        return buildResult();
    }

    /**
     * When isReady() reports true, name and item are both null, so Selection.isEmpty() is true.
     * Otherwise a selected row wins. With no selected row the typed name is looked up, so saving
     * under an existing name still returns that item, and a new name comes back with a null item.
     */
    private Selection<T> buildResult() {
        FileListPanel list = (FileListPanel) getListPanel();
        if (isReady()) {
            return new Selection<>(null, null, getItems());
        } else {
            T item = (T) list.getSelectedItem();
            String name = list.getNameText();
            if (item == null) {
                item = (T) list.findByName(name);
            }
            return new Selection<>(name, item, getItems());
        }
    }

    /**
     * The mode is set first because updateVisibility, computeTitle and updateOkState all read it;
     * items are loaded before updateOkState because the OK rule depends on the list and the name
     * field.
     */
    private void applyMode(DialogMode mode, List<T> items) {
        this.mode = mode;
        clearModified();
        setItems(items);
        ((FileListPanel) getListPanel()).updateVisibility();
        setTitle(computeTitle());
        getOkButton().setText(getModeText(mode));
        updateOkState();
    }

    private String computeTitle() {
        switch (getMode()) {
            case SHOW:
                return getShowTitle();
            case OPEN:
                return getOpenTitle();
            case SAVE:
                return getSaveTitle();
            default:
                throw new IllegalStateException(getMode().name());
        }
    }

    public DialogMode getMode() {
        return mode;
    }

    /**
     * Empty because the real title is set per mode in applyMode.
     */
    @Override
    protected String createTitle() {
        return "";
    }

    @Override
    protected int getBaseWidth() {
        return DEFAULT_WIDTH;
    }

    @Override
    protected int getBaseHeight() {
        return DEFAULT_HEIGHT;
    }

    @Override
    protected void addListeners() {
        super.addListeners();
        // Each time the dialog is shown, FileListPanel.focusList puts focus on the name field in
        // SAVE mode or on the list in OPEN mode.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                ((FileListPanel) getListPanel()).focusList();
            }
        });
    }

    @Override
    protected SelectableList createListPanel() {
        return createPanel();
    }

    protected FileListPanel<T> createPanel() {
        return new FileListPanel<>(this);
    }

    @Override
    protected void applySize() {
        // saving over an existing name needs confirmation
        if (mode == DialogMode.SAVE && ((FileListPanel) getListPanel()).hasDuplicateName()) {
            // Only an explicit NO cancels; any other returned choice goes on to the base
            // applySize. Double-clicking a row also reaches this check through
            // FileListPanel.onDoubleClick.
            ConfirmChoice3 result = Dialogs.getInstance().confirm(this, Messages2.getString("confirm.overwrite.alert"),
                    getOverwriteMessage(), ConfirmChoice3.YES, ConfirmChoice3.NO, 3);
            if (result == ConfirmChoice3.NO) {
                return;
            }
        }
        super.applySize();
    }

    /**
     * SAVE needs a non-blank name (the field text is trimmed, so spaces alone keep OK off), OPEN
     * needs a selected row and SHOW is always enabled; the default branch lets enabled be
     * definitely assigned.
     */
    protected void updateOkState() {
        boolean enabled;
        switch (mode) {
            case SAVE:
                enabled = ((FileListPanel) getListPanel()).getNameText().length() > 0;
                break;
            case OPEN:
                enabled = ((FileListPanel) getListPanel()).getSelectedItem() != null;
                break;
            case SHOW:
                enabled = true;
                break;
            default:
                enabled = false;
        }
        getOkButton().setEnabled(enabled);
    }

    protected String getModeText(DialogMode mode) {
        return mode.toString();
    }
}
