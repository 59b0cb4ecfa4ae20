/*
 * Resets the heap walker view by making sure export options exist and then requesting a new heap
 * dump with both flags false.
 */
package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

public class ResetRunnable implements Runnable
	{
        final HeapWalkerView view;

        public ResetRunnable(HeapWalkerView hwview)
        {
            this.view = hwview;
        }
        
        @Override
        public void run()
        {
			this.view.ensureExportOptions();
			this.view.requestHeapDump(false, false);
        }
	}
