package com.welneria.scripting;

import com.welneria.editor.settings.JavaOptions;
import com.welneria.framework.MessageHub;
import com.welneria.framework.MessageLevel;
import com.welneria.framework.io.FileUtils;
import com.install4j.api.Util;

import java.io.CharArrayWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.eclipse.jdt.internal.compiler.batch.Main;

/**
 * Compiles generated script sources with the Eclipse batch compiler.
 */
public abstract class ScriptCompiler {
	public static final String DEFAULT_COMPLETION_NAME = "Completion";

	private static final String JRE_DIR_NAME = "jre";

	/*
	These values set the range of versions to which a compiled class can claim
	compatibility.
	*/
	private static final String MIN_SOURCE_VERSION = "1.4";
	private static final String MAX_SOURCE_VERSION = "1.7";

	public static File normalizeJavaHome(File dir) {
		if (dir != null) {
			// A macOS ".jdk" bundle keeps its real home under Contents/Home.
			if (Util.isMacOS() && dir.getName().endsWith(".jdk"))
				dir = new File(dir, "Contents/Home");
			
			File jreDir = new File(dir, JRE_DIR_NAME);
			// Prefers the nested jre directory when present, so javaHome points at the runtime,
			// not the JDK root.
			if (jreDir.exists()) dir = jreDir;
		}
		
		return dir;
	}
	
	/**
	 * Returns the JAR files that provide a number of standard classes on which
	 * any Java program will rely.
	 * 
	 * @param javaHome The directory in which a Java installation resides
	 * @return An array of {@code File} object each pointing to a file that
	 * exists.
	 */	
	public static File[] findJarFiles(File javaHome) {
		if (Util.isMacOS()) {
			// Mac OS has a different layout for its JDK installations.
			List jars = new ArrayList();
			FilenameFilter filter = new JarFileFilter(jars);
			// On macOS the class jars may sit in a sibling Classes directory as well as lib; the
			// filter gathers both into jars.
			File dir = new File(javaHome, "../Classes");
			dir.listFiles(filter);
			dir = new File(javaHome, "lib");
			dir.listFiles(filter);

			return (File[]) jars.toArray(new File[jars.size()]);
		}
		else {
			// listFiles returns null if lib does not exist, so bootClasspath can be null.
			return new File(javaHome, "lib").listFiles(new JarNameFilter());
		}
	}

	public static File resolveJavaHome(JavaOptions javaOptions) {
		// The JRE version built into the IDE serves as the default.
		File result = new File(System.getProperty("java.home"));
		
		// On macOS java.home may be the nested jre; stepping up gives the bundle home.
		if (Util.isMacOS() && result.getAbsolutePath().endsWith("Contents/Home/jre"))
			// Java home points to the JRE directory.
			result = result.getParentFile();
		
		if (javaOptions != null) {
			File configuredHome = new File(javaOptions.getJavaHome());
			if (Util.isMacOS()) {
				// Mac OS has a different layout for its JDK installations.
				configuredHome = new File(configuredHome, "Contents/Home");
			}
			if (configuredHome.exists()) {
				result = configuredHome;
			}
			else {
				// Keep the default.
				MessageHub.getSink().report("The configured JDK does not exist. The runtime JRE of the install4j IDE will be used instead.", MessageLevel.ERROR);
			}
		}
		return result;
	}
	
	private File javaHome;
	private File[] bootClasspath;
	private File extraClasspath;
	private URLClassLoader classLoader;
	private File tempDir;
	private boolean deferCompile = false;
	private LinkedHashMap pendingClasses = new LinkedHashMap();
	private LinkedHashMap compiledClasses;

	/**
	 * Sets the JRE installation directory.  It is normalized, if necessary, to
	 * point directly to the JRE.
	 * @param newJavaHome The root of the Java installation (not the JRE directory).
	 * @param newExtraClasspath An extra entry to include in the classpath.
	 */
	public void configure(File newJavaHome, File newExtraClasspath) {
		if (newJavaHome == null) newJavaHome = new File(System.getProperty("java.home"));
		
		newJavaHome = normalizeJavaHome(newJavaHome);
		// Jar lists are rescanned only when the normalized home changes.
		if (!newJavaHome.equals(javaHome)) bootClasspath = findJarFiles(newJavaHome);
		
		javaHome = newJavaHome;
		extraClasspath = newExtraClasspath;
	}

	/**
	 * Writes the script to the temp directory and compiles it, unless
	 * compilation has been deferred with {@code deferCompilation()}.
	 * @throws IOException during file operations.
	 */
	public void compileScript(String source, ScriptSource template, String version) throws IOException, ScriptException {
		writeAndCompile(source, null, template, DEFAULT_COMPLETION_NAME, null, version);
	}

	protected void writeAndCompile(String source, File outputDir, ScriptSource template,
		String className, Object scriptMetaData, String version) throws IOException, ScriptException {
		// Register meta data, if supplied.
		if (scriptMetaData != null) {
			pendingClasses.put(className, scriptMetaData);
		}

		// Create a temp directory as necessary.  We keep adding to the temp
		// directory until compile() is called.
		if (tempDir == null) {
			tempDir = FileUtils.createTempDir("script", ".java");
		}

		// Write to the temp directory.
		File scriptFile = new File(tempDir, className + ".java");
		PrintWriter writer = new PrintWriter(scriptFile, "UTF-8");
		template.setSource(source);
		String sourceCode = template.buildSource();
		writer.print(sourceCode);
		writer.close();

		if (!deferCompile) {
			// Each immediate compile compiles the whole temp directory and then clears it.
			runCompiler(clampVersion(version), outputDir, false);
		}
	}

	/** Tells this compiler to hold off on compiling anything for now. */
	public void deferCompilation() {
		deferCompile = true;
	}

	/**
	 * Compiles the scripts written since compilation was deferred.
	 * @return the meta data registered for the compiled scripts, or
	 * {@code null} if nothing was written
	 */
	public List compile(String version, File outputDir, boolean keepSources) throws ScriptException, IOException {
		version = clampVersion(version);

		deferCompile = false;
		// Returns null if nothing was written since the last compile.
		if (tempDir == null) return null;

		runCompiler(version, outputDir, keepSources);

		return new ArrayList(compiledClasses.values());
	}

	/** Runs the compiler */
	private void runCompiler(String version, File outputDir, boolean keepSources) throws ScriptException, IOException {
		if (outputDir == null) outputDir = tempDir;

		List compilerArgs = new ArrayList();

		// Unused-code warnings are suppressed because generated wrapper methods and imports often
		// go unused.
		compilerArgs.add("-warn:-unused");

		compilerArgs.add("-source");
		compilerArgs.add(version);
		compilerArgs.add("-target");
		compilerArgs.add(version);

		if (javaHome != null) {
			if (bootClasspath != null && bootClasspath.length > 0) {
				compilerArgs.add("-bootclasspath");
				compilerArgs.add(appendBootClasspath(new StringBuffer()).toString());
			}
			compilerArgs.add("-extdirs");
			compilerArgs.add(new File(javaHome, "lib/ext").getAbsolutePath());
		}

		compilerArgs.add("-classpath");
		String classpath = buildClasspath(classLoader);
		compilerArgs.add(classpath);

		compilerArgs.add("-noExit");

		compilerArgs.add("-d");
		compilerArgs.add(outputDir.getAbsolutePath());

		compilerArgs.add("-encoding");
		compilerArgs.add("UTF-8");
		
		// Passing the directory compiles every pending source in it at once.
		compilerArgs.add(tempDir.getAbsolutePath());
		
		CharArrayWriter outputWriter = new CharArrayWriter();

		// -noExit keeps the batch compiler from calling System.exit; errors go to outputWriter for
		// the exception text.
		Main main = new Main(
			new PrintWriter(System.out), new PrintWriter(outputWriter), false, null, null);
		
		boolean result = main.compile((String[]) compilerArgs.toArray(new String[compilerArgs.size()]));

		// Results are collected even when compilation fails, so processErrors can map errors to
		// scripts.
		collectResults(outputDir);

		if (!keepSources) {
			// Delete the generated source files.
			FileUtils.deleteDirectory(tempDir);
			tempDir.delete();
		}

		// Cleared in every case, so the next write starts a fresh temp directory.
		tempDir = null;

		if (!result) {
			String err = processErrors(outputWriter.toString(), compiledClasses);
			err = err + "\nClasspath: " + classpath;
			throw new ScriptException("failed to compile script\n" + err);
		}
	}

	protected void collectResults(File outputDir) throws IOException {
		compiledClasses = new LinkedHashMap(pendingClasses);
		pendingClasses.clear();
	}

	protected LinkedHashMap getCompiledClasses() {
		return compiledClasses;
	}

	protected String processErrors(String err, LinkedHashMap extras) {
		return err;
	}

	private StringBuffer appendBootClasspath(StringBuffer classpath) {
		if (bootClasspath != null) {
			for (int i = 0; i < bootClasspath.length; i++) {
				if (classpath.length() > 0) classpath.append(File.pathSeparatorChar);
				classpath.append(bootClasspath[i].getAbsolutePath());
			}
		}
		return classpath;
	}

	private String buildClasspath(URLClassLoader classLoader) {
		StringBuffer classpath = new StringBuffer();
		appendBootClasspath(classpath);

		if (extraClasspath != null) {
			if (classpath.length() > 0) classpath.append(File.pathSeparatorChar);
			classpath.append(extraClasspath.getAbsolutePath());
		}

		if (classLoader != null) {
			URL[] urls = classLoader.getURLs();
			for (int i = 0; i < urls.length; i++) {
				URL url = urls[i];
				File file;
				try {
					// A literal '+' is escaped first so URLDecoder does not turn it into a space.
					String filename = URLDecoder.decode(url.getFile().replaceAll("\\+", "%2B"), "UTF-8");
					file = new File(filename).getCanonicalFile();
				} catch (Exception e) {
					// URLs that cannot become files are skipped, not fatal.
					e.printStackTrace();
					continue;
				}

				classpath.append(File.pathSeparatorChar)
					.append(file.getAbsolutePath());
			}
		}
		extendClasspath(classpath);

		return classpath.toString();
	}

	protected void extendClasspath(StringBuffer classpath) {
		// Does nothing here, may be overridden
	}

	private static String clampVersion(String version) {
		String result = MIN_SOURCE_VERSION;

		// Only the first three characters are compared as text, e.g. "1.6.0_45" becomes "1.6";
		// "1.10" would read as "1.1" and clamp to "1.4".
		if (version != null && version.length() >= 3) {
			String charVersion = version.substring(0, 3);
			if (charVersion.compareTo(MIN_SOURCE_VERSION) < 0)
				result = MIN_SOURCE_VERSION;
			else if (charVersion.compareTo(MAX_SOURCE_VERSION) > 0)
				result = MAX_SOURCE_VERSION;
			else
				result = charVersion;
		}

		return result;
	}

	public void setClassLoader(URLClassLoader classLoader) {
		this.classLoader = classLoader;
	}
}
