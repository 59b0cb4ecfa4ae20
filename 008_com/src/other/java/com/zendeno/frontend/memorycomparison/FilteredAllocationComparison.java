/*
 * Extends the aggregation page with a class filter row for the allocation hot spot comparison. The
 * filter is created in initComponents after the inherited selectors and appended as a row to the
 * panel the base class builds. It is written into the comparison info under FILTERED_CLASSES_KEY
 * and read back from the "filteredclasses" property.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.frontend.views.common.ExportContext;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.export.SelectionView;
import com.zendeno.frontend.views.common.treeview.ClassFilter;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.Comparison;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class FilteredAllocationComparison extends AggregationComparison {

    public static final String FILTERED_CLASSES_KEY = "filteredClasses";

    /**
     * Null until initComponents runs; addParameters, applyProperties and createPanel dereference
     * it.
     */
    private ClassFilter classFilter;

    public FilteredAllocationComparison(Comparison parent) {
        super(parent);
    }

    @Override
    public void addParameters(ComparisonInfo comparisonInfo) {
        super.addParameters(comparisonInfo);
        comparisonInfo.getEntries().put(FILTERED_CLASSES_KEY, new ComparisonEntry("Filtered classes", classFilter.getValue()));
    }

    @Override
    public void addColumns(List<CliOption> options) {
        super.addColumns(options);
        // Adds the class selection and filter options after the aggregation column from the base
        // page.
        options.add(SelectionView.CLASS_SELECTION);
        options.add(ClassFilter.FILTER_COLUMN);
    }

    @Override
    public boolean applyProperties(Properties properties, ExportContext.ExportSettings exportSettings) {
        if (!super.applyProperties(properties, exportSettings)) {
            return false;
        }

        // Read only after the aggregation and liveness properties succeeded; a false parse result
        // fails the apply.
        String filteredClassesString = properties.getProperty("filteredclasses", null);
        if (!classFilter.parse(filteredClassesString)) {
            return false;
        }

        return true;
    }    

    @Override
    protected void initComponents() {
        super.initComponents();
        classFilter = new ClassFilter();
    }

    @Override
    public JPanel createPanel() {
        // Reuses the base panel, whose wrapping layout places the filter row below the liveness
        // row.
        JPanel panel = super.createPanel();

        addRow("Filtered classes", classFilter, panel);

        return panel;
    }

}
