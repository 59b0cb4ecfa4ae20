package com.zendeno.frontend.settings;

import com.welneria.framework.gui.TypedComboBox;
import com.welneria.framework.gui.UiConstants;
import com.welneria.framework.gui.renderer.StyledListCellRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;

/**
 * Combo box for selecting sessions.
 */
public class SessionComboBox extends TypedComboBox<SessionConfig> {

  /**
   * Creates a new instance.
   */
  public SessionComboBox()
  {
    setRenderer(new SessionRenderer());
  }


  /**
   * Returns the selected session.
   * @return the session
   */
  public SessionConfig getSelectedSession()
  {
    return (SessionConfig)super.getSelectedItem();
  }


  /**
   * Loads the session list into this combo box, excluding the given session.
   * @param session the session to be excluded
   */
  public void loadSessionsExcept(SessionConfig session)
  {
    DefaultComboBoxModel<SessionConfig> model = new DefaultComboBoxModel<>();
    // The null entry is the "select session" placeholder that SessionRenderer draws in its else
    // branch.
    model.addElement(null);
    // The reference comparison excludes only that exact instance; an equal but separate config
    // would still be listed.
    for (SessionConfig s : ConfigManager.getInstance().getSessions())
      if (s != session)
        model.addElement(s);
    // Start with the placeholder selected, so no session is preselected.
    model.setSelectedItem(null);
    setModel(model);
  }


  /**
   * Overwritten to return the selected session.
   * @return the session
   */
  @Override
  public Object getSelectedItem()
  {
    // getSelectedSession must keep calling super.getSelectedItem(), otherwise the two methods
    // would recurse into each other.
    return getSelectedSession();
  }



  /**
   * Renders the sessions.
   */
  private static class SessionRenderer extends StyledListCellRenderer
  {
    @Override
    protected void customizeStyledLabel(StyledLabelBuilder builder, JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      // The null placeholder, and any other non-session value, fall to the else branch.
      if (value instanceof SessionConfig) {
        SessionConfig config = (SessionConfig)value;
        builder.add(config.getName());
        builder.add(" [" + FrontendMessages.getMessage("id.0.label", new Object[] { config.getId() }) + "]", UiConstants.grayColor);
      }
      else
        builder.add("[" + FrontendMessages.getMessage("select.session.label") + "]");
    }
  }
}
