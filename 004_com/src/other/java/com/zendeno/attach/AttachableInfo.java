/*
 * Getter-only, serializable view of one attach target's settings that can also render itself as a
 * nanoxml XMLElement; it carries no behavior of its own.
 */
package com.zendeno.attach;

import java.io.Serializable;

import net.n3.nanoxml.XMLElement;

public interface AttachableInfo extends Serializable {
	public String getName();
	public boolean isEnabled();
	public boolean isDebug();
	public boolean isSilent();
	public boolean isAutoDetach();
	public int getPort();
	public String getHost();
	public String getOptions();
	public String getWorkDir();
	public boolean isSecure();
	public boolean isReadOnly();
	public boolean isLocal();
	public XMLElement toXml();
}
