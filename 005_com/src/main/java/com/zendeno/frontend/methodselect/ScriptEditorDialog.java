/*
 * Abstract editor for one ScriptMethod row of a ScriptTablePanel, wrapping a checkbox-enabled
 * script panel. initComponents creates the inner panel, and ensureBuilt compiles a script
 * definition from the subclass-supplied source, types, filter and loader, then loads it together
 * with the entry's script. commit passes the entry's script to the inner panel before the
 * inherited commit. Edits in the inner panel notify this editor and mark the owning table
 * modified. The subclass factories are also called by the inner panel's constructor, so they must
 * work by the time initComponents runs.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.tables.EditorPanel;
import com.welneria.framework.listener.ModifiedListener;
import com.welneria.codegen.SourceGenerator;
import com.welneria.codegen.TypeRef;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.SettingsHolder;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.JdkMode;
import com.zendeno.classpath.ConditionalScriptConfig;
import com.zendeno.config.scripts.ScriptDefinition;
import com.zendeno.config.signature.ScriptMethod;
import com.zendeno.b.a.signature.ScriptMethodList;
import com.zendeno.frontend.scripteditor.CheckBoxScriptPanel;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ScriptEditorDialog<E extends ScriptMethod> extends EditorPanel<E>
{
    /**
     * Created in initComponents; commit, ensureBuilt, createContent, cleanup and the script
     * accessors all dereference it.
     */
    private ScriptEditorPanel editor;

    public ScriptEditorDialog(ScriptTablePanel<E> tablePanel)
    {
        super(tablePanel);
    }

    @Override
    protected ScriptTablePanel<E> getOwner()
    {
        return (ScriptTablePanel<E>) super.getOwner();
    }

    @Override
    public void commit()
    {
        // The entry's current script is handed to the inner panel before the inherited commit
        // runs.
        editor.setScriptText(getValue().getScript());
        super.commit();
    }

    @Override
    protected void ensureBuilt()
    {
        super.ensureBuilt();

        // A fresh ScriptDefinition is compiled on every build from the current value and the
        // owning table. The four factory methods are called anew each time.
        ScriptDefinition scriptDefinition = ScriptMethodList.compileScript(getValue(), getOwner(),
                                                                           createScriptSource(), createScriptTypes(),
                                                                           createScriptFilter(), createScriptLoader());
        editor.loadValue(getValue().getScript(), scriptDefinition);
        // Whether validation runs on save follows whether the owning table is selectable.
        editor.setValidateOnSave(getOwner().isSelectable());
    }

    protected abstract EnumSelector<JdkMode> createScriptSource();

    protected abstract SettingsHolder<JdkInfo> createScriptTypes();

    protected abstract String getHeaderText();

    protected abstract SourceGenerator createScriptLoader();

    protected abstract TypeRef createScriptFilter();

    @Override
    protected void initComponents()
    {
        super.initComponents();
        editor = new ScriptEditorPanel();
        // Each edit in the script panel calls valueChanged here and then marks the owning table
        // modified, in that order.
        editor.setListener((ModifiedListener) () -> {
            valueChanged();
            getOwner().modified();
        });
    }

    @Override
    protected JComponent createContent()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]"));
        panel.add(editor);
        // Decoration is applied to the wrapper; the inner panel's decorate override delegates back
        // here too.
        decorate(panel);
        return panel;
    }

    @Override
    public void cleanup()
    {
        super.cleanup();
        editor.cleanup();
    }

    @Override
    protected int getIndent()
    {
        // Adds a fixed 20 (16 + 4) to the inherited indent, so an inherited 10 yields 30.
        return super.getIndent() + 16 + 4;
    }

    public boolean isScriptEnabled()
    {
        // Delegates to validateAndApply, so this query also runs validation and apply on the inner
        // panel; its result is what callers treat as enabled.
        return editor.validateAndApply();
    }

    public String getScriptText()
    {
        return editor.getScriptText();
    }

    private class ScriptEditorPanel extends CheckBoxScriptPanel<ConditionalScriptConfig>
    {
        private ScriptEditorPanel()
        {
            // Calls the outer editor's header and factory methods during construction, passes null
            // as the second argument, and passes the owning table last.
            super(ScriptEditorDialog.this.getHeaderText(), null, ScriptEditorDialog.this.createScriptTypes(),
                  ScriptEditorDialog.this.createScriptSource(), ScriptEditorDialog.this.getOwner());
        }

        @Override
        public <C extends JComponent> C decorate(C component)
        {
            // Routes decoration to the outer editor, so inner and outer components are decorated
            // the same way.
            return ScriptEditorDialog.this.decorate(component);
        }
    }
}
