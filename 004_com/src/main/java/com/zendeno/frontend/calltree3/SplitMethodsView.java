/*
 * Shows the session's split-method configuration as an editable entity list, where each entry
 * pairs a method with a script whose string result splits the call tree. The generic list panel
 * gets its title, icon, info text and a SplitScriptTableSelector table from here, and its data
 * from the split method config of the host's session. addSplitMethod lets other code add a method
 * from a frame reference, re-enabling and selecting a matching entry instead of adding a second
 * one.
 */
package com.zendeno.frontend.calltree3;

import com.zendeno.backend.SplitConfigSettings;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.backend.config.ConfigBase;
import com.zendeno.backend.config.SplitMethod;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap2.ClassRecord;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.view.EntityListPanel;
import com.zendeno.frontend.methodselection.EditableMethodPanel;
import com.zendeno.frontend.methodselection.MethodActionBase;
import com.zendeno.frontend.methodselection.SplitScriptTableSelector;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.Icon;

public class SplitMethodsView extends EntityListPanel<SplitMethod> {

    public static final String TITLE = FrontendMessages.getMessage("split.methods.view.title");

    private static final String CALL_TREE_SETTING_KEY = "zendeno.callTree.splitting";

    public static final Icon ICON = FrontendUtil.loadImage("split_32.png");

    public SplitMethodsView(SettingsHost host) {
        super(host);
    }

    @Override
    public String getViewTitle() {
        return TITLE;
    }

    @Override
    protected String getTitle() {
        return FrontendMessages.getText("split.methods.info",
                "This list contains methods that should be split into <b>multiple branches in the call tree</b>, " +
                        "similarly to request splitting of the \"HTTP server\" probe. A <b>configurable script</b> returns a " +
                        "string that is displayed above the actual method node. For example, you can " +
                        "split the call tree for different argument values" +
                        "<p>If this feature is abused, the call tree can become very large, adding significant overhead.</p>");
    }

    @Override
    protected Icon getIcon() {
        return ICON;
    }

    protected SplitConfigSettings getSplitConfig() {
        // Read through the host each time, so it reflects whichever session config the host
        // currently holds.
        return getHost().getSessionConf().getSplitMethodConfig();
    }

    @Override
    protected MethodActionBase<SplitMethod> createTable() {
        return new SplitScriptTableSelector(this);
    }

    @Override
    protected String getTitleText() {
        return FrontendMessages.getMessage("call.tree.splitting.more");
    }

    @Override
    protected String getSubtitleText() {
        return CALL_TREE_SETTING_KEY;
    }

    @Override
    public String getLabel() {
        return "The selected method is already registered as a split method";
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        // The help topic uses the same key that getSubtitleText returns.
        FrontendUi.getUiSettings().setHelpTopic(this, CALL_TREE_SETTING_KEY);
    }

    /**
     * A frame whose declaring class is null is ignored. Otherwise the candidate entry is built
     * from class name, method name and signature, and findEntry looks for a matching one. For
     * example, adding a method that is already listed with a disabled script enables that script,
     * selects the row and refreshes the detail editor so it shows the change, while a method not
     * yet listed is simply appended.
     */
    public void addSplitMethod(FrameRef method) {
        MethodActionBase table = getTable();
        ClassRecord declaringClass = method.getDeclaringClass();
        if (declaringClass != null) {
            SplitMethod newScript = new SplitMethod(declaringClass.getClassName(), method.getMethodName(), method.getMethodSignature());
            SplitMethod existingScript = (SplitMethod) table.findEntry(newScript);
            if (existingScript != null) {
                existingScript.getScript().setEnabled(true);
                table.selectEntry((Object) existingScript);
                ((EditableMethodPanel)table.getDetailPane().getComponent()).refreshEditor();
            } else {
                table.addEntry(newScript);
            }
        }
    }

    @Override
    protected ConfigBase getDataSource() {
        return getSplitConfig();
    }
}
