/*
 * Declares an item that is named and identified and carries a read-write list of custom probes of
 * type C.
 */
package com.zendeno.model;

import com.A.A.B.chooser.Identified;
import com.A.A.B.chooser.Named;

import java.util.List;

public interface NamedItem<C> extends Named, Identified {

	List<C> getCustomProbes();

	void setCustomProbes(List<C> customProbes);

}
