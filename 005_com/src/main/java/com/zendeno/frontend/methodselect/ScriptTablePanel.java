/*
 * Abstract method table whose entries carry scripts; one editor from createEditor serves every
 * row. Accepting an entry also requires an enabled, non-blank script unless the user declines to
 * discard it. The cell renderer greys the icon of any entry whose script is disabled.
 */
package com.zendeno.frontend.methodselect;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.IconUtils;
import com.welneria.framework.gui.tables.EditorPanel;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.config.signature.ScriptMethod;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.FrontendMessages;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.table.TableCellRenderer;

public abstract class ScriptTablePanel<E extends ScriptMethod> extends MethodListPanel<E>
{
    /**
     * Field initializers run after the superclass constructor returns, so this field is still null
     * during that constructor.
     */
    private ScriptEditorDialog<E> editor = createEditor();

    public ScriptTablePanel(MethodSelectionSetSpec methodSelectionSetSpec, Component parent)
    {
        // Wildcards are allowed, placeholders are off, and no selection criteria are given.
        super(methodSelectionSetSpec, parent, true, false, null);
    }

    protected abstract ScriptEditorDialog<E> createEditor();

    @Override
    protected EditorPanel<E> createPanel(E methodInfo)
    {
        // The same editor instance is returned whatever entry is passed.
        return editor;
    }

    @Override
    public boolean acceptMethod(E methodInfo)
    {
        if (super.acceptMethod(methodInfo)) {
            ScriptEditorDialog editorDialog = (ScriptEditorDialog) getEditorContainer().getEditor();
            // Accepted when the script is enabled and has non-whitespace text. Otherwise a dialog
            // offers DISCARD or CANCEL, and any answer other than DISCARD still accepts. Because
            // of short-circuiting, getScriptText is only read when isScriptEnabled returned true.
            if (editorDialog.isScriptEnabled() && !editorDialog.getScriptText().isBlank() ||
                !Dialogs.showOptions(this, FrontendMessages.getMessage("no.script.entered.alert"),
                                     FrontendMessages.getMessage("no.splitting.script.entered.message"),
                                     DialogOption.DISCARD, DialogOption.CANCEL, 3).isFirstOption()) {
                return true;
            }
            // Reached only when the user chose DISCARD: the edit is thrown away and the entry
            // rejected.
            discardEdit();
            return false;
        }
        return false;
    }

    @Override
    protected TableCellRenderer createCellRenderer()
    {
        return new ScriptCellRenderer();
    }

    @Override
    protected boolean isIgnoreErrors()
    {
        // Script tables always report that errors are ignored.
        return true;
    }

    private static class ScriptCellRenderer extends MethodListPanel.MethodCellRenderer
    {
        @Override
        protected Icon createIcon(MethodSpec methodSpec)
        {
            Icon icon = super.createIcon(methodSpec);
            // A null spec keeps the plain icon. For a non-null spec, the cast assumes every spec
            // in this table is a ScriptMethod.
            if (methodSpec != null && !((ScriptMethod) methodSpec).getScript().isEnabled()) {
                return IconUtils.createDisabledIcon(icon, this);
            }
            return icon;
        }

        @Override
        protected boolean isDecorated()
        {
            return false;
        }
    }
}
