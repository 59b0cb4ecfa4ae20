/*
 * Declares a no-argument yes/no check that implementations answer through accepts.
 */
package com.zendeno.core.session;

public interface Filter
{
	public boolean accepts();
}
