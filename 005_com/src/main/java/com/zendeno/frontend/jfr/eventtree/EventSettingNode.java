/*
 * One checkable event in the selection tree, bound to the template's enabled setting for that
 * event. Its initial check state comes from that setting's value. Each later change of the check
 * state is written back as "true" or "false" and reported to the template so listeners see the
 * edit. The node also carries the description, category path and event definition that the panels
 * use.
 */
package com.zendeno.frontend.jfr.eventtree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.tree.CheckTreeModel;
import com.zendeno.frontend.jfr.template.model.JfrNode;
import com.zendeno.frontend.jfr.template.model.JfrTemplate;

import java.util.List;

public class EventSettingNode extends EventNode implements StyledLabelUtil.TextProvider {
  private final String eventName;
  
  private String displayName;
  
  private String description;
  
  private List<String> categories;
  
  private final JfrNode definition;
  
  private final JfrNode enabledAttribute;
  
  private final JfrTemplate updateHandler;
  
  public EventSettingNode(String eventName, String displayName, String description, List<String> categories, JfrNode definition, JfrNode enabledAttribute, JfrTemplate updateHandler, CheckTreeModel model) {
    // Boolean.parseBoolean returns true only for "true", ignoring case, so any other value, or
    // null, starts the node unchecked.
    super(model, Boolean.parseBoolean(enabledAttribute.getValue()));
    this.eventName = eventName;
    this.displayName = displayName;
    this.description = description;
    this.categories = categories;
    this.definition = definition;
    this.enabledAttribute = enabledAttribute;
    this.updateHandler = updateHandler;
  }
  
  public String getDescription() {
    return this.description;
  }
  
  public List<String> getCategories() {
    return this.categories;
  }
  
  public JfrNode getDefinition() {
    return this.definition;
  }
  
  @Override
  protected String computeText() {
    // Plain text is the display name followed by the bracketed type name, such as "Label [a.b]".
    return this.displayName + " [" + this.eventName + "]";
  }
  
  @Override
  public String getStyledText() {
    // the event name is shown in gray after the display name
    return this.displayName + " {[" + StyledLabelUtil.escape(this.eventName) + "]:f:(128,128,128)}";
  }
  
  @Override
  public Object getDisplayValue() {
    return this;
  }
  
  @Override
  public void setChecked(boolean isChecked, boolean updateChildren) {
    // The base update runs first, then the template attribute is changed and fireChanged notifies
    // the template's listeners.
    super.setChecked(isChecked, updateChildren);
    this.enabledAttribute.setValue(String.valueOf(isChecked));
    this.updateHandler.fireChanged();
  }
}
