/*
 * Renders a TrackingInfo in a combo: the main label comes from ProbeTrackerView.buildLabel, and a
 * second label shows, in secondary-text colour, either an item count or the referenced record IDs
 * in brackets.
 */
package com.zendeno.frontend.probetracker;

import com.welneria.framework.gui.GuiColors;
import com.welneria.framework.gui.StyledComboRenderer;
import com.jidesoft.swing.StyledLabel;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.core.heap.EventRecord;
import com.zendeno.frontend.sections.probe.Messages;

import java.awt.Color;

import javax.swing.JComboBox;

public class TrackingInfoRenderer extends StyledComboRenderer {

  /**
   * One colour shared by every part of the second label.
   */
  private static final Color LABEL_COLOR = GuiColors.SECONDARY_TEXT;

  private ProbeTrackerView view;

  public TrackingInfoRenderer(ProbeTrackerView view, JComboBox<TrackingInfo> combo) {
    this.view = view;
    setComboBox(combo);
    configureRenderer();
  }

  @Override
  protected void renderItem(StyledLabel styledLabel, StyledLabel numberLabel, Object o) {
    // Combo items are expected to be TrackingInfo; the cast fails for anything else.
    TrackingInfo info = (TrackingInfo) o;

    StyledLabelBuilder.setStyledText(styledLabel, this.view.buildLabel(info));

    String[] descriptions = info.getDescriptions();
    StyledLabelBuilder numberBuilder = new StyledLabelBuilder();
    ProbeObjectType objectType = info.getObjectType();
    // Description-based items show a count only when there are several, e.g. three give "  [3 "
    // plus the items label and "]". ID-based items always list their IDs, e.g. "  [" plus the ids
    // label and "12, 40]".
    if (objectType == ProbeObjectType.HOTSPOT || objectType == ProbeObjectType.CONTROL_OBJECT_FROM_DESCRIPTION) {
      if (descriptions.length > 1) {
        numberBuilder.add("  [", LABEL_COLOR);
        numberBuilder.add(String.valueOf(descriptions.length), 1,
            LABEL_COLOR);
        numberBuilder.add(" " + Messages.get("items.label")
            + "]", LABEL_COLOR);
      }
    } else {
      numberBuilder.add("  [", LABEL_COLOR);

      if (descriptions.length == 1) {
        numberBuilder.add(Messages.get("id.label") + " ", LABEL_COLOR);
      } else {
        numberBuilder.add(Messages.get("ids.label") + " ", LABEL_COLOR);
      }

      boolean separator = true;
      for (String ids : descriptions) {
        separator = appendItemSeparator(numberBuilder, separator);

        try {
          EventRecord record = this.view
              .getProbePanel()
              .findRecord(Long.parseLong(ids));

          // Shows the found record's own ID, or "<unknown>"; a non-numeric description adds
          // nothing, although its separator was already written.
          numberBuilder.add(record != null ? String.valueOf(record.getId())
                  : "<unknown>", 1, LABEL_COLOR);
        } catch (NumberFormatException x) {
          x.printStackTrace();
        }
      }
      numberBuilder.add("]", LABEL_COLOR);
    }
    numberBuilder.configure(numberLabel);
  }

  /**
   * Writes ", " before every ID except the first and always returns false, so two IDs get one
   * comma.
   */
  private boolean appendItemSeparator(StyledLabelBuilder numberBuilder, boolean separator) {
    if (!separator) {
      numberBuilder.add(", ", LABEL_COLOR);
    }
    return false;
  }
}
