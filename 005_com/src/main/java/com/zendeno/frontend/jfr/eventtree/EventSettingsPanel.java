/*
 * Detail pane that shows editors for the selected event's stack trace, threshold and period
 * settings. Each refresh clears the panel and adds one editor for each of these settings that the
 * event's definition contains, so the layout always matches the current selection. Editors are
 * given the definition node and the template obtained from the owning EventSelectionPanel. A
 * refresh requires an event node to be selected in that panel.
 */
package com.zendeno.frontend.jfr.eventtree;

import com.welneria.framework.gui.ComponentFactory;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.localization.ListFormatter;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jfr.template.model.JfrConstants;
import com.zendeno.frontend.jfr.template.model.JfrNode;
import com.zendeno.frontend.jfr.template.settings.BooleanSettingEditor;
import com.zendeno.frontend.jfr.template.settings.SettingConstraints;
import com.zendeno.frontend.jfr.template.settings.SettingEditor;
import com.zendeno.frontend.treeview.DetailView;

import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.openjdk.jmc.common.unit.IConstraint;

public class EventSettingsPanel extends JPanel implements DetailView {
  /**
   * Special period values accepted besides a duration; the quoted forms are joined into the period
   * help text as alternatives.
   */
  private static final List<String> CHUNK_MODES = List.of("everyChunk", "beginChunk", "endChunk");
  
  public static final List<String> QUOTED_CHUNK_MODES = CHUNK_MODES.stream().map(mode -> "\"" + mode + "\"").collect(Collectors.toList());
  
  private final EventSelectionPanel treeHandler;
  
  public EventSettingsPanel(EventSelectionPanel treeHandler) {
    this.treeHandler = treeHandler;
    // Two columns with wrapping, so each label sits beside its editor and full-width rows use
    // spanx.
    setLayout(new MigLayout("insets 0, wrap", "[][grow]"));
  }
  
  @Override
  public JComponent getView() {
    return this;
  }
  
  @Override
  public void refresh() {
    // Old editors are removed because they belong to the previously selected event.
    removeAll();
    add(new MessageLabel(FrontendMessages.getMessage("settings.for.selected.event.label")), "spanx, growx, wrap para");
    addCheckboxSetting("stackTrace", FrontendMessages.getMessage("record.stacktrace.checkbox"));
    // Threshold offers no special modes and gets no extra row constraint.
    addEditorSetting("threshold", FrontendMessages.getMessage("threshold.label"), SettingConstraints.THRESHOLD, null, "");
    addEditorSetting("period", FrontendMessages.getMessage("period.label"), SettingConstraints.PERIOD, CHUNK_MODES, FrontendMessages.buildHtml("jfr.period.field", "<p>Alternatively, you can enter one of the values {0,comment:a list of values} to record data once, at the beginning or at the end of every chunk.</p><p>A \"chunk\" refers to a part of a JFR recording which holds a contiguous set of event data and metadata and functions as the basic unit of storage and data transport in a recording.</p>").format(ListFormatter.join(QUOTED_CHUNK_MODES, ListFormatter.ListConjunction.OR)));
    // validate and repaint are needed after adding components to a panel that is already showing.
    validate();
    repaint();
  }
  
  private void addCheckboxSetting(String settingName, String label) {
    JfrNode settingDefinition = findDefinition(settingName);
    // A setting missing from the event's definition gets no editor and no label.
    if (settingDefinition != null) {
      BooleanSettingEditor editor = new BooleanSettingEditor(label, settingDefinition, this.treeHandler.getRecording(), null);
      add(editor, "spanx");
    } 
  }
  
  private void addEditorSetting(String settingName, String label, IConstraint<?> constraint, List<String> modes, String modeTooltip) {
    JfrNode settingDefinition = findDefinition(settingName);
    if (settingDefinition != null) {
      SettingEditor<?> editor = new SettingEditor(settingDefinition, this.treeHandler.getRecording(), constraint, modes, null);
      add(new JLabel(label));
      // The extra row constraint string is appended to the editor's standard row constraints.
      ComponentFactory.addSizedRow(editor, "growx", this, SettingEditor.ROW_CONSTRAINTS + modeTooltip);
    } 
  }
  
  private JfrNode findDefinition(String settingName) {
    return getSelectedDefinition().findChild(JfrConstants.SETTINGS, JfrConstants.NAME, settingName);
  }
  
  /**
   * Requires a selected event node; the assert documents that callers only refresh while one is
   * selected.
   */
  private JfrNode getSelectedDefinition() {
    EventSettingNode selectedNode = this.treeHandler.getSelectedEventNode();
    assert selectedNode != null;
    return this.treeHandler.getDefinition(selectedNode);
  }
}
