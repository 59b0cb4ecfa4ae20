/*
 * Hides and then disposes the owning controller's progress dialog; that dialog must be non-null
 * when this runs.
 */
package com.zendeno.frontend;

class CloseWindowTask implements Runnable {
	final ProfilingSessionController owner;
	CloseWindowTask(ProfilingSessionController owner){
		this.owner = owner;
	}

	@Override
	public void run() {
		this.owner.progressDialog.setVisible(false);
		this.owner.progressDialog.dispose();
	}
}
