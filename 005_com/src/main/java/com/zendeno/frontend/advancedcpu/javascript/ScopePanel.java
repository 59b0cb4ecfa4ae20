/*
 * Row with a label and a combo box that chooses the JavaScript tree scope. Each selection change
 * made through the combo reloads the owning view's tree, while selectRecorded changes it without
 * triggering a load.
 */
package com.zendeno.frontend.advancedcpu.javascript;

import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.Edge;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.cpu.view.CpuMessages;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ScopePanel extends JPanel {
  private EnumComboPanel<JavaScriptTreeScope> scopeSelector; 
  /**
   * True only inside selectRecorded, so the listener skips loadTree for that programmatic change.
   */
  private boolean ignoreEvents;

  public ScopePanel(JavaScriptXhrView javaScriptTreePanel) {
    setLayout(new MigLayout(SwingUtils.largeInsetsSpec(Edge.TOP), "[][grow]", "[]"));
    scopeSelector = new EnumComboPanel<JavaScriptTreeScope>(JavaScriptTreeScope.values());
    scopeSelector.addActionListener(e -> {
      if (ignoreEvents) {
        return;
      }
      javaScriptTreePanel.loadTree();
    });
    add(new JLabel(CpuMessages.getString("scope.label")));
    add(scopeSelector, "growx");
    // The constructor ends with RECORDED selected and does not trigger a load.
    selectRecorded();
  }
  
  public JavaScriptTreeScope getScope() {
    return scopeSelector.getSelectedValue();
  }
  
  public void selectRecorded() {
    ignoreEvents = true;
    scopeSelector.setSelectedValue(JavaScriptTreeScope.RECORDED);
    ignoreEvents = false;    
  }
}
