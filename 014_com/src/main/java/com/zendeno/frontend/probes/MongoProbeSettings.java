/*
 * Settings panel for the MongoDB probe with one check box that controls whether primitive data is
 * kept in query descriptions. The box is created in createRenderer and shown with an indented help
 * group in isSkinEnabled. buildContent loads it from the MongoDbProbe config, and commit writes it
 * back.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.ComponentGroup;
import com.welneria.framework.gui.Dimens;
import com.zendeno.agent.probe.jdbc.MongoDbProbe;
import com.zendeno.settings.ProbeType;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MongoProbeSettings extends ProbeSettingsPanel
{

	private JCheckBox primitiveDataCheckBox;

	public MongoProbeSettings(ProbeType probeType, ProbeTablePanel probesPage)
	{
		super(probeType, probesPage);
	}

	@Override
	protected void createRenderer()
	{
		super.createRenderer();
		primitiveDataCheckBox = register(new JCheckBox("Keep primitive data in query descriptions for single events"));
	}

	@Override
	protected JComponent isSkinEnabled()
	{
		JPanel panel = (JPanel) super.isSkinEnabled();
		// "split 2" keeps the help group in the same row as the check box.
		panel.add(bindEnabled(primitiveDataCheckBox), "newline 0, spanx, split 2, gapleft " + Dimens.INDENT);
		panel.add(new ComponentGroup("By default, the MongoDB probe removes primitive data from JSON objects " +
				"that are used in queries and replaces them with question marks in the hot spots view. " +
				"This is necessary to be able to group similar queries and reduce memory consumption. " +
				"For debugging purposes, you can choose to keep primitive data in the events view. " +
				"This option adds memory overhead.",
				new JComponent[]{primitiveDataCheckBox}));
		return panel;
	}

	@Override
	protected void buildContent()
	{
		super.buildContent();
		primitiveDataCheckBox.setSelected(getSettings().isKeepPrimitiveData());
	}

	@Override
	public void commit()
	{
		super.commit();
		MongoDbProbe mongoDbProbe = getSettings();
		// The stored value is read for trackChange before the setter replaces it.
		getProbeConf().trackChange(primitiveDataCheckBox.isSelected(), mongoDbProbe.isKeepPrimitiveData());
		mongoDbProbe.setKeepPrimitiveData(primitiveDataCheckBox.isSelected());
	}

	private MongoDbProbe getSettings()
	{
		// The cast assumes the probe type's config is a MongoDbProbe; any other type throws
		// ClassCastException.
		return (MongoDbProbe) getProbeType().getConfig();
	}

}
