/*
 * Start-center section with two titled groups, manual configuration buttons and integration wizard
 * buttons, each shown beside an explanatory text. Every button wraps an action taken from the
 * owning frame. Buttons are created first because initLayout sizes the manual buttons from an
 * integration button. It then hands each list of buttons to createGroupPanel, which builds one
 * titled sub-panel per group.
 */
package com.zendeno.frontend.startcenter;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class LaunchOptionsPanel extends OpenablePanel {
	private JButton manualButtonOne;
	private JButton manualButtonTwo;
	private JButton integrationButtonOne;
	private JButton integrationButtonTwo;
	private JButton integrationButtonThree;

	public LaunchOptionsPanel(BaseFrame f, ActionListener l) {
		super(f, l);
		initButtons();
		initLayout();
	}

	private void initButtons() {
		BaseFrame f = getSession();
		manualButtonOne = createButton(f.getNewSessionDialogAction());
		manualButtonTwo = createButton(f.getViewAction());
		integrationButtonOne = createButton(f.getServerIntegrationAction());
		integrationButtonTwo = createButton(f.getRemoteIntegrationAction());
		integrationButtonThree = createButton(f.getAppletIntegrationAction());
	}

	private void initLayout() {
		setLayout(new MigLayout("wrap", "[grow, fill]", "[][]"));
		// Both manual buttons copy the preferred size of integrationButtonTwo, so they can only be
		// sized after initButtons has created it.
		matchButtonSize(manualButtonOne);
		matchButtonSize(manualButtonTwo);
		add(createGroupPanel("Manual Configuration",
			Arrays.asList(manualButtonOne, manualButtonTwo),
			"For attaching to local JVMs, launching applications with a main class, web start profiling and for manual configuration of a remotely started application."));
		add(createGroupPanel("Integration wizards",
			Arrays.asList(integrationButtonOne, integrationButtonTwo, integrationButtonThree),
			"Invokes one of ZendeNo's integrations server wizards that lead you step by step to a complete integration of any supported product."));
	}

	private void matchButtonSize(JButton button) {
		button.setPreferredSize(integrationButtonTwo.getPreferredSize());
		button.setMinimumSize(integrationButtonTwo.getPreferredSize());
	}

	private JPanel createGroupPanel(String title, List list, String text) {
		JPanel outer = SwingUtils.createTitledPanel(title);
		// One row per button: for three buttons the row spec is "[]" repeated three times.
		outer.setLayout(new MigLayout("insets 0", "[][grow]", StringUtils.repeat("[]", list.size())));
		// "skip" moves the text into column 1, and "spany" stretches it over every button row so
		// it sits centred beside the whole group.
		outer.add(new WrappingTextLabel(text), "skip, gapleft 10, growx, spany, align center");
		int count = 0;
		for (Iterator i = list.iterator(); i.hasNext();) {
			JButton button = (JButton) i.next();
			// Each button goes into column 0 of its own row, and the shared "sgx buttons" size
			// group gives all buttons in the group the same width.
			outer.add(button, "sgx buttons, cell 0 " + (count++));
		}
		return outer;
	}

}
