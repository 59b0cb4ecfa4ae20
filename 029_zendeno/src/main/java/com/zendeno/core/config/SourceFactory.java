/*
 * Builds the connection object for a data source. A file is routed by the format FileFormat.detect
 * reports, a live source becomes an OfflineSession, and a host and port become a RemoteSession.
 * The remote case uses the platform's default SocketFactory unless the caller supplies its own
 * parameters through connectWithSocket. Each method only constructs and returns the connection.
 */
package com.zendeno.core.config;

import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.analysis.HprofAnalysis;
import com.zendeno.core.analysis.JfrAnalysis;
import com.zendeno.core.analysis.LoadConnection;
import com.zendeno.core.analysis.OfflineSession;
import com.zendeno.core.analysis.PhdSession;
import com.zendeno.core.analysis.RemoteSession;
import com.zendeno.core.analysis.IdReleaser;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.model.events.EventSink;
import com.zendeno.core.model.events.LoadInfoHandler;
import com.zendeno.core.model.SessionWriter;

import java.io.File;

import javax.net.SocketFactory;

/**
 * Static entry points that open a file, live or remote source as a connection.
 */
public abstract class SourceFactory {

	/**
	 * Five distinct powers of two that can be combined with bitwise OR; ALL_FLAGS sets every one
	 * of them, so 1|2|4|8|16 gives 31.
	 */
	public static final int FLAG_ONE = 1;
	public static final int FLAG_TWO = 2;
	public static final int FLAG_FOUR = 4;
	public static final int FLAG_EIGHT = 8;
	public static final int FLAG_SIXTEEN = 16;
	public static final int ALL_FLAGS = FLAG_ONE | FLAG_TWO | FLAG_FOUR | FLAG_EIGHT | FLAG_SIXTEEN;

	public static BaseConnection openFileSource(EventSink eventSink, boolean sync, File file, Session sessionOptions,
											SessionWriter sessionWriter, File outFile, String outName,
											boolean compressOut, ObfuscatorType obfuscatorType, File reportFile) {

		// detect returns null for short, unreadable or unrecognized files, and this method then
		// returns null too, so callers must handle a null connection.
		FileFormat fileFormat = FileFormat.detect(file);
		if (fileFormat == null) {
			return null;
		}

		switch (fileFormat) {
			// The ZENDENO, HPROF and PHD cases take the same argument list, while JFR is built
			// without the sync and compressOut arguments.
			case ZENDENO -> {
				return new LoadConnection(eventSink, sync, file, sessionOptions, sessionWriter, outFile,
						outName, compressOut, obfuscatorType, reportFile);
			}
			case HPROF -> {
				return new HprofAnalysis(eventSink, sync, file, sessionOptions, sessionWriter, outFile,
						outName, compressOut, obfuscatorType, reportFile);
			}
			case PHD -> {
				return new PhdSession(eventSink, sync, file, sessionOptions, sessionWriter, outFile,
						outName, compressOut, obfuscatorType, reportFile);
			}
			case JFR -> {
				return new JfrAnalysis(eventSink, file, sessionOptions, sessionWriter, outFile,
						outName, obfuscatorType, reportFile);
			}
		}
		// Not reached for the four current constants, since each returns inside the switch; a
		// method ending in a switch statement still needs this return.
		return null;
	}

	public static BaseConnection createLiveSource(EventSink eventSink) {
		return new OfflineSession(eventSink);
	}

	public static BaseConnection connectRemote(String address, int port, int port0, LoadInfoHandler eventFilter,
										   EventSink eventSink, boolean compress) {

		// Built with the default SocketFactory and a null fourth argument; callers that need other
		// parameters can build them and call connectWithSocket directly.
		RemoteSession.ConnectionParams connectionParams = new RemoteSession.ConnectionParams(
				address, SocketFactory.getDefault(), port, null);

		// No IdReleaser is passed from this path, so remote sessions opened here get a null
		// session callback.
		return connectWithSocket(connectionParams, port0, eventFilter, eventSink, compress, null);
	}

	public static BaseConnection connectWithSocket(RemoteSession.ConnectionParams connectionParams,
											   int port0, LoadInfoHandler eventFilter, EventSink eventSink,
											   boolean compress, IdReleaser sessionCallback) {

		return new RemoteSession(connectionParams, port0, eventFilter, eventSink, compress, sessionCallback);
	}
}
