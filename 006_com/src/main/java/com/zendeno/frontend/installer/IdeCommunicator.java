/*
 * Connects to the IDE integration on a loopback port and serves its requests for the life of the
 * connection. run opens object streams and performs the version handshake, which also receives the
 * profiling and attach permissions. It then reads requests until the stream fails, handing each to
 * the Swing event thread as a RequestTask. On that thread each request type becomes a Session
 * configuration or a snapshot load, routed to a frontend window chosen by prepareWindow and kept
 * in profilingWindow as the parent for error dialogs. Navigation and cancel messages go the other
 * way through sendRequest on the same output stream.
 */
package com.zendeno.frontend.installer;

import com.welneria.framework.gui.AppFrame;
import com.welneria.framework.platform.StringUtils;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.frontend.jvmsearch.JvmChecker;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.a.option.SessionType;
import com.zendeno.export.JreInstall;
import com.zendeno.integrations.protocol.AbstractProfilingRequest;
import com.zendeno.integrations.protocol.AbstractRequest;
import com.zendeno.integrations.protocol.AttachProfilingRequest;
import com.zendeno.integrations.protocol.CancelRequest;
import com.zendeno.integrations.protocol.Connector;
import com.zendeno.integrations.protocol.LoadSnapshotRequest;
import com.zendeno.integrations.protocol.NavigationRequest;
import com.zendeno.integrations.protocol.ProfilingRequest;
import com.zendeno.integrations.protocol.RemoteProfilingRequest;
import com.zendeno.integrations.protocol.ShowErrorRequest;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class IdeCommunicator extends Thread {
	/**
	 * Enabled by setting the system property zendeno.debugIde to true; it only logs remote request
	 * details.
	 */
	private static final boolean DEBUG_IDE = Boolean.getBoolean("zendeno.debugIde");

	private int port;
	private static final String LIBRARY_PATH_OPTION = "-Djava.library.path=";

	private boolean profilingAllowed = false;
	private boolean attachAllowed = false;
	private Socket socket;
	private ObjectInputStream input;
	private ObjectOutputStream output;
	/**
	 * Honoured only for the first request that goes through prepareWindow, which clears it.
	 */
	private boolean preferCurrentWindow;
	/**
	 * Window that received the latest request; getDialogParent also uses it as the parent for
	 * dialogs.
	 */
	private FrontendFrame profilingWindow;

	public IdeCommunicator(int port, boolean preferCurrentWindow) {
		super("IDE communicator [port " + port + "]");
		this.port = port;
		this.preferCurrentWindow = preferCurrentWindow;
		setPriority(Thread.NORM_PRIORITY);
		// Daemon status lets the JVM exit while this thread is blocked reading.
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			// InetAddress.getByName(null) yields the loopback address, so only a listener on this
			// machine is reached.
			socket = new Socket(InetAddress.getByName(null), port);
			// The ObjectInputStream constructor blocks until the peer's stream header arrives.
			input = new ObjectInputStream(socket.getInputStream());
			output = new ObjectOutputStream(socket.getOutputStream());
			if (performHandshake()) {
				readRequests();
			}
		} catch (IOException e) {
			e.printStackTrace(System.err);
		} catch (ClassNotFoundException e) {
			e.printStackTrace(System.err);
		} finally {
			// Closing the socket ends the connection for both the read loop and later sendRequest
			// calls.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void sendNavigationRequest(String snapshotFile, String view, String viewId, String[] viewOptions, String viewLabel, AbstractProfilingRequest request, boolean disposeCurrent) {
		sendRequest(new NavigationRequest(snapshotFile, view, viewId, viewOptions, viewLabel, request.getId(), disposeCurrent));
	}

	public void sendCancelRequest(AbstractProfilingRequest request) {
		sendRequest(new CancelRequest(request.getId()));
	}

	public boolean isProfilingAllowed() {
		return profilingAllowed;
	}

	public boolean isAttachAllowed() {
		return attachAllowed;
	}

	/**
	 * Reads the IDE's protocol version first and answers with a Boolean; only on a match are the
	 * two permission flags read, profiling first, then attach. Any read failure is reported as a
	 * version mismatch.
	 */
	private boolean performHandshake() {
		try {
			int ideProtocolVersion = (Integer) input.readObject();
			if (ideProtocolVersion != Connector.PROTOCOL_VERSION) {
				output.writeObject(Boolean.FALSE);
				showVersionMismatch();
				return false;
			} else {
				output.writeObject(Boolean.TRUE);
				profilingAllowed = (Boolean) input.readObject();
				attachAllowed = (Boolean) input.readObject();
				return true;
			}
		} catch (IOException e) {
			showVersionMismatch();
			return false;
		} catch (ClassNotFoundException e) {
			showVersionMismatch();
			return false;
		}
	}

	private void showVersionMismatch() {
		FrontendUtil.showMessageLater(getDialogParent(),
				"The plugin version of the IDE integration does not match with\n" +
						"the version of ZendeNo. Please update the IDE-Integration\n" +
						"by choosing Session->IDE integrations from the main menu.",
						JOptionPane.ERROR_MESSAGE);
	}

	private void sendRequest(AbstractRequest request) {
		// Does nothing before run has opened the socket; write failures are dropped without a
		// message.
		if (socket == null) {
			return;
		}
		try {
			output.writeObject(request);
		} catch (IOException e) {
		}
	}

	private void readRequests() throws IOException, ClassNotFoundException {
		// Ends only when readObject throws, which run catches before closing the socket.
		while (true) {
			AbstractRequest request = (AbstractRequest) input.readObject();
			// Handling is deferred to the Swing event thread, so windows and dialogs are touched
			// only there while this thread keeps reading.
			SwingUtilities.invokeLater(new RequestTask(this, request));
		}
	}

	private static class RequestTask implements Runnable {
		private IdeCommunicator communicator;
		private AbstractRequest request;

		public RequestTask(IdeCommunicator communicator, AbstractRequest request) {
			this.communicator = communicator;
			this.request = request;
		}

		public void run() {
			// The first matching instanceof wins, so this order decides the handler when a request
			// is an instance of several of these types; any other request type is ignored.
			if (request instanceof LoadSnapshotRequest) {
				communicator.sendLoadSnapshotRequest((LoadSnapshotRequest) request);
			} else if (request instanceof RemoteProfilingRequest) {
				communicator.sendRemoteProfilingRequest((RemoteProfilingRequest) request);
			} else if (request instanceof ProfilingRequest) {
				communicator.sendProfilingRequest((ProfilingRequest) request);
			} else if (request instanceof AttachProfilingRequest) {
				communicator.sendAttachRequest((AttachProfilingRequest) request);
			} else if (request instanceof ShowErrorRequest) {
				communicator.showError((ShowErrorRequest) request);
			}
		}
	}

	private void sendProfilingRequest(ProfilingRequest request) {
		// A null config from an unusable Java home still brings a window forward but starts no
		// session.
		Session sessionConfig = buildLaunchConfig(request);
		launchProfiling(request, sessionConfig);
	}

	private void sendRemoteProfilingRequest(RemoteProfilingRequest request) {
		Session sessionConfig = buildRemoteConfig(request);
		if (DEBUG_IDE) {
			System.err.println("Remote profiling request for host " + request.getHost() + ", port " + request.getPort());
		}
		launchProfiling(request, sessionConfig);
	}

	private void sendLoadSnapshotRequest(LoadSnapshotRequest request) {
		prepareWindow(request);
		profilingWindow.loadSnapshot(request, this);
	}

	private void sendAttachRequest(AttachProfilingRequest request) {
		Session sessionConfig = new Session();
		// Attach sessions carry only the connection type and a fresh id; nothing from the request
		// is copied into them.
		sessionConfig.setConnectionType(SessionType.LOCAL_ATTACH);
		sessionConfig.resetIdFromDefault();
		launchProfiling(request, sessionConfig);
	}

	private void launchProfiling(AbstractProfilingRequest request, Session sessionConfig) {
		prepareWindow(request);
		if (sessionConfig != null) {
			profilingWindow.startSession(sessionConfig, request, this);
		}
	}

	private void prepareWindow(AbstractProfilingRequest request) {
		FrontendApplication frontend = FrontendApplication.getInstance();
		// Example: with preferCurrentWindow true, the first request reuses the first session
		// window even if it asks for a new one; later requests use the most recent window and get
		// a new one when isNewWindow is true. A null or hidden window is replaced in every case.
		if (preferCurrentWindow) {
			profilingWindow = frontend.getFirstSession();
		} else {
			profilingWindow = frontend.getMostRecentSession();
		}
		if ((!preferCurrentWindow && request.isNewWindow()) || profilingWindow == null
						|| !profilingWindow.isVisibleWindow()) {
			profilingWindow = frontend.createSession(false);
		}
		preferCurrentWindow = false;
		profilingWindow.bringToFront();
	}

	private void showError(ShowErrorRequest request) {
		FrontendUtil.showMessage(getDialogParent(), request.getMessage(), JOptionPane.WARNING_MESSAGE);
	}

	//-----------------------------------------------------------------------------------------------------------------
	// build session configurations from requests

	private Session buildLaunchConfig(ProfilingRequest request) {
		Session config = new Session();
		config.resetIdFromDefault();
		config.setName(request.getSessionName());
		config.setSourcePath(fileArrayToList(request.getSourcePath()));
		config.setClassPath(fileArrayToList(request.getClassPath()));
		config.setMainClass(request.getMainClassOrJar());
		config.setArguments(request.getArguments());
		// Library path entries are pulled out of the JVM arguments into the session before the
		// remaining arguments are stored.
		config.setVmArguments(buildJvmArguments(request.getJVMArguments(), config));
		// A null working directory selects the startup working directory flag instead of an
		// explicit path.
		if (request.getWorkingDirectory() == null) {
			config.setStartupWorkingDirectory(true);
		} else {
			config.setStartupWorkingDirectory(false);
			config.setWorkingDirectory(request.getWorkingDirectory().toString());
		}
		// Reuses a stored JVM with the same canonical home or registers a new one; null means the
		// home could not be resolved or validated.
		String jvmId = findOrRegisterJvm(request.getJavaHome());
		if (jvmId == null) {
			FrontendUtil.showMessage(getDialogParent(),
				"The directory " + request.getJavaHome() + "\n" +
				"is not a usable Java home directory.",
				JOptionPane.ERROR_MESSAGE);
			return null;
		}
		config.setJvmConfigurationId(jvmId);
		return config;
	}

	private AppFrame getDialogParent() {
		return profilingWindow.getWindowHandle();
	}

	private Session buildRemoteConfig(RemoteProfilingRequest request) {
		Session config = new Session();
		config.resetIdFromDefault();
		config.setConnectionType(SessionType.REMOTE_ATTACH);
		config.setName(request.getSessionName());
		config.setSourcePath(fileArrayToList(request.getSourcePath()));
		config.setClassPath(fileArrayToList(request.getClassPath()));
		config.setPort(request.getPort());
		if (request.getHost() != null) {
			config.setHost(request.getHost());
		}
		return config;
	}

	/**
	 * Example: with the Unix path separator, -Xmx512m -Djava.library.path=/a:/b adds /a and /b to
	 * the session library path and returns "-Xmx512m" followed by a space. Each remaining token is
	 * wrapped in double quotes.
	 */
	private String buildJvmArguments(String jvmArguments, Session sessionConfig) {
		ArrayList<String> list = new ArrayList<String>();
		StringUtils.tokenizeInto(list, jvmArguments);
		for (Iterator it = list.iterator(); it.hasNext();) {
			String arg = (String) it.next();
			if (arg.startsWith(LIBRARY_PATH_OPTION)) {
				String librarypath = arg.substring(LIBRARY_PATH_OPTION.length());
				StringTokenizer tok = new StringTokenizer(librarypath, File.pathSeparator);
				while (tok.hasMoreTokens()) {
					sessionConfig.getLibraryPath().add(tok.nextToken());
				}
				// Removing through the iterator keeps the loop valid while dropping the library
				// path argument.
				it.remove();
			}
		}

		StringBuilder buffer = new StringBuilder();
		for (String arg : list) {
			// quote every argument
			buffer.append('"');
			buffer.append(arg);
			buffer.append('"');
			buffer.append(' ');
		}
		return buffer.toString();
	}

	private List fileArrayToList(File[] files) {
		String[] strings = new String[files.length];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = files[i].toString();
		}
		// Wrapping in a new ArrayList gives a list that can grow, unlike the fixed-size
		// Arrays.asList view.
		return new ArrayList(Arrays.asList(strings));
	}

	private String findOrRegisterJvm(File javaHome) {
		File jhCanonical;
		try {
			// Canonical forms let differently spelled paths to the same directory match a stored
			// JVM.
			jhCanonical = javaHome.getCanonicalFile();
		} catch (IOException e) {
			return null;
		}

		ConfigStore configStore = ConfigStore.getInstance();
		List<JreInstall> userJvms = configStore.getOptionsStore().getJvmConfigurations();

		for (JreInstall jvm : userJvms) {
			File assumedJavaHome;
			try {
				assumedJavaHome = new File(jvm.getHome()).getCanonicalFile();
			} catch (IOException e) {
				// Stored entries whose home cannot be canonicalized are skipped instead of failing
				// the whole lookup.
				continue;
			}
			if (jhCanonical.equals(assumedJavaHome)) {
				return jvm.getId();
			}
		}

		JreInstall jvm;
		try {
			jvm = createJvmEntry(javaHome);
		} catch (ConfigurationException e) {
			return null;
		}
		// A new JVM gets the next id from the store, is added to the options list and saved at
		// once, so a later request with the same home finds it in the loop above.
		jvm.setId(configStore.nextId());
		userJvms.add(jvm);
		configStore.saveDefault();
		return jvm.getId();
	}

	private JreInstall createJvmEntry(File javaHome) throws ConfigurationException {
		JreInstall jvm = new JreInstall();

		// if the directory is called "jre" (case insensitive), assume that the parent is the desired JVM
		if (javaHome.getName().equalsIgnoreCase("jre")) {
			jvm.setHome(javaHome.getParentFile().toString());
			if (validateJvm(jvm).isValid()) {
				return jvm;
			}
		}

		if (!javaHome.isDirectory()) {
			throw new ConfigurationException(javaHome.toString() + " cannot be found");
		}
		jvm.setHome(javaHome.toString());
		if (!validateJvm(jvm).isValid()) {
			throw new ConfigurationException(javaHome.toString() + " is not a usable JVM");
		}
		return jvm;
	}

	private JvmChecker validateJvm(JreInstall jvm) {
		JvmChecker checker = new JvmChecker(jvm, false);
		// Runs the checker synchronously and accepts unknown JVM versions; callers read the
		// outcome through isValid.
		checker.setAllowUnknown(true);
		checker.run();
		return checker;
	}
}
