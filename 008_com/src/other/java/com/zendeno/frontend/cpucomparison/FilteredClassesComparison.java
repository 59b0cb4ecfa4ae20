/*
 * Extends the profile settings page with a class filter for the hot spot comparison. Each override
 * first runs the inherited step and then adds the filter's share. The widget is created in
 * initComponents and gets this page as action listener in addListeners. It is laid out as a row
 * after the inherited ones. Its value goes into the comparison info under FILTERED_CLASSES_KEY,
 * and on the command line path it is read from the "filteredclasses" property.
 */
package com.zendeno.frontend.cpucomparison;

import com.zendeno.frontend.views.common.ExportContext;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.views.common.treeview.ClassFilter;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.Comparison;
import com.zendeno.frontend.comparison.wizard.profile.ProfileOptions;

import java.util.List;
import java.util.Properties;

import javax.swing.JPanel;

public class FilteredClassesComparison extends ProfileOptions {

    public static final String FILTERED_CLASSES_KEY = "filteredClasses";

    /**
     * Null until initComponents runs. The listener, layout, parameter and property methods all
     * dereference it, so they need that call first.
     */
    private ClassFilter classFilter;

    public FilteredClassesComparison(Comparison parent) {
        super(parent);
    }

    public ClassFilter getClassFilter() {
        return classFilter;
    }

    @Override
    public void addParameters(ComparisonInfo comparisonInfo) {
        super.addParameters(comparisonInfo);
        comparisonInfo.getEntries().put(FILTERED_CLASSES_KEY, new ComparisonEntry("Filtered classes", classFilter.getValue()));
    }

    @Override
    public void addColumns(List<CliOption> options) {
        super.addColumns(options);
        options.add(ClassFilter.FILTER_COLUMN);
    }

    @Override
    public boolean applyProperties(Properties properties, ExportContext.ExportSettings exportSettings) {
        // Inherited options are applied first, and a failure there returns before the filter is
        // touched.
        if (!super.applyProperties(properties, exportSettings)) {
            return false;
        }

        // A missing property passes null to the filter's parse, and a false result from parse
        // fails the whole apply.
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
    protected void addListeners() {
        super.addListeners();
        classFilter.addActionListener(this);
    }

    @Override
    protected void layoutPanel(JPanel panel) {
        super.layoutPanel(panel);
        addRow("Filtered classes", classFilter, panel);        
    }

}
