/*
 * Loads one profiling session from the XML configuration and wires its parts into the agent.
 * reload finds the session by id, unpacks gzipped compiled script classes into the shared
 * compiledScripts map, and hands triggers, script probes, split methods and complexity methods to
 * their subsystems. newScript later instantiates script classes from that map through
 * scriptClassLoader, which is replaced each time the map changes. The initialized flag records
 * whether a session was loaded before, so later reloads reset probe and trigger state first.
 * writeFiles and readFiles move a set of files over a data stream as a header of names and lengths
 * followed by the bytes.
 */
package com.zendeno.agent.config;

import com.zendeno.agent.SplitDispatcher;
import com.zendeno.agent.complexity.ComplexityRecorder;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRegistry;
import com.zendeno.agent.probe.dispatch.XmlProbeLoader;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.agent.util.StringCodec;
import com.zendeno.agent.util.ScriptClassLoaderRegistry;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

public class SessionLoader {
	/**
	 * Boolean.getBoolean is true only when the system property's text equals "true", ignoring
	 * case; it turns on diagnostic output about compiled scripts.
	 */
	public static final boolean debugCompiledClasses = Boolean.getBoolean("zendeno.debugCompiledClasses");

	public static ScriptClassLoaderRegistry scriptClassLoader = new ScriptClassLoaderRegistry();
	/**
	 * Keys are fully qualified class names and values are class bytes. unpackCompiledScripts
	 * replaces the whole map, while addCompiledScripts merges into it.
	 */
	public static Map<String,byte[]> compiledScripts = new HashMap<>();
	/**
	 * Stays false until the first reload, which is how reload and resetCaches tell a first load
	 * from a later one.
	 */
	public static boolean initialized = false;

	/**
	 * Last result of reload; if loadSession throws, the previous value is kept and returned again.
	 */
	private static XMLElement sessionElement;

	public static XMLElement loadSession(int sessionId, String configFilename, int[] splitExcludeIds, int[] complexityExcludeIds, String sessionsElementContent, boolean reset) throws IOException {
		XMLElement sessionElement;
		XMLElement triggers;
		XMLElement scriptProbes;
		XMLElement splitMethods;
		XMLElement complexityMethods;
		try {
			// Any IOException in these lookup steps, including a missing triggers element, ends
			// the load with a warning and null before any subsystem is configured.
			sessionElement = findSessionElement(sessionId, configFilename, sessionsElementContent);
			unpackCompiledScripts(sessionElement);
			triggers = ConfigElements.getChild(sessionElement, ConfigElements.triggers);
			scriptProbes = ConfigElements.findChild(sessionElement, ConfigElements.scriptProbes, false);
			splitMethods = ConfigElements.findChild(sessionElement, ConfigElements.splitMethods, false);
			complexityMethods = ConfigElements.findChild(sessionElement, ConfigElements.complexityMethods, false);
		} catch (IOException e) {
			System.err.println("ZendeNo> Warning: " + e.getMessage());
			System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
			return null;
		}
		// reset tells readTriggers whether this load replaces an earlier session.
		TriggerManager.readTriggers(triggers, reset);
		if (scriptProbes != null)
			XmlProbeLoader.loadProbes(scriptProbes.getChildren());
		// Split and complexity configuration receive null when their elements are absent.
		SplitDispatcher.loadConfigurations(splitMethods, splitExcludeIds);
		ComplexityRecorder.configure(complexityMethods, complexityExcludeIds);
		// Set last, only after all interceptor configuration above has been loaded.
		ProbeHandler.getJavaCollector().interceptorMapComplete = true;
		return sessionElement;
	}

	/**
	 * Pipeline: element text, then StringCodec.decode, then gunzip, then readCompiledScripts. Any
	 * Throwable is printed and leaves compiledScripts as it was; with the debug flag set, each
	 * reason for loading nothing is printed.
	 */
	private static void unpackCompiledScripts(XMLElement sessionElement) {
		if (sessionElement != null) {
			try {
				XMLElement compiledScriptsElement = ConfigElements.findChild(sessionElement, ConfigElements.compiledScripts,
						false);
				if (compiledScriptsElement != null) {
					String compiledScriptsText = compiledScriptsElement.getContent();
					if (compiledScriptsText != null && compiledScriptsText.length() > 0) {
						byte[] gzippedData = StringCodec.decode(compiledScriptsText);
						if (gzippedData != null) {
							GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(gzippedData));
							ByteArrayOutputStream bos = new ByteArrayOutputStream();
							DataOutputStream dos = new DataOutputStream(bos);
							FileContentReader.copy(gis, dos);
							gis.close();
							bos.close();
							if (bos.size() > 0) {
								byte[] data = bos.toByteArray();
								// Replaces the whole map, which drops any scripts added earlier
								// through addCompiledScripts.
								compiledScripts = readCompiledScripts(new DataInputStream(new ByteArrayInputStream(data)));
							} else if (debugCompiledClasses) {
								System.err.println("ZendeNo> decompressed compiledScripts element empty");
							}
						} else if (debugCompiledClasses) {
							System.err.println("ZendeNo> compiledScripts element could not be decoded");
						}
					} else if (debugCompiledClasses) {
						System.err.println("ZendeNo> compiledScripts element empty");
					}
				} else if (debugCompiledClasses) {
					System.err.println("ZendeNo> No compiledScripts element");
				}
			} catch (Throwable t) {
				System.err.println("ZendeNo> Cannot unpack compiled scripts.");
				t.printStackTrace();
			}
		} else if (debugCompiledClasses) {
			System.err.println("ZendeNo> session element not found");
		}

		// Runs on every path, including failures, so later newScript calls go through a new
		// registry instance.
		scriptClassLoader = new ScriptClassLoaderRegistry();
	}

	/**
	 * Reads the file when a filename is given and falls back to parsing sessionsElementContent
	 * when the filename is null or reading fails.
	 */
	private static XMLElement findSessionElement(int sessionId, String filename, String sessionsElementContent)
			throws IOException {
		XMLElement rootElement = new XMLElement();
		if (filename != null) {
			try {
				Reader reader = new BufferedReader(new FileReader(filename));
				rootElement.parseFromReader(reader);
				reader.close();
			} catch (IOException ex) {
				ex.printStackTrace();
				rootElement.parseString(sessionsElementContent);
			}
		} else {
			rootElement.parseString(sessionsElementContent);
		}

		XMLElement sessionsElement = ConfigElements.getChild(rootElement, ConfigElements.sessions);
		Vector sessions = sessionsElement.getChildren();
		for (int i = 0; i < sessions.size(); i++) {
			XMLElement session = (XMLElement) sessions.get(i);
			String id = session.getAttribute("id");
			// Compares the id attribute text with the decimal form of sessionId: 7 matches "7" but
			// not "07". The first matching session wins.
			if (id.equals(String.valueOf(sessionId))) {
				return session;
			}
		}
		throw new IOException("Could not find session with id " + sessionId);
	}

	/**
	 * Script class names are given relative to com.zendeno.agent, matching the keys written by
	 * readCompiledScripts.
	 */
	public static synchronized com.zendeno.agent.util.Script newScript(String className, ClassLoader parent)
			throws ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Synchronized on the class lock shared with reload and addCompiledScripts, so the map and
		// loader are not swapped while a class is being loaded.
		Class clazz = scriptClassLoader.loadClassFromMap("com.zendeno.agent." + className, compiledScripts, parent);
		// Class.newInstance needs an accessible no-argument constructor; a class that does not
		// implement Script fails here with ClassCastException.
		return (com.zendeno.agent.util.Script) clazz.newInstance();
	}

	/**
	 * Format: an int count, then count pairs of UTF name and int length, then the class bytes in
	 * the same order. A name "Foo.class" with length 300 becomes key "com.zendeno.agent.Foo"
	 * holding 300 bytes.
	 */
	private static Map<String,byte[]> readCompiledScripts(DataInputStream dis) throws IOException {
		Map<String,byte[]> result = new HashMap<>();
		int count = dis.readInt();
		if (debugCompiledClasses)
			System.err.println("ZendeNo> found " + count + " compiled scripts");

		// All names and lengths are read before any class bytes, following the stream layout.
		// readFully throws EOFException if the data ends before a declared length is reached.
		String[] classNames = new String[count];
		int[] lengths = new int[count];
		for (int i = 0; i < count; i++) {
			classNames[i] = stripClassSuffix(dis.readUTF());
			lengths[i] = dis.readInt();
		}

		for (int i = 0; i < count; i++) {
			if (debugCompiledClasses)
				System.err.println("ZendeNo> reading script " + classNames[i] + " with length " + lengths[i]);
			byte[] bytes = new byte[lengths[i]];
			dis.readFully(bytes);
			result.put("com.zendeno.agent." + classNames[i], bytes);
		}

		return result;
	}

	public static String stripClassSuffix(String className) {
		if (className.endsWith(".class"))
			return className.substring(0, className.length() - 6);
		return className;
	}

	/**
	 * existingFiles must equal the number of regular files in files. Both loops skip the same
	 * non-files, so each header entry lines up with its bytes.
	 */
	private static void writeFileContents(DataOutput out, int existingFiles, File[] files) throws IOException {
		out.writeInt(existingFiles);
		for (File file : files) {
			if (!file.isFile())
				continue;
			out.writeUTF(file.getName());
			out.writeInt((int) file.length());
		}

		for (File file : files) {
			if (!file.isFile())
				continue;
			FileInputStream is = new FileInputStream(file);
			FileContentReader.copy(is, out);
			is.close();
		}
	}

	/**
	 * When there are no regular files, nothing is written, not even a zero count, and the method
	 * returns false. readFiles starts by reading an int, so it should only be called on the
	 * reading side when this returned true.
	 */
	public static boolean writeFiles(DataOutput out, File[] outputFiles) throws IOException {
		int existingFiles = 0;
		if (outputFiles != null) {
			for (File file : outputFiles) {
				if (file.isFile())
					existingFiles++;
			}

			if (existingFiles > 0)
				writeFileContents(out, existingFiles, outputFiles);
		}

		return existingFiles > 0;
	}

	/**
	 * Mirrors the writeFiles layout. A count of 0 reads only the int and creates no directory.
	 */
	public static void readFiles(DataInput in, File outputDirectory) throws IOException {
		int count = in.readInt();
		String[] filenames = new String[count];
		int[] lengths = new int[count];
		for (int i = 0; i < count; i++) {
			filenames[i] = in.readUTF();
			lengths[i] = in.readInt();
		}

		if (count > 0)
			outputDirectory.mkdirs();

		for (int i = 0; i < count; i++) {
			byte[] buf = new byte[lengths[i]];
			in.readFully(buf);
			// Each name goes through resolveOutputFile, so a rejected name stops the loop with
			// IOException after the earlier files have already been written.
			FileOutputStream fos = new FileOutputStream(resolveOutputFile(outputDirectory, filenames[i]));
			try {
				fos.write(buf);
			} finally {
				try {
					fos.close();
				} catch (IOException ignore) {
				}
			}
		}
	}

	/**
	 * Both paths are made canonical before comparing. With base /out, "a.txt" gives /out/a.txt and
	 * is accepted, "../a.txt" gives /a.txt and is rejected, and "." resolves to /out itself and is
	 * also rejected.
	 */
	private static File resolveOutputFile(File outputDirectory, String filename) throws IOException {
		File base = outputDirectory.getCanonicalFile();
		File target = new File(base, filename).getCanonicalFile();
		if (target.equals(base) || !target.toPath().startsWith(base.toPath()))
			throw new IOException("Invalid file name " + filename);
		return target;
	}

	/**
	 * Does nothing before the first reload, because the dispatcher and interceptor caches are only
	 * cleared after a session has been loaded.
	 */
	public static void resetCaches() {
		if (initialized) {
			XmlProbeLoader.dispatcher.clearCache();
			TriggerManager.INTERCEPTOR.clearCache();
		}
	}

	public static synchronized XMLElement reload(int sessionId, byte[] configData, String sessionsElementContent,
			int[] splitExcludeIds, int[] complexityExcludeIds) {
		// On later reloads, probe and trigger registries and the script loader are cleared before
		// the new session is parsed.
		if (initialized) {
			ProbeRegistry.reset();
			TriggerManager.reset();
			scriptClassLoader = new ScriptClassLoaderRegistry();
		}

		// The first call passes reset false, and every later call passes true.
		boolean reset = initialized;
		initialized = true;
		try {
			sessionElement = loadSession(sessionId, configData == null ? null : FileContentReader.asString(configData),
					splitExcludeIds, complexityExcludeIds, sessionsElementContent, reset);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sessionElement;
	}

	/**
	 * Merges into the existing map, so an entry with an existing key overwrites the old bytes. A
	 * null or empty argument is a no-op and keeps the current loader.
	 */
	public static synchronized void addCompiledScripts(Map<String,byte[]> compiledScripts) {
		if (compiledScripts == null || compiledScripts.isEmpty())
			return;

		SessionLoader.compiledScripts.putAll(compiledScripts);
		scriptClassLoader = new ScriptClassLoaderRegistry();
	}

}
