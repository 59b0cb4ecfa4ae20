/*
 * Action holding a message text under the key "printMessage"; validate demands non-blank text, and
 * load and save keep it in a "message" attribute after the parent's fields.
 */
package com.zendeno.trigger.action;

import com.welneria.framework.beans.ValidationResult;
import com.zendeno.backend.MessageBundle;
import com.zendeno.trigger.ActionBase;
import com.zendeno.trigger.ActionFactory;

import org.jdom2.Element;

public class PrintMessageAction extends ActionBase {
	
	public static final ActionFactory TYPE = new ActionFactory() {

		@Override
		public String getKey() {
			return "printMessage";
		}		
		
		@Override
		public Class<? extends ActionBase> getActionClass() {
			return PrintMessageAction.class;
		}
	};

    private String message = "";
    

    public PrintMessageAction() {
        super("printMessage");
    }
    
    @Override
    public ValidationResult validate() {
        // Blank means empty after trim, so "   " fails too; the result names the "message"
        // property, and only non-blank text reaches the parent check.
        if (message.trim().isEmpty())
            return new ValidationResult(MessageBundle.getMessage("enter.message.alert"), "message");
        return super.validate();
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        firePropertyChange("message", this.message, message);
        this.message = message;
    }
    
    @Override
    public void load(Element element) {
        super.load(element);
        // A missing attribute keeps the current message.
        message = loadString(element, "message", message);
    }
    
    @Override
    public void save(Element element) {
        super.save(element);
        saveAttribute(element, "message", message, "");
    }

}
