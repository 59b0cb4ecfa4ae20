/*
 * Empty implementation of every tailer callback, so a subclass overrides only the events it needs.
 */
package com.welneria.framework.io;

public class FileTailAdapter implements FileTailListener {

	@Override
	public void onStart(FileTailer tailer) {
	}
	
	@Override
	public void onReset() {
	}

	@Override
	public void onLine(String line) {
	}
	
	@Override
	public void onError(Exception e) {
	}
	
	@Override
	public void onPoll() {
	}

}
