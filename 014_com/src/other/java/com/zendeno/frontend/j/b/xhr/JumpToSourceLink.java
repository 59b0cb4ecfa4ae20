/*
 * Hyperlink labelled "jump to execution site" that carries a MethodInfo2, which JavaScriptXhrView
 * selects in the CPU call tree when the link is invoked.
 */
package com.zendeno.frontend.j.b.xhr;

import com.welneria.framework.gui.hyperlink.Hyperlink;
import com.zendeno.core.calltree.MethodInfo2;

public class JumpToSourceLink extends Hyperlink {
	private MethodInfo2 execSite;

	public JumpToSourceLink(MethodInfo2 execSite) {
		super("jump to execution site");
		this.execSite = execSite;
	}

	public MethodInfo2 getExecSite() {
		return execSite;
	}
}
