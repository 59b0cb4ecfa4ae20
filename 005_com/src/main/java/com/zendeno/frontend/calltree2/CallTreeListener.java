/*
 * Callback contract for call tree selection, refresh and reset events.
 */
package com.zendeno.frontend.calltree2;

import com.zendeno.frontend.d.b.thread.ThreadSelection;

public interface CallTreeListener
{
    void onSelect(ThreadSelection threadSelection);

    void onRefresh();

    void onReset();
}
