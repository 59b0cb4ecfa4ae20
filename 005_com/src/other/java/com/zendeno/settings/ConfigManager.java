/*
 * Loads, migrates and saves the application's XML configuration through a lazily created
 * singleton. getInstance reads the user's config file, or on first start imports an older data
 * directory or the bundled template. load parses the file through parseAll into the key spec,
 * general, view and misc settings, the default session, the session lists and the mementos.
 * buildDocument turns that state back into XML, either as the full config or as a partial one with
 * only the given sessions, and the save methods write it out. Session ids come from a counter
 * restored from the nextId element and raised past every numeric key seen.
 */
package com.zendeno.settings;

import com.zendeno.backend.MessageBundle;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.filedialog.Keyed;
import com.welneria.framework.listener.ApplicationInfo;
import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.listener.XmlSettings;
import com.welneria.framework.Alerts.MessageType;
import com.welneria.framework.Dialogs;
import com.welneria.ssh.config.RemoteType;
import com.install4j.api.launcher.Variables;
import com.zendeno.agent.probe.ProbeState;
import com.zendeno.core.base.AgentCapabilities;
import com.zendeno.core.calltree.request.LoadInfo;
import com.zendeno.settings3.GeneralSettings;
import com.zendeno.settings3.ProfileFilter;
import com.zendeno.settings4.SettingsModel;
import com.zendeno.settings2.SessionType;
import com.zendeno.ssh.SshMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * This singleton class represents a config file. The config file can be the default config or a
 * dynamically created config.
 */
public class ConfigManager extends XmlSettings {
    public static final String TEST_PROPERTY = "zendeno.test";

    /**
     * One worker thread, so saveAsync jobs run one at a time in the order they were submitted.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);

    /**
     * Starting value of the memento id counter: allocateId(true) hands out "10000000", "10000001"
     * and so on, while session ids count up from 0.
     */
    public static final int ID_LIMIT = 10000000;

    public static final String CONFIG_FILE_PROPERTY = "zendeno.configFile";
    public static final String DEFAULT_CONFIG_FILE_NAME = "zendeno_config.xml";
    /**
     * Folder under user.home that holds the current config; findDefaultConfigFile scans the older
     * numbered folders.
     */
    public static final String DATA_DIR_NAME = ".zendeno14";

    private static final String TEMPLATE_FILE_NAME = "config_template.xml";
    private static final String CONFIG_ELEMENT = "config";
    private static final String NEXT_ID_ELEMENT = "nextId";
    private static final String DEFAULT_SESSION_ELEMENT = "defaultSession";
    private static final String MEMENTOS_ELEMENT = "mementos";
    private static final String MEMENTO_ELEMENT = "memento";
    private static final String REMOTE_ATTACH_MEMENTO_ELEMENT = "remoteAttachMemento";
    private static final String KUBERNETES_MEMENTO_ELEMENT = "kubernetesMemento";
    private static final String ID_ATTRIBUTE = "id";
    private static final String VERSION_ATTRIBUTE = "version";

    public static final String VERSION = System.getProperty("zendeno.version", getCompilerVariable("sys.version", "@VERSION@"));

    /**
     * When false, saveAsync does nothing; saveNow and the explicit save methods still write.
     */
    private static boolean autoSave = true;
    private static ApplicationInfo application;

    /**
     * Next id handed out by allocateId(false), restored from the nextId element and raised by
     * notifyIdProviders above every numeric key already in use.
     */
    private int sessionIdCounter = 0;
    private int mementoIdCounter = ID_LIMIT;

    private static File baseDir;

    private File userDir;

    private File configDir;
    private File configFile;
    /**
     * Bundled config_template.xml, used for first-time setup and by mergeDefaults; stays null for
     * instances made with the directory constructor.
     */
    private File templateFile;

    private ZendeNoKeySpec probeSettings;

    /**
     * Version attribute of the loaded file. It is "1.0" when the attribute is absent and VERSION
     * when the template was loaded; migrateIfNeeded and backupOldVersion compare it with VERSION.
     */
    private String fileVersion;

    private SessionConfig2 defaultSession;
    /**
     * The remote-attach and Kubernetes settings are kept as mementos, reset to the
     * newRemoteSession baseline on each read and saved only when they differ from it.
     */
    private SessionConfig2 remoteAttachSession;
    private SessionConfig2 kubernetesSession;

    /**
     * Holds local sessions only; remote sessions read from the file go to remoteSessions, and both
     * lists are written back under one element.
     */
    private List<SessionConfig2> sessions;
    private List<ExternalMemento> mementos;

    private GeneralSettings settingsStore;
    private ViewSettings viewSettings;
    private SettingsModel miscSettings;

    /**
     * Every session kept by readSessions, local and remote, in file order.
     */
    private List<SessionConfig2> allSessions;
    private List<SessionConfig2> remoteSessions;

    /**
     * Set only by the directory constructor; it makes migrateIfNeeded skip migration.
     */
    private boolean freshlyCreated;

    private static ConfigManager instance;

    /**
     * Created on the first call with the "zendeno" name and VERSION.
     */
    public static ApplicationInfo getApplication() {
        if (application == null) {
            application = new ApplicationInfo("zendeno", VERSION, true);
        }
        return application;
    }

    public static void setAutoSave(boolean value) {
        autoSave = value;
    }

    public static String getCompilerVariable(String variableName, String defaultValue) {
        try {
            return Variables.getCompilerVariable(variableName);
        } catch (IOException e) {
            return defaultValue;
        }
    }

    public static void setBaseDir(File baseDir) {
        ConfigManager.baseDir = baseDir;
    }

    /**
     * Synchronized so that concurrent first callers build only one instance through initInstance.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    /**
     * Drops the singleton so that the next getInstance reads the config again.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Replaces the singleton with one rooted at the given directory and reads its
     * zendeno_config.xml. No template or user directory is set up, and migration is skipped
     * because freshlyCreated is true.
     */
    public static synchronized ConfigManager loadFrom(File file) {
        instance = new ConfigManager(file);
        instance.load(false, null);
        return instance;
    }

    /**
     * Reads the given file into a separate instance and leaves the singleton alone. Because the
     * file is passed as oldConfigFile, a parse error throws RuntimeException instead of showing
     * the corrupted-file dialog.
     */
    public static ConfigManager createFrom(File file) {
        ConfigManager configManager = new ConfigManager();
        configManager.load(false, file);
        return configManager;
    }

    public static synchronized SessionConfig2 parseSession(LoadInfo loadInfo, int modifyId, AgentCapabilities agentCapabilities) {
        // A null loadInfo or empty XML yields null; past this check, loadInfo is known to be
        // non-null.
        String xml = loadInfo == null ? null : loadInfo.getXml();
        if (xml == null || xml.isEmpty()) {
            return null;
        }
        ConfigManager configManager = new ConfigManager();
        Document document;
        try {
            SAXBuilder builder = new SAXBuilder();
            // Turns off external general and parameter entities, so entity references in the
            // string are not resolved from outside resources.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = builder.build(new StringReader(xml));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Element rootElement = document.getRootElement();
        // fileVersion is never set on this throwaway instance, so migrateIfNeeded returns at once
        // and only the given XML is parsed.
        configManager.parseAll(rootElement, false);
        SessionConfig2 sessionConfig;
        // A document with exactly one session is used as is. Otherwise the session is picked by
        // loadInfo's session id among local sessions, and null is returned when none matches.
        if (configManager.getSessions().size() == 1) {
            sessionConfig = configManager.getSessions().get(0);
        } else {
            sessionConfig = configManager.normalizePath(String.valueOf(loadInfo.getSessionId()));
        }
        if (sessionConfig != null) {
            sessionConfig.applyLoadInfo(loadInfo.getOptions(), modifyId, agentCapabilities);
        }
        return sessionConfig;
    }

    /**
     * Replaces the singleton with the older file's settings. initSettings true stamps them with
     * the current VERSION and skips migrateIfNeeded, so mergeDefaults is called here directly.
     */
    public static void importFrom(File oldConfigFile) {
        instance = new ConfigManager();
        instance.load(true, oldConfigFile);
        instance.mergeDefaults();
    }

    /**
     * Looks for older data directories from newest to oldest. Versions up to 10 used config.xml
     * and later ones use zendeno_config.xml. The first file found wins, and null means none
     * exists.
     */
    private static File findDefaultConfigFile() {
        // Counts down, so for example .zendeno13 is tried before .zendeno12.
        for (int version=13; version >= 5; version--) {
            String configFileName = version <= 10 ? "config.xml" : "zendeno_config.xml";
            File configFile = new File(new File(System.getProperty("user.home"), ".zendeno" + version), configFileName);
            if (configFile.isFile()) {
                return configFile;
            }
        }
        return null;
    }

    /**
     * First start without a config file imports the newest older config; the template is loaded
     * only if none exists or the import throws. An existing config file is read directly and
     * backed up when its major version differs.
     */
    private static void initInstance() {
        instance = new ConfigManager();
        boolean initSettings = !instance.getConfigFile().exists();
        if (initSettings) {
            File oldConfigFile = findDefaultConfigFile();
            if (oldConfigFile != null) {
                try {
                    importFrom(oldConfigFile);
                    return;
                } catch (Exception ignored) {
                } finally {
                    // Also runs after a successful import, resetting the imported key spec state
                    // and marking setup as not yet run.
                    instance.getProbeSettings().resetState();
                    instance.getSettingsStore().setSetupHasRun(false);
                }
            }
        }
        // initSettings true reads the template; false reads the user's config file.
        instance.load(initSettings, null);
        if (!initSettings) {
            instance.backupOldVersion();
        }
    }

    /**
     * Returns the session child under sessions whose id attribute equals sessionId. Returns null
     * when the root, the sessions element or a match is missing.
     */
    public static Element findSessionElement(Element rootElement, String sessionId) {
        if (rootElement == null) {
            return null;
        }
        Element sessionsElement = rootElement.getChild("sessions");
        if (sessionsElement == null) {
            return null;
        }
        for (Element sessionElement : sessionsElement.getChildren("session")) {
            String sessionIdStr = sessionElement.getAttributeValue("id");
            if (sessionIdStr != null && sessionIdStr.equals(sessionId)) {
                return sessionElement;
            }
        }
        return null;
    }

    /**
     * Relies on setBaseDir having been called; initDirectories throws when no config directory is
     * found.
     */
    private ConfigManager() {
        initDirectories();
        initFields();
    }

    private ConfigManager(File userDir) {
        this.configDir = userDir;

        freshlyCreated = true;
        configFile = new File(userDir, DEFAULT_CONFIG_FILE_NAME);

        initFields();
    }

    /**
     * Creates empty collections and default settings objects for load and parseAll to fill; a
     * missing config file leaves them as created.
     */
    private void initFields() {
        sessions = new ArrayList<>();
        mementos = new ArrayList<>();

        settingsStore = new GeneralSettings();
        viewSettings = new ViewSettings();
        miscSettings = new SettingsModel();

        probeSettings = new ZendeNoKeySpec();

        allSessions = new LinkedList<>();
        remoteSessions = new LinkedList<>();
    }

    public File getConfigDir() {
        return configDir;
    }

    public File getUserDir() {
        return userDir;
    }

    public File getConfigFile() {
        return configFile;
    }

    public String nextSessionId() {
        return allocateId(false);
    }
    /**
     * Synchronized so that two callers never get the same number. The post-increment returns the
     * current value: counter 5 yields "5" and leaves 6.
     */
    public synchronized String allocateId(boolean mementoId) {
        int id = mementoId ? mementoIdCounter++ : sessionIdCounter++;
        return String.valueOf(id);
    }

    /**
     * Returns the id that the next nextSessionId call would return, without consuming it.
     */
    public synchronized String currentId() {
        return String.valueOf(sessionIdCounter);
    }

    public SessionConfig2 getDefaultSession() {
        return defaultSession;
    }

    /**
     * Replaces the default session with freshly initialized settings and queues a background save.
     */
    public void resetDefaultSession() {
        defaultSession = newSession();
        initSession(defaultSession);
        saveAsync();
    }

    public SessionConfig2 getRemoteAttachSession() {
        return remoteAttachSession;
    }

    public SessionConfig2 getKubernetesSession() {
        return kubernetesSession;
    }

    /**
     * Looks up a local session by key; remote sessions are not searched, and null means no match.
     */
    public SessionConfig2 normalizePath(String id) {
        for (SessionConfig2 sessionConfig : sessions) {
            if (sessionConfig.getKey().equals(id)) {
                return sessionConfig;
            }
        }
        return null;
    }

    public List<SessionConfig2> getSessions() {
        return sessions;
    }

    public void setSessions(List<SessionConfig2> sessions) {
        this.sessions = sessions;
    }

    public ZendeNoKeySpec getProbeSettings() {
        return probeSettings;
    }

    public GeneralSettings getSettingsStore() {
        return settingsStore;
    }

    public ViewSettings getViewSettings() {
        return viewSettings;
    }

    public SettingsModel getMiscSettings() {
        return miscSettings;
    }

    public String getVersion() {
        return fileVersion;
    }

    /**
     * Snapshots every settings category of the session into a new memento under externalKey,
     * replacing any memento with the same key. A null session does nothing, and nothing is saved
     * here.
     */
    public void addMemento(SessionConfig2 sessionConfig, String externalKey) {
        if (sessionConfig == null) {
            return;
        }
        ExternalMemento memento = new ExternalMemento();
        memento.setExternalKey(externalKey);
        sessionConfig.applyMemento(memento, SettingsCategory.allCategories);
        putMemento(memento, externalKey);
    }

    /**
     * Copies the stored memento for externalKey onto the session, marks the session as non-default
     * and refreshes it. Returns false when no memento has that key.
     */
    public boolean attachMemento(SessionConfig2 sessionConfig, String externalKey) {
        ExternalMemento externalMemento = findMemento(externalKey);
        if (externalMemento != null) {
            externalMemento.applyTo(sessionConfig, SettingsCategory.allCategories);
            sessionConfig.setDefaultSession(false);
            sessionConfig.refresh();
            return true;
        }
        return false;
    }

    /**
     * Serializes a single session as a partial config in raw, unindented format. ProbeState stays
     * active during serialization and is reset in finally, even on failure. Returns null if
     * writing to the StringWriter fails.
     */
    public String toXml(SessionConfig2 sessionConfig) {
        ProbeState.setActive(true);
        try {
            // Builds the document through runExpanded with a one-session list, so only the version
            // attribute and that session are written.
            Document document = runExpanded((Callable<Document>) () -> buildDocument(Collections.singletonList(sessionConfig)));
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
            StringWriter sw = new StringWriter();
            try {
                xmlOutputter.output(document, sw);
                return sw.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } finally {
            ProbeState.setActive(false);
        }
    }

    public void saveSession(SessionConfig2 session, File file) {
        writeDocument(Collections.singletonList(session), file);
    }

    public void saveSessions(List<SessionConfig2> sessions, File file) {
        writeDocument(sessions, file);
    }

    public void saveTo(File file) {
        writeDocument(null, file);
    }

    /**
     * Queues saveNow on the single worker thread and returns at once; does nothing when autoSave
     * is off.
     */
    public void saveAsync() {
        if (autoSave) {
            executor.execute(this::saveNow);
        }
    }

    /**
     * Synchronized on this instance, the same lock allocateId uses, so the nextId value written
     * cannot change during the write.
     */
    public synchronized void saveNow() {
        writeDocument(null, configFile);
    }


    /**
     * @param sessions If set, writes a partial config with the specified sessions instead of
     * the defaults.
     */
    private void writeDocument(List<SessionConfig2> sessions, File file) {
        Document config = buildDocument(sessions);
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        try (FileOutputStream stream = new FileOutputStream(file)) {
            xmlOutputter.output(config, stream);
        } catch (IOException e) {
            // For a partial write the IOException is rethrown as RuntimeException; for the full
            // config it is dropped, and saveNow or saveTo return normally.
            if (sessions != null) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * A full config (sessions null) is written in this order: version attribute, key spec,
     * general, view and misc settings, sessions, default session, mementos, then nextId through
     * unwrapRoot. A partial config holds only the version and the given sessions.
     */
    private Document buildDocument(List<SessionConfig2> sessions) {
        Element root = new Element(CONFIG_ELEMENT);
        writeAttribute(root, VERSION_ATTRIBUTE, VERSION);
        Document config = new Document(root);
        if (sessions == null) {
            probeSettings.writeSettings(root);
            settingsStore.writeSettings(root);
            viewSettings.writeSettings(root);
            miscSettings.writeSettings(root);
        }
        writeSessions(root, sessions);
        if (sessions == null) {
            writeDefaultSession(root);
            writeMementos(root);
            unwrapRoot(root);
        }
        return config;
    }

    /**
     * Looks for the config directory relative to baseDir, first ../config and then
     * ../../dist/config, and throws if neither exists. The user directory ~/.zendeno14 is created
     * when missing, and falls back to the config directory when mkdir fails.
     */
    private void initDirectories() {
        configDir = null;

        try {
            // getCanonicalFile resolves the ".." parts; an IOException leaves configDir null for
            // the fallback check below.
            configDir = new File(baseDir, "../config/").getCanonicalFile();
        } catch (IOException ignored) {

        }
        if (configDir == null || ! configDir.exists()) {
            try {
                configDir = new File(baseDir, "../../dist/config/").getCanonicalFile();
            } catch (IOException ignored) {
            }

            if (configDir == null || ! configDir.exists()) {
                throw new RuntimeException("Config directory " + configDir + " not found");
            }
        }

        userDir = new File(System.getProperty("user.home"), DATA_DIR_NAME);
        if (! userDir.exists()) {
            if (! userDir.mkdir()) {
                userDir = configDir;
            }
        }
        // The zendeno.configFile system property overrides where the config file is stored.
        String configFileName = System.getProperty(CONFIG_FILE_PROPERTY);
        if (configFileName != null) {
            configFile = new File(configFileName);
        } else {
            configFile = new File(userDir, DEFAULT_CONFIG_FILE_NAME);
        }
        templateFile = new File(configDir, TEMPLATE_FILE_NAME);
    }

    /**
     * Stores the session id counter as nextId so the next load continues numbering where this run
     * stopped.
     */
    private void unwrapRoot(Element rootElement) {
        Element nextIdElement = new Element(NEXT_ID_ELEMENT);
        writeInt(nextIdElement, ID_ATTRIBUTE, sessionIdCounter);
        rootElement.addContent(nextIdElement);
    }

    /**
     * Compares against a newly initialized default and writes the defaultSession element only when
     * something differs or isExpandedMode() is true, which keeps untouched defaults out of the
     * file.
     */
    private void writeDefaultSession(Element rootElement) {
        SessionConfig2 newDefault = newSession();
        initSession(newDefault);
        if (!newDefault.findChanges(defaultSession).isEmpty() || isExpandedMode()) {
            Element defaultSessionElement = new Element(DEFAULT_SESSION_ELEMENT);
            defaultSession.writeSettings(defaultSessionElement);
            rootElement.addContent(defaultSessionElement);
        }
    }

    /**
     * Without an explicit list, writes local sessions and then remote ones under one sessions
     * element, which readSessions splits again by isRemoteSession.
     */
    private void writeSessions(Element rootElement, List<SessionConfig2> allSessions) {
        Element sessionsElement = new Element("sessions");
        if (allSessions == null) {
            writeSessionList(sessionsElement, sessions);
            writeSessionList(sessionsElement, remoteSessions);
        } else {
            writeSessionList(sessionsElement, allSessions);
        }
        rootElement.addContent(sessionsElement);
    }

    /**
     * Skips null entries instead of writing them as empty elements.
     */
    private void writeSessionList(Element sessionsElement, List<? extends SessionConfig> sessions) {
        for (SessionConfig sessionConfig : sessions) {
            if (sessionConfig == null) {
                continue;
            }
            Element sessionElement = new Element("session");
            sessionConfig.writeSettings(sessionElement);
            sessionsElement.addContent(sessionElement);
        }
    }

    /**
     * Writes every external memento, then the remote-attach and Kubernetes settings if they differ
     * from a fresh remote baseline. The mementos element is omitted when empty, unless
     * isExpandedMode() is true.
     */
    private void writeMementos(Element rootElement) {
        Element mementosElement = new Element(MEMENTOS_ELEMENT);
        for (ExternalMemento memento : mementos) {
            Element mementoElement = new Element(MEMENTO_ELEMENT);
            memento.writeSettings(mementoElement);
            mementosElement.addContent(mementoElement);
        }
        SessionConfig2 newSessionConfig = newRemoteSession();
        writeMemento(remoteAttachSession, REMOTE_ATTACH_MEMENTO_ELEMENT, mementosElement, newSessionConfig);
        writeMemento(kubernetesSession, KUBERNETES_MEMENTO_ELEMENT, mementosElement, newSessionConfig);

        if (!mementosElement.getChildren().isEmpty() || isExpandedMode()) {
            rootElement.addContent(mementosElement);
        }
    }

    private void writeMemento(SessionConfig2 memento, String name, Element mementosElement, SessionConfig2 comparison) {
        // Counts as changed when findChanges reports differences or the HTTP settings are not
        // equal to the baseline's.
        if (!memento.findChanges(comparison).isEmpty() || !memento.getHttpSettings().equals(comparison.getHttpSettings())) {
            Element sessionElement = new Element(name);
            memento.writeSettings(sessionElement);
            mementosElement.addContent(sessionElement);
        }
    }

    /**
     * Picks the file by priority: an explicit older file, then the template when initSettings is
     * true, otherwise the user's config file. A missing file returns quietly and leaves the
     * initial fields unread.
     */
    private void load(boolean initSettings, File oldConfigFile) {
        File configFileToLoad;
        if (oldConfigFile != null) {
            configFileToLoad = oldConfigFile;
        } else if (initSettings) {
            configFileToLoad = templateFile;
        } else {
            configFileToLoad = configFile;
        }
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(configFileToLoad);
        } catch (FileNotFoundException e) {
            return;
        }
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        Document document;
        try {
            SAXBuilder builder = new SAXBuilder();
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            document = builder.build(bufferedInputStream);
            inputStream.close();
        } catch (Exception e) {
            // A broken user config file is reported, copied to a free backup name and deleted, and
            // the process exits so the next start creates a new file. A broken imported file
            // throws to the caller, and a broken template is only logged.
            if (configFileToLoad == configFile) {
                e.printStackTrace();
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
                Dialogs.getInstance().show(MessageBundle.getMessage("config.file.corrupted.alert"),
                        MessageBundle.buildText("config.file.corrupted.message",
                                "The config file {0,comment:file path}\n" +
                                "is corrupted. It will be backed up in the same directory\n" +
                                "and a new config file will be created after you restart.").format(configFile.getPath()),
                        MessageType.ERROR);
                try {
                    FileUtils.copy(configFile, backupName(configFile));
                    configFile.delete();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                System.exit(-1);
            } else {
                if (oldConfigFile != null) {
                    throw new RuntimeException(e);
                }
                e.printStackTrace();
            }
            return;
        }
        Element rootElement = document.getRootElement();
        // Template content counts as the current version. A file without a version attribute is
        // treated as "1.0" and so differs from VERSION.
        if (initSettings) {
            fileVersion = VERSION;
        } else {
            fileVersion = rootElement.getAttributeValue(VERSION_ATTRIBUTE);
            if (fileVersion == null) {
                fileVersion = "1.0";
            }
        }
        // Read before parseAll so that notifyIdProviders can only raise the stored counter. A
        // nextId element without a numeric id attribute makes parseInt throw.
        readNextId(rootElement);
        parseAll(rootElement, initSettings);
    }

    /**
     * Finds the first unused name next to the file, for example zendeno_config.xml.backup, then
     * zendeno_config.xml.backup.1, .backup.2 and so on.
     */
    private File backupName(File configFile) {
        File dir = configFile.getParentFile();
        int i = 0;
        File file;
        do {
            file = new File(dir, configFile.getName() + ".backup" + (i > 0 ? "." + i : ""));
            i++;
        } while (file.exists());
        return file;
    }

    /**
     * Order matters: sessions must be read before migrateIfNeeded, which may swap them for
     * template sessions. notifyIdProviders runs last so that the counter covers the sessions that
     * remain.
     */
    private void parseAll(Element rootElement, boolean initSettings) {
        probeSettings.readSettings(rootElement);
        settingsStore.readSettings(rootElement);
        viewSettings.readSettings(rootElement);
        miscSettings.readSettings(rootElement);
        readDefaultSession(rootElement);
        readSessions(rootElement);
        readMementos(rootElement);
        if (!initSettings) {
            migrateIfNeeded();
        }
        notifyIdProviders();
    }

    private void notifyIdProviders() {
        // Raises sessionIdCounter above every numeric key and ignores non-numeric keys. For
        // example, counter 5 with keys "3", "7" and "abc" becomes 8. The same callback is
        // registered with the general settings, so their id providers are counted as well.
        IdProviderCallback updateCallback = idProviders -> {
            for (Keyed idProvider : idProviders) {
                try {
                    int id = Integer.parseInt(idProvider.getKey());
                    sessionIdCounter = Math.max(sessionIdCounter, id + 1);
                } catch (NumberFormatException ignored) {

                }
            }
        };
        settingsStore.registerIdProviders(updateCallback);
        updateCallback.idProviders(sessions);
    }

    private void readNextId(Element rootElement) {
        Element nextIdElement = rootElement.getChild(NEXT_ID_ELEMENT);
        if (nextIdElement == null) {
            return;
        }
        sessionIdCounter = Integer.parseInt(nextIdElement.getAttributeValue(ID_ATTRIBUTE));
    }

    /**
     * Reads the stored default session, or builds the standard defaults with initSession when the
     * element is absent.
     */
    private void readDefaultSession(Element rootElement) {
        Element defaultSessionElement = rootElement.getChild(DEFAULT_SESSION_ELEMENT);
        defaultSession = newSession();
        if (defaultSessionElement != null) {
            defaultSession.readSettings(defaultSessionElement);
        } else {
            initSession(defaultSession);
        }
    }

    private SessionConfig2 newSession() {
        SessionConfig2 sessionConfig = new SessionConfig2();
        sessionConfig.setFreshlyCreated(true);
        return sessionConfig;
    }

    /**
     * Resets filters and ids, flags the session as the default one and applies the remaining
     * defaults through reset(); writeDefaultSession builds its comparison baseline the same way.
     */
    private void initSession(SessionConfig2 sessionConfig) {
        sessionConfig.resetFilters();
        sessionConfig.resetIds();
        sessionConfig.setDefaultSession(true);
        sessionConfig.reset();
    }

    private void readSessions(Element rootElement) {
        allSessions.clear();
        Element sessionsElement = rootElement.getChild("sessions");
        if (sessionsElement == null) {
            return;
        }
        for (Element sessionElement : sessionsElement.getChildren("session")) {
            SessionConfig2 sessionConfig = new SessionConfig2();
            sessionConfig.readSettings(sessionElement);
            // Sessions whose type reads as UNKNOWN are dropped here and so are missing from the
            // next save.
            if (sessionConfig.getSessionType() == SessionType.UNKNOWN) {
                continue;
            }
            if (sessionConfig.isRemoteSession()) {
                remoteSessions.add(sessionConfig);
            } else {
                sessions.add(sessionConfig);
            }
            allSessions.add(sessionConfig);
        }
    }

    private void readMementos(Element rootElement) {
        mementos.clear();
        // Both remote mementos are rebuilt from the baseline before reading, so a file without
        // them yields baseline settings rather than values from an earlier load.
        remoteAttachSession = newRemoteSession();
        kubernetesSession = newRemoteSession();
        Element mementosElement = rootElement.getChild(MEMENTOS_ELEMENT);
        if (mementosElement == null) {
            return;
        }
        for (Element mementoElement : mementosElement.getChildren(MEMENTO_ELEMENT)) {
            ExternalMemento memento = new ExternalMemento();
            memento.readSettings(mementoElement);
            mementos.add(memento);
        }
        readMemento(remoteAttachSession, REMOTE_ATTACH_MEMENTO_ELEMENT, mementosElement);
        readMemento(kubernetesSession, KUBERNETES_MEMENTO_ELEMENT, mementosElement);
    }

    private void readMemento(SessionConfig2 sessionConfig2, String name, Element mementosElement) {
        Element sessionElement = mementosElement.getChild(name);
        if (sessionElement != null) {
            sessionConfig2.readSettings(sessionElement);
        }
    }

    /**
     * Baseline for the remote mementos: SSH remote type, attach mode, empty session id and port 0.
     * writeMementos compares against the same baseline.
     */
    private SessionConfig2 newRemoteSession() {
        SessionConfig2 remoteSession = new SessionConfig2();
        remoteSession.setRemoteType(RemoteType.SSH);
        remoteSession.getHttpSettings().setMode(SshMode.ATTACH);
        remoteSession.setSessionId("");
        remoteSession.setPort(0);
        return remoteSession;
    }

    /**
     * Acts only when the loaded version differs from VERSION: it merges template defaults and
     * clears the setup-has-run flag. It is skipped for directory-constructed instances, a null
     * version and an exact version match.
     */
    private void migrateIfNeeded() {
        if (freshlyCreated || fileVersion == null) {
            return;
        }
        if (ListUtil.equalsSafe(fileVersion, VERSION)) {
            return;
        }
        mergeDefaults();
        settingsStore.setSetupHasRun(false);
    }

    /**
     * When the major version differs, copies the config to a versioned name; a file from 13.1.2
     * goes to zendeno_config.xml.13.1.backup. An existing backup for that version is never
     * overwritten, and copy failures are only logged.
     */
    private void backupOldVersion() {
        String oldMajorVersion = majorVersionOf(fileVersion);
        String newMajorVersion = majorVersionOf(VERSION);
        if (!ListUtil.equalsSafe(oldMajorVersion, newMajorVersion)) {
            File backupFile = new File(configFile.getPath() + "." + oldMajorVersion + ".backup");
            if (!backupFile.exists()) {
                try {
                    FileUtils.copy(configFile, backupFile);
                } catch (IOException e) {
                    System.err.println("Could not create backup file " + backupFile);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps the first two dot-separated parts: "14.0.3" becomes "14.0" and "14" stays "14". A null
     * version maps to "corrupted".
     */
    private String majorVersionOf(String fullVersion) {
        return fullVersion == null ? "corrupted"
                : Arrays.stream(fullVersion.split("\\."))
                        .limit(2)
                        .collect(Collectors.joining("."));
    }

    /**
     * Loads the template into a separate instance and adds its recording profiles only when this
     * config has none. When a default JVM id is set, each local session whose key matches a
     * template session is replaced by the template's version carrying that id; sessions without a
     * template counterpart stay unchanged.
     */
    private void mergeDefaults() {
        ConfigManager config = new ConfigManager();
        config.load(true, null);
        List<ProfileFilter> recordingProfiles = getSettingsStore().getRecordingProfiles();
        if (recordingProfiles.size() == 0) {
            recordingProfiles.addAll(config.getSettingsStore().getRecordingProfiles());
        }
        String defaultJvmId = settingsStore.getDefaultJvmId();
        if (!defaultJvmId.isEmpty()) {
            ListIterator<SessionConfig2> it = sessions.listIterator();
            while (it.hasNext()) {
                SessionConfig2 session = it.next();
                SessionConfig2 newSession = config.normalizePath(session.getKey());
                if (newSession != null) {
                    newSession.setDefaultJvmId(defaultJvmId);
                    // Replaces the session in place, keeping the list's order and size.
                    it.set(newSession);
                }
            }
        }
    }

    /**
     * Replaces the first memento with the same key in place and otherwise appends, so repeated
     * calls for one key keep a single entry.
     */
    private void putMemento(ExternalMemento memento, String externalKey) {
        ListIterator<ExternalMemento> listIterator = mementos.listIterator();
        while (listIterator.hasNext()) {
            ExternalMemento current = listIterator.next();
            if (current.getExternalKey().equals(externalKey)) {
                listIterator.set(memento);
                return;
            }
        }
        mementos.add(memento);
    }

    /**
     * Returns the first memento with an equal key, or null.
     */
    private ExternalMemento findMemento(String externalKey) {
        for (ExternalMemento memento : mementos) {
            if (memento.getExternalKey().equals(externalKey)) {
                return memento;
            }
        }
        return null;
    }

    /**
     * Stops accepting saves and waits up to 60 seconds for queued ones to finish; an interrupt is
     * only logged.
     */
    public static void shutdownExecutor() {
        executor.shutdown();
        try {
            executor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flags a session as modified only when it is not yet in the local session list.
     */
    public void markForSave(SessionConfig2 session) {
        if (isNew(session)) {
            session.setModified(true);
        }
    }

    /**
     * Uses the list's contains, so the result follows SessionConfig2's equals.
     */
    public boolean isNew(SessionConfig2 session) {
        return ! getSessions().contains(session);
    }

}
