/*
 * Carries one recorded HBase operation: its event kind, and a description that the after-hooks
 * read once. The payload name is the metadata's operation name for that kind followed by the
 * suffix.
 */
package com.zendeno.agent.probe.hooks;

import com.zendeno.agent.probe.intercept.InterceptorContextImpl;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

class HBaseOperationPayload extends BasePayloadInfo
{
	private int    operationType;
	private String description;



	public HBaseOperationPayload(InterceptorContextImpl context, int operationType, String suffix, String text)
	{
		// HBaseProbe must already have been constructed, because its constructor sets metaDataRef.
		super(context, HBaseProbe.metaDataRef.getOperationName(operationType) + suffix);
		this.operationType = operationType;
		description = text;
	}



	final int getOperationType()
	{
		return operationType;
	}



	@Override
	public int getType()
	{
		return -37;
	}



	// Returns the description once and clears it afterwards.
	public String takeDescription()
	{
		String result;
		try
		{
			result = description;
		}
		finally
		{
			description = null;
		}

		return result;
	}
}
