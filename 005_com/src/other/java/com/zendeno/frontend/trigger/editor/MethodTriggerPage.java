/*
 * Edits the methods that a method invocation trigger intercepts, and whether recursive calls are
 * ignored. loadSettings first flushes any pending events on the frontend event bus, then fills a
 * ProfileTriggerPanel and a check box from the trigger. saveSettings writes both values back.
 * getMethodsText renders the panel's current items as text through MethodSignature.
 */
package com.zendeno.frontend.trigger.editor;

import com.welneria.framework.gui.HelpLabel;
import com.zendeno.b.a.signature.MethodSignature;
import com.zendeno.b.j.triggers.MethodInvocationTrigger;
import com.zendeno.frontend.EventBus;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.triggers.TriggerEditor;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MethodTriggerPage
    extends TriggerConfigPage
{
    private static final String pageName = MethodTriggerPage.class.getName();
    private ProfileTriggerPanel methodSelector;
    private JCheckBox ignoreRecursiveBox;

    public MethodTriggerPage(TriggerEditor editor)
    {
        super(editor, pageName);
    }

    @Override
    protected String getPageTitle()
    {
        return FrontendMessages.getMessage("specify.intercepted.methods.label");
    }

    @Override
    public String getIndexLabel()
    {
        return FrontendMessages.getMessage("specify.methods.index.label");
    }

    @Override
    public void loadSettings()
    {
        super.loadSettings();

        FrontendContext frontendContext = getEditor().getFrontendContext();
        // Without a frontend context there is no event bus to flush, and loading goes straight on.
        // With a context, flush runs only when hasPending reports queued events.
        if (frontendContext != null)
        {
            EventBus eventBus = frontendContext.getEventBus();
            if (eventBus.hasPending())
            {
                eventBus.flush();
            }
        }

        MethodInvocationTrigger methodTrigger = getMethodTrigger();
        methodSelector.setItems(methodTrigger.getMethods());
        ignoreRecursiveBox.setSelected(methodTrigger.isIgnoreRecursiveCalls());
    }

    @Override
    protected void saveSettings()
    {
        MethodInvocationTrigger methodTrigger = getMethodTrigger();
        methodTrigger.setMethods(methodSelector.getItems());
        methodTrigger.setIgnoreRecursiveCalls(ignoreRecursiveBox.isSelected());
    }

    private MethodInvocationTrigger getMethodTrigger()
    {
        // The cast requires the editor's trigger to be a MethodInvocationTrigger; any other
        // trigger type makes it throw ClassCastException.
        return (MethodInvocationTrigger)getEditor().getTrigger();
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        methodSelector = new ProfileTriggerPanel(getEditor(), this);
        // The selector is made editable so the method list can be changed on this page.
        methodSelector.setEditable(true);
        ignoreRecursiveBox = new JCheckBox(FrontendMessages.getMessage("ignore.recursive.calls.checkbox"));
    }

    @Override
    protected JPanel createContentPanel()
    {
        // The rows are the heading label, then the selector in the growing middle row, then the
        // check box with its help label on the last row.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]rel[grow][]"));
        panel.add(new JLabel(FrontendMessages.getMessage("intercepted.methods.label")));
        panel.add(methodSelector, "grow");
        panel.add(ignoreRecursiveBox, "split 2");
        // The check box is passed in the component array given to HelpLabel. The split 2 above
        // places the check box and this label in one cell.
        panel.add(new HelpLabel(FrontendMessages.getText(
          "triggers.methods.ignore.recursive.calls",
          "If selected, the method trigger event is not fired for recursive calls. " +
          "This means that if a method <tt>M</tt> is being called and later on in the call stack method <tt>M</tt> is called again, " +
          "the event is only fired for the first invocation of method <tt>M</tt>. " +
          "If deselected, the event will be fired for all invocations of a method."
        ), new JComponent[] { ignoreRecursiveBox }));

        return panel;
    }

    public String getMethodsText()
    {
        // This reads the panel's current, unsaved items, so the text can differ from the trigger
        // until saveSettings runs.
        return MethodSignature.toText(methodSelector.getItems());
    }
}
