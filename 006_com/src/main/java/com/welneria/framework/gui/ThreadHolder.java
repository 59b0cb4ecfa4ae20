package com.welneria.framework.gui;

/**
 * Holds the worker thread until it is cleared.
 */
class ThreadHolder {
	private Thread t;
	ThreadHolder(Thread t){
		this.t = t;
	}
	/**
	 * Synchronized because the worker thread and other threads both read and clear the field.
	 */
	synchronized Thread getThread(){
		return this.t;
	  }
	synchronized void clearThread(){
		this.t = null;
	}
}
