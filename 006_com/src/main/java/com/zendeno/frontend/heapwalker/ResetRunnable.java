package com.zendeno.frontend.heapwalker;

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
			this.view.ensureOptions();
			HeapWalkerView.access$1200(this.view, false, false);
        }
	}
