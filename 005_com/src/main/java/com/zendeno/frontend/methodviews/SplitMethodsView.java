/*
 * A list page of methods whose call-tree nodes are split into branches by a script. It builds on
 * MethodListView by supplying a title, info text, an icon, a help key and a SplitScriptTablePanel
 * as the content model. Its data is the split-method settings of the owner's current session
 * config. toggleSplitMethod lets other code add a method to the list or reopen the existing entry
 * for it.
 */
package com.zendeno.frontend.methodviews;

import com.zendeno.b.a.signature.SplitScriptMethod;
import com.zendeno.settings.SplitScriptSettings;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.methodselect.ScriptEditorDialog;
import com.zendeno.frontend.panels.methodlist.MethodListView;
import com.zendeno.frontend.panels.methodlist.methodselect.MethodSelectPanel;
import com.zendeno.frontend.methodselect.SplitScriptTablePanel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.Dialogs;
import com.zendeno.b.a.signature.AbstractMethodList;

import javax.swing.Icon;

public class SplitMethodsView extends MethodListView<SplitScriptMethod>
{
    public final static String title=FrontendMessages.getMessage("split.methods.view.title");
    /**
     * Serves both as getRegistrationKey's result and as the help topic registered in
     * registerForUpdates.
     */
    private final static String registrationKey="zendeno.callTree.splitting";
    public final static Icon icon =Dialogs.loadIcon("split_32.png");

    public SplitMethodsView(SettingsHost owner)
    {
        super(owner);
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    protected String getInfoText()
    {
        return FrontendMessages.getText("split.methods.info",
                       "This list contains methods that should be split into <b>multiple branches in the call tree</b>, similarly to request splitting of the \"HTTP server\" probe. "+
                               "A <b>configurable script</b> returns a string that is displayed above the actual method node. For example, you can "+
                               "split the call tree for different argument values<p>If this feature is abused, the call tree can become very large, "+
                               "adding significant overhead.</p>");
    }

    @Override
    protected Icon getIcon()
    {
        return icon;
    }

    protected SplitScriptSettings getSplitConfig()
    {
        // Looked up from the owner's session config on each call, so it always reflects the
        // current session. getBaseConfig delegates here.
        return getOwner().getSessionConf().getSplitMethods();
    }

    @Override
    protected MethodSelectPanel<SplitScriptMethod> createContentModel()
    {
        return new SplitScriptTablePanel(this);
    }

    @Override
    protected String getMoreText()
    {
        return FrontendMessages.getMessage("call.tree.splitting.more");
    }

    @Override
    protected String getRegistrationKey()
    {
        return registrationKey;
    }

    @Override
    public String getAlreadyRegisteredMessage()
    {
        return "The selected method is already registered as a split method";
    }

    @Override
    protected void registerForUpdates()
    {
        super.registerForUpdates();
        Dialogs.getInstance().registerHelpTopic(this, registrationKey);
    }

    /**
     * Builds a SplitScriptMethod from the descriptor's class name, method name and signature.
     * Without class info nothing happens. This method only adds or re-enables entries, never
     * removes them.
     */
    public void toggleSplitMethod(MethodDescriptor2 methodDescriptor)
    {
        MethodSelectPanel<SplitScriptMethod> selectPanel= getContentModel();

        ClassInfo classInfo=methodDescriptor.getClassInfo();

        if(classInfo != null)
        {
            SplitScriptMethod splitMethod=new SplitScriptMethod(classInfo.getClassName(), methodDescriptor.getMethodName(), methodDescriptor.getMethodSignature());

            // findEntry decides whether an equal entry is already listed. That entry is reused, so
            // no duplicate is added.
            SplitScriptMethod existing= selectPanel.findEntry(splitMethod);

            if(existing!=null)
            {
                // Re-enables the existing script, then selects the entry so its editor becomes the
                // detail view.
                existing.getScript().setEnabled(true);
                selectPanel.selectEntry(existing);
                // The cast expects the detail editor to be a ScriptEditorDialog. refresh comes
                // after the script's enabled flag changed, so the editor is updated after that
                // change.
                ScriptEditorDialog dlg=(ScriptEditorDialog)selectPanel.getDetailView().getEditor();
                dlg.refresh();
            }
            else
            {
                selectPanel.addEntry(splitMethod);
            }
        }
    }

    @Override
    protected AbstractMethodList getBaseConfig()
    {
        return getSplitConfig();
    }
}
