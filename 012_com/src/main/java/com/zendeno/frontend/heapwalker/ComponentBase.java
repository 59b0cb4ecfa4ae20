/*
 * Models one step in a chain of heap selections and renders it both as a Swing panel and as an
 * HTML table row. A subclass supplies the value text and its own detail rows, and createPanel and
 * writeHtml lay out the common header and footer around them. Call setStepNumber before either
 * render method, because both print the number.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.FrontendUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.PrintWriter;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public abstract class ComponentBase {
  protected static final Icon bulletIcon = FrontendUtil.loadImage("bullet_16.png");
  private static final Color titleColor = new Color(0x800000);

  private String title;
  private String description = "";
  /**
   * The 1-based position shown as "Selection step N :". It stays zero until setStepNumber is
   * called.
   */
  private int stepNumber;
  private boolean selected = false;

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setStepNumber(int stepNumber) {
    this.stepNumber = stepNumber;
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Builds a two-column grid. Row 0 holds the step label and the value text, subclass details
   * start at row 1, the title then spans both columns, and steps after the first end with a
   * separator.
   */
  public JPanel createPanel() {
    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBackground(Color.white);
    GridBagConstraints constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.insets = new Insets(5, 5, 0, 5);
    constraints.gridx = 0;
    constraints.gridy = 0;
    JLabel label = new JLabel("Selection step " + stepNumber + " :");
    label.setForeground(titleColor);
    panel.add(label, constraints);
    constraints.gridx = 1;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1;
    panel.add(new JLabel(getValueText()), constraints);
    constraints.gridy++;
    // Detail rows are packed with no vertical inset. Subclasses receive the constraints with gridx
    // 1, horizontal fill and the current gridy, and the gridy they leave is incremented for the
    // title row.
    constraints.insets.top = constraints.insets.bottom = 0;
    addDetails(panel, constraints);
    constraints.gridy++;
    constraints.gridx = 0;
    constraints.gridwidth = 2;
    constraints.insets.top = 5;
    panel.add(new JLabel(title), constraints);
    // Only steps numbered 2 or higher get a trailing separator. Step 1 ends with its title.
    if (stepNumber > 1) {
      constraints.gridy++;
      panel.add(new JSeparator(), constraints);
    }
    return panel;
  }

  /**
   * Emits a single tr row, so the caller must wrap it in a table element, as
   * MainTreeView.writeHtml does.
   */
  public void writeHtml(PrintWriter out, File urlPrefix) {
    out.print("<tr><td valign=\"top\">");
    out.print("<b>Selection step " + stepNumber + " :</b>");
    out.print("</td><td>");
    out.print(getValueText()); // todo : HTML quoting
    out.print("<br />");
    writeDetailsHtml(out, urlPrefix);
    out.print("</td></tr>\n");
  }

  protected abstract String getValueText();

  protected abstract void addDetails(JPanel panel, GridBagConstraints constraints);

  protected abstract void writeDetailsHtml(PrintWriter out, File urlPrefix);
}
