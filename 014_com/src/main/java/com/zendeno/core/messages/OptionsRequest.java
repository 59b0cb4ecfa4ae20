/*
 * Request with a sort order, an enabled flag and a count. The two-argument constructor passes
 * count 1 and enabled true, so OptionsRequest(5, order) equals OptionsRequest(5, 1, order, true).
 */
package com.zendeno.core.messages;

import com.zendeno.core.calltree.SortOrder;

public class OptionsRequest extends BaseRequest
{

	private SortOrder options;
	private boolean enabled;
    private int count;


    public OptionsRequest(int id, SortOrder options)
	{
		this(id, 1, options, true);
	}

	public OptionsRequest(int id, int count, SortOrder options, boolean enabled)
	{
		super(id);
		this.count = count;
		this.options = options;
		this.enabled = enabled;
	}

	public SortOrder getOptions()
	{
		return options;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

    public int getCount()
	{
		return count;
	}
}
