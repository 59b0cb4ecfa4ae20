/*
 * Gives the script-settings base its split-specific parts: createEntry returns a new SplitState
 * from createSettings on every call, and the script class and category are fixed to SplitScript
 * and ScriptCategory.SPLIT.
 */
package com.zendeno.config;

import com.welneria.core.types.ScriptCategory;
import com.zendeno.agent.scripts.SplitScript;
import com.zendeno.config.scripts.ClassFilterEntry;
import com.zendeno.config.scripts.ScriptSettingsBase;
import com.zendeno.config.scripts.SplitState;

public class SplitSettings extends ScriptSettingsBase
{
	@Override
	public ClassFilterEntry createEntry()
	{
		return this.createSettings();
	}

	public SplitState createSettings()
	{
		return new SplitState();
	}

	@Override
	protected Class<?> getScriptClass()
	{
		return SplitScript.class;
	}

	@Override
	protected ScriptCategory getCategory()
	{
		return ScriptCategory.SPLIT;
	}
}
