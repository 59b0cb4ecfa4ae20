/*
 * Settings tab for methods whose call tree is split into branches by a script. The base class
 * copies the session's split config in and out through getFilterList, and SplitScriptTable edits
 * the rows. The table's callback marks the split config changed and reloads the panel.
 * addSplitMethod lets other code add a single method, reusing an existing entry instead of
 * creating a second one.
 */
package com.zendeno.frontend.filters;

import com.zendeno.core.calltree.MethodInfo2;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.split.AbstractMethodEntryPanel;
import com.zendeno.frontend.split.MethodListPanelBase;
import com.zendeno.frontend.split.SplitScriptTable;
import com.zendeno.settings.SplitScriptConfig;
import com.zendeno.viewfilter.method.MethodCollection;
import com.zendeno.viewfilter.method.SplitMethod;

import javax.swing.Icon;

public class SplitMethodsPanel extends FilterListPanel<SplitMethod> {
    private static final String HELP_KEY = "zendeno.callTree.splitting";

    public static final Icon ICON = IconLoader.loadImage("split_32.png");
    
    public SplitMethodsPanel(FilterSettingsDialog ownerDialog) {
        super(ownerDialog);
    }

    @Override
    protected String getExplanation() {
        return "<html>This list contains methods that should be split into <b>multiple branches in the call tree</b>, " + 
                "similarly to request splitting of the servlet probe. A <b>configurable script</b> returns a " +
                "string that is displayed above the actual method node. For example, you can split " +
                "the call tree for different argument values<br><br>" +
                "If this feature is abused, the call tree can become very large, adding significant overhead.";
    }

    @Override
    protected Icon getIcon() {
        return ICON;
    }

    protected SplitScriptConfig getSplitMethods() {
        return getPage().getSessionConf().getSplitConfig();
    }

    @Override
    protected AbstractMethodEntryPanel<SplitMethod> createFilterModel() {
        // Invoked by the table on a change; after the session's split config is marked as changed,
        // loadData replaces the table entries with the methods of that config.
        return new SplitScriptTable(this, () -> {
            getPage().getSessionConf().markSplitChanged();
            loadData();
        });
    }

    @Override
    protected String getTitleKey() {
        return "call tree splitting";
    }

    @Override
    protected String getHelpKey() {
        return HELP_KEY;
    }
    
    @Override
    public String getDuplicateMessage() {
        return "The selected method is already registered as a split method";
    }
    
    @Override
    protected void initLayout() {
        super.initLayout();
        
        IconLoader.getContext().bindHelpKey(this, HELP_KEY);
    }
    
    /**
     * Builds the lookup key from class name, method name and signature, then searches the editor.
     * A match gets its script re-enabled, is selected, and the list panel is refreshed so the
     * enabled state shows; otherwise a new entry is appended. For example, adding a method that is
     * already listed with its script disabled turns that script back on rather than adding a
     * duplicate row.
     */
    public void addSplitMethod(MethodInfo2 method) {
        AbstractMethodEntryPanel<SplitMethod> model = getFilterModel();
        SplitMethod split = new SplitMethod(method.getClassData().getClassName(), method.getMethodName(), 
                method.getMethodSignature());
        SplitMethod existing = model.findEntry(split);
        if (existing != null) {
            existing.getScriptConfig().setEnabled(true);
            model.selectEntry((Object) existing);
            ((MethodListPanelBase) model.getListPanel().getPanel()).refresh();
        } else {
            model.addEntry(split);
        }
    }

    @Override
    protected MethodCollection getFilterList() {
        return getSplitMethods();
    }
}
