/*
 * Start-center section that offers three session conversion actions from the owning frame as
 * buttons. The buttons are stacked vertically beside a wrapping description inside one titled
 * panel. The constructor creates the buttons before building the layout, because the layout code
 * places the button fields that initButtons has already filled.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.Component;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class ConversionWizardsPanel extends OpenablePanel {
	private JButton firstWizardButton;
	private JButton secondWizardButton;
	private JButton thirdWizardButton;

	public ConversionWizardsPanel(BaseFrame f, ActionListener l) {
		super(f, l);
		initButtons();
		initLayout();
	}

	private void initButtons() {
		// Buttons take their text and behaviour from the frame's actions; createButton removes
		// tooltips, and on macOS it also removes icons.
		BaseFrame f = getSession();
		firstWizardButton = createButton(f.getConvertToRemoteAction());
		secondWizardButton = createButton(f.getConvertToOfflineAction());
		thirdWizardButton = createButton(f.getConvertToRedistributedAction());
	}

	private void initLayout() {
		setLayout(new MigLayout("wrap", "[grow]", "[][]"));
		add(createWizardsPanel(), "growx");
	}

	private JPanel createWizardsPanel() {
		JPanel outer = SwingUtils.createTitledPanel("Conversion wizards");
		// Column 0 holds the button stack and the growing column 1 holds the description.
		outer.setLayout(new MigLayout("insets 0", "[][grow]", "[]"));
		outer.add(ButtonUtils.verticalBox(
			new Component[]{ firstWizardButton, secondWizardButton, thirdWizardButton }, 0));
		WrappingTextLabel label = new WrappingTextLabel();
		label.setText(
			"ZendeNo's conversion wizards help you transform a local session into a different type.");
		outer.add(label, "gapleft 10, growx");
		return outer;
	}

}
