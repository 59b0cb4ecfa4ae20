/*
 * Recording action that also stores a common name, derived from getCommonTitle through
 * ListUtil.commonNameOf, under COMMON_NAME_PROPERTY when init runs.
 */
package com.zendeno.frontend.toolbar.actions;

import com.welneria.framework.listener.ListUtil;
import com.zendeno.frontend.FrontendContext;

public abstract class CommonNamedRecordingAction extends RecordingAction
{
	public CommonNamedRecordingAction(FrontendContext frontend)
	{
		super(frontend);
	}
	
	protected abstract String getCommonTitle();

	public void disableRecording()
	{
		// Disables the action and switches it to the stopped display.
		setEnabled(false);
		setRecording(false);
	}
	
	@Override
	protected void init()
	{
		super.init();
		
		putValue(COMMON_NAME_PROPERTY, ListUtil.commonNameOf(getCommonTitle()));
	}
}
