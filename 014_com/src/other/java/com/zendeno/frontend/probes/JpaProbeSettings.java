/*
 * Settings panel for the JPA persistence probe, with one provider check box each for Hibernate 3,
 * Hibernate 4/5, EclipseLink and OpenJPA. The boxes are created in createRenderer and placed in
 * one indented row in isSkinEnabled. buildContent loads them from the PersistenceProbe config and
 * commit writes them back. For each provider, commit passes the stored value to trackChange before
 * the setter replaces it.
 */
package com.zendeno.frontend.probes;

import com.welneria.framework.gui.Dimens;
import com.zendeno.agent.probe.hibernate.PersistenceProbe;
import com.zendeno.settings.ProbeType;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class JpaProbeSettings extends ProbeSettingsPanel
{

	private JCheckBox hibernate3CheckBox, hibernate4CheckBox, eclipseLinkCheckBox, openJpaCheckBox;

	public JpaProbeSettings(ProbeType probeType, ProbeTablePanel probesPage)
	{
		super(probeType, probesPage);
	}

	@Override
	protected void createRenderer()
	{
		super.createRenderer();
		hibernate3CheckBox = register(new JCheckBox("Hibernate 3.x"));
		hibernate4CheckBox = register(new JCheckBox("Hibernate 4.x/5.x"));
		eclipseLinkCheckBox = register(new JCheckBox("eclipselink 2.3+"));
		openJpaCheckBox = register(new JCheckBox("openJPA 2.1+"));
	}

	@Override
	protected JComponent isSkinEnabled()
	{
		JPanel panel = (JPanel) super.isSkinEnabled();
		// "split" without a count lets the label and all four boxes share one row. The label is
		// registered but not bound to the enabled state.
		panel.add(register(new JLabel("Providers: ")), "newline 0, split, gapleft " + Dimens.INDENT);
		panel.add(bindEnabled(hibernate3CheckBox));
		panel.add(bindEnabled(hibernate4CheckBox));
		panel.add(bindEnabled(eclipseLinkCheckBox));
		panel.add(bindEnabled(openJpaCheckBox));
		return panel;
	}

	@Override
	protected void buildContent()
	{
		super.buildContent();
		hibernate3CheckBox.setSelected(getSettings().isHibernate3());
		hibernate4CheckBox.setSelected(getSettings().isHibernate4());
		eclipseLinkCheckBox.setSelected(getSettings().isEclipseLink());
		openJpaCheckBox.setSelected(getSettings().isOpenJpa());
	}

	@Override
	public void commit()
	{
		super.commit();
		PersistenceProbe persistenceProbe = getSettings();
		getProbeConf().trackChange(hibernate3CheckBox.isSelected(),
				persistenceProbe.isHibernate3());
		persistenceProbe.setHibernate3(hibernate3CheckBox.isSelected());
		getProbeConf().trackChange(hibernate4CheckBox.isSelected(),
				persistenceProbe.isHibernate4());
		persistenceProbe.setHibernate4(hibernate4CheckBox.isSelected());
		getProbeConf().trackChange(eclipseLinkCheckBox.isSelected(),
				persistenceProbe.isEclipseLink());
		persistenceProbe.setEclipseLink(eclipseLinkCheckBox.isSelected());
		getProbeConf().trackChange(openJpaCheckBox.isSelected(),
				persistenceProbe.isOpenJpa());
		persistenceProbe.setOpenJpa(openJpaCheckBox.isSelected());
	}

	private PersistenceProbe getSettings()
	{
		// The cast assumes the probe type's config is a PersistenceProbe; any other type throws
		// ClassCastException.
		return (PersistenceProbe) getProbeType().getConfig();
	}

}
