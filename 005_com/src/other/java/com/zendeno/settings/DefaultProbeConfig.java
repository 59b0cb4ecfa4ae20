/*
 * A method list whose newEntry creates plain method specs through createDefaultSettings, which a
 * subclass can override.
 */
package com.zendeno.settings;

import com.zendeno.b.a.signature.AbstractMethodList;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.b.a.signature.PlainMethodSpec;

public class DefaultProbeConfig extends AbstractMethodList {

	public PlainMethodSpec createDefaultSettings(){
		return new PlainMethodSpec();
	}

	@Override
	public MethodSpec newEntry() {
		return createDefaultSettings();
	}
}
