package com.zendeno.frontend.heapwalker;

import com.zendeno.frontend.views.heapwalker.HeapWalkerView;

class ResetRunnable implements Runnable
	{
        final HeapWalkerView view;

        ResetRunnable(HeapWalkerView hwview)
        {
            this.view = hwview;
        }
        
        @Override
        public void run()
        {
			// Options must be in place before the reset, which runs with both flags false.
			this.view.ensureExportOptions();
			HeapWalkerView.access$1200(this.view, false, false);
        }
	}
