/*
 * Holds one flag, printStackTrace, for the printMethodInvocation action. It can be set at
 * construction, changed with a notification, or loaded and saved through the JDOM element. The
 * no-argument constructor leaves it at the Java default, false.
 */
package com.zendeno.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.TriggerAction;

import org.jdom2.Element;

public class PrintMethodInvocationAction extends TriggerAction {
    public static final ActionFactory DESCRIPTOR = new PrintMethodInvocationDescriptor();
    
    private boolean printStackTrace;
    
    public PrintMethodInvocationAction(boolean printStackTrace) {
        super("printMethodInvocation");
        this.printStackTrace = printStackTrace;
    }
    
    public PrintMethodInvocationAction() {
        super("printMethodInvocation");
    }

    public boolean isPrintStackTrace() {
        return printStackTrace;
    }

    public void setPrintStackTrace(boolean printStackTrace) {
        notifyBooleanChange("printStackTrace", this.printStackTrace, printStackTrace);
        this.printStackTrace = printStackTrace;
    }

    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        // Falls back to the current flag, so a missing attribute keeps whatever the constructor
        // chose.
        printStackTrace = readBoolean(element, "printStackTrace", printStackTrace);
    }

    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeBoolean(element, "printStackTrace", printStackTrace);
    }    
}
