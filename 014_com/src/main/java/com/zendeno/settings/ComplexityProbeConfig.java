/*
 * Configures a collection of scripted methods whose entries are ComplexityMethod settings, built
 * from the ComplexityScript class with the LONG script template; createMethod hands the collection
 * a fresh ComplexityMethod for each new entry.
 */
package com.zendeno.settings;

import com.welneria.codeeditor.completion.ClassWrapper;
import com.zendeno.agent.scripts.ComplexityScript;
import com.zendeno.viewfilter.method.ComplexityMethod;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.viewfilter.method.ScriptedMethodCollection;

public class ComplexityProbeConfig extends ScriptedMethodCollection {
	public ComplexityMethod createSettings() {
		return new ComplexityMethod();
	}

	@Override
	protected Class<?> getScriptClass() {
		return ComplexityScript.class;
	}
	
	@Override
	protected ClassWrapper getScriptTemplate() {
		return ClassWrapper.LONG;
	}

	@Override
	public MethodSignature createMethod() {
		return createSettings();
	}
}
