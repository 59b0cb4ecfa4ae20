package com.zendeno.frontend.comparison.wizard;

import com.zendeno.frontend.ComparisonExportApplication;
import com.welneria.framework.gui.MultiLineLabel;

import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Page that allows the user to choose a snapshot comparison.
 */
public class ComparisonChooserPage extends ComparisonPage
{
  private static final String PAGE_ID = "chooseComparison";

  /**
   * Property where the associated {@link Comparison} is stored for radio button components on this page.
   */
  private static final Object COMPARISON_PROPERTY = "comparison";

  private List<Comparison> comparisons;
  private String note;
  private ButtonGroup buttonGroup;

  /**
   * Creates a new instance of the page.
   *
   * @param wizard wizard instance for this page
   * @param comparisons list of available comparisons.
   * @param note note to display on the page or null if none.
   */
  public ComparisonChooserPage(ComparisonWizard wizard, List<Comparison> comparisons, String note)
  {
    super(wizard, PAGE_ID);
    this.comparisons = comparisons;
    this.note = note;
    initialize();
  }

  /**
   * Selects the respective radio button for the specified comparison.
   */
  public void selectComparison(Comparison comparison)
  {
    // Buttons are matched by identity. If no button carries this comparison, the current selection
    // is left as it is.
    Enumeration elements = buttonGroup.getElements();
    while (elements.hasMoreElements())
    {
      AbstractButton button = (AbstractButton) elements.nextElement();
      if (button.getClientProperty(COMPARISON_PROPERTY) == comparison)
        button.setSelected(true);
    }
  }

  /**
   * Returns the comparison selected by the user.
   *
   * @return the selected comparison or null if nothing is selected.
   */
  public Comparison getSelectedComparison()
  {
    Enumeration elements = buttonGroup.getElements();
    while (elements.hasMoreElements())
    {
      AbstractButton button = (AbstractButton) elements.nextElement();
      // ButtonGroup keeps at most one button selected, so the first selected button found is the
      // only one.
      if (button.isSelected())
        return (Comparison) button.getClientProperty(COMPARISON_PROPERTY);
    }
    return null;
  }

  /**
   * Searches in the list of comparisons for the one of a given type.
   *
   * @param comparisonClass type of comparison to search for
   * @return an instance of type T or null if not found.
   */
  public <T extends Comparison> T findComparison(Class<T> comparisonClass)
  {
    for (Comparison comparison : comparisons)
    {
      // The class must match exactly, so an instance of a subclass of comparisonClass is not
      // found.
      if (comparison.getClass() == comparisonClass)
        return comparisonClass.cast(comparison);
    }
    return null;
  }

  /**
   * Loads all comparisons and registers each of them with the export application.
   */
  public void applyAll()
  {
    // Every comparison in the list is loaded and registered, not just the selected one.
    for (Comparison comparison : comparisons)
    {
      comparison.loadResults();
      ComparisonExportApplication.register(comparison);
    }
  }

  @Override
  protected String getTitle()
  {
    return "Choose " + getWizard().getTitle().toLowerCase() + " comparison type";
  }

  @Override
  public String getLabel()
  {
    return null;
  }

  @Override
  protected void createComponents()
  {
    super.createComponents();
    buttonGroup = new ButtonGroup();
    overlay.setVisible(false);
  }

  @Override
  public JPanel createPanel()
  {
    // This builds one row per comparison, plus a description row followed by an unrelated gap when
    // there is one. That keeps the rows in step with the components added below. With two
    // comparisons where only the first has a description, the rows are "[]para[][]unrel[][]".
    StringBuffer constraints = new StringBuffer();
    for (Comparison comparison : comparisons)
    {
      constraints.append("[]");
      if (comparison.getDescription() != null)
        constraints.append("[]unrel");
    }
    JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para" + constraints + "[]"));
    panel.add(new JLabel("Please choose one of the following comparisons:"));

    // Only the first button starts selected. After the panel is built, getSelectedComparison is
    // therefore non-null unless the list is empty.
    boolean selected = true;
    for (Comparison comparison : comparisons)
    {
      JRadioButton button = new JRadioButton(comparison.getTitle(), selected);
      button.setName(comparison.getId());
      button.putClientProperty(COMPARISON_PROPERTY, comparison);
      panel.add(button);
      buttonGroup.add(button);
      selected = false;
      String description = comparison.getDescription();
      if (description != null)
        panel.add(new MultiLineLabel(description), "growx, gapleft " + INDENT);
    }
    if (note != null)
      panel.add(new MultiLineLabel(note), "growx, gaptop 10");
    return panel;
  }
}
