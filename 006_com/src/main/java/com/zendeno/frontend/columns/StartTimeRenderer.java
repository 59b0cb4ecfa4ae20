/*
 * Renders the start time column. Plain events are drawn by an inner TimeValueRenderer at
 * millisecond precision, and its text, style ranges, icon and alignment are copied onto this
 * label. Secondary events show the originating probe's name with its type name in gray and an
 * annotation icon. Active state and search text are forwarded to the inner renderer so its
 * highlighting matches.
 */
package com.zendeno.frontend.columns;

import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.SecondaryEvent;
import com.zendeno.frontend.export.TimePrecision;
import com.zendeno.frontend.probe.ProbeCard;
import com.zendeno.frontend.probe.ProbeSettings;
import com.zendeno.frontend.i.a.renderer.TimeValueRenderer;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class StartTimeRenderer extends HighlightTableCellRenderer {

  private TimeValueRenderer timeRenderer;

  final StartTimeColumn column;
  
  public StartTimeRenderer(StartTimeColumn column) {
    this.column = column;
    timeRenderer = new TimeValueRenderer(column.context, true, false, true, TimePrecision.MILLISECONDS);
  }

  @Override
  public void setActive(boolean active) {
    super.setActive(active);
    timeRenderer.setActive(active);
  }

  @Override
  public void setSearchText(String searchText) {
    super.setSearchText(searchText);
    timeRenderer.setSearchText(searchText);
  }
  
  @Override
  protected void customizeStyledLabel(JTable table, Object o, boolean isSelected, boolean hasFocus, int row, int col) {
    // Left alignment is the default; the time branch then takes the inner renderer's alignment.
    setHorizontalAlignment(SwingConstants.LEFT);
    // Tested before BaseProbeEvent, so a secondary event takes this branch.
    if (o instanceof SecondaryEvent) {
      SecondaryEvent evt = (SecondaryEvent)o;
      int probeId = evt.getPayloadType();
      // The payload type holds the probe id, looked up through the card's session frame; an
      // unknown id gives the placeholder text.
      ProbeSettings probe = ((ProbeCard) column.probeDefinition.getCard().getSession()).getFrame().getProbeById(probeId);
      String str;
      if (probe != null) {
        str = probe.getName() + " {["
                + probe.getAgentProbe().getTypeName(evt.getType() + 10) + "]:f:(128,128,128)}";
      } else {
        str = "<unknown probe>";
      }
      
      setIcon(StartTimeColumn.annotationIcon);
      StyledLabelBuilder.setStyledText(this, str);
    } else if (o instanceof BaseProbeEvent) {
      BaseProbeEvent ev = (BaseProbeEvent)o;
      timeRenderer.getTableCellRendererComponent(table, ev.getStartTime(), isSelected, hasFocus, row, col);
      setText(timeRenderer.getText());
      setStyleRanges(timeRenderer.getStyleRanges());
      setIcon(timeRenderer.getIcon());
      setHorizontalAlignment(timeRenderer.getHorizontalAlignment());
    }
  }

  
}
