/*
 * Adds the shallow size of every object it receives into total.
 */
package com.zendeno.core.backref.path;

import com.zendeno.core.analysis.ObjectRecord;

class SizeSummer implements ReferenceConsumer {
    long total;

    @Override
    public void accept(ObjectRecord hor) {
		total += hor.getShallowSize();
	}
}
