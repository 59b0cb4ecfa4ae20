/*
 * Renders one probe's settings as a table cell: the probe name, an optional hint-styled suffix
 * listing which extra features are on, and the probe's icon, with the label disabled when the
 * probe is off. Null cells are cleared so that a reused renderer shows nothing left over from an
 * earlier row.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.UiDefaults;
import com.welneria.framework.gui.selector.table.SelectorCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.Probe;
import com.zendeno.config.probes.ProbeSettings;
import com.zendeno.frontend.ui.Messages;
import com.zendeno.frontend.probeview.ProbeIcons;

import java.awt.Dimension;

import javax.swing.JTable;

public class ProbeCellRenderer extends SelectorCellRenderer {
  public static final int ROW_HEIGHT = 24;

  public static final int ICON_TEXT_GAP = 8;

  public ProbeCellRenderer() {
    setIconTextGap(ICON_TEXT_GAP);
  }


  public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    // Adds 4 pixels to the label's preferred height as padding between rows.
    size.height += 4;
    return size;
  }

  protected void customizeStyledLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
    ProbeSettings probeSettings = (ProbeSettings) value;
    if (probeSettings == null) {
      clearStyleRanges();
      setText("");
      setIcon(null);
      return;
    }

    Probe probe = Probe.lookup(probeSettings.getProbeKey());
    setEnabled(probeSettings.isEnabled());

    StyledLabelBuilder styledLabelBuilder = new StyledLabelBuilder();
    styledLabelBuilder.add(probe.toString());
    // Events are listed only for probes that are not hidden, and annotation only for attachable
    // ones, matching the checkboxes that ProbeEditor shows.
    boolean recordEvents = probeSettings.isRecordEvents() && !probe.isHidden();
    boolean annotateCallTree = probeSettings.isAnnotate() && probe.isAttachable();
    if (recordEvents || annotateCallTree) {
      boolean first = true;
      StringBuilder extras = new StringBuilder();
      extras.append(" [");
      // appendSeparator adds a comma only when first is false and returns false either way. With
      // both flags set, the suffix is " [" + events label + ", " + annotation label + "]"; with
      // one flag set, it is just that label in brackets.
      if (recordEvents) {
        first = appendSeparator(extras, first);
        extras.append(Messages.get("record.events.renderer.label"));
      }
      if (annotateCallTree) {
        appendSeparator(extras, first);
        extras.append(Messages.get("annotate.into.call.tree.renderer.label"));
      }
      extras.append("]");
      styledLabelBuilder.add(extras.toString(), UiDefaults.getHintStyle());
    }
    // Old style ranges are cleared before the builder applies the new text and styles, because the
    // same renderer component is reused for every row.
    clearStyleRanges();
    styledLabelBuilder.configure(this);
    setIcon(ProbeIcons.getIcon(probe));
  }

  private boolean appendSeparator(StringBuilder extras, boolean first) {
    if (!first) {
      extras.append(", ");
    }
    return false;
  }
}
