/*
 * Keyed, named holder of a typed list of values that can be read and replaced.
 */
package com.zendeno.settings;

import com.welneria.framework.filedialog.Keyed;
import com.welneria.framework.filedialog.Named;

import java.util.List;

public interface ValueListHolder<C> extends Keyed, Named {

	List<C> getValues();

	void setValues(List<C> list);
}
