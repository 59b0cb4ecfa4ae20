/*
 * Action keyed printMethodInvocation with one printStackTrace flag, saved and restored under an
 * attribute of the same name.
 */
package com.zendeno.action;

import org.jdom.Element;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.Action2;

public class PrintMethodInvocationAction extends Action2 {
    /**
     * Maps the key printMethodInvocation to this class.
     */
    public static final ActionFactory printMethodInvocationType = new ActionFactory() {
        public String getKey() {
            return "printMethodInvocation";
        }

        public Class<? extends Action2> getActionClass() {
            return PrintMethodInvocationAction.class;
        }
    };

    private boolean printStackTrace;

    public PrintMethodInvocationAction(boolean printStackTrace) {
        super("printMethodInvocation");
        this.printStackTrace = printStackTrace;
    }

    /**
     * The no-argument form leaves printStackTrace at the Java default of false.
     */
    public PrintMethodInvocationAction() {
        super("printMethodInvocation");
    }

    public boolean isPrintStackTrace() {
        return printStackTrace;
    }

    public void setPrintStackTrace(boolean printStackTrace) {
        // The change fires with the old and new values before the field is assigned.
        fireBooleanChange("printStackTrace", this.printStackTrace, printStackTrace);
        this.printStackTrace = printStackTrace;
    }

    @Override
    public void readXml(Element element) {
        super.readXml(element);
        // The current flag is the default when the attribute is missing.
        printStackTrace = readBoolean(element, "printStackTrace", printStackTrace);
    }

    @Override
    public void writeXml(Element element) {
        super.writeXml(element);
        writeBoolean(element, "printStackTrace", printStackTrace);
    }
}
