/*
 * Backs a ProbeItem with a ProbeType. The name, key, icons, labels, description and notice come
 * from the type. The enabled and recording flags come from the ProbeConfig stored in the session's
 * filter settings under the type's agent class name. The PERSISTENCE type gets its own icons, an
 * HTML description and decorated labels; every other type falls back to the superclass.
 */
package com.zendeno.frontend.probes;

import com.zendeno.agent.probe.hibernate.JpaProbe;
import com.zendeno.config.probe.ProbeConfig;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.ProbeType;
import com.zendeno.model.SettingsHolder;
import com.welneria.framework.gui.SwingLafUtils;
import com.sylanex.ui.widgets.TextUtils;

import javax.swing.Icon;

public class ProbeListItem extends ProbeItem {

	private ProbeType probeType;
	private SettingsHolder settings;

	public ProbeListItem(ProbeType type, SettingsHolder settings) {
		this.probeType = type;
		this.settings = settings;
	}

	public ProbeType getType2() {
		return probeType;
	}

	@Override
	public Icon getSmallIcon() {
		return ProbeTypeIcons.getIcon16(probeType);
	}

	@Override
	public Icon getLargeIcon() {
		return ProbeTypeIcons.getIcon24(probeType);
	}

	@Override
	public String getName() {
		return probeType.toString();
	}

	@Override
	public String getKey() {
		return probeType.getAgentClassName();
	}

	/**
	 * When there are no filter settings or no config for this type, this flag and the two below
	 * report false.
	 */
	@Override
	public boolean isRecordingEvents() {
		ProbeConfig status = getProbeStatus();
		if (status != null) { return status.isRecordEvents(); }
		return false;
	}

	@Override
	public boolean isEnabled() {
		if (getProbeStatus() != null) { return getProbeStatus().isEnabled(); }
		return false;
	}

	@Override
	public int getType() {
		return probeType.getCode();
	}

	@Override
	public boolean isRecordOnStartup() {
		if (getProbeStatus() != null) { return getProbeStatus().isRecordOnStartup(); }
		return false;
	}

	@Override
	public String getCategoryLabel() {
		return probeType.getCategory();
	}

	@Override
	public String getItemLabel() {
		return probeType.getItemName();
	}

	@Override
	public String getNameLabel() {
		return probeType.getDetailLabel();
	}

	@Override
	public String getDescription() {
		return probeType.getDescription();
	}

	/**
	 * Attach support is reported from the type's isFileProbe flag.
	 */
	@Override
	public boolean supportsAttach() {
		return probeType.isFileProbe();
	}

	@Override
	public String getNotice(boolean forAttach, AgentInterface version) {
		return probeType.describeLimitation(forAttach, version);
	}

	@Override
	public Icon getIcon(String state) {
		if (probeType == ProbeType.PERSISTENCE) { return PersistenceIcons.getIconByName(state); }
		return super.getIcon(state);
	}

	@Override
	public String getHtmlDescription() {
		if (probeType == ProbeType.PERSISTENCE) { return new StringBuilder()
				.append(SwingLafUtils.scale(400))
				.append("The back traces below are not directly associated with the actual execution ")
				.append("of the hot spot. They show ")
				.append("<table border=\"0\" style=\"padding-top:5px\" cellspacing=\"0\">")
				.append("<tr><td>*</td><td>where the entity has been <b>acquired</b>, if it already existed</td></tr>")
				.append("<tr><td>*</td><td>where the entity has been <b>persisted</b>, if it is newly created</td></tr></table>")
				.append("<div></html>").toString(); }
		return null;
	}

	@Override
	public String decorateLabel(String label) {
		// A label is decorated only if classifyPrefix accepts it and a colon sits before its last
		// character. For an accepted label "a:b", the prefix "a:" becomes "a\:" inside a bold,
		// grey style block, and "b" is escaped and appended after it.
		if (probeType == ProbeType.PERSISTENCE && JpaProbe.classifyPrefix(label) > -1) {
			int colon = label.indexOf(':');
			if (colon > -1 && colon < label.length() - 1) {
				return "{" + label.substring(0, colon + 1).replaceAll(":", "\\\\:") + ":b,f:(80,80,80)}" + TextUtils.escape(label.substring(colon + 1));
			}
		}
		return super.decorateLabel(label);
	}

	@Override
	public boolean isPersistenceProbe() {
		return probeType == ProbeType.PERSISTENCE;
	}

	@Override
	public Icon getIndexedIcon(int type) {
		if (probeType == ProbeType.PERSISTENCE) { return PersistenceIcons.getIconByType(type); }
		return super.getIndexedIcon(type);
	}

	@Override
	public String toString() {
		return probeType.toString();
	}

	private ProbeConfig getProbeStatus() {
		FilterSettings fs = settings.getSettings2();
		if (fs == null) return null;
		// Looks up by agent class name, the same string getKey returns.
		return (ProbeConfig) fs.getProbeConfigs().get(probeType.getAgentClassName());
	}
}
