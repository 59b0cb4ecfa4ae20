/*
 * Holds the process-wide alert sink; until setSink replaces it, alerts print only their details to
 * standard error, dropping title and severity.
 */
package com.welneria.framework;

public class Notifier {
	private static AlertKind sink = new StderrSink();

	public static AlertKind getInstance() {
		return sink;
	}

	public static void setSink(AlertKind sink) {
		Notifier.sink = sink;
	}

	private Notifier() {
	}
	
	private static class StderrSink implements AlertKind {

		@Override
		public void show(String title, String details, Severity severity) {
			System.err.println(details);
		}
		
	}

}
