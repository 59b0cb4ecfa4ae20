/*
 * Panel that stands in for custom telemetry content and points the user at the configure action.
 * It shows an info line and below it a centred sentence, with the list's configure button placed
 * between a prefix label and a suffix label. Helper and settings configuration go through
 * TelemetrySupport for the owning TelemetriesView first and then through the superclass.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.framework.gui.view.ViewHelper;
import com.welneria.framework.gui.view.ViewSettings;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ContentPanel;
import com.zendeno.frontend.display.base.DisplayContent;
import com.zendeno.frontend.views.TelemetriesView;
import com.zendeno.frontend.views.telemetry.TelemetrySupport;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CustomTelemetriesView extends ContentPanel<MainWindow> {

	public CustomTelemetriesView(TelemetriesView telemetryList) {
		super(telemetryList);
		setTitle(FrontendMessages.getMessage("custom.telemetries.view.title"));
	}

	public TelemetriesView getTelemetryList() {
		return (TelemetriesView) super.getContent();
	}

	@Override
	protected void buildContent() {
		super.buildContent();
		JPanel contents = getMainPanel();
		// push gaps on both sides of the single column and around the two rows centre the block
		// both ways.
		contents.setLayout(new MigLayout("insets 0", "push[]push", "push[][]push"));
		contents.add(new JLabel(FrontendMessages.getMessage("custom.telemetries.measurement.info.label")),
				"wrap para, alignx 50%");
		// split keeps the prefix, the button and the suffix on one row, which reads as one
		// sentence.
		contents.add(new JLabel(FrontendMessages.getMessage("use.configure.button.prefix")), "split, alignx 50%");
		contents.add(getTelemetryList().getConfigureButton().createButton(false, true), "alignx 50%");
		contents.add(new JLabel(FrontendMessages.getMessage("use.configure.button.suffix")), "alignx 50%");
		// Runs after every component has been added.
		layoutContent();
	}

	@Override
	protected void configureHelper(ViewHelper helper) {
		TelemetrySupport.configureHelper(helper, getTelemetryList());
		super.configureHelper(helper);
	}

	@Override
	protected void configureSettings(ViewSettings settings) {
		TelemetrySupport.configureSettings(settings, getTelemetryList());
		super.configureSettings(settings);
	}

	@Override
	public DisplayContent getContent() {
		// Returns the list through getTelemetryList, which reads super.getContent(), so there is
		// no recursion.
		return getTelemetryList();
	}

}
