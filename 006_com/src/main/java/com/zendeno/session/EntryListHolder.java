package com.zendeno.session;

import com.welneria.framework.model.Identifiable;
import com.welneria.framework.model.Named;

import java.util.List;

/**
 * An identifiable, named holder of a settable list of entries.
 */
public interface EntryListHolder extends Identifiable, Named {
    List getEntries();

    void setEntries(List list);
}
