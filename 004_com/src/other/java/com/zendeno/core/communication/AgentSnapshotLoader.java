/*
 * Loads a snapshot through native code. The class registers itself with NativeSupport at class
 * initialization. run then hands the input file, the recording flags, an optional name-mapping
 * transformer and several paths to the native loadSnapshot. MappingTransformer answers class,
 * field and method name lookups, returning null when a name is unchanged. Slices requested later
 * through fillData are turned into analyses by SnapshotSlicer. A false result from loadSnapshot
 * ends the process, after a dialog when a display is available.
 */
package com.zendeno.core.communication;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.util.ModuleHelper;
import com.zendeno.agent.util.RuntimeFlags;
import com.zendeno.core.analysis.slicing.SnapshotSlicer;
import com.zendeno.core.mapping.Deobfuscator;
import com.zendeno.core.mapping.MappingSource;
import com.zendeno.core.mapping.MethodMapping;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.data.DataRequest;
import com.zendeno.core.util.NativeSupport;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Loads a snapshot through the native snapshot loader.
 */
public class AgentSnapshotLoader extends SnapshotLoadTask {
	/**
	 * Set from the initialTempDir constructor argument. The snapshotFile argument goes to the
	 * superclass and is read back as inputFile.
	 */
	private final File snapshotFile;

	private final String sessionName;

	/**
	 * Forwarded to SnapshotSlicer for every slice built in fillData.
	 */
	private final boolean sampling;

	static {
		// The NativeSupport registration and the optional debug level happen once, at class
		// initialization, before run can call loadSnapshot.
		NativeSupport.registerAgent(AgentSnapshotLoader.class, 1);
		// The level comes from the zendeno.snapshotDebug system property. The default of -1 leaves
		// it unset, while 0 or more is passed on with null for the other two arguments.
		int debugLevel = Integer.getInteger("zendeno.snapshotDebug", -1);
		if (debugLevel > -1) {
			setDebugLevel(debugLevel, null, null);
		}
		// ModuleLogger only prints module requests from the agent to standard error.
		ModuleHelper.setImplementation(new ModuleLogger());
	}

	private static native boolean loadSnapshot(Object collector, byte[] snapshotFile, int snapshotCaption, Object observer,
			Object transformer, byte[] initialTempDir, String databaseCacheDir, boolean dumpAllHeap, byte[] sessionNameBuf);
	
	private static native void setDebugLevel(int debugLevel, String starNames, String depotDir);

	public AgentSnapshotLoader(File snapshotFile, SnapshotSession currentSnapshot, RecordingOptions filterConfig, File initialTempDir, String sessionName, boolean sampling,
			boolean dumpAllHeap, MappingSource remapper, File databaseCacheDir, LoadCallback observer) {
		super(snapshotFile, currentSnapshot, filterConfig, dumpAllHeap, remapper, databaseCacheDir, observer);
		this.snapshotFile = initialTempDir;
		this.sessionName = sessionName;
		this.sampling = sampling;
	}

	@Override
	public void run() {
		if (!AgentEnvironment.isWindows()) {
			// Short delay before loading on platforms other than Windows
			try {
				// An interrupt only cuts the 500 ms wait short; catching it clears the interrupt
				// status, and loading continues.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
		}
		MappingTransformer transformer = null;
		try {
			Deobfuscator deobfuscator = loadDeobfuscator();
			// A transformer is built only when the mapping has entries, so the native loader
			// otherwise receives null.
			if (deobfuscator.hasMappings()) {
				transformer = new MappingTransformer(deobfuscator);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// On a mapping failure the session gets the error, and run returns before any native
			// loading.
			session.loadingFinished("Deobfuscation mapping file could not be loaded:\t\n" + getMappingDescription(), e, false);
			progressListener.run(-1);
			return;
		}
		// Unlike HprofLoader, loadingFinished is called here before the native load, not after it.
		session.loadingFinished(null, null, false);
		// Arguments in order: the progress listener, the input file path, the recording flags, the
		// collector, the transformer or null, this task's snapshotFile path, the session name, the
		// zendeno.sampleAgent system property and the agent temp directory path.
		if (!loadSnapshot(progressListener, RuntimeFlags.toPathBytes(inputFile, true), getRecordingOptions().getFlags(), collector, transformer, RuntimeFlags.toPathBytes(snapshotFile, true), sessionName, Boolean
				.getBoolean("zendeno.sampleAgent"), RuntimeFlags.toPathBytes(AgentEnvironment.getTempDir(), true))) {
			// A false return is handled as a license error. Headless runs exit with status 1 at
			// once. Otherwise the exit happens on the Swing event thread, after the user closes
			// the modal dialog.
			if (GraphicsEnvironment.isHeadless()) {
				System.err.println("License error: aborting");
				System.exit(1);
			} else {
				SwingUtilities.invokeLater(() -> {
					try {
						JOptionPane.showMessageDialog(null, "License error. Please check your ZendeNo license key and restart the application.");
						System.err.println("License error: aborting");
						System.exit(1);
					} catch (Throwable t) {
						t.printStackTrace();
					}
				});
			}

		}
	}

	@Override
	public JavaCollector getCollector() {
		return collector;
	}

	/**
	 * Accepts both gzip and plain files: GZIPInputStream's constructor reads the gzip header and
	 * throws when it is absent, so the plain stream is opened instead. Only a header version of 6
	 * or more counts as valid. Any IOException, including a missing file, gives false.
	 */
	static boolean isValidSnapshot(File f) {
		try {
			DataInputStream in;
			try {
				in = new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(f))));
			} catch (IOException ex) {
				in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
			}
			try {
				int version = SnapshotHeader.readVersion(in);
				return version >= 6;
			} finally {
				in.close();
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return false;
		}
	}

	@Override
	public void fillData(DataRequest request) throws IOException {
		// Cancelled requests and requests without a file are ignored, as are paths that are
		// missing or are directories.
		if (!request.isCancelled() && request.getFile() != null) {
			if (request.getFile().isFile()) {
				// Only a byte range longer than 2 is analysed. With start 100 and end 102 no
				// analysis is built, and a temporary file is deleted instead.
				if (request.getEndOffset() - request.getStartOffset() > 2) {
					try {
						setAnalysis(SnapshotSlicer.createAnalysis(request.getFile(), request.getStartOffset(), request.getEndOffset(), request.isTemporary(), session, request, request
								.getSliceOptions(), sampling, getRecordingOptions().getFilter(), inputFile, databaseCacheDir));
					} catch (Throwable t) {
						// Aborts are not printed. Every throwable, aborts included, is stored on
						// the request with the session's error context.
						if (!(t instanceof AbortException)) {
							t.printStackTrace();
						}
						request.setError(t, session.getErrorContext());
					}
				} else {
					if (request.isTemporary()) {
						request.getFile().delete();
					}
				}
			}
		}
	}

	/**
	 * Passes name lookups of the native loader to the deobfuscator.
	 */
	private static class MappingTransformer {
		private Deobfuscator deobfuscator;

		public MappingTransformer(Deobfuscator deobfuscator) {
			this.deobfuscator = deobfuscator;
		}

		/**
		 * Translates a class name with the deobfuscator.
		 * 
		 * @param className
		 *            class name with slashes.
		 * @return the transformed name, or null if it is unchanged.
		 */
		public String transformClass(String className) {
			// Names arrive slash-separated and are looked up in dotted form, so java/lang/String
			// is mapped as java.lang.String.
			String dotSeparated = className.replace('/', '.');
			String returnValue = deobfuscator.mapClass(dotSeparated);
			// A null from mapClass also yields null, because equals is false for it.
			if (!dotSeparated.equals(returnValue)) {
				return returnValue;
			}
			return null;
		}

		/**
		 * Translates a field name with the deobfuscator.
		 * 
		 * @param className
		 *            class name with slashes.
		 * @param fieldName
		 * @return the transformed name, or null if it is unchanged.
		 */
		public String transformField(String className, String fieldName) {
			// An IOException from the lookup is treated as no mapping and gives null.
			try {
				className = className.replace('/', '.');
				String returnValue = deobfuscator.mapField(className, true, fieldName);
				if (fieldName.equals(returnValue)) {
					return null;
				}
				return returnValue;
			} catch (IOException ex) {
				return null;
			}
		}

		/**
		 * Translates a method name and signature with the deobfuscator.
		 * 
		 * @param className
		 *            class name with slashes.
		 * @param methodName
		 * @param signature
		 * @return the transformed name as first element and the transformed
		 *         signature as second element, or null if neither changed.
		 */
		public String[] transformMethod(String className, String methodName, String signature) {
			try {
				className = className.replace('/', '.');
				MethodMapping mm = deobfuscator.mapMethod(className, true, methodName, signature);
				if (mm == null) {
					return null;
				}
				// Only changed parts are filled in, so a renamed method with an unchanged
				// signature gives a new name and null.
				boolean nameTransformed = !methodName.equals(mm.getName());
				boolean signatureTransformed = !signature.equals(mm.getSignature());
				if (nameTransformed || signatureTransformed) {
					return new String[] { nameTransformed ? mm.getName() : null, signatureTransformed ? mm.getSignature() : null };
				} else {
					return null;
				}
			} catch (IOException ex) {
				return null;
			}
		}

		public void close() {
			deobfuscator.close();
			deobfuscator = null;
		}

	}

	/**
	 * ModuleHelper implementation installed at class initialization. It reports itself active,
	 * only logs addOpens, addExports and addReads to standard error, and addReads always returns
	 * false.
	 */
	private static class ModuleLogger implements ModuleHelper.Implementation {

		@Override
		public void addOpens(Class c, String packageName) {
			System.err.println("add opens called from agent for " + c + ": " + packageName);
		}
		
		@Override
		public void addExports(Class c, String packageName) {
			System.err.println("add exports called from agent for " + c + ": " + packageName);
		}
		
		@Override
		public boolean addReads(Object location, ClassLoader loader) {
			System.err.println("add reads called from agent for " + location + ": " + loader);
			return false;
		}
		
		@Override
		public boolean isActive() {
			return true;
		}

	}
}
