/*
 * Builds a titled group that holds three buttons, driven by the window's convert, config and start
 * actions, beside a wrapping explanatory label. The constructor creates the buttons before the
 * layout step, because the layout puts those button fields into a row and would otherwise add
 * nulls.
 */
package com.zendeno.frontend.session;

import com.sylanex.widgets.ComponentBoxes;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.frontend.window.BaseWindow;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConversionWizardsPanel extends ListPanelBase
{
  private JButton convertButton, configButton, startButton;

  public ConversionWizardsPanel(BaseWindow window, ActionListener listener)
  {
    super(window, listener);

    createButtons();

    layoutPanel();
  }

  private void createButtons()
  {
    BaseWindow window = getWindow();

    convertButton = createButton(window.getConvertAction());
    configButton = createButton(window.getConfigAction());
    startButton = createButton(window.getStartAction());
  }

  private void layoutPanel()
  {
    // Each component wraps onto its own line in one growing column, so the titled group stretches
    // across the full width.
    setLayout(new MigLayout("wrap", "[grow]", "[][]"));

    add(createWizardsPanel(), "growx");
  }

  private JPanel createWizardsPanel()
  {
    JPanel panel = SwingLafUtils.createTitledPanel("Conversion wizards");
    // The button row keeps its natural width, while the second column grows so the label takes the
    // remaining space.
    panel.setLayout(new MigLayout("insets 0", "[][grow]", "[]"));

    panel.add(ComponentBoxes.createRow(new Component[] {convertButton, configButton, startButton}, 0));

    MultiLineLabel conversionLabel = new MultiLineLabel();
    conversionLabel.setText("ZendeNo's conversion wizards help you transform a local session into a different type.");

    panel.add(conversionLabel, "gapleft 10, growx");

    return panel;
  }
}
