/*
 * Configurable setting whose value is a list of C, read with getItems and replaced with setItems.
 */
package com.zendeno.config;

import com.welneria.framework.base.Configurable;
import com.welneria.framework.base.PrimitiveNames;

import java.util.List;

public interface ListSetting<C> extends PrimitiveNames, Configurable
{
	List<C> getItems();

	void setItems(List<C> items);
}
