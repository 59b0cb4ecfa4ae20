/*
 * The detail panel for one scripted method row, embedding a script picker that edits the row's
 * script. When the content is built, a script class descriptor is derived from the row value, the
 * classpath entries and the subclass-supplied sources, filter and mode, and passed to the picker
 * together with the script. Edits in the picker refresh the cell and mark the owning table as
 * modified.
 */
package com.zendeno.frontend.split;

import com.welneria.editor.java.providers.EnvironmentProvider;
import com.welneria.editor.java.providers.OptionProvider;
import com.welneria.editor.source.ClassFilter;
import com.welneria.editor.source.ClassReference;
import com.welneria.framework.gui.listedit.EditList;
import com.welneria.framework.gui.listedit.ListCellPanel;
import com.welneria.framework.util.ModifiedListener;
import com.zendeno.classpath.MethodDescriptor2;
import com.zendeno.classpath.ScriptEntry;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.viewfilter.method.MethodScript;
import com.zendeno.viewfilter.method.ScriptedMethodCollection;
import com.zendeno.frontend.script.dialog.ScriptEnablePanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class MethodListPanelBase<E extends MethodScript> extends ListCellPanel<E> {
    /**
     * Created in createRenderer, so commit, buildContent, refresh and dispose need that method to
     * have run first.
     */
    private SplitValuePicker picker;

    public MethodListPanelBase(MethodConfigPanelBase<E> parent) {
        super(parent);
    }

    protected MethodConfigPanelBase<E> getConfigPanel() {
        return (MethodConfigPanelBase<E>) super.getList();
    }

    public void commit() {
        // Hands the row's script back to the picker before the superclass commit runs.
        picker.setScript(getValue().getScript());
        super.commit();
    }

    protected void buildContent() {
        super.buildContent();

        // Rebuilt on every buildContent call from the current value and the table's current
        // classpath entries.
        MethodDescriptor2 compiler = ScriptedMethodCollection.buildScriptClass(getValue(), getConfigPanel().getClassPathEntries(), getSplitValueSource(),
                getSplitValueType(), getSplitMode(), getScriptClassFilter());

        picker.setScript(getValue().getScript(), compiler);

        // Editability follows the owning table, which can lock rows, for example while a session
        // is active.
        picker.setEditable(getConfigPanel().isEditable());
    }

    protected abstract OptionProvider<JdkOverrideMode> getSplitValueSource();

    protected abstract EnvironmentProvider<JdkInstallation>  getSplitValueType();

    protected abstract String getTitle();

    protected abstract ClassFilter getScriptClassFilter();

    protected abstract ClassReference getSplitMode();

    protected void createRenderer() {
        super.createRenderer();
        picker = new SplitValuePicker();
        // Any edit in the picker redraws this cell and flags the whole table as modified.
        picker.addModifiedListener((ModifiedListener) () -> {
            refreshCell();
            getConfigPanel().modified();
        });
    }

    protected JComponent createComponent() {
        // A single column that grows to full width, with an unrelated gap above the picker.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "unrel[]"));
        panel.add(picker);

        addBody(panel);

        return panel;
    }

    public void dispose() {
        super.dispose();
        picker.dispose();
    }

    protected int getLeftPadding() {
        // Adds 20 pixels (16 + 4) to the base padding, for example 10 becomes 30.
        return super.getLeftPadding() + 16 + 4;
    }

    public void refresh() {
        picker.refreshState();
    }

    protected EditList getList() {
        return getConfigPanel();
    }

    private class SplitValuePicker extends ScriptEnablePanel<ScriptEntry> {
        private SplitValuePicker() {
            // The constructor calls the outer class's abstract getters, so those overrides must
            // already work when createRenderer runs.
            super(MethodListPanelBase.this.getTitle(), null, MethodListPanelBase.this.getSplitValueType(), MethodListPanelBase.this.getSplitValueSource(),
                    MethodListPanelBase.this.getConfigPanel());
            setOwner(this);
        }

        /**
         * Always returns true for this picker.
         */
        protected boolean isAutoEnable() {
            return true;
        }

        @Override
        protected JComponent getOwnerComponent() {
            return MethodListPanelBase.this;
        }
    }
}
