/*
 * Makes the owning controller's progress dialog visible again; LoadInfoHandler posts it after a
 * successful confirmation.
 */
package com.zendeno.frontend;

class ShowWindowTask implements Runnable {
	final LoadInfoHandler handler;
	ShowWindowTask(LoadInfoHandler handler){
		this.handler = handler;
	}

	@Override
	public void run() {
		this.handler.owner.progressDialog.setVisible(true);
	}
}
