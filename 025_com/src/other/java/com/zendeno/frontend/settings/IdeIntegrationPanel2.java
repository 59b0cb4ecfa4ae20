/*
 * Lets the user pick an IDE from a drop-down and run the integration for it. The drop-down starts
 * on a placeholder entry, which keeps the integrate button disabled; choosing a real IDE enables
 * it. Pressing the button maps the chosen display name to an IdeIntegration, runs it against the
 * owner component under a wait cursor, then saves the configuration. The button and drop-down get
 * public component names so they can be looked up by name.
 */
package com.zendeno.frontend.settings;

import com.welneria.framework.gui.HelpHintLabel;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.config.ConfigRegistry;
import com.zendeno.frontend.tags.Messages;
import com.zendeno.frontend.ide.integration.EclipseIntegration;
import com.zendeno.frontend.ide.integration.IdeIntegration;
import com.zendeno.frontend.ide.integration.IntelliJIntegration;
import com.zendeno.frontend.ide.integration.JDeveloperIntegration;
import com.zendeno.frontend.ide.integration.NetBeansIntegration;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class IdeIntegrationPanel2
  extends JPanel
  implements ActionListener
{
  public IdeIntegrationPanel2(Component ownerComponent)
  {
    this.ownerComponent = ownerComponent;
    
    createControls();
    layoutControls();
    
    addListeners();
  }
  
  /**
   * Built from localized text when the class loads. It is compared by reference elsewhere, which
   * works only because the drop-down holds this exact instance from IDE_NAMES.
   */
  private static final String SELECT_IDE_PLACEHOLDER = "[" + Messages.get("select.ide.label") + "]";
  private static final String NETBEANS_NAME = "NetBeans IDE";
  private static final String ECLIPSE_NAME = "Eclipse";
  private static final String INTELLIJ_NAME = "IntelliJ IDEA";
  private static final String JDEVELOPER_10_NAME = "Oracle JDeveloper 10.1.3";
  private static final String JDEVELOPER_11_NAME = "Oracle JDeveloper 11g";
  /**
   * The array order is the display order. Every entry except the placeholder must match a case
   * label in createIntegration exactly, or choosing it throws.
   */
  private static final String[] IDE_NAMES = { SELECT_IDE_PLACEHOLDER, "IntelliJ IDEA", "Eclipse", "NetBeans IDE", "Oracle JDeveloper 11g", "Oracle JDeveloper 10.1.3" };
  private static final String IDE_PROPERTY_KEY = "zendeno.ide";
  /**
   * Same value as the name given to the button in createControls.
   */
  public static final String INTEGRATE_BUTTON_NAME = "integrateButton";
  public static final String IDE_DROP_DOWN_NAME = "ideDropDown";
  private Component ownerComponent;
  private JButton integrateButton;
  private JComboBox<String> ideComboBox;
  private MultiLineLabel infoLabel;
  /**
   * Becomes true after any press of the integrate button, because it is set in a finally block
   * even when the integration throws.
   */
  private boolean integrated;
  
  public boolean isNoIdeSelected()
  {
    return ideComboBox.getSelectedItem() == SELECT_IDE_PLACEHOLDER;
  }
  
  public boolean isIntegrated()
  {
    return integrated;
  }
  
  @Override
  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();
    if (source == integrateButton)
    {
      // wait cursor while the integration runs
      ownerComponent.setCursor(Cursor.getPredefinedCursor(3));
      try
      {
        integrateSelectedIde();
      }
      finally
      {
        // The finally block restores the default cursor even if the integration fails.
        integrated = true;
        
        ownerComponent.setCursor(Cursor.getDefaultCursor());
      }
    }
    else if (source == ideComboBox)
    {
      // For example, selecting "Eclipse" enables the button and going back to the placeholder
      // disables it again.
      integrateButton.setEnabled(ideComboBox.getSelectedItem() != SELECT_IDE_PLACEHOLDER);
    }
  }
  
  /**
   * Empty hook; nothing in this class calls it.
   */
  protected void afterLayout() {}
  
  public boolean isReady()
  {
    return true;
  }
  
  private void createControls()
  {
    integrateButton = new JButton(Messages.get("integrate.action"));
    integrateButton.setName("integrateButton");
    
    ideComboBox = new JComboBox<>(IDE_NAMES);
    // Twenty-five rows is more than the six entries, so the whole list shows without scrolling.
    ideComboBox.setMaximumRowCount(25);
    ideComboBox.setName("ideDropDown");
    
    // Disabled at start because the drop-down opens on the placeholder.
    integrateButton.setEnabled(false);
    
    infoLabel = new MultiLineLabel();
    infoLabel.setText(Messages.get("ide.integrations.action.info.label"));
  }
  
  private void layoutControls()
  {
    setLayout(new MigLayout("insets 0, wrap", "[grow]", "[][]"));
    add(infoLabel, "growx, wrap para");
    add(ideComboBox, "growx");
    add(integrateButton, "split 2");
    // The hint links the help topic "zendeno.ide" and is attached to both the drop-down and the
    // button.
    add(new HelpHintLabel(HelpHintLabel.withHelpTopic(Messages.get("ide.integrations.more"), "zendeno.ide"), new JComponent[] { ideComboBox, integrateButton }));
  }
  
  private void addListeners()
  {
    ideComboBox.addActionListener(this);
    integrateButton.addActionListener(this);
    
    addComponentListener(new ComponentAdapter()
    {
      @Override
      public void componentResized(ComponentEvent e)
      {
        // The multi-line label is invalidated and the panel revalidated on resize, so its text
        // wraps again at the new width.
        infoLabel.invalidate();
        validate();
      }
    });
  }
  
  private void integrateSelectedIde()
  {
    IdeIntegration ideIntegration = createIntegration();
    // Null only when the placeholder is selected; in that case nothing runs and nothing is saved.
    if (ideIntegration != null)
    {
      ideIntegration.integrate(ownerComponent);
      
      // Saved only if integrate returns normally.
      ConfigRegistry.getInstance().save();
    }
  }
  
  private IdeIntegration createIntegration()
  {
    String ideName = (String)ideComboBox.getSelectedItem();
    // This check runs only when assertions are enabled.
    assert (ideName != null);
    if (SELECT_IDE_PLACEHOLDER.equals(ideName)) {
      return null;
    }
    IdeIntegration ideIntegration;
    // The integer argument selects a variant: for example, "Oracle JDeveloper 11g" gives new
    // JDeveloperIntegration(2), and 10.1.3 gives 1.
    switch (ideName)
    {
    case "IntelliJ IDEA": 
      ideIntegration = new IntelliJIntegration();
      break;
    case "Eclipse": 
      ideIntegration = new EclipseIntegration(1);
      break;
    case "NetBeans IDE": 
      ideIntegration = new NetBeansIntegration(1);
      break;
    case "Oracle JDeveloper 10.1.3": 
      ideIntegration = new JDeveloperIntegration(1);
      break;
    case "Oracle JDeveloper 11g": 
      ideIntegration = new JDeveloperIntegration(2);
      break;
    default: 
      // Reached only if IDE_NAMES holds a name that has no case here.
      throw new RuntimeException("unknown IDE");
    }
    return ideIntegration;
  }
}
