/*
 * Configures a method collection whose new entries are PlainMethod settings, with createMethod
 * delegating to createSettings.
 */
package com.zendeno.settings;

import com.zendeno.viewfilter.method.MethodCollection;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.viewfilter.method.PlainMethod;

public class DefaultProbeConfig extends MethodCollection {
	public PlainMethod createSettings() {
		return new PlainMethod();
	}

	@Override
	public MethodSignature createMethod() {
		return createSettings();
	}
}
