package com.zendeno.core;

import com.welneria.framework.localization.MessageBundle;
import com.zendeno.agent.probe.ProbeTranslations;

/**
 * This class is used to register default labels for standard probe types.
 *
 */
public class ProbeLabelDefaults {

	/**
	 * This method is used to register default labels for standard probe types.
	 */
	public static void registerDefaults() {
		// When the default locale is active, the English labels are already what the translation
		// would give, so registration is skipped.
		if (MessageBundle.isDefaultLocale()) {
			return;
		}

		// Each call maps an English label onto its localized text, so an English label name can
		// later be looked up in the active locale.
		register("probe.events", "Events"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.event", "Event"); //$NON-NLS-1$ //$NON-NLS-2$

		register("probe.errors", "Errors"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.error", "Error"); //$NON-NLS-1$ //$NON-NLS-2$

		register("probe.queries", "Queries"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.query", "Query"); //$NON-NLS-1$ //$NON-NLS-2$

		register("probe.read.operations", "Read Operations"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.write.operations", "Write Operations"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.throughput", "Throughput"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.read.throughput", "Read Throughput"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.write.throughput", "Write Throughput"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.average.duration", "Average Duration"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.recorded.open.control.objects", "Recorded Open Control Objects"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.executed.operations", "Executed Operations"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.average.operation.execution.time", "Average Operation Execution Time"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.read", "Read"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.write", "Write"); //$NON-NLS-1$ //$NON-NLS-2$
		register("probe.exception", "Exception"); //$NON-NLS-1$ //$NON-NLS-2$

		// The bracketed text must match the English placeholder label character for character,
		// otherwise it stays untranslated.
		register("probe.no.description", "[No description set]"); //$NON-NLS-1$ //$NON-NLS-2$

		register("jdbc.executed.statements", "Executed Statements"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jdbc.average.statement.execution.time", "Average Statement Execution Time"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jdbc.recorded.open.connections", "Recorded Open Connections"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jdbc.batch.execution", "Batch execution"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jdbc.prepared.statement.execution", "Prepared statement execution"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jdbc.statement.execution", "Statement execution"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jdbc.connection.closed", "Connection closed"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jdbc.connection.opened", "Connection opened"); //$NON-NLS-1$ //$NON-NLS-2$

		register("class.loaders.class.loads", "Class loads"); //$NON-NLS-1$ //$NON-NLS-2$
		register("class.loaders.recorded.class.loaders", "Recorded Class Loaders"); //$NON-NLS-1$ //$NON-NLS-2$
		register("class.loaders.class", "Class"); //$NON-NLS-1$ //$NON-NLS-2$
		register("class.loaders.class.load", "Class load"); //$NON-NLS-1$ //$NON-NLS-2$
		register("class.loaders.collected", "Collected"); //$NON-NLS-1$ //$NON-NLS-2$

		register("exceptions.exception.count", "Exception Count"); //$NON-NLS-1$ //$NON-NLS-2$
		register("exceptions.checked.exceptions", "Checked Exceptions"); //$NON-NLS-1$ //$NON-NLS-2$
		register("exceptions.runtime.exceptions", "Runtime Exceptions"); //$NON-NLS-1$ //$NON-NLS-2$
		register("exceptions.checked", "Checked"); //$NON-NLS-1$ //$NON-NLS-2$
		register("exceptions.runtime", "Runtime"); //$NON-NLS-1$ //$NON-NLS-2$

		register("files.open.files", "Open Files"); //$NON-NLS-1$ //$NON-NLS-2$
		register("files.recorded.open.file.objects", "Recorded Open File Objects"); //$NON-NLS-1$ //$NON-NLS-2$
		register("files.parent.directory", "Parent Directory"); //$NON-NLS-1$ //$NON-NLS-2$
		register("files.channel.read", "Channel read"); //$NON-NLS-1$ //$NON-NLS-2$
		register("files.channel.write", "Channel write"); //$NON-NLS-1$ //$NON-NLS-2$
		register("files.file.opened", "File opened"); //$NON-NLS-1$ //$NON-NLS-2$
		register("files.file.closed", "File closed"); //$NON-NLS-1$ //$NON-NLS-2$

		register("jms.messages", "Messages"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jms.asynchronous.message", "Asynchronous message"); //$NON-NLS-1$ //$NON-NLS-2$
		register("jms.synchronous.message", "Synchronous message"); //$NON-NLS-1$ //$NON-NLS-2$

		register("processes.live.processes", "Live Processes"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.stream.operations", "Process Stream Operations"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.stream.throughput", "Process Stream Throughput"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.recorded.live.processes", "Recorded Live Processes"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.directory", "Directory"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.environment", "Environment"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.exit.code", "Exit Code"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.parameters", "Parameters"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.process.created", "Process created"); //$NON-NLS-1$ //$NON-NLS-2$
		register("processes.process.ended", "Process ended"); //$NON-NLS-1$ //$NON-NLS-2$

		register("rmi.average.client.call.duration", "Average Client Call Duration"); //$NON-NLS-1$ //$NON-NLS-2$
		register("rmi.average.server.call.duration", "Average Server Call Duration"); //$NON-NLS-1$ //$NON-NLS-2$
		register("rmi.client.calls", "Client Calls"); //$NON-NLS-1$ //$NON-NLS-2$
		register("rmi.server.calls", "Server Calls"); //$NON-NLS-1$ //$NON-NLS-2$
		register("rmi.client.call", "Client Call"); //$NON-NLS-1$ //$NON-NLS-2$
		register("rmi.server.call", "Server Call"); //$NON-NLS-1$ //$NON-NLS-2$

		register("sockets.open.sockets", "Open Sockets"); //$NON-NLS-1$ //$NON-NLS-2$
		register("sockets.recorded.open.sockets", "Recorded Open Sockets"); //$NON-NLS-1$ //$NON-NLS-2$
		register("sockets.socket.opened", "Socket opened"); //$NON-NLS-1$ //$NON-NLS-2$
		register("sockets.socket.closed", "Socket closed"); //$NON-NLS-1$ //$NON-NLS-2$

		register("persistence.average.query.duration", "Average Query Duration"); //$NON-NLS-1$ //$NON-NLS-2$
		register("persistence.collection.operations", "Collection Operations"); //$NON-NLS-1$ //$NON-NLS-2$
		register("persistence.entity.operation.count", "Entity Operation Count"); //$NON-NLS-1$ //$NON-NLS-2$
		register("persistence.entity.operations", "Entity Operations"); //$NON-NLS-1$ //$NON-NLS-2$
		register("persistence.query.count", "Query Count"); //$NON-NLS-1$ //$NON-NLS-2$
		register("persistence.query.duration", "Query Duration"); //$NON-NLS-1$ //$NON-NLS-2$

		register("servlet.average.request.duration", "Average Request Duration"); //$NON-NLS-1$ //$NON-NLS-2$
		// "Completed" is registered twice under different keys; because the English text is the
		// lookup key, whichever registration runs last decides the translation when the two keys
		// translate differently.
		register("servlet.completed", "Completed"); //$NON-NLS-1$ //$NON-NLS-2$
		register("servlet.not.found", "Not Found"); //$NON-NLS-1$ //$NON-NLS-2$
		register("servlet.page.impressions", "Page Impressions"); //$NON-NLS-1$ //$NON-NLS-2$

		register("ws.asynchronous.calls", "Asynchronous Calls"); //$NON-NLS-1$ //$NON-NLS-2$
		register("ws.average.synchronous.call.duration", "Average Synchronous Call Duration"); //$NON-NLS-1$ //$NON-NLS-2$
		register("ws.call.duration", "Call Duration"); //$NON-NLS-1$ //$NON-NLS-2$
		register("ws.synchronous.calls", "Synchronous Calls"); //$NON-NLS-1$ //$NON-NLS-2$
		register("ws.web.service.calls", "Web Service Calls"); //$NON-NLS-1$ //$NON-NLS-2$
		register("ws.asynchronous", "Asynchronous"); //$NON-NLS-1$ //$NON-NLS-2$
		register("ws.synchronous", "Synchronous"); //$NON-NLS-1$ //$NON-NLS-2$

		register("http.client.average.completed.request.duration", "Average Completed Request Duration"); //$NON-NLS-1$ //$NON-NLS-2$
		register("http.client.completed", "Completed"); //$NON-NLS-1$ //$NON-NLS-2$
		register("http.client.exceptions", "Exceptions"); //$NON-NLS-1$ //$NON-NLS-2$
		register("http.client.https.errors", "HTTP errors"); //$NON-NLS-1$ //$NON-NLS-2$
		register("http.client.requests", "Requests"); //$NON-NLS-1$ //$NON-NLS-2$
		register("http.client.method", "Method"); //$NON-NLS-1$ //$NON-NLS-2$
		register("http.client.status.code", "Status Code"); //$NON-NLS-1$ //$NON-NLS-2$
		register("http.client.throwable", "Throwable"); //$NON-NLS-1$ //$NON-NLS-2$
		register("http.client.http.error", "HTTP error"); //$NON-NLS-1$ //$NON-NLS-2$

		register("control.objects.title", "Control Objects"); //$NON-NLS-1$ //$NON-NLS-2$
		register("control.object.title", "Control Object"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * The English text is the lookup key and the localized bundle text is the value, so labels
	 * that share the same English text share one translation.
	 */
	private static void register(String key, String text) {
		ProbeTranslations.addTranslation(text, CoreMessages.getInstance().getText(key));
	}

	private ProbeLabelDefaults() {
	}

}
