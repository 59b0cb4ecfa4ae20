/*
 * Runs the desktop front end of a profiler as a process-wide singleton. It starts from main or one
 * of the static start methods, runs a setup wizard and a license check, opens snapshot and
 * comparison windows, and shuts everything down. The windows list is the state most methods share:
 * showWindow and addWindow fill it, and lookups, update-progress fan-out, closing and exiting all
 * walk it. Startup order matters: initProfilingEngine registers a listener for later launches,
 * prepares look and feel, libraries and error log on the event thread, builds the main window,
 * checks setup and license, and only then queues the window to be shown. The class also serves as
 * the auto-update context and as the handler for license collision packets.
 */
package com.zendeno.frontend;

import com.welneria.framework.FrameworkConfig;
import com.welneria.framework.archive.FileUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ConfirmChoice;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.EventThreadSupplier;
import com.welneria.framework.gui.GuiMessages;
import com.welneria.framework.gui.LayoutLoopRepaintManager;
import com.welneria.framework.gui.StartupRecorder;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WaitDialogs;
import com.welneria.framework.license.ExpiryOption;
import com.welneria.framework.license.KeyExpiredDialog;
import com.welneria.framework.license.LicenseBroadcaster;
import com.welneria.framework.license.LicenseClient;
import com.welneria.framework.license.LicenseConfigMessages;
import com.welneria.framework.license.LicenseMessages;
import com.welneria.framework.listener.ClassFinder;
import com.welneria.framework.listener.JvmInfo;
import com.welneria.framework.lookandfeel.LookAndFeelInstaller;
import com.welneria.framework.lookandfeel.LookAndFeelManager;
import com.welneria.framework.update.UpdateContext;
import com.welneria.framework.update.UpdatePhase;
import com.welneria.codegen.ReservedWords;
import com.welneria.b.b.eclipse.EclipseBootstrap;
import com.exe4j.runtime.util.LazyFileOutputStream;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.api.launcher.StartupNotification;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.zendeno.api.platform.util.SignatureParser;
import com.zendeno.attach.AgentHandle;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.snapshot.agents.AgentRepository;
import com.zendeno.core.snapshot.ClassDescProvider;
import com.zendeno.frontend.snapshots.ComparisonFrame;
import com.zendeno.frontend.license.LicenseKeyDialog;
import com.zendeno.frontend.descriptors.DescriptorRegistrar;
import com.zendeno.frontend.descriptors.IdeCommunicator;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.elevated.ProcessHelper;
import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.ide.IdeConnection;
import com.zendeno.integrations.protocol.LegacyIDESerializer;
import com.zendeno.settings.ConfigManager;
import com.zendeno.settings.ZendeNoKeySpec;
import com.zendeno.settings.KeyValidator;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.classpath.ScriptClassCompiler;
import com.zendeno.settings3.Feature;
import com.zendeno.settings3.GeneralSettings;
import com.zendeno.settings3.Jre;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Window;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/**
 * Implements the license broadcaster's packet callback for key collisions and the update context
 * that the background updater queries for URLs, version and progress.
 */
public class FrontendApplication implements LicenseBroadcaster.PacketHandler, UpdateContext {

	public static final String PRODUCT_NAME = "ZendeNo";

	/**
	 * The system property wins; otherwise the compiler variable is used, and the literal
	 * placeholder remains only when neither supplies a value.
	 */
	public static final String BUILD_NUMBER =
			System.getProperty("zendeno.buildNumber",
					ConfigManager.getCompilerVariable("buildNumber", "@BUILD_NUMBER@"));

	/**
	 * In test mode the version is left out of the title.
	 */
	public static final String APP_TITLE = PRODUCT_NAME + (isTestMode() ? "" : (" " + ConfigManager.VERSION));
	public static final String WEBSITE_HOST = "www.vendor.example";
	public static final URL OVERVIEW_URL = toUrl("https://www.vendor.example/products/zendeno/overview.html");
	/**
	 * Can be overridden with the zendeno.updatesUrl property; getExtraArgs hands this same value
	 * to the updater as a -VupdatesUrl argument.
	 */
	public static final String UPDATES_URL = System.getProperty("zendeno.updatesUrl",
			"https://download.vendor.example/zendeno/updates14.xml");
	private static final String CHANGELOG_URL = "https://www.vendor.example/download/zendeno/changelog.html";
	public static final String REDIR_URL = "https://www.vendor.example/redir?product=zendeno";

	public static final String SUPPORT_TARGET = "support";
	public static final String SALES_TARGET = "sales";

	/**
	 * Each of these is REDIR_URL plus a target parameter; openRedirPage builds the same shape at
	 * runtime for any target.
	 */
	public static final URL ORDER_URL = toUrl(REDIR_URL + "&target=order");
	public static final URL SCREENCASTS_URL = toUrl(REDIR_URL + "&target=screencasts");
	public static final URL UPGRADE_URL = toUrl(REDIR_URL + "&target=upgrade");
	public static final URL FILES_URL = toUrl(REDIR_URL + "&target=files");
	public static final URL HOME_URL = toUrl("https://www.vendor.example");
	public static final URL DOC_URL = toUrl(REDIR_URL + "&target=doc");
	public static final URL AGENT_URL = toUrl("https://www.vendor.example/download/zendeno/agent?version=" + ConfigManager.VERSION);
	public static final URL CHROME_EXTENSION_URL =
			toUrl("https://chrome.google.com/webstore/detail/zendeno-origin-tracker" +
					"/mnicmpklpjkhohdbcdkflhochdfnmmbm");
	public static final String SUPPORT_EMAIL = "support@vendor.example";
	public static final String SALES_EMAIL = "sales@vendor.example";
	private static final String ERROR_LOG_NAME = "zendeno_error.log";
	/**
	 * Set once by main or one of the start methods. Static helpers such as handleError and
	 * showExistingSnapshot dereference it, so one of those must have run first.
	 */
	private static FrontendApplication instance;

	/**
	 * Every managed window in the order it was added. getCurrentWindow falls back to the first
	 * FrontendContext in this order, and exitApplication stores the layout of the last entry.
	 */
	private List<ActiveViewHolder> windows = new LinkedList<>();
	/**
	 * Starts at 1, so the first snapshot id looked up gets display number 1.
	 */
	private AtomicInteger idCounter = new AtomicInteger(1);
	// Assigns consecutive display numbers to snapshot ids
	private LoadingCache<Long, Integer> idCache = CacheBuilder.newBuilder()
			.build(new CacheLoader<Long, Integer>() {
				@Override
				public Integer load(Long key) {
					// Runs only on a cache miss, so each distinct snapshot id takes the next
					// counter value once and keeps it: ids 900, 42, 900 map to 1, 2, 1.
					return idCounter.getAndIncrement();
				}
			});
	private File errorLogFile;
	private IdeCommunicator ideCommunicator;
	/**
	 * Set only by startSilently. When true, windows are registered but never shown, handleError
	 * prints instead of showing a dialog, and setup and license prompts fail instead of asking.
	 */
	private boolean silent = false;
	/**
	 * Becomes true in closeWindow when the sole remaining window closes, and in exitApplication
	 * once exit is confirmed.
	 */
	private boolean exiting = false;
	private List<File> openedFiles = new LinkedList<>();
	/**
	 * Opened in the main window at startup. On macOS, a file passed by a later launch before any
	 * window exists replaces this value.
	 */
	private File startupFile;
	private ObfuscatorType startupMode = ObfuscatorType.NONE;
	private File sessionFile;
	private UpdatePhase updatePhase;
	/**
	 * Created lazily by getSplashWindow and used as a dialog owner when no visible window exists.
	 */
	private BaseFrame fallbackFrame;

	public static FrontendApplication getInstance() {
		return instance;
	}

	public static boolean isTestMode() {
		return Boolean.getBoolean("zendeno.test");
	}

	public static boolean isScreencast() {
		return Boolean.getBoolean("zendeno.screencast");
	}

	public ObfuscatorType getStartupMode() {
		return startupMode;
	}

	public File getSessionFile() {
		return sessionFile;
	}

	/**
	 * Requires instance to be set; silent runs print the stack trace, interactive runs show the
	 * error dialog.
	 */
	public static void handleError(Throwable error) {
		if (instance.isSilent()) {
			error.printStackTrace();
		} else {
			ErrorDialog.showError(error);
		}
	}

	private static URL toUrl(String url) {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			throw new RuntimeException("Invalid URL " + url);
		}
	}

	/**
	 * A null JRE is treated as not 32-bit, so the 64-bit platform bin directory is returned.
	 */
	public File resolveFile(Jre jre) {
		return ProfilerPaths.getPlatformBinDir(jre == null ? false : jre.is32Bit());
	}

	public File getErrorLog() {
		return errorLogFile;
	}

	public boolean isSilent() {
		return silent;
	}

	public boolean isExiting() {
		return exiting;
	}

	// Auto update
	@Override
	public boolean isUpdateEnabled() {
		// Updates are offered only when the profiler paths report an installed copy.
		return ProfilerPaths.isInstalled();
	}

	@Override
	public String getUpdatesUrl() {
		return UPDATES_URL;
	}

	@Override
	public String getChangelogUrl() {
		return CHANGELOG_URL;
	}

	@Override
	public String getAppName() {
		return "backgroundUpdater";
	}

	@Override
	public List<String> getExtraArgs() {
		return Collections.singletonList("-VupdatesUrl=" + UPDATES_URL);
	}

	/**
	 * Stores the phase for getUpdatePhase and pushes it, with the error flag, to the update
	 * indicator of every window currently in the list.
	 */
	@Override
	public void setState(UpdatePhase phase, boolean errorOccured) {
		updatePhase = phase;
		for (ActiveViewHolder activeViewHolder : windows) {
			activeViewHolder.getUpdateIndicator().setState(phase, errorOccured);
		}
	}

	public UpdatePhase getUpdatePhase() {
		return updatePhase;
	}

	@Override
	public void onProgress(int progress) {
		for (ActiveViewHolder activeViewHolder : windows) {
			activeViewHolder.getUpdateIndicator().setProgress(progress);
		}
	}

	@Override
	public int getMajorVersion() {
		return 14;
	}

	@Override
	public boolean canInstall() {
		return true;
	}

	@Override
	public void exitForUpdate() {
		// Exits with no confirmation dialog and no parent window.
		exitApplication(null, true);
	}

	@Override
	public String getUpdateNotes() {
		return Messages2.getString("restore.auto.update.message");
	}

	/**
	 * Delegates to the no-argument constructor so the shared setup runs first, then keeps the
	 * communicator that showMainWindow starts.
	 */
	private FrontendApplication(IdeCommunicator ideCommunicator) {
		this();
		this.ideCommunicator = ideCommunicator;
	}

	private FrontendApplication() {
		// Marks this process as the frontend, registers app info, and installs the listener for
		// lost license server contact.
		AgentHandle.setFrontendProcess(true);

		FrameworkConfig.setAppInfo(new FrontendAppInfo());
		// The listener receives a reason text. It raises the active window, offers a retry through
		// checkLicense, and if the user declines or the recheck fails, shows a quit message and
		// forces exit.
		ZendeNoKeySpec.setListener(reason -> {
			Window parentWindow = BaseFrame.getActiveWindow();
			if (parentWindow != null) {
				parentWindow.toFront();
			}
			if (Dialogs.askChoice(parentWindow, Messages2.getString("license.server.connection.problem.alert"),
					reason + "\n\n" +
							LicenseConfigMessages.getMessage("license.server.connection.retry.alert"),
					ConfirmChoice.YES, ConfirmChoice.NO, 3).isAffirmative()) {
				// A successful recheck returns here and leaves the application running.
				if (getInstance().checkLicense()) {
					return;
				}
			}
			Dialogs.showMessage(parentWindow, Messages2.getString("license.server.connection.problem.alert"),
					Messages2.getText("license.server.connection.problem.quit.message",
							"Contact with the license server has been lost.\n" +
									"ZendeNo will now quit."), 0);
			getInstance().exitApplication((Window) null, true);
		});
	}

	public FrontendContext getLatestWindow() {
		// Collects FrontendContext windows whose session is not open or is already closing, and
		// that have a nonzero activation time. It returns the one activated most recently, or null
		// when none qualify.
		List<FrontendContext> snapshotWindows = new ArrayList<>();
		for (ActiveViewHolder window : windows) {
			if (window instanceof FrontendContext) {
				FrontendContext frontendContext = (FrontendContext) window;
				EventBus sb = frontendContext.getSessionState();
				if (sb.isOpen() && !sb.isClosing() || frontendContext.getActivationTime() == 0L) {
					continue;
				}
				snapshotWindows.add(frontendContext);
			}
		}
		if (snapshotWindows.size() > 0) {
			// Sorts by descending activation time, so index 0 is the newest: times 100 and 250 put
			// the 250 window first.
			snapshotWindows.sort((first, second) -> (int) (second.getActivationTime() - first.getActivationTime()));
			return snapshotWindows.get(0);
		} else {
			return null;
		}
	}

	/**
	 * Both paths are normalized so different spellings of the same file match. A window counts
	 * only if its session is open and loaded.
	 */
	public boolean isFileOpen(File file) {
		File normalizedFile = FileUtils.normalize(file);
		for (FrontendContext frontendContext : getSnapshotWindows()) {
			EventBus sb = frontendContext.getSessionState();
			if (sb.isOpen()) {
				if (normalizedFile.equals(FileUtils.normalize(sb.getFile()))) {
					if (sb.getSession().isLoaded()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void showBytecode(ActiveViewHolder view, String className,
							 String methodName, String methodDesc, SessionConfig2 config) {
		// The name-only entry points pass -1 as the class id and true as the tracked flag. The
		// only difference between bytecode and source is the bytecode flag passed to
		// showClassCode.
		showClassCode(view, className, -1, true, methodName, methodDesc, true, config);
	}

	public void showSource(ActiveViewHolder view, String className,
						   String methodName, String methodDesc, SessionConfig2 config) {
		showClassCode(view, className, -1, true, methodName, methodDesc, false, config);
	}

	public void showEntryBytecode(ActiveViewHolder view, ClassInfo classInfo,
								  MethodDescriptor2 selectedMethod, SessionConfig2 config,
								  ClassDescProvider classDescProvider) {
		showEntryCode(view, classInfo, selectedMethod, classDescProvider, true, config);
	}

	public void showEntrySource(ActiveViewHolder view, ClassInfo classInfo,
								MethodDescriptor2 selectedMethod, SessionConfig2 config, ClassDescProvider classDescProvider) {
		showEntryCode(view, classInfo, selectedMethod, classDescProvider, false, config);
	}

	public void openNewWindow() {
		createWindow(true);
	}

	public FrontendContext createWindow(boolean maximized) {
		// The window is constructed on the event thread through EventThreadSupplier, then
		// registered and shown by showWindow.
		FrontendContext frontendContext = new EventThreadSupplier<FrontendContext>(() -> new FrontendContext(false)).get();
		showWindow(frontendContext, maximized);
		return frontendContext;
	}

	public void showNewWindow(boolean maximized) {
		// The comparison frame is built on the calling thread and then registered and shown like
		// any other window.
		ComparisonFrame comparisonFrame = new ComparisonFrame();
		showWindow(comparisonFrame, maximized);
	}

	/**
	 * Unless forced, the view can refuse with canClose, and then nothing changes. Returns true
	 * when the window closed and others remain.
	 */
	public boolean closeWindow(ActiveViewHolder view, boolean force) {
		if (!force) {
			if (!view.canClose()) {
				return false;
			}
		}
		// Exiting applies only when this view is the sole window. Only then is its layout stored
		// and its IDE communicator captured before disposal, so the communicator can be closed
		// afterwards.
		exiting = windows.size() == 1 && windows.get(0) == view;
		IdeCommunicator ideCommunicator = null;
		if (exiting) {
			view.storeLayout();
			if (view instanceof FrontendContext) {
				ideCommunicator = ((FrontendContext) view).getIdeCommunicator();
			}
		}

		// The view is marked closing, removed from the list, hidden and then disposed, in that
		// order.
		view.setClosing(true);
		windows.remove(view);
		view.setShown(false);
		view.dispose();
		if (!exiting) {
			return true;
		}

		if (ideCommunicator != null) {
			ideCommunicator.close();
		}
		// exit does not return outside test mode; in test mode control reaches the false return
		// even though the last window has closed.
		exit(0);
		return false;
	}

	/**
	 * ORs over every FrontendContext without stopping early, so the result is true if any window
	 * reports unsaved changes.
	 */
	public boolean hasUnsavedWindows() {
		boolean unsaved = false;
		for (ActiveViewHolder activeViewHolder : windows) {
			if (activeViewHolder instanceof FrontendContext) {
				unsaved |= ((FrontendContext) activeViewHolder).hasUnsavedChanges();
			}
		}
		return unsaved;
	}

	/**
	 * Unlike exitApplication, this calls shutdown on each window, cleans the Eclipse data
	 * directory, stops key validation and calls System.exit directly. It does not go through exit,
	 * so no license release or executor shutdown happens here, and it exits even in test mode.
	 */
	public void forceExit() {
		// The communicator is looked up while the windows are still present.
		IdeCommunicator ideCommunicator = findIdeCommunicator();
		for (ActiveViewHolder activeViewHolder : windows) {
			activeViewHolder.shutdown();
		}
		if (ideCommunicator != null) {
			ideCommunicator.close();
		}
		EclipseBootstrap.cleanupDataDir();
		KeyValidator.stopValidation();
		System.exit(0);
	}

	/**
	 * Unless forced, asks for confirmation; the dialog can be suppressed through the
	 * EXIT_APPLICATION_WARNING feature setting.
	 */
	public void exitApplication(Window parentWindow, boolean force) {
		if (force || Dialogs.askSuppressibleChoice(parentWindow,
				GuiMessages.get("confirm.exit.alert"),
				Messages2.getString("confirm.exit.program.message"), ConfirmChoice.YES, ConfirmChoice.NO, 3,
				Feature.EXIT_APPLICATION_WARNING
		).isAffirmative()) {
			exiting = true;
			// Only the most recently added window stores its layout.
			ActiveViewHolder lastWindow = windows.size() > 0 ? windows.get(windows.size() - 1) : null;
			IdeCommunicator ideCommunicator = findIdeCommunicator();
			for (ActiveViewHolder activeViewHolder : windows) {
				if (lastWindow != null) {
					if (activeViewHolder == lastWindow) {
						activeViewHolder.storeLayout();
					}
				}
				// Each session is stopped before its window is hidden and disposed. Windows stay
				// in the list here, since exit follows.
				activeViewHolder.stopSession();
				activeViewHolder.setClosing(true);
				activeViewHolder.setShown(false);
				activeViewHolder.dispose();
			}
			if (ideCommunicator != null) {
				ideCommunicator.close();
			}
			exit(0);
		}
	}

	/**
	 * Returns the first non-null communicator among snapshot windows in list order, or null.
	 */
	private IdeCommunicator findIdeCommunicator() {
		for (FrontendContext frontendContext : getSnapshotWindows()) {
			IdeCommunicator ideCommunicator = frontendContext.getIdeCommunicator();
			if (ideCommunicator != null) {
				return ideCommunicator;
			}
		}
		return null;
	}

	/**
	 * Returns one more than the highest index among windows whose session name equals the config's
	 * name. Indices 1 and 3 give 4; no matching window gives 1.
	 */
	public int nextSessionIndex(SessionConfig2 sessionConfig) {
		int nextIndex = 0;
		for (ActiveViewHolder activeViewHolder : windows) {
			if (activeViewHolder instanceof FrontendContext) {
				FrontendContext frontendContext = (FrontendContext) activeViewHolder;
				String sessionName = frontendContext.getSessionName();
				if (sessionName != null) {
					if (sessionName.equals(sessionConfig.getName())) {
						int sessionIndex = frontendContext.getSessionIndex();
						nextIndex = Math.max(sessionIndex, nextIndex);
					}
				}
			}
		}
		return nextIndex + 1;
	}

	public void sendSalesInquiry() {
		// The description from the probe settings becomes the query string of the sales redirect.
		String qs = "description=" + ConfigManager.getInstance().getProbeSettings().getDescription();
		openRedirPage(SALES_TARGET, qs);
	}

	/**
	 * The query string is appended only when it is non-null and non-empty. A malformed URL opens
	 * nothing and returns quietly.
	 */
	public void openRedirPage(String target, String qs) {
		String base = REDIR_URL + "&target=" + target;
		URL finalUrl;
		try {
			finalUrl = new URL(base);
			if (qs != null) {
				if (qs.length() > 0) {
					finalUrl = new URL(finalUrl + "&" + qs);
				}
			}
		} catch (MalformedURLException e) {
			return;
		}
		Util.showUrl(finalUrl);
	}

	/**
	 * Matches the session config by identity rather than equals, and keeps only sessions that are
	 * open and not closing.
	 */
	public List<FrontendContext> findWindowsForSession(SessionConfig2 sessionConfig) {
		List<FrontendContext> frontendContexts = new ArrayList<>();
		for (ActiveViewHolder activeViewHolder : windows) {
			if (activeViewHolder instanceof FrontendContext) {
				FrontendContext frontendContext = (FrontendContext) activeViewHolder;
				EventBus sb = frontendContext.getSessionState();
				if (frontendContext.getSessionConf() != sessionConfig) {
					continue;
				}
				if (sb.isOpen() && !sb.isClosing()) {
					frontendContexts.add(frontendContext);
				}
			}
		}
		return frontendContexts;
	}

	/**
	 * Prefers the last active frame if it is a FrontendContext still in the list. Otherwise it
	 * returns the first FrontendContext in list order, or null.
	 */
	public FrontendContext getCurrentWindow() {
		BaseFrame activeFrame = BaseFrame.getLastActiveFrame();
		if (activeFrame != null) {
			Object activeWindow2 = activeFrame.getSelf();
			if (activeWindow2 instanceof FrontendContext) {
				boolean managed = false;
				// The list check keeps a frame that closeWindow has already removed from being
				// returned.
				if (windows.contains(activeWindow2)) {
					managed = true;
				}
				if (managed) {
					return (FrontendContext) activeWindow2;
				}
			}
		}

		for (ActiveViewHolder activeViewHolder : windows) {
			if (activeViewHolder instanceof FrontendContext) {
				return (FrontendContext) activeViewHolder;
			}
		}

		return null;
	}

	/**
	 * Builds a new list on each call, so callers can change it without touching windows.
	 */
	public List<FrontendContext> getSnapshotWindows() {
		List<FrontendContext> existingWindows = new ArrayList<>();
		for (ActiveViewHolder activeViewHolder : windows) {
			if (activeViewHolder instanceof FrontendContext) {
				existingWindows.add((FrontendContext) activeViewHolder);
			}
		}
		return existingWindows;
	}

	/**
	 * A true result means the caller should not open the file because an existing window handles
	 * it or the user cancelled. False means the caller should go ahead and open it.
	 */
	public static boolean showExistingSnapshot(File file,
											   ActiveViewHolder activeViewHolder) {
		FrontendApplication frontendApplication = FrontendApplication.getInstance();
		FrontendContext existingWindow = frontendApplication.findWindowForFile(file);
		if (existingWindow != null) {
			if (activeViewHolder != existingWindow) {
				ExistingWindowAction existingWindowAction =
						Dialogs.askChoice(activeViewHolder.getFrame(),
								Messages2.getString("snapshot.already.open.alert"),
								Messages2.getText("snapshot.open.another.window.message",
										"The snapshot is already open in another window.\n\n" +
												"Do you want to show that window or open the snapshot again?"),
								ExistingWindowAction.SHOW, ExistingWindowAction.SHOW, 3);
				if (existingWindowAction == ExistingWindowAction.SHOW) {
					existingWindow.bringToFront();
					return true;
				}
			} else {
				if (!Dialogs.askChoice(BaseFrame.getActiveWindow(), Messages2.getString("snapshot.already.open.alert"),
						Messages2.getText("snapshot.open.this.window.message",
								"The snapshot is already open in this window.\n\n" +
										"Do you want to reopen the snapshot?"), ConfirmChoice3.CANCEL, ConfirmChoice3.CANCEL, 3).isProceed()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The choices offered in the other-window dialog. toString returns the label looked up when
	 * the enum is initialized.
	 */
	private enum ExistingWindowAction {
		SHOW(Messages2.getString("show.window.action")), REOPEN(Messages2.getString("reopen.action"));

		private final String label;

		ExistingWindowAction(String label) {
			this.label = label;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Uses plain File.equals without normalization, unlike isFileOpen, and does not require the
	 * session to be loaded.
	 */
	public FrontendContext findWindowForFile(File file) {
		for (ActiveViewHolder activeViewHolder : windows) {
			if (activeViewHolder instanceof FrontendContext) {
				FrontendContext frontendContext = (FrontendContext) activeViewHolder;
				EventBus sb = frontendContext.getSessionState();
				if (sb.isOpen() && file.equals(sb.getFile())) {
					return frontendContext;
				}
			}
		}
		return null;
	}

	/**
	 * Collects every window whose open session has the given snapshot id.
	 */
	public List<FrontendContext> findWindowsForId(long id) {
		List<FrontendContext> frontendContexts = new ArrayList<>();
		for (ActiveViewHolder activeViewHolder : windows) {
			if (activeViewHolder instanceof FrontendContext) {
				EventBus sb = ((FrontendContext) activeViewHolder).getSessionState();
				if (sb.isOpen()) {
					if (id == sb.getSession().getId()) {
						frontendContexts.add((FrontendContext) activeViewHolder);
					}
				}
			}
		}
		return frontendContexts;
	}

	/**
	 * The loader throws no checked exception, so any ExecutionException is rethrown unchecked.
	 */
	public int getIdFor(long snapshotId) {
		try {
			return idCache.get(snapshotId);
		} catch (ExecutionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Schedules, on the event thread, a message naming the sender's host address and then exit(1).
	 * The bring-to-front on the first window runs right away on the calling thread, before the
	 * queued dialog.
	 */
	@Override
	public void handlePacket(final DatagramPacket datagramPacket) {
		SwingUtilities.invokeLater(() -> {
			Window activeWindow = BaseFrame.getActiveWindow();
			if (activeWindow != null) {
				activeWindow.toFront();
			}
			Dialogs.showMessage(activeWindow,
					Messages2.getString("license.collision.alert"),
					Messages2.getFormat("license.collision.message",
									"License collision detected. The key you have entered is in use by {0,comment:IP address}.\n" +
											"Please check your license key.")
							.format(datagramPacket.getAddress().getHostAddress()), 0);
			exit(1);
		});
		windows.get(0).bringToFront();
	}

	/**
	 * Each group of error statuses shows its message and then offers the key dialog. The method
	 * returns false when that dialog is cancelled or cannot be shown. Every path that does not
	 * return false ends in activate.
	 */
	public boolean checkLicense() {
		ZendeNoKeySpec probeSettings = ConfigManager.getInstance().getProbeSettings();
		int licenseStatus = probeSettings.checkStatus(null, this);
		switch (licenseStatus) {
			case -17:
			case -16:
			case -15:
			case -14:
			case -13:
			case -5:
				if (!activateLicense(Messages2.getString("license.server.communication.error.message") +
								"\n" + Messages2.getString("check.license.key.message"),
						true)) {
					return false;
				}
				break;
			// Silent runs print the expiry and fail; interactive runs go to the expiry dialog.
			case -2:
				if (isSilent()) {
					System.err.println("Your license key has expired.");
					return false;
				} else {
					if (!handleLicenseAction()) {
						return false;
					}
				}
				break;
			case -6:
				if (!activateLicense(KeyValidator.getCollisionMessage(), true)) {
					return false;
				}
				break;
			case -11:
			case -10:
			case -9:
			case -8:
			case -3:
				if (!activateLicense(Messages2.getString("license.key.invalid.message") +
						"\n" + Messages2.getString("check.license.key.message"), true)) {
					return false;
				}
				break;
			case -4:
				if (!activateLicense(Messages2.getString("license.server.invalid.message") +
						"\n" + Messages2.getString("check.license.key.message"), true)) {
					return false;
				}
				break;
			case -1:
				break;
			// A non-negative status is stored as days left, so 30 becomes setDaysLeft(30). A
			// negative value not listed above, such as -7, throws.
			default:
				if (licenseStatus < 0) {
					throw new RuntimeException("Unknown license status " + licenseStatus);
				}
				probeSettings.setDaysLeft(licenseStatus);
		}
		probeSettings.activate();
		return true;
	}

	/**
	 * Shows the expiry dialog on the event thread and waits for the choice. Only ENTER_KEY
	 * followed by a key dialog that is not cancelled returns true. Purchase and new-key requests
	 * open a web page but still return false.
	 */
	private boolean handleLicenseAction() {
		ExpiryOption expiryOption = SwingUtils.callOnEventThread(
				() -> KeyExpiredDialog.show(Dialogs.ownerFrame));

		switch (expiryOption) {
			case PURCHASE:
				Util.showUrl(ORDER_URL);
				return false;
			case REQUEST_NEW_KEY:
				sendSalesInquiry();
				return false;
			case ENTER_KEY:
				if (!activateLicense((String) null, true)) {
					return false;
				}
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * Records the file and adds it to the recent list of every comparison frame currently open.
	 */
	public void registerOpenedFile(File file) {
		openedFiles.add(file);
		for (ActiveViewHolder activeViewHolder : windows) {
			if (activeViewHolder instanceof ComparisonFrame) {
				((ComparisonFrame) activeViewHolder).addRecentFile(file);
			}
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<File> getOpenedFiles() {
		return openedFiles;
	}

	/**
	 * On the event thread, shows the message if there is one, then the key dialog unless retry is
	 * off or the run is silent. When the dialog is shown over the splash frame, it is kept so this
	 * thread waits for it to close and reads its state.
	 */
	private boolean activateLicense(String message, boolean allowRetry) {
		// One-element arrays let the event-thread lambda hand values back to this thread.
		final boolean[] result = new boolean[1];
		final LicenseKeyDialog[] dialog = new LicenseKeyDialog[1];
		SwingUtils.runAndWait(() -> {
			Window parentWindow = BaseFrame.getActiveWindow();
			if (message != null) {
				Dialogs.showMessage(parentWindow, Messages2.getString("license.error.alert"), message, 0);
			}
			if (allowRetry && !isSilent()) {
				LicenseKeyDialog keyDialog = new LicenseKeyDialog();
				if (parentWindow != null && parentWindow.isVisible()) {
					keyDialog.showDialog(parentWindow);
				} else {
					keyDialog.showDialog(getSplashWindow());
					dialog[0] = keyDialog;
				}
				result[0] = !keyDialog.isCanceled();
			} else {
				result[0] = false;
			}
		});

		if (dialog[0] != null) {
			dialog[0].waitForClose();
			return !dialog[0].isCanceled();
		}
		return result[0];
	}

	/**
	 * Creates the frame once, on the event thread, copying the owner frame's icons. In a headless
	 * environment nothing is created and null is returned.
	 */
	public BaseFrame getSplashWindow() {
		if (fallbackFrame == null && !GraphicsEnvironment.isHeadless()) {
			final BaseFrame[] splashWindow = new BaseFrame[1];
			SwingUtils.runAndWait(() -> {
				splashWindow[0] = new BaseFrame.StandardFrame();
				SwingUtils.copyIconImages(Dialogs.ownerFrame, splashWindow[0]);
			});
			fallbackFrame = splashWindow[0];
		}
		return fallbackFrame;
	}

	/**
	 * Stores the startup parameters, then runs the full startup sequence.
	 */
	void setStartupParams(File file, ObfuscatorType mode, File sessionFile) {
		startupFile = file;
		startupMode = mode;
		this.sessionFile = sessionFile;

		initProfilingEngine();
	}

	private void initProfilingEngine() {
		showSplashMessage("Initializing profiling engine ...");
		try {
			// The listener receives the arguments of a later launch as one string. A
			// HeadlessException from registration is ignored.
			StartupNotification.registerStartupListener(parameters -> {
				// Quotes become spaces and the result is trimmed to form a file name, while the
				// prefix checks below use the raw string.
				String fileName = parameters.replace('"', ' ').trim();
				// "-connect 8849" starts a legacy-protocol communicator on port 8849; a
				// non-numeric port is ignored.
				if (parameters.startsWith("-connect")) {
					String argValue = parameters.substring("-connect".length()).trim();
					try {
						int portNum = Integer.parseInt(argValue);
						new IdeCommunicator(
								portNum, false,
								new LegacyIDESerializer()).start();
					} catch (NumberFormatException e) {
						// ignore
					}
				} else if (parameters.startsWith("-ide")) {
					String argValue = parameters.substring("-ide".length()).trim();
					String[] params = argValue.split(" ");
					// Needs a port, protocol and minimum protocol, as in "-ide 8849 3 1". Fewer
					// tokens or non-numeric values are ignored.
					if (params.length >= 3) {
						try {
							int portNum = Integer.parseInt(params[0]);
							int proto = Integer.parseInt(params[1]);
							int minProto = Integer.parseInt(params[2]);
							new IdeCommunicator(portNum, false, new IdeConnection(
									DescriptorRegistrar.createRegistration(), proto, minProto))
									.start();
						} catch (NumberFormatException e) {
							// ignore
						}
					}
				} else {
					final File file = new File(fileName);
					// On macOS, before any window exists, the file replaces startupFile. The
					// queued showMainWindow reads that field when it runs, so the file opens
					// there.
					if (Util.isMacOS() && windows.size() == 0) {
						startupFile = file;
					} else {
						// Only names matching the snapshot type open, each in a new non-maximized
						// window.
						if (SnapshotFileType.matchesFileName(fileName)) {
							EventQueue.invokeLater(() -> {
								FrontendContext otherWindow = getInstance().createWindow(false);
								otherWindow.bringToFront();
								otherWindow.openFile(file);
							});
						}
					}
				}
			});
		} catch (HeadlessException e) {
			// ignore
		}
		// The environment is prepared on the event thread while this thread waits.
		SwingUtils.runAndWait(this::initEnvironment);

		showSplashMessage("Opening main window ...");
		// The main window is built on the event thread but not shown until setup and license pass,
		// since ensureSetupAndLicense exits on failure.
		FrontendContext mainWindow =
				new EventThreadSupplier<FrontendContext>(() -> new FrontendContext(true)).get();
		ensureSetupAndLicense();

		if (Util.isMacOS()) {
			MacAppHandlers.installMacHandlers();
		}

		// Showing is queued; startupFile is read when the task runs, not now.
		SwingUtilities.invokeLater(() -> showMainWindow(startupFile, mainWindow));
		try {
			// Failures here are printed and startup continues.
			AgentRepository.initialize(ProfilerPaths.getDistDir());
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs the same environment and license steps on the calling thread, and only registers the
	 * comparison frame without showing it.
	 */
	ComparisonFrame createStartupWindow() {
		initEnvironment();
		ensureSetupAndLicense();
		ComparisonFrame comparisonFrame = new ComparisonFrame();
		addWindow(comparisonFrame);
		return comparisonFrame;
	}

	/**
	 * When runSetupIfNeeded fails, checkLicense is skipped. exit(1) does not return outside test
	 * mode.
	 */
	public void ensureSetupAndLicense() {
		if (!runSetupIfNeeded() || !checkLicense()) {
			exit(1);
		}
	}

	/**
	 * The checking repaint manager is used when zendeno.checkEDT is set, or in a non-installed
	 * interactive run that is neither a test nor a numbered run.
	 */
	private void showMainWindow(File file, FrontendContext mainWindow) {
		if (Boolean.getBoolean("zendeno.checkEDT") || (!ProfilerPaths.isInstalled()
				&& !silent && System.getProperty("zendeno.runNo") == null && !isTestMode())) {
			System.out.println("Using checking repaint manager during development");
			RepaintManager.setCurrentManager(new LayoutLoopRepaintManager(true));
		}

		SwingUtils.preloadAlertFont();

		// With an IDE communicator, the window is shown plain before the communicator starts.
		// Otherwise a startup file opens in a plain window. With no file, the window is shown
		// maximized, which showWindow turns into quickstart or start center.
		if (ideCommunicator != null) {
			showWindow(mainWindow, false);
			ideCommunicator.start();
		} else {
			if (file != null) {
				showWindow(mainWindow, false);
				mainWindow.openFile(file);
			} else {
				showWindow(mainWindow, true);
			}
		}
	}

	/**
	 * Splash write failures are ignored, so the messages are optional.
	 */
	private void showSplashMessage(String message) {
		try {
			SplashScreen.writeMessage(message);
		} catch (SplashScreen.ConnectionException e) {
			// ignore
		}
	}

	/**
	 * checkJava11 runs first and can end the process before any UI is set up. The libraries are
	 * initialized before redirectErrorLog, whose installed check depends on the initialized paths.
	 */
	private void initEnvironment() {
		checkJava11();
		// Test runs with a display use the look-and-feel manager with false; all other runs use
		// the installer.
		if (isTestMode() && !SwingUtils.isHeadless()) {
			LookAndFeelManager.getInstance().install(false);
		} else {
			LookAndFeelInstaller.install();
		}

		initLibraries();
		redirectErrorLog();

		if (!ProfilerPaths.isInstalled() && Util.isMacOS()) {
			MacAppHandlers.initForDevelopment();
		}

		VmOptionsManager.updateHeapOption();

		Dialogs.initialize(true);

		warnIf32BitUi();
	}

	/**
	 * A path failure is reported in a message, but the following calls still run with whatever the
	 * paths provide.
	 */
	private void initLibraries() {
		try {
			ProfilerPaths.initialize();
		} catch (ProfilerPaths.ProfilerPathException e) {
			Dialogs.showMessage(null, e.getTitleKey(), e.getMessage(), 2);
		}
		ConfigManager.setBaseDir(ProfilerPaths.getBaseDir());
		ScriptClassCompiler.setOutputDirectory(ProfilerPaths.getAgentJar());
		ProcessHelper.setToolsDir(ProfilerPaths.getBinDir());
	}

	/**
	 * Only installed, non-silent runs send stderr to a file in the temp directory. The
	 * auto-flushing PrintStream passes each println through the buffer.
	 */
	private void redirectErrorLog() {
		if (ProfilerPaths.isInstalled() && !silent) {
			errorLogFile = new File(System.getProperty("java.io.tmpdir"), ERROR_LOG_NAME);
			System.setErr(new PrintStream(new BufferedOutputStream(
					new LazyFileOutputStream(errorLogFile.getPath())), true));
		}
	}

	/**
	 * Setup is skipped in test mode or when zendeno.dontrunsetup is set. It runs when it has
	 * never run, or when zendeno.runsetup forces it outside silent mode. Silent mode cannot show
	 * the wizard, so it fails with a message instead. In a non-installed tree it only informs and
	 * returns true.
	 */
	private boolean runSetupIfNeeded() {
		GeneralSettings generalSettings = ConfigManager.getInstance().getSettingsStore();
		if (!isTestMode() && !Boolean.getBoolean("zendeno.dontrunsetup")) {
			if (!generalSettings.isSetupHasRun() ||
					!silent && Boolean.getBoolean("zendeno.runsetup")) {
				if (silent) {
					System.err.println("ZendeNo has not been initialized. " +
							"Please run the ZendeNo executable first");
					return false;
				}
				// Holds the wizard's outcome as reported by the launcher callback.
				final boolean[] result = new boolean[1];
				if (!ProfilerPaths.isInstalled()) {
					SwingUtils.runAndWait(() -> Dialogs.showMessage(null,
							"Setup cannot be started in development environment",
							null, 2));
					return true;
				}
				// The properties and a saved configuration are in place before the wizard launches
				// in this same process.
				System.setProperty("zendeno.setupWizardInProcess", "true");
				System.setProperty("zendeno.actualVersion", ConfigManager.getInstance().getVersion());
				ConfigManager.getInstance().saveNow();
				// result[0] becomes true only if exited reports code 0 before the launch call
				// returns; otherwise the method returns false.
				ApplicationLauncher.launchApplicationInProcess("setupWizard", null, new ApplicationLauncher.Callback() {
					@Override
					public void exited(int exitCode) {
						result[0] = exitCode == 0;
					}

					@Override
					public void prepareShutdown() {
					}
				}, Boolean.getBoolean("zendeno.setupDialog") ?
						ApplicationLauncher.WindowMode.DIALOG : ApplicationLauncher.WindowMode.FRAME,
						getSplashWindow());
				return result[0];
			}
		}
		return true;
	}

	/**
	 * Appends without a duplicate check; the same view added twice appears twice.
	 */
	public void addWindow(ActiveViewHolder activeViewHolder) {
		windows.add(activeViewHolder);
	}

	/**
	 * The window is registered even in silent mode, so lookups see it although it is never shown.
	 * Otherwise showing is queued on the event thread.
	 */
	private void showWindow(final ActiveViewHolder view, boolean maximized) {
		addWindow(view);
		if (silent) {
			return;
		}
		SwingUtils.runLater(() -> {
			// Maximized windows show quickstart when that feature is enabled outside test mode,
			// and the start center otherwise. Non-maximized windows are shown plain.
			if (maximized) {
				if (ConfigManager.getInstance().getSettingsStore().getFeatureSetting(Feature.QUICKSTART).isEnabled()) {
					if (!isTestMode()) {
						view.showWithQuickstart();
						return;
					}
				}
				view.showWithStartCenter();
			} else {
				view.showPlain();
			}
		});
	}

	/**
	 * Releases the license, behind a wait dialog when connected to the license server. In test
	 * mode it returns without exiting, so callers continue.
	 */
	void exit(final int exitCode) {
		if (LicenseClient.isConnected()) {
			WaitDialogs.runWaitingQuietly(() -> {
				LicenseClient.releaseLicense();
				return null;
			}, LicenseMessages.getMessage("contacting.license.server.label"), BaseFrame.getActiveWindow());
		} else {
			LicenseClient.releaseLicense();
		}
		if (!isTestMode()) {
			ConfigManager.shutdownExecutor();
			System.exit(exitCode);
		}
	}

	/**
	 * A null class info does nothing. Node kinds with no class get a message. A cumulation class
	 * resolves the probe class from the method descriptor's class id and shows the whole class
	 * with no method. Any other kind shows the class with the method's name and signature.
	 */
	private void showEntryCode(ActiveViewHolder view, ClassInfo classInfo, MethodDescriptor2 methodDescriptor,
								 ClassDescProvider classDescProvider, boolean bytecode, SessionConfig2 config) {
		if (classInfo == null) {
			return;
		}

		NodeKind nodeKind = classInfo.getTraceMode();
		if (NodeKind.isWithoutClass(nodeKind)) {
			Dialogs.showMessage(view.getFrame(), Messages2.getString("no.class.for.entry.alert"), null, 1);
		} else if (nodeKind == NodeKind.CUMULATION_CLASS) {
			ClassInfo probeClassDesc = classDescProvider.getProbeClassDesc(methodDescriptor.getClassId());
			if (probeClassDesc == null) {
				Dialogs.showMessage(view.getFrame(), Messages2.getString("no.class.for.entry.alert"), null, 1);
				return;
			}
			showClassCode(view, probeClassDesc.getClassName(), probeClassDesc.getClassIndex(),
					probeClassDesc.isTracked(), null, null, bytecode, config);
		} else {
			String methodName;
			String methodSignature;
			if (methodDescriptor == null) {
				methodName = null;
				methodSignature = null;
			} else {
				methodName = methodDescriptor.getMethodName();
				methodSignature = methodDescriptor.getMethodSignature();
			}
			showClassCode(view, classInfo.getClassName(), classInfo.getClassIndex(),
					classInfo.isTracked(), methodName, methodSignature, bytecode, config);
		}
	}

	/**
	 * Splits the class name into package and simple name. The "[ ]" array marker is stripped, so
	 * "int[ ]" becomes "int" and is rejected as a primitive.
	 */
	private void showClassCode(ActiveViewHolder view, String className, int classId,
								 boolean isTracked, String methodName, String methodSig, boolean bytecode,
								 SessionConfig2 config) {
		String packageName = ClassFinder.getPackageName(className);
		String baseClassName = ClassFinder.getSimpleName(className).replace("[ ]", "");
		if (ReservedWords.isPrimitiveName(baseClassName)) {
			Dialogs.showMessage(view.getFrame(), Messages2.getString("primitive.class.selected.alert"),
					bytecode ? Messages2.getString("no.bytecode.for.primitive.classes.message") :
							Messages2.getString("no.source.code.for.primitive.classes.message"), 2);
			return;
		}

		String[] paramTypes = null;
		if (methodSig != null) {
			// The signature is made verbose, "[ ]" is rewritten to "[]", and the text is split on
			// commas and trimmed: "int, String[ ]" yields "int" and "String[]". These types are
			// used only by the IDE path.
			String sigLong = SignatureParser.getVerbose(methodSig);
			sigLong = sigLong.replaceAll(Pattern.quote("[ ]"), "[]");
			LinkedList<String> types = new LinkedList<>();
			StringTokenizer tk = new StringTokenizer(sigLong, ",");
			while (tk.hasMoreTokens()) {
				types.add(tk.nextToken().trim());
			}
			paramTypes = types.toArray(new String[0]);
		}
		IdeCommunicator ideCommunicator = null;
		AbstractProfilingCommand command = null;
		if (view instanceof FrontendContext) {
			FrontendContext frontendContext = (FrontendContext) view;
			ideCommunicator = frontendContext.getIdeCommunicator();
			command = frontendContext.getProfilingCommand();
		}
		// The local viewer is used when there is no communicator, or when the IDE cannot show the
		// requested kind. Source needs canShowSource and bytecode needs canShowBytecode. For
		// example, bytecode with canShowBytecode false makes both clauses true, so the code is
		// shown locally.
		if (ideCommunicator == null || (!ideCommunicator.canShowSource() || bytecode)
				&& (!ideCommunicator.canShowBytecode() || !bytecode)) {
			view.showCode(packageName, baseClassName, methodName, methodSig,
					bytecode, config);
		} else {
			ideCommunicator.showInIde(packageName, baseClassName, classId,
					isTracked, methodName, paramTypes, methodSig, command, bytecode);
		}
	}

	/**
	 * On Java 11 or later with a 32-bit JVM, this shows a message and calls System.exit(1) even in
	 * test mode.
	 */
	private static void checkJava11() {
		if (JvmInfo.majorVersion >= 11) {
			if (JvmInfo.is32Bit) {
				Dialogs.showMessage(null, Messages2.getString("32.bit.java.11.not.supported.alert"),
						Messages2.getText("32.bit.java.11.not.supported.alert",
								"Since Java 11, 32-bit Java is no longer developed and new bugs prevent the ZendeNo UI " +
										"from functioning correctly.\n\n" +
										"Please run ZendeNo with a 64-bit JVM.\n\nYou can set the environment variable " +
										"INSTALL4J_JAVA_HOME_OVERRIDE to specify a JRE."),
						0);
				System.exit(1);
			}
		}
	}

	/**
	 * Warns only on platforms other than Windows and macOS; the UI_32BIT_WARNING feature lets the
	 * user suppress it.
	 */
	private static void warnIf32BitUi() {
		if (JvmInfo.is32Bit && !Util.isWindows() && !Util.isMacOS()) {
			Dialogs.showSuppressibleMessage(null,
					Messages2.getString("64.bit.java.recommended"),
					Messages2.getText("64.bit.java.recommended",
							"The ZendeNo UI was started with a 32-bit JVM which is not recommended\n\n" +
									"Please run ZendeNo with a 64-bit JVM.\n\nYou can set the environment variable " +
									"INSTALL4J_JAVA_HOME_OVERRIDE to specify a JRE.\n\n" +
									"This only applies to the UI, 32-bit JVMs can still be profiled without restrictions."),
					2, Feature.UI_32BIT_WARNING);
		}
	}

	/**
	 * Does nothing if an instance exists. Otherwise it creates one and initializes only the
	 * libraries, without an environment or windows.
	 */
	public static void startInteractive() {
		if (instance != null) {
			return;
		}

		instance = new FrontendApplication();
		instance.initLibraries();
	}

	/**
	 * Makes a silent instance with autosave off, runs the Java check and library setup, and
	 * initializes dialogs, all without windows.
	 */
	public static void startSilently() {
		if (instance != null) {
			return;
		}
		instance = new FrontendApplication();
		instance.silent = true;
		ConfigManager.setAutoSave(false);
		checkJava11();
		instance.initLibraries();

		Dialogs.initialize(true);
		warnIf32BitUi();
	}

	/**
	 * Like startInteractive, but initializes dialogs with false and skips both Java version
	 * checks.
	 */
	public static void startEmbedded() {
		if (instance != null) {
			return;
		}
		instance = new FrontendApplication();
		instance.initLibraries();

		Dialogs.initialize(false);
	}

	/**
	 * Accepts exactly "-connect <port>", "-ide <port> <protocol> <minProtocol>" with at least four
	 * arguments, or a single snapshot file. Any other single argument is ignored. Unlike the start
	 * methods, it assigns instance without checking for an existing one.
	 */
	public static void main(String[] args) {
		if (Boolean.getBoolean("zendeno.profileStartup")) {
			StartupRecorder.start();
		}
		// The snapshot handler is installed whether or not startup profiling was turned on.
		StartupRecorder.setSnapshotHandler(file -> onJfrSnapshotSaved(file));
		InstallerUtil.setStartupVmParameters();

		boolean debugArgs = Boolean.getBoolean("zendeno.debugArgs");
		if (debugArgs) {
			System.err.println("Arguments: " + Arrays.asList(args));
		}
		File file = null;
		if (args.length == 2 && args[0].equals("-connect")) {
			int portNum = parsePort(args, debugArgs);
			instance = new FrontendApplication(
					new IdeCommunicator(portNum, true, new LegacyIDESerializer()));
		} else if (args.length >= 4 && args[0].equals("-ide")) {
			int portNum = parsePort(args, debugArgs);
			int proto = -1;
			int minProto = -1;
			try {
				proto = Integer.parseInt(args[2]);
				minProto = Integer.parseInt(args[3]);
			} catch (NumberFormatException e) {
				System.err.println("must specify protocol and minimum protocol version after port");
				System.exit(1);
			}
			instance = new FrontendApplication(
					new IdeCommunicator(portNum, true, new IdeConnection(DescriptorRegistrar.createRegistration(), proto, minProto)));
		} else {
			instance = new FrontendApplication();
			if (args.length == 1) {
				if (SnapshotFileType.matchesFileName(args[0])) {
					file = new File(args[0]);
				}
			}
		}

		// Out-of-memory errors go to the alert; everything else is printed to stderr, which may
		// already be redirected to the error log.
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			if (error instanceof OutOfMemoryError) {
				OutOfMemoryAlert.handle();
			} else {
				error.printStackTrace();
			}
		});

		// Sets the field directly instead of calling setStartupParams, so startupMode and
		// sessionFile keep their defaults.
		instance.startupFile = file;
		instance.initProfilingEngine();
	}

	/**
	 * Asks whether to open the saved recording, and if so opens it in a new non-maximized window.
	 */
	private static void onJfrSnapshotSaved(File file) {
		if (Dialogs.askChoice(BaseFrame.getActiveWindow(), Messages2.getString("jfr.snapshot.saved.alert"),
				Messages2.getFormatted("jfr.snapshot.saved.message", file), ConfirmChoice.YES, ConfirmChoice.NO, 3).isAffirmative()) {
			getInstance().createWindow(false).openFile(file);
		}
	}

	/**
	 * Reads args[1]. A non-numeric value, or one outside 1 to 65534, prints a message and exits
	 * with 1. "-connect 8849" returns 8849, while "0" exits.
	 */
	private static int parsePort(String[] args, boolean debugArgs) {
		int portNum = -1;
		try {
			portNum = Integer.parseInt(args[1]);
		} catch (NumberFormatException e) {
			System.err.println("argument after " + args[0] + " must be numeric");
			System.exit(1);
		}
		if (portNum <= 0 || portNum >= 65535) {
			System.err.println("invalid port after " + args[0]);
			System.exit(1);
		}
		if (debugArgs) {
			System.err.println("Parsed integration port is " + portNum);
		}
		return portNum;
	}

}
