/*
 * Defines an action with one boolean option, printStackTrace. The option can be set in the
 * constructor or through a setter that notifies listeners. It is saved only when it differs from
 * false.
 */
package com.zendeno.probe.action;

import com.zendeno.trigger.Action2;
import com.zendeno.trigger.ActionType;

import org.jdom2.Element;

/**
 * Print the name of the method.
 */
public class PrintMethodInvocation extends Action2
{
    public static final ActionType DESCRIPTOR = new ActionType() {
        public String getName()
        {
            return "printMethodInvocation";
        }

        public Class<? extends Action2> getActionClass()
        {
            return PrintMethodInvocation.class;
        }
    };

    /**
     * The default is false. writeSettings uses the same false as its baseline, so an unchanged
     * flag writes no attribute.
     */
    private boolean printStackTrace = false;

    public PrintMethodInvocation(boolean printStackTrace)
    {
        super(DESCRIPTOR.getName());
        this.printStackTrace = printStackTrace;
    }

    public PrintMethodInvocation()
    {
        super(DESCRIPTOR.getName());        
    }

    public boolean getPrintStackTrace()
    {
        return printStackTrace;
    }

    public void setPrintStackTrace(boolean printStackTrace)
    {
        // The change is reported with the old value before the field is updated.
        notifyBooleanChange("printStackTrace", this.printStackTrace, printStackTrace);
        this.printStackTrace = printStackTrace;
    }

    @Override
    public void readSettings(Element element)
    {
        super.readSettings(element);
        // If the attribute is absent, the value passed to the constructor or the setter is kept.
        printStackTrace = readBoolean(element, "printStackTrace", printStackTrace);
    }

    @Override
    public void writeSettings(Element element)
    {
        super.writeSettings(element);
        writeBooleanIfChanged(element, "printStackTrace", printStackTrace, false);
    }
}
