/*
 * Wizard step where the user picks which telemetry group of the selected probe to compare. Each
 * refresh reloads the groups from the owning TelemetryComparison into the chooser. addParameters
 * stores a zero-based group index, taken from the telemetrygroup option when options were applied
 * and otherwise from the chooser. getVisibleGroups returns the groups that belong to the
 * selection, for the measurement step.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.PlainTextArea;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.wizard.NamedStep;
import com.welneria.framework.wizard.WizardPanel;
import com.zendeno.agent.probe.structures.TelemetryGroup;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.telemetry2.TelemetryView;
import com.zendeno.frontend.comparison.model.ComparisonInfo;
import com.zendeno.frontend.comparison.model.ParameterValue;
import com.zendeno.frontend.comparison2.ComparisonWizardStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Wizard step that selects the telemetry group that should be compared.
 */
public class TelemetryIndexPanel extends ComparisonWizardStep
{
  private static final String CLASS_NAME = TelemetryIndexPanel.class.getName();
  public static final String TELEMETRY_INDEX_KEY = "telemetryIndex";

  /**
   * The last list loaded from the owner. It is null before the first load, and also when the owner
   * returns null.
   */
  private List<TelemetryGroup> groups;
  private TelemetryGroupChooser groupChooser;
  /**
   * Zero-based index from the command line; -1 means no index was set, so the chooser's index is
   * used.
   */
  private int groupIndex = -1;

  public TelemetryIndexPanel(TelemetryComparison owner)
  {
    super(owner, CLASS_NAME);
    init();
  }

  @Override
  public void refresh()
  {
    // Loads before the base refresh, so the chooser already holds the current probe's groups.
    loadGroups();
    super.refresh();
  }

  private void loadGroups()
  {
    groups = ((TelemetryComparison) getOwner()).getTelemetryGroups();
    groupChooser.setGroups(groups);
  }

  public void addCliOptions(List<CliOption> options)
  {
    options.add(TelemetryView.telemetryGroupOption);
  }

  public boolean applyOptions(Properties settings)
  {
    String intValue = settings.getProperty("telemetrygroup", null);
    if (intValue != null)
    {
      try
      {
        // The option is one-based, so "1" gives 0 and "3" gives 2. "0" gives -1, which
        // addParameters treats as unset.
        groupIndex = Integer.parseInt(intValue) - 1;
      }
      catch (NumberFormatException ex)
      {
        System.err.println("The telemetry group index \"" + intValue + "\" is not a valid numeric index");
        return false;
      }
    }
    else
    {
      // Without the option the first group is used, whatever the chooser shows.
      groupIndex = 0;
    }
    return true;
  }

  public void addParameters(ComparisonInfo comparison)
  {
    // getSelectedIndex returns -1 when nothing is selected.
    int value = groupIndex >= 0 ? groupIndex : groupChooser.getSelectedIndex();
    comparison.getParameters().put(TELEMETRY_INDEX_KEY, new ParameterValue(null, value));
  }

  @Override
  protected NamedStep createStep()
  {
    // A skipped step gets no wizard step.
    if (!isStepSkipped())
    {
      return new NamedStep(getName())
      {
        @Override
        public boolean validate(WizardPanel panel)
        {
          SwingLafUtils.runOnEdt(() ->
          {
            // If nothing is selected, the groups are reloaded before the selection is checked.
            if (groupChooser.getSelectedGroup() == null)
            {
              loadGroups();
            }
          });
          if (!groupChooser.hasSelection())
          {
            showError("Please select a telemetry group.");
            focusField(groupChooser);
            return false;
          }
          return true;
        }
      };
    }
    else
    {
      return null;
    }
  }

  @Override
  public String getTitle()
  {
    return "Telemetry group";
  }

  @Override
  protected String getHint()
  {
    return "Choose the telemetry group";
  }

  @Override
  protected void initialize()
  {
    super.initialize();
    groupChooser = new TelemetryGroupChooser();
  }

  @Override
  public JPanel createPanel()
  {
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]para[]"));
    panel.add(new PlainTextArea("Probes can offer more than one group of related telemetries. Please select which telemetry "
      + "group should be compared:"), "spanx, growx");
    panel.add(new JLabel("Telemetry group:"));
    panel.add(groupChooser, "growx");

    return panel;
  }

  /**
   * Needs groups to be loaded. It walks to the selected group, matched by identity. If that group
   * has level 0, it returns the groups after it up to the next level-0 group, without the selected
   * group itself. Otherwise it returns only the selected group, and with no selection it returns
   * an empty list. For example, with levels 0,1,1,0 and the first group selected, the second and
   * third groups are returned.
   */
  public List<TelemetryGroup> getVisibleGroups()
  {
    List<TelemetryGroup> result = new ArrayList<TelemetryGroup>();
    TelemetryGroup selectedGroup = groupChooser.getSelectedGroup();

    boolean foundTopLevel = false;
    for (TelemetryGroup group : groups)
    {
      boolean isTopLevel = group.getLevel() == 0;
      if (foundTopLevel && isTopLevel)
      {
        break;
      }
      else if (foundTopLevel || (selectedGroup == group))
      {
        if (!foundTopLevel)
        {
          foundTopLevel = true;
          if (!isTopLevel)
          {
            result.add(group);
            break;
          }
        }
        else
        {
          result.add(group);
        }
      }
    }

    return result;
  }
}
