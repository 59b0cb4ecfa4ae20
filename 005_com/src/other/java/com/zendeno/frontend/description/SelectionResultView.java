/*
 * Selection step that shows one styled text line for a single instance and reuses the label it
 * builds for statistics and export.
 */
package com.zendeno.frontend.description;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.image.ExportUtils;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.frontend.heap.selection.DescriptionContext;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heap.selection.SelectionStep;

import java.io.File;
import java.io.PrintWriter;

import javax.swing.JPanel;

import org.jdom2.Element;

public class SelectionResultView extends SelectionStep {
  private String text;
  private StyledLabel label;

  /**
   * The text may be null; fillPanel then builds no label.
   */
  public SelectionResultView(String text, DescriptionContext context) {
    super(context);
    this.text = text;
  }

  @Override
  public String getKind() {
    return "object";
  }

  @Override
  protected void fillStatistics(Element node) {
    super.fillStatistics(node);
    if (label != null) {
      node.setAttribute("verbose", StyledLabelUtil.getPlainText(label));
    }
  }

  @Override
  protected void writeDetails(PrintWriter writer, File folder) {
    if (text != null) {
      ExportUtils.writeStyledLabel(label, writer);
    }
  }

  @Override
  protected String getStepName() {
    return HeapWalkerMessages.getString("instance.label");
  }

  @Override
  protected void fillPanel(JPanel panel) {
    if (text != null) {
      label = StyledLabelBuilder.createStyledLabel(text);
      panel.add(label, "newline, skip");
    }
  }

}
