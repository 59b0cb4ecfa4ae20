/*
 * Labelled action under the key "triggerMBeanSnapshot" that also holds a regexp string; load and
 * save call the parent first, so the label is handled before the "regexp" attribute.
 */
package com.zendeno.trigger.action;

import com.zendeno.trigger.ActionFactory;
import com.zendeno.trigger.ActionBase;

import org.jdom2.Element;

public class TriggerMBeanSnapshotAction extends LabelledAction {

    public static final ActionFactory TYPE = new ActionFactory() {

        @Override
        public String getKey() {
            return "triggerMBeanSnapshot";
        }

        @Override
        public Class<? extends ActionBase> getActionClass() {
            return TriggerMBeanSnapshotAction.class;
        }
    };

    private String regexp = "";

    public TriggerMBeanSnapshotAction() {
        super("triggerMBeanSnapshot");
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        firePropertyChange("regexp", this.regexp, regexp);
        this.regexp = regexp;
    }

    @Override
    public void load(Element element) {
        super.load(element);
        // As with the label, a missing "regexp" attribute resets the field to "" rather than
        // keeping its current value.
        regexp = loadString(element, "regexp", "");
    }

    @Override
    public void save(Element element) {
        super.save(element);
        saveAttribute(element, "regexp", regexp, "");
    }
}
