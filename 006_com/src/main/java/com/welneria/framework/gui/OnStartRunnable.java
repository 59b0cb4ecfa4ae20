/*
 * Runs the owning task's onStart(); BackgroundTask queues it through SwingUtilities.invokeLater
 * after computing.
 */
package com.welneria.framework.gui;

class OnStartRunnable implements Runnable{

	final BackgroundTask owner;

	OnStartRunnable(BackgroundTask owner){
		  this.owner = owner;
	  }

	@Override
	public void run(){
		owner.onStart();
	}
}
