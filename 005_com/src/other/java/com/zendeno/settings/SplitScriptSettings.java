/*
 * List of script methods whose entries are SplitScriptMethod objects for the SplitScript class,
 * with the signature type set to TypeRef.STRING_TYPE.
 */
package com.zendeno.settings;

import com.zendeno.agent.scripts.SplitScript;
import com.welneria.codegen.TypeRef;
import com.zendeno.b.a.signature.MethodSpec;
import com.zendeno.b.a.signature.ScriptMethodList;
import com.zendeno.b.a.signature.SplitScriptMethod;

public class SplitScriptSettings extends ScriptMethodList {

	public SplitScriptMethod getOptions() {
		return new SplitScriptMethod();
	}

	@Override
	protected Class<?> getScriptClass() {
		return SplitScript.class;
	}

	@Override
	protected TypeRef getSignatureFactory() {
		return TypeRef.STRING_TYPE;
	}

	/**
	 * Each call builds a new SplitScriptMethod through getOptions(), so no two entries share an
	 * instance.
	 */
	@Override
	public MethodSpec newEntry() {
		return getOptions();
	}
}
