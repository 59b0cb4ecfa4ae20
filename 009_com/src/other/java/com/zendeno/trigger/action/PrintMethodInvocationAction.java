/*
 * Action under the key "printMethodInvocation" with one flag, printStackTrace, set by a
 * constructor or by a setter that fires a change event; load and save keep it in an attribute
 * after the parent's fields.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

import org.jdom2.Element;

public class PrintMethodInvocationAction extends ActionBase {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "printMethodInvocation";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return PrintMethodInvocationAction.class;
        }
    };

    private boolean printStackTrace = false;

    /**
     * Lets a caller fix the flag at creation; the no-argument form leaves it false, the same value
     * save passes as its default.
     */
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
        firePropertyChange("printStackTrace", this.printStackTrace, printStackTrace);
        this.printStackTrace = printStackTrace;
    }

    @Override
    public void load(Element element) {
        super.load(element);
        // A missing attribute keeps the current flag rather than resetting it to false.
        printStackTrace = loadBoolean(element, "printStackTrace", printStackTrace);
    }

    @Override
    public void save(Element element) {
        super.save(element);
        saveAttribute(element, "printStackTrace", printStackTrace, false);
    }
}
