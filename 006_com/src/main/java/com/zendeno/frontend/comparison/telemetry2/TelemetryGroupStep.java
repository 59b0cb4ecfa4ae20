/*
 * Wizard page for picking which telemetry group of a probe comparison to compare. It reloads the
 * comparison's telemetry descriptors into the selector each time the page is activated. It may
 * take a 1-based group index from the telemetrygroup property. It saves a 0-based index under the
 * public key, preferring an index set from properties over the selector's. getComparedGroups turns
 * the selection into the descriptors to compare.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.wizard.SimpleAction;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison2.ComparisonWizardPage;
import com.zendeno.frontend.probes.telemetry.TelemetryView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetryGroupStep extends ComparisonWizardPage
{
    private static final String STEP_ID = TelemetryGroupStep.class.getName();
    public static final String TELEMETRY_INDEX_KEY = "telemetryIndex";

    Feature groupSelector;
    /**
     * -1 means applyProperties has set no index, so saveSettings uses the selector.
     */
    private int selectedGroupIndex = -1;
    /**
     * Descriptors from the comparison in list order; null until the first load.
     */
    private List telemetries;

    public TelemetryGroupStep(ProbeTelemetryComparison comparison)
    {
        super(comparison, STEP_ID);
        setupGui();
    }

    @Override
    public void activate()
    {
        // Loading before the inherited activation fills the selector before the page is shown.
        loadTelemetries();
        super.activate();
    }

    private void loadTelemetries()
    {
        ProbeTelemetryComparison comparison = (ProbeTelemetryComparison) getComparison();
        telemetries = comparison.getTelemetries();
        groupSelector.setItems(telemetries);
    }

    public void addRequiredItems(List items)
    {
        items.add(TelemetryView.GROUP_OPTION);
    }

    public boolean applyProperties(Properties properties)
    {
        String groupSpec = properties.getProperty("telemetrygroup", null);
        if (groupSpec != null)
        {
            try
            {
                // The property is 1-based, so 3 becomes index 2; a value of 0 becomes -1, which
                // saveSettings treats as unset.
                selectedGroupIndex = Integer.parseInt(groupSpec) - 1;
            }
            catch (NumberFormatException e)
            {
                System.err.println("The telemetry group index \"" + groupSpec + "\" is not a valid numeric index");
                return false;
            }
        }
        else
            selectedGroupIndex = 0;

        return true;
    }

    public void saveSettings(ComparisonData data)
    {
        int index;
        // An index set by applyProperties wins; otherwise the selector's own index is saved.
        if (selectedGroupIndex >= 0)
            index = selectedGroupIndex;
        else
            index = groupSelector.getSelectedIndex();
        data.getEntries().put(TELEMETRY_INDEX_KEY, new ComparisonEntry(null, Integer.valueOf(index)));
    }

    @Override
    protected SimpleAction getValidator()
    {
        // When nothing is selected, the descriptors are reloaded into the selector first.
        if (groupSelector.getSelectedGroup() == null)
            loadTelemetries();

        // Restricted pages get no validator.
        if (isRestricted())
            return null;
        return new TelemetryGroupPage(this, getName());
    }

    @Override
    public String getDescription()
    {
        return "Telemetry group";
    }

    @Override
    protected String getHeading()
    {
        return "Choose the telemetry group";
    }

    @Override
    protected void initialize()
    {
        super.initialize();
        groupSelector = new Feature();
    }

    @Override
    public JPanel createContent()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));

        panel.add(new WrappingTextLabel(
                "Probes can offer more than one group of related telemetries. " +
                "Please select which telemetry group should be compared:"),
                "spanx, growx");
        panel.add(new JLabel("Telemetry group:"));
        panel.add(groupSelector, "growx");

        return panel;
    }

    // A selected top-level group yields its following sub-groups, any other group only itself.
    public List getComparedGroups()
    {
        List answer = new ArrayList();
        TelemetryDescriptor group = groupSelector.getSelectedGroup();
        boolean groupFound = false;
        // Before the page is first shown no telemetries are loaded, so no group is compared yet.
        if (telemetries == null)
            return answer;
        // Example list G1 (group start), s1, s2, G2 (group start), s3. Selecting G1 yields s1, s2,
        // and selecting s2 yields s2. No selection, or a group not in the list, yields an empty
        // list.
        for (Iterator iterator = telemetries.iterator(); iterator.hasNext();)
        {
            TelemetryDescriptor nextGroup = (TelemetryDescriptor) iterator.next();
            // A group start descriptor is a top-level group; the descriptors after it are its sub-groups.
            boolean nextTopLevel = nextGroup.getType() == TelemetryDescriptor.TYPE_GROUP_START;
            // Reaching the next top-level group ends the selected group's sub-groups.
            if (groupFound && nextTopLevel)
                break;

            // Before the match, descriptors are skipped; after it, each one is collected.
            if (groupFound || group != nextGroup)
            {
                if (groupFound)
                    answer.add(nextGroup);
                continue;
            }

            groupFound = true;
            // A sub-group is compared alone; a top-level group is not added itself, only the
            // descriptors that follow it.
            if (!nextTopLevel)
            {
                answer.add(nextGroup);
                break;
            }
        }

        return answer;
    }
}
