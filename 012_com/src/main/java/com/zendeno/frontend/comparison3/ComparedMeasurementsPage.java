/*
 * Wizard page that lists the measurements of the comparison's telemetry profile as checkable rows,
 * with the profile's default measurement checked at first. initComponents sets the shared profile,
 * series list and row list that the lookup, description, validation and export methods all read.
 * Options arrive as a comma-separated name string through loadMeasurements and are described by
 * describeOptions. The checked measurements leave the page through storeFeedLineTypes into the
 * payload, and the validation check blocks the page while nothing is checked.
 */
package com.zendeno.frontend.comparison3;

import com.app.ui.tree.ItemTree;
import com.app.ui.tree.ValueItem;
import com.zendeno.core.telemetry.data.Measurement;
import com.zendeno.core.telemetry.data.ProfileData;
import com.zendeno.core.telemetry.DataSeries;
import com.zendeno.core.telemetry.ProfileDefaults;
import com.zendeno.frontend.comparison.view.ComparisonProperty;
import com.zendeno.frontend.comparison.view.Payload;
import com.zendeno.frontend.comparison2.ComparisonWizard;
import com.zendeno.frontend.comparison2.ValidationCheck;
import com.zendeno.frontend.comparison2.WizardPage;
import com.zendeno.frontend.detail.NameHolder;
import com.zendeno.frontend.view.ExportRequest;

import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JScrollPane;

public class ComparedMeasurementsPage extends WizardPage {
    private static final String pageId = ComparedMeasurementsPage.class.getName();

    private static final String MEASUREMENTS_KEY = "measurements";

    private ComparisonPage comparisonPage;
    private ItemTree table;
    private JScrollPane scrollPane;
    private ProfileData measurementSet;
    private List<ValueItem<DataSeries>> measurementRows;
    private ArrayList<DataSeries> measurements;

    public static final String FEED_LINE_TYPES_KEY = "feedLineTypes";

    public ComparedMeasurementsPage(ComparisonPage page) {
        super(page, pageId);
        // initComponents reads this field to look up the profile.
        this.comparisonPage = page;
        init();
    }

    public void storeFeedLineTypes(Payload payload) {
        // Stored with a null label. It holds the measurements of the rows that are checked at call
        // time.
        ComparisonProperty <List<Measurement>> property = new ComparisonProperty<List<Measurement>>(null, getSelectedMeasurements());
        payload.getValues().put(FEED_LINE_TYPES_KEY, property);
    }

    public void describeOptions(List<NameHolder> names) {
        // Joins the names of every available series, not only the checked ones. For example,
        // series named A and B give "A,B", because a comma is added only once the buffer is
        // non-empty.
        StringBuffer sb = new StringBuffer();
        for (DataSeries series : measurements) {
            if (sb.length() > 0)
                sb.append(',');
            sb.append(series.getMeasurement().getName());
        }
        String desc = "Measurements that are shown in the comparison graph. Concatenate multiple values with commas. The default value is '"
                + measurementSet.getDefaultMeasurement().getName() + "'.";
        names.add(new NameHolder(MEASUREMENTS_KEY, sb.toString(), desc));
    }

    public boolean loadMeasurements(Properties props, ExportRequest.ExportFormat format) {
        // A missing key is passed on as null, which parseMeasurements turns into the default
        // measurement alone.
        String value = props.getProperty(MEASUREMENTS_KEY, null);
        List<Measurement> selections = parseMeasurements(value);
        // A null list means some name was unknown, so the properties are reported as incompatible.
        if (selections == null)
            return false;
        // This only sets check marks. Rows that are already checked, including the initial
        // default, are not cleared here.
        for (Measurement measurement : selections)
            selectMeasurement(measurement);
        return true;
    }

    private void selectMeasurement(Measurement measurement) {
        for (ValueItem<DataSeries> row : measurementRows) {
            // Matches by identity, so the Measurement must be the very instance held by a row's
            // series, as findMeasurement returns it.
            if (row.getValue().getMeasurement() == measurement) {
                row.setSelected(true, false);
                break;
            }
        }
    }

    private List<Measurement> parseMeasurements(String value) {
        List<Measurement> list = new ArrayList<Measurement>();
        if (value == null) {
            list.add(measurementSet.getDefaultMeasurement());
        } else {
            // Splits on bare commas without trimming. For example, "A, B" looks up " B" with its
            // leading space.
            String[] fields = value.split(",");
            for (String name : fields) {
                Measurement m = findMeasurement(name);
                // The first unknown name aborts the whole parse, and names matched before it are
                // discarded.
                if (m == null) {
                    System.out.println("Could not find measurement with name \"" + name + "\"");
                    return null;
                }
                list.add(m);
            }
        }
        return list;
    }

    private Measurement findMeasurement(String name) {
        for (DataSeries series : measurements) {
            Measurement m = series.getMeasurement();
            // Exact, case-sensitive match. The first series with that name wins.
            if (m.getName().equals(name))
                return m;
        }
        return null;
    }

    public String getPageName() {
        return "Compared measurements";
    }

    @Override
    protected String getDescription() {
        return "Choose what measurements should be compared";
    }

    @Override
    protected ValidationCheck createCheck() {
        return new ValidationCheck(getName()) {
            public boolean validate(ComparisonWizard wizard) {
                List<DataSeries> checked = ValueItem.getCheckedValues(measurementRows);
                if (checked.isEmpty()) {
                    setMessage("Please select at least one measurement.");
                    setFocusComponent(table);
                    return false;
                }
                return true;
            }
        };
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        table = new ItemTree();
        scrollPane = new JScrollPane(table);
        // The profile comes from the comparison kind for the default telemetry. Its measurement
        // map supplies both the rows and the default check.
        measurementSet = comparisonPage.getComparisonKind().getProfile(ProfileDefaults.getDefaultTelemetry());
        measurements = new ArrayList<DataSeries>(measurementSet.getMeasurementMap().values());
        List<DataSeries> defaultSelections = new ArrayList<DataSeries>(1);
        // The default series is fetched from the same map by the default measurement's key, so it
        // is the same DataSeries instance that also sits in measurements.
        defaultSelections.add(measurementSet.getMeasurementMap().get(measurementSet.getDefaultMeasurement().getKey()));
        measurementRows = ValueItem.createItems(measurements, defaultSelections, table);
        table.setItems(measurementRows);
    }

    @Override
    protected void layoutComponents(GridBagConstraints c) {
        addNote("There are several separate measurements for the selected telemetry. Please select which measurements should be compared:\n", c);
        // Gives the scroll pane all spare vertical space and fills its cell. The row is then
        // advanced for anything laid out below.
        c.weighty = 1;
        c.fill = GridBagConstraints.BOTH;
        add(scrollPane, c);
        c.gridy++;
    }

    @Override
    protected boolean isOptional() {
        return false;
    }

    /**
     * Unlike describeOptions, which lists every available measurement, this returns only the
     * checked ones.
     */
    private List<Measurement> getSelectedMeasurements() {
        List<DataSeries> checked = ValueItem.getCheckedValues(measurementRows);
        List<Measurement> measurements = new ArrayList<Measurement>(checked.size());
        for (DataSeries series : checked) {
            measurements.add(series.getMeasurement());
        }
        return measurements;
    }
}
