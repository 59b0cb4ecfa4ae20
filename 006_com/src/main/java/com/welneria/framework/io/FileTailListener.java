/*
 * Callbacks a file tailer raises on start, each line, reset, error and poll.
 */
package com.welneria.framework.io;

public interface FileTailListener {

	public void onStart(FileTailer tailer);
	
	public void onReset();

	public void onLine(String line);
	
	public void onError(Exception e);
	
	public void onPoll();

}
