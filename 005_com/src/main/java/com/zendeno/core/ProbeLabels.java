/*
 * Replaces the English labels used by probe metrics with texts from CoreMessages when the
 * application runs in a non-default locale. loadLabels walks a fixed list of pairs, each made of a
 * message key and an English label. For each pair, putLabel looks up the key and hands both the
 * English label and the text it found to ProbeMetrics.setLabel. In the default locale setLabel is
 * not called at all.
 */
package com.zendeno.core;

import com.welneria.framework.locale.LocaleUtil;
import com.zendeno.agent.probe.ProbeMetrics;

public class ProbeLabels {

    /**
     * Has only static members and is never instantiated.
     */
    private ProbeLabels() {}

    public static void loadLabels() {
        // The default locale needs no lookups, so the method returns before any CoreMessages
        // access.
        if (LocaleUtil.isDefaultLocale())
            return;

        // Generic probe entries used across areas; singular and plural forms are separate keys so
        // that each one can be translated on its own.
        putLabel("probe.events", "Events");
        putLabel("probe.event", "Event");
        putLabel("probe.errors", "Errors");
        putLabel("probe.error", "Error");
        putLabel("probe.queries", "Queries");
        putLabel("probe.query", "Query");
        putLabel("probe.read.operations", "Read Operations");
        putLabel("probe.write.operations", "Write Operations");
        putLabel("probe.read.throughput", "Read Throughput");
        putLabel("probe.write.throughput", "Write Throughput");
        putLabel("probe.average.duration", "Average Duration");
        putLabel("probe.recorded.open.control.objects", "Recorded Open Control Objects");
        putLabel("probe.executed.operations", "Executed Operations");
        putLabel("probe.average.operation.execution.time", "Average Operation Execution Time");
        putLabel("probe.read", "Read");
        putLabel("probe.write", "Write");
        putLabel("probe.exception", "Exception");
        putLabel("probe.no.description", "[No description set]");
        // Keys carry an area prefix, here jdbc. Only the key is looked up in CoreMessages, and the
        // English text goes to setLabel unchanged.
        putLabel("jdbc.executed.statements", "Executed Statements");
        putLabel("jdbc.average.statement.execution.time", "Average Statement Execution Time");
        putLabel("jdbc.recorded.open.connections", "Recorded Open Connections");
        putLabel("jdbc.batch.execution", "Batch execution");
        putLabel("jdbc.prepared.statement.execution", "Prepared statement execution");
        putLabel("jdbc.statement.execution", "Statement execution");
        putLabel("jdbc.connection.closed", "Connection closed");
        putLabel("jdbc.connection.opened", "Connection opened");
        // Class loader entries; "Class" and "Class load" are distinct labels with separate keys.
        putLabel("class.loaders.class.loads", "Class loads");
        putLabel("class.loaders.recorded.class.loaders", "Recorded Class Loaders");
        putLabel("class.loaders.class", "Class");
        putLabel("class.loaders.class.load", "Class load");
        putLabel("class.loaders.collected", "Collected");
        // Exception counting entries, with checked and runtime kinds kept apart.
        putLabel("exceptions.exception.count", "Exception Count");
        putLabel("exceptions.checked.exceptions", "Checked Exceptions");
        putLabel("exceptions.runtime.exceptions", "Runtime Exceptions");
        putLabel("exceptions.checked", "Checked");
        putLabel("exceptions.runtime", "Runtime");
        // File probe entries, covering open files, channel I/O and open and close events.
        putLabel("files.open.files", "Open Files");
        putLabel("files.recorded.open.file.objects", "Recorded Open File Objects");
        putLabel("files.parent.directory", "Parent Directory");
        putLabel("files.channel.read", "Channel read");
        putLabel("files.channel.write", "Channel write");
        putLabel("files.file.opened", "File opened");
        putLabel("files.file.closed", "File closed");
        // JMS entries, which distinguish asynchronous from synchronous messages.
        putLabel("jms.messages", "Messages");
        putLabel("jms.asynchronous.message", "Asynchronous message");
        putLabel("jms.synchronous.message", "Synchronous message");
        // Process probe entries; stream throughput and lifecycle events each have their own keys.
        putLabel("processes.live.processes", "Live Processes");
        putLabel("processes.stream.operations", "Process Stream Operations");
        putLabel("processes.stream.write.throughput", "Process Stream Write Throughput");
        putLabel("processes.stream.read.throughput", "Process Stream Read Throughput");
        putLabel("processes.recorded.live.processes", "Recorded Live Processes");
        putLabel("processes.directory", "Directory");
        putLabel("processes.environment", "Environment");
        putLabel("processes.exit.code", "Exit Code");
        putLabel("processes.parameters", "Parameters");
        putLabel("processes.process.created", "Process created");
        putLabel("processes.process.ended", "Process ended");
        // RMI entries, with client and server sides kept as separate labels.
        putLabel("rmi.average.client.call.duration", "Average Client Call Duration");
        putLabel("rmi.average.server.call.duration", "Average Server Call Duration");
        putLabel("rmi.client.calls", "Client Calls");
        putLabel("rmi.server.calls", "Server Calls");
        putLabel("rmi.client.call", "Client Call");
        putLabel("rmi.server.call", "Server Call");
        // gRPC error entries, split between client and server.
        putLabel("grpc.client.errors", "Client Errors");
        putLabel("grpc.server.errors", "Server Errors");
        putLabel("grpc.client.error", "Client Error");
        putLabel("grpc.server.error", "Server Error");
        // Socket probe entries.
        putLabel("sockets.open.sockets", "Open Sockets");
        putLabel("sockets.recorded.open.sockets", "Recorded Open Sockets");
        putLabel("sockets.socket.opened", "Socket opened");
        putLabel("sockets.socket.closed", "Socket closed");
        // Persistence entries for query and entity operation metrics.
        putLabel("persistence.average.query.duration", "Average Query Duration");
        putLabel("persistence.collection.operations", "Collection Operations");
        putLabel("persistence.entity.operation.count", "Entity Operation Count");
        putLabel("persistence.entity.operations", "Entity Operations");
        putLabel("persistence.query.count", "Query Count");
        putLabel("persistence.query.duration", "Query Duration");
        putLabel("servlet.average.request.duration", "Average Request Duration");
        // servlet.completed and the later http.client.completed both pass "Completed" as the label
        // name, so two translations are given for the same name and the HTTP client one is passed
        // second.
        putLabel("servlet.completed", "Completed");
        putLabel("servlet.not.found", "Not Found");
        putLabel("servlet.page.impressions", "Page Impressions");
        // Web service entries, split into synchronous and asynchronous calls.
        putLabel("ws.asynchronous.calls", "Asynchronous Calls");
        putLabel("ws.average.synchronous.call.duration", "Average Synchronous Call Duration");
        putLabel("ws.call.duration", "Call Duration");
        putLabel("ws.synchronous.calls", "Synchronous Calls");
        putLabel("ws.web.service.calls", "Web Service Calls");
        putLabel("ws.asynchronous", "Asynchronous");
        putLabel("ws.synchronous", "Synchronous");
        // HTTP client entries.
        putLabel("http.client.average.completed.request.duration", "Average Completed Request Duration");
        putLabel("http.client.completed", "Completed");
        putLabel("http.client.exceptions", "Exceptions");
        putLabel("http.client.https.errors", "HTTP errors");
        putLabel("http.client.requests", "Requests");
        putLabel("http.client.method", "Method");
        putLabel("http.client.status.code", "Status Code");
        putLabel("http.client.throwable", "Throwable");
        putLabel("http.client.http.error", "HTTP error");
        // Control object titles come last; the order of calls matters only where two keys share an
        // English label, as with "Completed".
        putLabel("control.objects.title", "Control Objects");
        putLabel("control.object.title", "Control Object");
    }

    private static void putLabel(String labelName, String systemLabelName) {
        // CoreMessages.getInstance() is called on each call; the text returned for labelName is
        // paired with systemLabelName.
        ProbeMetrics.setLabel(systemLabelName, CoreMessages.getInstance().getText(labelName));
    }

}
