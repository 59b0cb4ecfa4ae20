package com.zendeno.settings.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

/**
 * Action that prints the current method invocation, optionally with its stack trace.
 */
public class PrintMethodInvocation extends TriggerAction {
    public static final ActionFactory TYPE = new ActionFactory() {
        @Override
        public String getName() {
            return "printMethodInvocation";
        }

        @Override
        public Class<? extends TriggerAction> getActionClass() {
            return PrintMethodInvocation.class;
        }
    };

    private boolean printStackTrace = false;

    public PrintMethodInvocation() {
        super("printMethodInvocation");
    }

    public boolean isPrintStackTrace() {
        return printStackTrace;
    }

    public void setPrintStackTrace(boolean printStackTrace) {
        notifyChange("printStackTrace", this.printStackTrace, printStackTrace);
        this.printStackTrace = printStackTrace;
    }

    @Override
    public void readSettings(Element eAction) {
        super.readSettings(eAction);
        printStackTrace = readBoolean(eAction, "printStackTrace", printStackTrace);
    }

    @Override
    public void writeSettings(Element eAction) {
        super.writeSettings(eAction);
        writeBoolean(eAction, "printStackTrace", printStackTrace);
    }
}
