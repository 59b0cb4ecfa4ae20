/*
 * Dialog that creates or modifies one custom probe, split into seven sections shown as a tree.
 * setItem resets the sections, swaps in a new CustomProbe when given null, registers the dialog as
 * the probe's change listener and refreshes every section. Hiding the dialog removes that listener
 * again. A combo model of the probe's variants is shared with the sections through
 * getSessionModel, and closeDialog asks before discarding edits.
 */
package com.zendeno.frontend.settings.probes;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.savedlist.ItemEditorDialog;
import com.zendeno.frontend.settings.probes.custom.ClassSection;
import com.zendeno.frontend.settings.probes.custom.ConditionSection;
import com.zendeno.frontend.settings.probes.custom.EditorSection;
import com.zendeno.frontend.settings.probes.custom.GeneralSection;
import com.zendeno.frontend.settings.probes.custom.MethodSection;
import com.zendeno.frontend.settings.probes.custom.OptionsSection;
import com.zendeno.frontend.settings.probes.custom.ReportSection;
import com.zendeno.frontend.settings.probes.custom.ThreadSection;
import com.zendeno.model.custom.CustomProbe;
import com.zendeno.model.custom.CustomProbeVariant;
import com.sylanex.ui.util.Flags;
import com.welneria.framework.gui.YesNo;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class CustomProbeEditor extends ItemEditorDialog<CustomProbe> {
    /**
     * Set only by the constructor that takes a CustomProbeSetsPanel; with the MainWindow
     * constructor it stays null.
     */
    private CustomProbeSetsPanel owner;

    private CustomProbe probe;
    private List<EditorSection> editors;
    private DefaultComboBoxModel sessionModel;

    public CustomProbeEditor(CustomProbeSetsPanel owner) {
        super(owner.getContext());
        this.owner = owner;

        setupDialog();
    }

    public CustomProbeEditor(MainWindow mainWindow) {
        super(mainWindow);

        setupDialog();
    }
    
    @Override
    protected void setupDialog() {
        super.setupDialog();

        layoutEditors();
    }

    @Override
    protected String getHelpTopic() {
        return "zendeno.sessions.probes.custom";
    }

    public DefaultComboBoxModel getSessionModel() {
        return sessionModel;
    }

    @Override
    protected void createComponents() {
        super.createComponents();

        sessionModel = new DefaultComboBoxModel();
    }

    public List<CustomProbe> getProbes() {
        // In windowed mode the list comes from the main window session's custom probe store.
        // Otherwise it comes from the owning panel's elements, which needs the owner constructor.
        if (isWindowed()) {
            return getMainWindow().getSession().getCustomProbeStore().getProbes();
        }
        return owner.getElements();
    }

    @Override
    public CustomProbe getItem() {
        return probe;
    }

    @Override
    public void setItem(CustomProbe item) {
        probe = item;
        resetSections();
        selectSection(GeneralSection.SECTION_NAME);
        // With null, the heading says create and probe is replaced by an empty CustomProbe, so
        // from here on getItem returns a probe even when null was passed.
        if (item == null) {
            setHeading("Create Custom Probe");
            probe = new CustomProbe();
        } else {
            setHeading("Modify Custom Probe");
        }

        // Paired with removeChangeListener in setVisible(false); the later setClosing and
        // setConfirmed calls reset the dialog's state for the new item.
        probe.addChangeListener(this);
        rebuildSessionModel();
        // Selects the first variant, overriding any selection that rebuildSessionModel kept.
        // DefaultComboBoxModel returns null for index 0 when the probe has no variants.
        sessionModel.setSelectedItem(sessionModel
            .getElementAt(0));
        refreshEditors();
        setClosing(false);
        setConfirmed(false);
    }

    public void refreshEditors() {
        for (EditorSection e : editors) {
            e.refresh();
        }
    }

    @Override
    public void showSection(String sectionName) {
        // Every section whose name matches is activated; this loop does not check names for
        // uniqueness.
        for (EditorSection e : editors) {
            if (e.getName().equals(sectionName)) {
                e.activate();
            }
        }
    }

    @Override
    public synchronized void closeDialog() {
        // If there are unsaved edits and the user answers NO to discarding them, the dialog stays
        // open; otherwise it marks itself as closing and closes.
        if (isModified()
                && GuiHelper.selectEnum(this,
                    "Discard all changes to this custom probe?",
                    YesNo.YES, YesNo.NO,
                    3) == YesNo.NO) {
            return;
        }

        // short pause before closing a modified editor when the flag is active
        if (isModified() && Flags.isActive()) {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // ignore
            }
        }
        
        setClosing(true);
        super.closeDialog();
    }

    @Override
    public void setVisible(boolean b) {
        super.setVisible(b);

        // Removing the listener on hide pairs with addChangeListener in setItem, so a hidden
        // editor stops receiving the probe's changes.
        if (!b && probe != null) {
            probe.removeChangeListener(this);
        }
    }

    @Override
    protected void createSections() {
        // Sections are added in a fixed order. A top-level section becomes a root node and any
        // other goes through addChildNode, and each is registered under its own name, which
        // showSection matches against.
        editors = new ArrayList<EditorSection>();
        editors.add(new GeneralSection(this));
        editors.add(new ClassSection(this));
        editors.add(new MethodSection(this));
        editors.add(new ConditionSection(this));
        editors.add(new OptionsSection(this));
        editors.add(new ThreadSection(this));
        editors.add(new ReportSection(this));

        for (EditorSection e : editors) {
            if (e.isTopLevel()) {
                addNode(null, e.getName(), e.getDisplayTitle());
            } else {
                addChildNode(e.getName(), e.getDisplayTitle());
            }

            registerSection(e, e.getName());
        }
        layoutEditors();
    }

    @Override
    protected boolean hasSectionTree() {
        return true;
    }

    private void layoutEditors() {
        for (EditorSection e : editors) {
            layoutSection(e);
        }
    }

    public void rebuildSessionModel() {
        // The selection is read before removeAllElements clears it, then restored by id. For
        // example, if the variant with id "a" was selected and the rebuilt list has a variant with
        // id "a", that new object becomes the selection.
        CustomProbeVariant selectedVariant = (CustomProbeVariant) sessionModel.getSelectedItem();

        sessionModel.removeAllElements();
        for (CustomProbeVariant v : probe.getVariants()) {
            sessionModel.addElement(v);
            if (selectedVariant != null && v.getId().equals(selectedVariant.getId())) {
                sessionModel.setSelectedItem(v);
            }
        }
    }
}
