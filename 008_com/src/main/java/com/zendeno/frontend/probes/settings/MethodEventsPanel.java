/*
 * Detail panel for actions that run interceptor scripts, with one script editor each for method
 * entry, method exit and exception exit. update gives each editor the matching script of the
 * action's interceptor runner plus the hook generated for the wizard's method header. reset writes
 * each editor's edited text back into those scripts. All three editors share one OptionsBar and
 * use the wizard's script source and factory.
 */
package com.zendeno.frontend.probes.settings;

import com.zendeno.frontend.settings.editors.script.ScriptDescriptorPanel;
import com.zendeno.frontend.triggers.TriggerWizard;
import com.zendeno.frontend.settings.triggers.wizard.MethodHeader;
import com.zendeno.interception.hook.HookCode;
import com.zendeno.model.script.ScriptDescriptor;
import com.zendeno.action.RunInterceptorScriptAction;
import com.sylanex.gui.widgets.OptionsBar;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MethodEventsPanel extends ActionPanel {
    private EventEditor entryEditor;
    private EventEditor exitEditor;
    private EventEditor exceptionEditor;
    private OptionsBar eventSettings;

    public MethodEventsPanel(ActionTablePanel owner) {
        super(owner);
    }

    @Override
    public void reset() {
        RunInterceptorScriptAction evt = getEvent();
        entryEditor.applyText(evt.getInterceptorRunner().getEntryScript());
        exitEditor.applyText(evt.getInterceptorRunner().getExitScript());
        exceptionEditor.applyText(evt.getInterceptorRunner().getExceptionScript());
        super.reset();
    }

    @Override
    protected void update() {
        super.update();

        TriggerWizard session = getSession();
        MethodHeader headerPage = session.getHeaderPage();
        HookCode hookCode;
        if (headerPage != null) {
            // The hook code is built from the header page's method name and the wizard's current
            // steps, and it is rebuilt on every update.
            hookCode = HookCode.build(headerPage.getMethodName(), false, session.getSteps(),
                    session.getScriptFactory(), session.getScriptSource());
        } else {
            // Without a header page there is no method to hook, so the editors get empty hook
            // code.
            hookCode = HookCode.EMPTY;
        }

        RunInterceptorScriptAction evt = getEvent();
        entryEditor.setContext(evt.getInterceptorRunner().getEntryScript(), hookCode.getEnterHook());
        exitEditor.setContext(evt.getInterceptorRunner().getExitScript(), hookCode.getExitHook());
        exceptionEditor.setContext(evt.getInterceptorRunner().getExceptionScript(), hookCode.getExceptionHook());
    }

    private RunInterceptorScriptAction getEvent() {
        return (RunInterceptorScriptAction) getItem();
    }

    @Override
    protected void initRenderer() {
        super.initRenderer();
        // Must be created before the editors, because each EventEditor constructor passes
        // eventSettings to its superclass.
        eventSettings = new OptionsBar(true, false);
        entryEditor = new EventEditor("On method entry:");
        exitEditor = new EventEditor("On method exit:");
        exceptionEditor = new EventEditor("On exception exit:");
    }

    @Override
    protected JComponent createBody() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow, fill]", "[]"));
        panel.add(entryEditor);
        panel.add(exitEditor);
        panel.add(exceptionEditor);
        styleComponent(panel);
        return panel;
    }

    private TriggerWizard getSession() {
        return getOwner().getOwner().getWizard();
    }

    /**
     * Required script editor bound to this panel's wizard and styled like this panel; the title
     * names the event it edits.
     */
    private class EventEditor extends ScriptDescriptorPanel<ScriptDescriptor> {
        private EventEditor(String title) {
            super(
                    title,
                    MethodEventsPanel.this.eventSettings,
                    MethodEventsPanel.this.getSession().getScriptSource(),
                    MethodEventsPanel.this.getSession().getScriptFactory(),
                    MethodEventsPanel.this.getSession()
            );
            styleComponent(this);
        }

        @Override
        protected boolean isRequired() {
            return true;
        }

        @Override
        protected JComponent getStyledComponent() {
            return MethodEventsPanel.this;
        }
    }
}
