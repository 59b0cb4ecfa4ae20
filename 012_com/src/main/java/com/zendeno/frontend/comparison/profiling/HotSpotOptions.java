/*
 * Adds a hot spot type chooser to the thread, aggregation and difference-calculation options of
 * its superclass. The chooser is created in initComponents and gets this page as its action
 * listener in addListeners. It is laid out as one more row after the thread options. Its selected
 * value goes into the comparison properties under HOTSPOT_TYPE_KEY and it can be set from a
 * "hotspottype" text property. HotSpotComparison reads the chooser to hand it the annotation types
 * both snapshots share.
 */
package com.zendeno.frontend.comparison.profiling;

import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison.view.ComparisonProperties;
import com.zendeno.frontend.comparison2.ComparisonType;
import com.zendeno.frontend.view.ExportRequest;
import com.zendeno.frontend.view.chooser.HotSpotTypeChooser;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.detail.tree.AnnotationRegistry;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Properties;

public class HotSpotOptions extends ThreadAwareComparison {

    public static final String HOTSPOT_TYPE_KEY = "hotspotType";


    private HotSpotTypeChooser hotSpotTypeChooser;

    public HotSpotOptions(ComparisonType comparison) {
        super(comparison);
    }

    /**
     * An event from the hot spot type chooser updates the thread status chooser from the chosen
     * type; every other event goes to the superclass handler.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == hotSpotTypeChooser) {
            hotSpotTypeChooser.updateThreadStatus(getThreadStatusChooser());
        }
        else {
            super.actionPerformed(e);
        }
    }

    public HotSpotTypeChooser getHotSpotTypeChooser() {
        return hotSpotTypeChooser;
    }

    /**
     * The superclass stores thread status, aggregation level and difference calculation first;
     * this adds the chosen hot spot type next to them.
     */
    public void configure(ComparisonProperties properties) {
        super.configure(properties);
        properties.getMap().put(HOTSPOT_TYPE_KEY, new ComparisonProperty("Hotspot type", hotSpotTypeChooser.getSelectedValue()));
    }

    public void addOptions(List<NameHolder> options) {
        super.addOptions(options);
        options.add(hotSpotTypeChooser.getParameter());
    }

    /**
     * Superclass parameters are applied first; if any fails, the hot spot type is not read. The
     * lowercase property name "hotspottype" is read from the external Properties, not from the
     * comparison property map.
     */
    public boolean loadParameters(Properties properties, ExportRequest.ExportFormat exportFormat) {
        if (!super.loadParameters(properties, exportFormat)) {
            return false;
        }

        String hotspotTypeText = properties.getProperty("hotspottype", null);
        if (!hotSpotTypeChooser.applyValue(hotspotTypeText)) {
            return false;
        }
        return true;
    }

    /**
     * The chooser must exist before addListeners and layoutThreadOptions run, because both use it
     * without a null check.
     */
    protected void initComponents() {
        super.initComponents();
        hotSpotTypeChooser = new HotSpotTypeChooser(new AnnotationRegistry());
    }

    protected void addListeners() {
        super.addListeners();
        hotSpotTypeChooser.addActionListener(this);
    }

    /**
     * Puts the hot spot type row directly after the thread status and aggregation rows of the
     * superclass.
     */
    protected void layoutThreadOptions(GridBagConstraints constraints) {
        super.layoutThreadOptions(constraints);
        addLabeledRow("Hot spot type", hotSpotTypeChooser, constraints);
    }
}
