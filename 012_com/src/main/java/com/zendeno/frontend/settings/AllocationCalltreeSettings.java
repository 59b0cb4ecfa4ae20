/*
 * Holds the allocation call tree view settings. It extends DifferenceSettings under the
 * "allocationCalltree" tag, gives SizeUnit.AUTOMATIC as the default scale and adds a cumulate flag
 * that starts as true.
 */
package com.zendeno.frontend.settings;

import com.zendeno.frontend.chart.options.SizeUnit;

import org.jdom.Element;

public class AllocationCalltreeSettings extends DifferenceSettings {
    private static final String TAG_NAME = "allocationCalltree";
    private static final String CUMULATE_KEY = "cumulate";
    private boolean cumulate = true;

    public AllocationCalltreeSettings(){
        super(TAG_NAME);
    }

    protected SizeUnit createDefaultScale(){
        return SizeUnit.AUTOMATIC;
    }


    public boolean isCumulate() {
        return cumulate;
    }

    public void setCumulate(boolean cumulate) {
        this.cumulate = cumulate;
    }

    protected void writeExtraSettings(Element e){
        // The inherited settings are written first. The cumulate flag then goes under its own key
        // in the same element, and readExtraSettings reads them back in the same order.
        super.writeExtraSettings(e);
        writeBoolean(e, CUMULATE_KEY, cumulate);
    }

    protected void readExtraSettings(Element e){
        super.readExtraSettings(e);
        cumulate = readBoolean(e, CUMULATE_KEY, cumulate);    }

}
