package com.zendeno.frontend.filter.value;

import com.welneria.framework.gui.BaseFrame;
import com.zendeno.core.request.params.ValueExpressionMessage;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.views.TitledDetailDialog;
import com.zendeno.frontend.scripteditor.ViewScriptManager;
import com.zendeno.settings.SessionSettings;

import javax.swing.Icon;

/**
 * Dialog for editing a script filter.
 */
public class ScriptFilterDialog extends TitledDetailDialog
{
    private static final Icon ICON = DialogUtil.loadIcon("heap_walker_filter_48.png");
    
    private FilterCriteria filter;

    /**
     * Constructs a new {@code ScriptFilterDialog} instance.
     *
     * @param owner the parent of the new instance
     * @param settings the session settings
     * @param context the frontend context
     */
    public ScriptFilterDialog(BaseFrame owner, SessionSettings settings, FrontendContext context)
    {
        super(owner, settings, context);
    }

    /**
     * Shows the filter.
     *
     * @param targetIndex the index of the target node
     * @param filter the filter criteria provider
     */
    public void showFilter(int targetIndex, FilterCriteria filter)
    {
        // The filter is stored first because createHeaderPanel, and so reloadTarget, reads it
        // later.
        this.filter = filter;
        setTitleText(filter.describe(ValueType.SCRIPT));
        // The query shown to the script editor is built from the same criteria as the title.
        super.showNode(targetIndex, filter.buildQuery());
    }

    public ValueExpressionMessage createHeaderPanel()
    {
        // The message combines the selected tab, the object selection, the classes directory, a
        // fixed package name and the current script text.
        return ValueExpressionMessage.createScriptFilter(getSelectedTab(), filter.getSelectedObjects(),
                                          ViewScriptManager.getClassesDir(), "com.zendeno.agent",
                                          getViewModel().getScriptText());
    }

    @Override
    protected String getHeaderLabel()
    {
        return HeapWalkerMessages.getString("filter.script.header.label");
    }

    @Override
    protected String getConfigKey()
    {
        return "FilterScriptEditDialog";
    }

    @Override
    protected Icon createIcon()
    {
        return ICON;
    }

    @Override
    public Object reloadTarget()
    {
        // Each reload builds a new message from the script text at that moment.
        return createHeaderPanel();
    }
}
