/*
 * Implemented by components that can be told to disable search handling through one setter.
 */
package com.welneria.framework.gui.quicksearch;

public interface SearchDisableable
{
	public void setSearchDisabled( boolean b );
}
