package com.zendeno.model;

import com.shared.common.naming.Identified;
import com.shared.common.naming.Named;

import java.util.List;

/**
 * A named, identified item that carries a replaceable list of C elements.
 */
public interface NamedItem<C> extends Named, Identified {

	List<C> getCustomProbes();

	void setCustomProbes(List<C> customProbes);

}
