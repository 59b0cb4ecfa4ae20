/*
 * Lets an identified, named item expose a list of entries that can be replaced.
 */
package com.zendeno.session;

import com.A.A.B.chooser.Identified;
import com.welneria.framework.filedialog.Named;

import java.util.List;

public interface EntryListHolder extends Identified, Named {
    List getEntries();

    void setEntries(List list);
}
