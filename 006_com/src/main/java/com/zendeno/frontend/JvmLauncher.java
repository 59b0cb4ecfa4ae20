/*
 * Assembles and launches the JVM process for a profiling session. start resolves the session's JVM
 * configuration and wraps it in a ProfilingSetup. It builds the command line and a copy of the
 * environment with an extended native library path, then passes both to ProcessLauncher. For Web
 * Start sessions the command is only javaws plus the JNLP URL, and the JVM options travel in
 * JAVAWS_VM_ARGS, supplemented from the JNLP file. A -Djava.library.path value in the VM arguments
 * is removed from the arguments and merged into the library path variable instead.
 */
package com.zendeno.frontend;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.io.ProxyUtil;
import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.platform.StringUtils;
import com.welneria.framework.platform.SystemUtil;
import com.welneria.scripting.JarNameFilter;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.a.option.SessionType;
import com.zendeno.frontend.selection.ProcessLauncher;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class JvmLauncher {
	public static final String BIN_DIR = "bin";
	private static final String JAVA_OPTIONS_VAR = "_JAVA_OPTIONS";
	private static final String JAVAWS_VM_ARGS_VAR = "JAVAWS_VM_ARGS";
	/**
	 * Matches the property value up to the first space or quote, e.g. "-Xmx1g
	 * -Djava.library.path=/a:/b -ea" yields /a:/b.
	 */
	private static final Pattern LIBRARY_PATH_PATTERN = Pattern
			.compile("-Djava.library.path=([^ \"]*)");
	private FrontendFrame frame;

	public JvmLauncher(FrontendFrame frame) {
		this.frame = frame;
	}

	public Process start(int port, Session session2) {
		try {
			Thread.sleep(200L);
		} catch (InterruptedException interruptedexception) {
		}
		try {
			JreInstall sessionsettings = resolveJvm(session2);
			ProfilingSetup profilingsetup = new ProfilingSetup(sessionsettings);
			String args[] = buildCommandArgs(port, session2, profilingsetup);
			String environment[] = buildEnvironment(port, session2,
					profilingsetup);
			File workdir = null;
			// Only application sessions that don't use the startup working directory get an
			// explicit directory; null lets the process inherit the launcher's own.
			if (session2.getConnectionType() == SessionType.APPLICATION
					&& !session2.isStartupWorkingDirectory()) {
				workdir = new File(session2
						.getWorkingDirectory());
			}
			Process process = ProcessLauncher.start(args, environment, workdir, this.frame);
			if (process != null) {
				return process;
			}
		} catch (ConfigurationException configexception) {
			FrontendUtil.showMessage(frame.getWindowHandle(),
					"The program could not be started because its associated JVM \n"
							+ "is not configured correctly.\n" + "Reason: "
							+ configexception.getMessage(), 0);
		}
		// Reached when ProcessLauncher returns null or after a configuration error has been shown
		// to the user.
		return null;
	}

	/**
	 * Throws ConfigurationException when the stored JVM configuration no longer exists, or when an
	 * applet session points at a JRE instead of a JDK.
	 */
	public static JreInstall resolveJvm(Session session2)
			throws ConfigurationException {
		JreInstall sessionsettings = ConfigStore.getInstance()
				.getOptionsStore().findJvmConfiguration(session2.getJvmConfigurationId());
		if (sessionsettings == null)
			throw new ConfigurationException("JVM configuration has been deleted.");
		if (session2.getConnectionType() == SessionType.APPLET
				&& sessionsettings.isJre())
			throw new ConfigurationException(
					"Applet profiling is not possible with a JRE but only with a JDK.");
		else
			return sessionsettings;
	}

	public static String[] buildCommandArgs(int port, Session session2,
			JreInstall settings) throws ConfigurationException {
		return buildCommandArgs(port, session2, new ProfilingSetup(settings));
	}

	/**
	 * Order matters to the java launcher: executable first, then agent and VM options, then the
	 * optional boot class path and class path, and the main class or applet viewer last so its
	 * arguments follow it. Web Start gets only the executable and the JNLP URL.
	 */
	public static String[] buildCommandArgs(int port, Session session2,
			ProfilingSetup setup) throws ConfigurationException {
		java.util.List<Object> arraylist = new ArrayList();
		arraylist.add(buildJvmPath(setup.getJvm(), session2));
		if (session2.getConnectionType() != SessionType.WEBSTART) {
			arraylist.addAll(buildArgList(port, session2, setup,
					new ModeDefinition.RawParameter(session2.getLibraryDebugParameters())));
			if (setup.getProfiling().requiresBootClassPath())
				arraylist.add(bootClassPathArg(false));
			if (session2.getConnectionType() != SessionType.APPLET) {
				String s = buildClassPathString(session2);
				if (s.length() > 0) {
					// With the useBootClassPath=true property present, the class path is appended
					// to the boot class path instead of being passed with -classpath.
					if (session2.getVmArguments().contains(
							"-Djprofiler.useBootClassPath=true")) {
						arraylist.add("-Xbootclasspath/a:" + s);
					} else {
						arraylist.add("-classpath");
						arraylist.add(s);
					}
				}
			}
			arraylist.addAll(buildMainArgs(session2));
		} else {
			arraylist.add(session2.getJnlpUrl());
		}
		return (String[]) arraylist.toArray(new String[arraylist.size()]);
	}

	/**
	 * Despite its name, builds a native library search path. It holds the agent directory when the
	 * interface needs it, then the java.library.path value from the VM arguments, then each
	 * session library path entry. Every part ends with a path separator so callers can append an
	 * existing value directly. Throws when no agent directory exists for this JVM.
	 */
	public static String buildClassPath(Session session2, ProfilingSetup setup)
			throws ConfigurationException {
		JreInstall sessionsettings = setup.getJvm();
		File file = FrontendApplication.getInstance().getDirectoryFor(
				sessionsettings);
		if (file == null)
			throw new ConfigurationException("This platform is not supported.");
		StringBuilder stringbuilder = new StringBuilder();
		if (setup.getProfiling().includesAgentJar()) {
			stringbuilder.append(file.toString());
			stringbuilder.append(File.pathSeparatorChar);
		}
		Matcher matcher = LIBRARY_PATH_PATTERN.matcher(session2.getVmArguments());
		if (matcher.find()) {
			String s = matcher.group(1);
			// Both separator styles are normalized, so on Unix "/a;/b" becomes "/a:/b" and then
			// gets a trailing colon.
			s = s.replace(':', File.pathSeparatorChar);
			s = s.replace(';', File.pathSeparatorChar);
			stringbuilder.append(s);

			if (!s.endsWith(File.pathSeparator)) {
				stringbuilder.append(File.pathSeparatorChar);
			}

		}
		for (String s1 : (List<String>) session2.getLibraryPath()) {
			File file1 = FrontendApplication.resolveFile(s1);
			stringbuilder.append(file1.getPath());
			stringbuilder.append(File.pathSeparatorChar);
		}

		return stringbuilder.toString();
	}

	/**
	 * Copies the current environment but drops _JAVA_OPTIONS and JAVAWS_VM_ARGS, so inherited
	 * values don't add options to the launched JVM. The library path variable, matched
	 * case-insensitively, gets the built path prepended.
	 */
	public String[] buildEnvironment(int port, Session session2,
			ProfilingSetup setup) throws ConfigurationException {
		Properties properties = SystemUtil.getEnvironment();
		java.util.List list = new ArrayList(properties.size());
		String s = null;
		for (Enumeration enumeration = properties.propertyNames(); enumeration
				.hasMoreElements();) {
			String s1 = (String) enumeration.nextElement();
			String s2 = properties.getProperty(s1);
			if (SystemUtil.getLibraryPathVariable().equalsIgnoreCase(s1)) {
				s2 = buildClassPath(session2, setup) + s2;
				// s only records that the variable existed; the entry itself is added by the
				// common line below.
				s = s1 + "=" + s2;
			} else if (JAVA_OPTIONS_VAR.equals(s1) || JAVAWS_VM_ARGS_VAR.equals(s1)) {
				continue;
			}
			list.add(s1 + "=" + s2);
		}

		// Without an existing library path variable, one is created from the built path followed
		// by this JVM's own java.library.path.
		if (s == null) {
			list.add(SystemUtil.getLibraryPathVariable()
					+ "="
					+ buildClassPath(session2, setup)
					+ System.getProperty("java.library.path"));
		}
		if (session2.getConnectionType() == SessionType.WEBSTART) {
			java.util.List list2 = buildArgList(port, session2, setup,
					new ModeDefinition.RawParameter(session2.getLibraryDebugParameters()));
			addWebstartArgs(list2, session2);
			String s3 = StringUtils.quoteAll(list2);
			list.add("JAVAWS_VM_ARGS=" + s3);
		}
		return (String[]) list.toArray(new String[list.size()]);
	}

	/**
	 * Adds -Xms and -Xmx from the heap attributes of the <java> or <j2se> element, the tokenized
	 * java-vm-args, and each complete <property> as -Dname=value, with no -D prefix for a name
	 * starting with '-'. The -Djnlpx.heapsize pair keeps NULL when no resources or java element is
	 * found, e.g. 64m and 256m give -Djnlpx.heapsize=64m,256m.
	 */
	private void addWebstartArgs(java.util.List list,
			Session session2) {
		String s = "NULL";
		String s1 = "NULL";
		Element element = fetchJnlpResources(session2);
		if (element != null) {
			Element element1 = element.getChild("java");
			if (element1 == null) {
				element1 = element.getChild("j2se");
			}
			if (element1 != null) {
				s = element1.getAttributeValue("initial-heap-size");
				if (s != null) {
					list.add("-Xms" + s);
				}
				s1 = element1.getAttributeValue("max-heap-size");
				if (s1 != null) {
					list.add("-Xmx" + s1);
				}
				String s2 = element1.getAttributeValue("java-vm-args");
				if (s2 != null) {
					StringUtils.tokenizeInto(list, s2);
				}
			}
			java.util.Iterator iterator = element.getChildren("property")
					.iterator();
			do {
				if (!iterator.hasNext())
					break;
				Element element2 = (Element) iterator.next();
				String s3 = element2.getAttributeValue("name");
				String s4 = element2.getAttributeValue("value");
				if (s3 != null && s4 != null) {
					String s5 = s3.startsWith("-") ? "" : "-D";
					list.add(s5 + s3 + "=" + s4);
				}
			} while (true);
		}
		list.add("-Djnlpx.heapsize=" + s + "," + s1);
	}

	private Element fetchJnlpResources(Session session2) {
		return (Element) WaitDialogs.runWaitingQuietly(
				new JnlpFetchTask(this, session2), "Fetching JNLP file ...",
				AppFrame.getMainFrame());
	}

	/**
	 * Reads the body into memory with the proxy applied and parses it with external entities and
	 * external DTD loading off. It returns the root's <resources> child; any exception yields
	 * null.
	 */
	final Element fetchJnlpDocument(Session session2) {
		try {
			URL url = new URL(session2.getJnlpUrl());
			ProxyUtil.applyProxy(url);
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			HttpURLConnection httpurlconnection = (HttpURLConnection) url
					.openConnection();
			// retry once with reset network settings on a client error
			if (httpurlconnection.getResponseCode() / 100 == 4) {
				ProxyUtil.clearProxy();
				httpurlconnection = (HttpURLConnection) url.openConnection();
			}
			FileUtils.copy(httpurlconnection.getInputStream(),
					bytearrayoutputstream);
			SAXBuilder saxbuilder = new SAXBuilder();
			saxbuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxbuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxbuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = saxbuilder
					.build(new StringReader(bytearrayoutputstream.toString()));
			Element element = document.getRootElement();
			return element.getChild("resources");
		} catch (Exception exception) {
			return null;
		}
	}

	public static java.util.List buildArgList(int port, Session session2,
			JreInstall settings, ModeDefinition.ParameterAppender context) throws ConfigurationException {
		return buildArgList(port, session2, new ProfilingSetup(settings), context);
	}

	/**
	 * Agent options come first, then the VM arguments with any -Djava.library.path removed,
	 * because buildEnvironment merges that value into the library path variable.
	 */
	public static java.util.List buildArgList(int port, Session session2,
			ProfilingSetup setup, ModeDefinition.ParameterAppender context)
			throws ConfigurationException {
		java.util.List list = new ArrayList();
		addConfigArgs(list, port, setup, context);
		String s = session2.getVmArguments();
		Matcher matcher = LIBRARY_PATH_PATTERN.matcher(s);
		s = matcher.replaceAll("");
		list.addAll(splitArgs(s));
		return list;
	}

	/**
	 * Appends the mode's JVM options, the vendor options and the interface options, in that order.
	 * Each one is trimmed, skipped when empty, expanded by the mode with the port, context and
	 * full agent library path, and tokenized.
	 */
	private static void addConfigArgs(java.util.List list, int port,
			ProfilingSetup setup, ModeDefinition.ParameterAppender context)
			throws ConfigurationException {
		InterfaceDefinition profilingInterface = setup.getProfiling();
		ModeDefinition mode = setup.getMode();
		JvmVersion vendor = setup.getVendor();
		Platform platform = Platform.detect();
		String s1 = platform.getLibraryFileName(profilingInterface.getLibrary());
		File file = FrontendApplication.getInstance().getDirectoryFor(
				setup.getJvm());
		if (file == null)
			throw new ConfigurationException("This platform is not supported.");
		File file1 = new File(file, s1);
		String s2 = file1.getPath();
		String s3 = mode.getJvmOptions().trim();
		String s4 = vendor.getSpecificOptions().trim();
		String s5 = profilingInterface.getOptions().trim();
		if (s3.length() > 0) {
			list.addAll(splitArgs(mode.buildArguments(port, s3, context, s2)));
		}
		if (s4.length() > 0) {
			list.addAll(splitArgs(mode.buildArguments(port, s4, context, s2)));
		}

		if (s5.length() > 0) {
			list.addAll(splitArgs(mode.buildArguments(port, s5, context, s2)));
		}
	}

	/**
	 * The short path form is used only when flag is set on Windows; buildCommandArgs passes false.
	 */
	private static String bootClassPathArg(boolean flag) {
		String s = FrontendApplication.getInstance().getAgentJar().getPath();
		if (flag && SystemUtil.isWindows()) {
			s = FolderInfo.getShortPathName(s);
		}
		String s1 = "-Xbootclasspath/a:" + s;
		return s1;
	}

	/**
	 * Builds home/bin/ plus javaws for Web Start, java for a native console, or javaw otherwise; a
	 * blank home leaves only the executable name, and the result goes through getShortPath.
	 */
	private static String buildJvmPath(JreInstall sessionsettings,
			Session session2) {
		StringBuilder stringbuilder = new StringBuilder();
		String s = new File(sessionsettings
				.getHome()).getPath();
		if (s.trim().length() > 0) {
			stringbuilder.append(s);
			if (!s.endsWith(File.separator))
				stringbuilder.append(File.separator);
			stringbuilder.append("bin");
			stringbuilder.append(File.separator);
		}
		if (session2.getConnectionType() == SessionType.WEBSTART) {
			stringbuilder.append(SystemUtil.getJavawsName());
		} else if (session2.isNativeConsole()) {
			stringbuilder.append(SystemUtil.getJavaName());

		} else {
			stringbuilder.append(SystemUtil.getJavawName());

		}
		String jvmPath = stringbuilder.toString();
		jvmPath = SystemUtil.getShortPath(jvmPath);
		return jvmPath;
	}

	/**
	 * Joins resolved entries with PATH_SEPARATOR and no trailing separator. A directory holding
	 * jars is replaced by those jars in listFiles order; any other entry is used as is. For
	 * example, lib with a.jar and b.jar followed by classes gives both jar paths, then classes.
	 */
	private static String buildClassPathString(Session session2) {
		StringBuilder stringbuilder = new StringBuilder();

		for (String entry : (List<String>) session2.getClassPath()) {
			File entryFile = FrontendApplication.resolveFile(entry);
			java.util.List list2 = listJars(entryFile);
			if (list2 != null && list2.size() > 0) {

				for (File file : (List<File>) list2) {
					if (stringbuilder.length() > 0) {
						stringbuilder
								.append(SystemUtil.PATH_SEPARATOR);
					}

					stringbuilder.append(file.getPath());
				}
			} else {

				if (stringbuilder.length() > 0) {
					stringbuilder.append(SystemUtil.PATH_SEPARATOR);
				}

				stringbuilder.append(entryFile.getPath());
			}
		}

		return stringbuilder.toString();
	}

	/**
	 * Returns null, not an empty list, for a non-directory or a directory without matching jars.
	 */
	private static java.util.List listJars(File file) {
		if (!file.isDirectory()) {
			return null;
		}
		File afile[] = file.listFiles(new JarNameFilter());
		if (afile != null && afile.length > 0) {
			return Arrays.asList(afile);
		} else {
			return null;
		}
	}

	/**
	 * Applets run in sun.applet.AppletViewer with the applet URL. An application whose main class
	 * ends in .jar, in any case, gets -jar before it, followed by its tokenized arguments. Other
	 * session types add nothing.
	 */
	private static java.util.List buildMainArgs(Session session2) {
		java.util.List list = new ArrayList();
		SessionType sessionType = session2.getConnectionType();
		if (sessionType == SessionType.APPLET) {
			list.add("sun.applet.AppletViewer");
			list.add(session2.getAppletUrl());
		} else if (sessionType == SessionType.APPLICATION) {
			String s = session2.getMainClass();
			if (s.toLowerCase().endsWith(".jar")) {
				list.add("-jar");
			}
			list.add(s);
			list.addAll(splitArgs(session2.getArguments()));
		}
		return list;
	}

	private static java.util.List splitArgs(String s) {
		java.util.List arraylist = new ArrayList();
		StringUtils.tokenizeInto(arraylist, s);
		return arraylist;
	}
}
