package com.zendeno.frontend.comparison.wizard;

import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.export.ExportContext;
import com.zendeno.cli.CliOption;

import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Base class for wizard pages that configure specific view parameters.
 */
public abstract class ViewParametersPage extends ComparisonPage
{
  public static final String AGGREGATION_LEVEL = "aggregationLevel";

  /**
   * Every subclass shares this one page id, the name of this base class.
   */
  private static final String pageId = ViewParametersPage.class.getName();

  protected static final String introText = "Please specify the following parameters that are necessary "
      + "in order to calculate the snapshot comparison:\n";

  /**
   * Creates a new instance of this wizard page.
   *
   * @param comparison the associated comparison
   */
  protected ViewParametersPage(Comparison comparison)
  {
    // initialize runs inside the constructor, before any subclass field initializers have run.
    super(comparison, pageId);
    initialize();
  }

  /**
   * Subclasses must implement this method in order to configure properties of their views.
   *
   * @param comparisonInfo the current comparisonInfo
   */
  public abstract void configure(ComparisonInfo comparisonInfo);

  /**
   * By default a page contributes no options.
   */
  public void addParameters(List<CliOption> options)
  {
  }

  /**
   * By default any parameters are accepted.
   */
  public boolean checkParameters(Properties props, ExportContext.ExportSettings exportSettings)
  {
    return true;
  }

  @Override
  public String getLabel()
  {
    return "View parameters";
  }

  @Override
  protected String getTitle()
  {
    return "Select view parameters";
  }

  /**
   * Adds the specified component and label to the given panel. If the label is null, no label is created and
   * the component is skipped in the grid.
   *
   * @param label label text
   * @param component component
   * @param panel parent panel for the components
   */
  protected void addLabeledComponent(String label, JComponent component, JPanel panel)
  {
    if (label != null)
      panel.add(new JLabel(label + ": "));
    // Without a label, "skip" moves the component into the second column so it lines up with
    // labeled rows.
    panel.add(component, "growx" + (label == null ? ", skip" : ""));
  }
}
