/*
 * Implements a Probe whose labels, flags, icons and capabilities all come from a single ProbeType.
 * The superclass gets null as its first argument. Methods that depend on configuration check
 * getProbeConf for null and fall back when it is missing. Three types are special-cased:
 * PERSISTENCE uses the icon table from PersistenceIcons, CLASS_LOADER gets its own view, and JDBC
 * adds a connection-leaks action.
 */
package com.zendeno.frontend.j.icons;

import com.zendeno.core.version.JvmVersion;
import com.zendeno.frontend.stacktrace.TraceLabels;
import com.zendeno.frontend.view.action.ConnectionLeaksAction;
import com.zendeno.frontend.view.action.ViewAction;
import com.zendeno.frontend.views.icons.probes.ClassLoaderProbeView;
import com.zendeno.settings.ProbeType;
import com.zendeno.settings.SessionConfigHolder;
import com.zendeno.probe.config.ProbeConfig;

import javax.swing.Icon;

public class TypedNode extends Probe {
	
	private ProbeType type;

	public TypedNode(ProbeType type, SessionConfigHolder sessionConf) {
		super(null, sessionConf);
		this.type = type;
	}
	
	public ProbeType getType() {
		return type;
	}

	@Override
	public Icon getSmallIcon() {
		return IconCache.getSmallIcon(type);
	}

	@Override
	public Icon getLargeIcon() {
		return IconCache.getLargeIcon(type);
	}
	
	@Override
	protected boolean isCompact() {
		return type.isServletRelated();
	}
	
	@Override
	public String getDisplayName() {
		return type.toString();
	}
	
	@Override
	public String getTypeName() {
		return type.getShortName();
	}
	
	@Override
	public String getName() {
		return type.getName();
	}
	
	/**
	 * With no config this falls back to the superclass flags; otherwise it returns the config's
	 * record-special array.
	 */
	@Override
	public boolean[] getFlags() {
		ProbeConfig conf = getProbeConf();
		return conf != null ? conf.getRecordSpecial() : super.getFlags();
	}
	
	/**
	 * Ignored when there is no config, so the flag change is lost.
	 */
	public void setFlag(boolean bFlag, int i) {
		ProbeConfig conf = getProbeConf();
		if (conf != null)
			conf.setRecordSpecial(bFlag, i);
	}
	
	/**
	 * Reports unavailable when there is no config; otherwise it reports whether the config is
	 * enabled.
	 */
	@Override
	public boolean isAvailable() {
		return (getProbeConf() != null) ? getProbeConf().isEnabled() : false;
	}
	
	@Override
	public int getKind() {
		return type.getCode();
	}
	
	@Override
	public String getGroupTitle() {
		return type.getPluralName();
	}
	
	@Override
	public String getTitle() {
		return type.getDisplayLabel();
	}
	
	@Override
	public boolean isSortable() {
		return type.isJdbc();
	}
	
	@Override
	public boolean isPrimary() {
		return type.isGeneric();
	}
	
	@Override
	public boolean isHidden() {
		return type.isServlet();
	}
	
	@Override
	public String getItemTitle() {
		return type.getSingularName();
	}
	
	@Override
	public String getColumnName() {
		return type.getAttributeName();
	}
	
	@Override
	public String getDescription() {
		return type.getDescription();
	}
	
	@Override
	public boolean supports(int nVersion) {
		return type.supportsVersion(nVersion);
	}
	
	@Override
	public boolean isRestricted() {
		return type.isFile();
	}
	
	/**
	 * Returns the type's unavailable message, chosen by bLongTime and the JVM version.
	 */
	@Override
	public String getLabel(boolean bLongTime, JvmVersion ver) {
		return type.getUnavailableMessage(bLongTime, ver);
	}
	
	@Override
	public Icon getIconFor(String s) {
		return TraceLabels.persistenceIcon(s, type, getDefinition());
	}
	
	@Override
	public String getTextFor(boolean withCaption) {
		return TraceLabels.buildPersistenceTooltip(type, withCaption);
	}
	
	@Override
	public String toStyledLabel(String label) {
		return TraceLabels.formatLabel(label, getDefinition());
	}
	
	/**
	 * For PERSISTENCE, i is a PersistenceIcons code, so values outside 0 to 9 return null.
	 */
	@Override
	public Icon getIconAt(int i) {
		return (type == ProbeType.PERSISTENCE) ? PersistenceIcons.getPersistenceIcon(i) : super.getIconAt(i);
	}
	
	@Override
	public ProbeView createView(ProbeContainer container) {
		return (type == ProbeType.CLASS_LOADER) ? new ClassLoaderProbeView(container) : super.createView(container);
	}
	
	@Override
	public String toString() {
		return type.toString();
	}
	
	/**
	 * The leaks action goes after the superclass actions, and only for JDBC when the special-event
	 * metadata is not empty.
	 */
	@Override
	protected void addEntries(java.util.List<ViewAction> actions) {
		super.addEntries(actions);
		if (type == ProbeType.JDBC && getDefinition().getSpecialEventMetaData().size() > 0)
			actions.add(new ConnectionLeaksAction(this));
	}

	@Override
	protected ProbeConfig createConf() {
		return null;
	}

}
