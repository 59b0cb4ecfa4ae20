/*
 * Loads, holds and saves the profiler's XML configuration: license settings, the Java home
 * catalog, preferences, options, sessions, mementos and the ID counter. getInstance lazily creates
 * a shared manager. That manager locates the install and user directories, migrates a config from
 * an older user directory when none exists yet, and parses the file. Separate instances serve
 * read-only loads, single-file imports, template reads and agent-side lookups. Reading runs
 * readConfig, then parseConfig and rebuildIdCounter. Writing builds one JDOM document in
 * buildDocument and writes it either synchronously or on a single background thread.
 */
package com.zendeno.config;

import com.welneria.framework.Application;
import com.welneria.framework.Notification;
import com.welneria.framework.UserNotifier;
import com.welneria.framework.base.ConfigBase;
import com.welneria.framework.base.ProfilerBase;
import com.welneria.framework.base.VersionUtil;
import com.welneria.framework.io.DataType;
import com.welneria.framework.model.IdProvider;
import com.welneria.net.tunnel.TunnelType;
import com.zendeno.agent.probe.ProbeState;
import com.zendeno.agent.util.ConfigInputStream;
import com.zendeno.config.connection.ConnectMode;
import com.zendeno.config.jvm.JavaHome;
import com.zendeno.config.jvm.JavaHomeCatalog;
import com.zendeno.config.jvm.JavaHomeEntry;
import com.zendeno.config.options.Options;
import com.zendeno.session.setting.SessionType;
import com.zendeno.core.protocol.ThreadFilter;
import com.zendeno.core.protocol.data.AgentSessionInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.Set;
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

public class ConfigManager extends ConfigBase {
    public static final String TEST_MODE_PROPERTY="zendeno.test";
    /**
     * One worker thread runs every saveAsync request in submission order, so background saves
     * never overlap each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(1);
    /**
     * First ID handed out by generateId(true); remote IDs count upward from here, independently of
     * the regular counter.
     */
    public static final int ID_BASE = 10000000;
    /**
     * When set, this system property names the config file to use instead of zendeno_config.xml in
     * the user config directory.
     */
    public static final String CONFIG_FILE_PROPERTY = "zendeno.configFile";
    public static final String CONFIG_FILE_NAME = "zendeno_config.xml";
    public static final String USER_CONFIG_DIR_NAME = ".zendeno16";

    private static final String TEMPLATE_FILE_NAME = "config_template.xml";
    private static final String ROOT_ELEMENT = "config";
    private static final String NEXT_ID_ELEMENT = "nextId";
    private static final String DEFAULT_SESSION_ELEMENT = "defaultSession";
    private static final String MEMENTOS_ELEMENT = "mementos";
    private static final String MEMENTO_ELEMENT = "memento";
    private static final String REMOTE_ATTACH_MEMENTO_ELEMENT = "remoteAttachMemento";
    private static final String KUBERNETES_MEMENTO_ELEMENT = "kubernetesMemento";
    private static final String ID_ATTRIBUTE = "id";
    private static final String VERSION_ATTRIBUTE = "version";
    public static final String VERSION = System.getProperty("zendeno.version", Application.getProperty("sys.version", "@VERSION@"));

    private static ProfilerBase appSettings;
    private static File installDir;
    private static ConfigManager instance;
    /**
     * setAsyncSaveEnabled(false) turns saveAsync into a no-op; saveNow still writes.
     */
    private static boolean asyncSaveEnabled = true;
    /**
     * When set by setJavaHome, resolveJavaHomeId matches or registers this directory instead of
     * the running JVM's java.home.
     */
    private static File javaHomeOverride;

    public static ProfilerBase getAppSettings() {
        // Built on the first call with the current VERSION; later calls return the same object.
        if (appSettings == null) {
            appSettings = new ProfilerBase("zendeno", VERSION, true);
        }
        return appSettings;
    }

    public static void setAsyncSaveEnabled(boolean enabled) {
        asyncSaveEnabled = enabled;
    }

    public static void setInstallDir(File installDir) {
        ConfigManager.installDir = installDir;
    }

    /**
     * Synchronized so that concurrent first calls run initialize only once; after resetInstance,
     * the next call loads the config from disk again.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            initialize();
        }
        return instance;
    }

    /**
     * Only drops the reference; the next getInstance repeats the whole initialization, including
     * the migration checks.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Replaces the shared instance with a read-only manager over configDir/zendeno_config.xml.
     * readOnly makes checkVersionMigration a no-op, and a missing file leaves every collection
     * empty and no default session.
     */
    public static synchronized ConfigManager loadFrom(File configDir) {
        instance = new ConfigManager(configDir);
        instance.readConfig(false, null);
        return instance;
    }

    /**
     * The manager built here never becomes the shared instance; a parse error in the given file
     * surfaces as a RuntimeException because an explicit file is passed.
     */
    public static ConfigManager readConfigFile(File configFile) {
        ConfigManager configManager = new ConfigManager();
        configManager.readConfig(false, configFile);
        return configManager;
    }

    /**
     * Create a ConfigManager from the config file template
     */
    public static ConfigManager createFromTemplate() {
        ConfigManager configManager = new ConfigManager();
        // Reading the template sets loadedVersion to VERSION and skips the version migration
        // check.
        configManager.readConfig(true, null);
        return configManager;
    }

    /**
     * Returns null for missing or empty XML. If the parsed XML holds exactly one session, that
     * session is used whatever its ID; otherwise the agent's session ID is looked up, and a miss
     * also gives null.
     */
    public static synchronized AgentConfig findSessionFor(AgentSessionInfo session, int port, ThreadFilter filter) {
        if (session == null || session.getConfigXml() == null || session.getConfigXml().isEmpty()) {
            return null;
        }
        // The constructor still resolves the install and user directories, so a missing config
        // directory throws here too.
        ConfigManager configManager = new ConfigManager();
        Document configDoc;
        try {
            configDoc = createBuilder().build(new StringReader(session.getConfigXml()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Parsed as a non-template, but loadedVersion is still null on this fresh manager, so
        // checkVersionMigration returns at once.
        configManager.parseConfig(configDoc.getRootElement(), false);
        AgentConfig configSession;
        if (configManager.getSessions().size() == 1) {
            configSession = configManager.getSessions().getFirst();
        } else {
            configSession = configManager.findSessionById(String.valueOf(session.getSessionId()));
        }
        if (configSession != null) {
            // Only a session that was found is adapted to the agent's startup data, port and
            // thread filter.
            configSession.configureForAgent(session.getStartupData(), port, filter);
        }
        return configSession;
    }

    /**
     * Migrate the given config file of an older version
     */
    public static void migrateFrom(File oldConfig) {
        // The new manager becomes the shared instance before reading. The old file is read as a
        // template, which skips checkVersionMigration, and the file's own version returned by
        // readConfig drives migrateLicense.
        instance = new ConfigManager();
        String oldVersion = instance.readConfig(true, oldConfig);
        instance.migrateLicense(oldVersion);
    }

    private static File findUserConfigFile() {
        // Checks ~/.zendeno15 down to ~/.zendeno5 and returns the first file found. Directories
        // for 10 and below hold config.xml, later ones zendeno_config.xml. Example: with
        // ~/.zendeno12/zendeno_config.xml and ~/.zendeno9/config.xml both present, the version 12
        // file is returned.
        for(int productVersion = 15; productVersion >= 5; productVersion--) {
            String configFileName = productVersion <= 10 ? "config.xml" : CONFIG_FILE_NAME;
            File oldConfigFile = new File(new File(System.getProperty("user.home"), ".zendeno" + productVersion), configFileName);
            if (oldConfigFile.isFile()) {
                return oldConfigFile;
            }
        }
        return null;
    }

    private static void initialize() {
        instance = new ConfigManager();
        // Whether the user config file exists decides the path: if it is absent, the manager
        // either migrates or starts fresh from the template.
        boolean newConfig = !instance.getConfigFile().exists();
        if (newConfig) {
            File oldConfig = findUserConfigFile();
            if (oldConfig != null) {
                try {
                    // On success, the config is not read again and the Java home assignment below
                    // does not run; migrateLicense has already set Java homes for sessions taken
                    // from the template.
                    migrateFrom(oldConfig);
                    return;
                }
                catch(Exception ex) {
                    // On error, continue with normal startup sequence
                }
                finally {
                    // Runs after a successful migration as well as after a failed one, so the
                    // license is reset whenever an older file was found.
                    instance.getLicenseSettings().resetLicense();
                }
            }
        }
        instance.readConfig(newConfig, null);
        if (newConfig) {
            // A fresh config points the catalog default and every template session at the running
            // JVM, registering it in the catalog if no entry has the same resolved path.
            String homeId = instance.resolveJavaHomeId();
            instance.getCatalog().setDefaultEntryId(homeId);
            for (AgentConfig sessionConfig : instance.getSessions()) {
                sessionConfig.setJavaHomeId(homeId);
            }
        }
        else {
            instance.backupIfVersionChanged();
        }
    }

    /**
     * Searches the <sessions> child for the <session> whose id attribute equals sessionId; returns
     * null when the element, the list or the match is absent.
     */
    public static Element findSessionElement(Element pSession, String sessionId) {
        if (pSession == null) {
            return null;
        }
        Element sessionsElement = pSession.getChild("sessions");
        if (sessionsElement == null) {
            return null;
        }
        for (Element sessionElement : sessionsElement.getChildren("session")) {
            String id = sessionElement.getAttributeValue("id");
            if (id != null && id.equals(sessionId)) {
                return sessionElement;
            }
        }
        return null;
    }

    public static void setJavaHome(File home) {
        ConfigManager.javaHomeOverride = home;
    }

    /**
     * External general and parameter entities are switched off for every document parsed here: the
     * user file, the template and XML received from an agent.
     */
    private static SAXBuilder createBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }

    /**
     * Raised by readNextId and rebuildIdCounter while loading, so new allocations stay above every
     * numeric ID already in use.
     */
    private int nextSessionNumber = 0;
    /**
     * Never persisted, so it restarts at ID_BASE for each manager.
     */
    private int nextRemoteNumber = ID_BASE;

    /**
     * resolveDirs throws when no config directory is found relative to the install directory.
     */
    private ConfigManager() {
        resolveDirs();
        initCollections();
    }

    /**
     * Initialize ConfigManager for readonly access.
     */
    private ConfigManager(File configDir) {
        // userConfigDir and templateFile stay null here, so this manager reads only configDir's
        // file.
        this.configDir = configDir;
        readOnly = true;
        configFile = new File(configDir, CONFIG_FILE_NAME);
        initCollections();
    }

    /**
     * Every collection starts empty; readSessions appends to sessions and detachedSessions rather
     * than replacing them.
     */
    private void initCollections() {
        sessions = new ArrayList<AgentConfig>();
        mementos = new ArrayList<Memento>();
        catalog = new JavaHomeCatalog();
        preferences = new Settings();
        options = new Options();
        licenseSettings = new ProductLicenseSettings();
        loadedSessions = new LinkedList<AgentConfig>();
        detachedSessions = new LinkedList<AgentConfig>();
    }

    public File getConfigDir() {
        return configDir;
    }

    public File getUserConfigDir() {
        return userConfigDir;
    }

    public File getConfigFile() {
        return configFile;
    }

    public String nextSessionId() {
        return generateId(false);
    }

    /**
     * Generate a unique session ID.
     * @param remote true for allocating an ID from the range starting at {@link #ID_BASE}, false for a regular session ID.
     * @return the new ID
     */
    public synchronized String generateId(boolean remote) {
        // Example: a fresh manager returns '0', then '1' for regular calls, and '10000000', then
        // '10000001' for remote ones; the two counters never affect each other.
        int newId;

        if (remote) {
            newId = nextRemoteNumber;
            nextRemoteNumber++;
        }
        else {
            newId = nextSessionNumber;
            nextSessionNumber++;
        }
        return String.valueOf(newId);
    }

    /**
     * Returns the next session ID without allocating it.
     */
    public synchronized String getLastId() {
        // Reports the value the next regular generateId would return.
        return String.valueOf(nextSessionNumber);
    }

    /**
     * Sessions from the last readSessions call, attached and detached alike; cleared on each read,
     * unlike sessions and detachedSessions.
     */
    private List<AgentConfig> loadedSessions;
    /**
     * Kept out of getSessions but still written back by every full save.
     */
    private List<AgentConfig> detachedSessions;
    private File userConfigDir;
    private File configDir;
    private File configFile;
    private File templateFile;
    private boolean readOnly;
    private ProductLicenseSettings licenseSettings;
    /**
     * Taken from the file's root version attribute, or VERSION for a template; null until a file
     * has been read, which disables checkVersionMigration.
     */
    private String loadedVersion;
    private AgentConfig defaultSession;
    /**
     * The remote attach and Kubernetes sessions are stored only inside the mementos element and
     * are recreated by every readMementos.
     */
    private AgentConfig remoteAttachSession;
    private AgentConfig kubernetesSession;
    private List<AgentConfig> sessions;
    private List<Memento> mementos;
    private JavaHomeCatalog catalog;
    private Settings preferences;
    private Options options;

    public AgentConfig getDefaultSession() {
        return defaultSession;
    }

    public void resetDefaultSession() {
        // Replaces the default with a newly initialized session rather than editing it, then saves
        // in the background.
        defaultSession = newSession();
        initSession(defaultSession);
        saveAsync();
    }

    public AgentConfig getRemoteAttachSession() {
        return remoteAttachSession;
    }

    public AgentConfig getKubernetesSession() {
        return kubernetesSession;
    }

    public AgentConfig findSessionById(String sessionId) {
        // Linear search over attached sessions only; detached sessions and the memento sessions
        // are never found.
        for (AgentConfig session : sessions) {
            if (session.getId().equals(sessionId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * @return a list of {@link AgentConfig} objects.
     *         Does not include detached sessions or the
     *         remote attach session and the Kubernetes session.
     */
    public List<AgentConfig> getSessions() {
        return sessions;
    }

    public void setSessions(List<AgentConfig> newSessions) {
        // Replaces the list object itself, so callers holding the previous list no longer see the
        // manager's sessions.
        sessions = newSessions;
    }

    public ProductLicenseSettings getLicenseSettings() {
        return licenseSettings;
    }

    public JavaHomeCatalog getCatalog() {
        return catalog;
    }

    public Settings getPreferences() {
        return preferences;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Put a {@link Memento} for the given {@link AgentConfig}.
     */
    public void putMemento(final AgentConfig session, final String id) {
        // A null session is ignored. Otherwise, a memento holding the session's memento-flagged
        // settings replaces any memento with the same session ID, or is appended.
        if (session == null) {
            return;
        }
        Memento memento = new Memento();
        memento.setId(id);
        session.copyTo(memento, Flags.MEMENTO);
        replaceMemento(memento, id);
    }

    public boolean detachMemento(AgentConfig session, String mementoId) {
        // Copies the stored settings into the given session and marks it as restored and not new;
        // returns false and leaves the session untouched when no memento matches.
        Memento memento = findMementoById(mementoId);
        if (memento != null) {
            memento.copyTo(session, Flags.MEMENTO);
            session.setNew(false);
            session.onRestored();
            return true;
        }
        return false;
    }

    public String toXml(final AgentConfig config) {
        // The exporting flag stays set for the whole serialization and is cleared in finally, even
        // when building fails.
        ProbeState.setExporting(true);
        try {
            Document doc = compute(new Callable<Document>() {
                @Override
                public Document call() {
                    // A single-session document omits license, catalog, preferences, options, the
                    // default session, mementos and the ID counter.
                    return buildDocument(Collections.singletonList(config));
                }
            });
            // Raw format adds no indentation or line breaks; an output failure prints the trace
            // and yields null.
            XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
            StringWriter writer = new StringWriter();
            try {
                outputter.output(doc, writer);
                return writer.toString();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        finally {
            ProbeState.setExporting(false);
        }
    }

    public void saveSession(AgentConfig session, File sessionFile) {
        writeConfig(Collections.singletonList(session), sessionFile);
    }

    public void saveSessions(List<AgentConfig> selectedSessions, File sessionFile) {
        writeConfig(selectedSessions, sessionFile);
    }

    public void saveAll(File sessionFile) {
        // Passing null selects the full document, the same one saveNow writes, but to the given
        // file.
        writeConfig(null, sessionFile);
    }

    /**
     * Saves the current sessions asynchronously.
     * Does nothing if asynchronous saving has been disabled with {@link #setAsyncSaveEnabled}.
     */
    public void saveAsync() {
        if (!asyncSaveEnabled) {
            return;
        }
        // The save reads the manager's state when the worker runs it, not at the time of this
        // call.
        EXECUTOR.execute(this::saveNow);
    }

    /**
     * Saves the new settings synchronously.
     */
    public synchronized void saveNow() {
        writeConfig(null, configFile);
    }

    private void writeConfig(List<AgentConfig> selectedSessions, File fileName) {
        // The document is fully built before FileOutputStream opens and truncates the target file.
        Document doc = buildDocument(selectedSessions);
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            outputter.output(doc, out);
        } catch (IOException e) {
            // Only explicit session lists from saveSession and saveSessions report errors; full
            // saves from saveAll and saveNow drop them.
            if (selectedSessions != null) {
                throw new RuntimeException(e);
            }
            // Error silently ignored in the normal case
        }
    }

    private Document buildDocument(List<AgentConfig> selectedSessions) {
        Element rootElement = new Element(ROOT_ELEMENT);
        // Every document carries the current VERSION, so reading a saved file back gives
        // loadedVersion equal to VERSION.
        writeAttribute(rootElement, VERSION_ATTRIBUTE, VERSION);
        Document doc = new Document(rootElement);

        // A null list means a full save: global sections first, then sessions, the default
        // session, mementos and the ID counter.
        if (selectedSessions == null) {
            licenseSettings.writeTo(rootElement);
            catalog.writeTo(rootElement);
            preferences.writeTo(rootElement);
            options.writeTo(rootElement);
        }
        writeSessions(rootElement, selectedSessions);
        if (selectedSessions == null) {
            writeDefaultSession(rootElement);
            writeMementos(rootElement);
            writeNextId(rootElement);
        }
        return doc;
    }

    private void resolveDirs() {
        configDir = null;
        try {
            // Looks for config beside the install directory first, then in a dist layout two
            // levels up; canonical paths collapse the '..' segments. A null installDir makes both
            // paths relative to the working directory.
            configDir = new File(installDir, "../config/").getCanonicalFile();
        }
        catch (IOException ex) {
            // ignore
        }
        if (configDir == null || !configDir.exists()) {
            try {
                configDir = new File(installDir, "../../dist/config/").getCanonicalFile();
            }
            catch (IOException ex) {
                // ignore
            }
            if (configDir == null || !configDir.exists()) {
                throw new RuntimeException("Config directory " + configDir + " not found");
            }
        }
        userConfigDir = new File(System.getProperty("user.home"), USER_CONFIG_DIR_NAME);
        // If ~/.zendeno16 cannot be created, the install config directory is used for user data
        // instead.
        if (!userConfigDir.exists()) {
            boolean success = userConfigDir.mkdir();
            if (!success) {
                userConfigDir = configDir;
            }
        }
        // The system property overrides only the config file location; the template is always read
        // from configDir.
        String configFileName = System.getProperty(CONFIG_FILE_PROPERTY);
        if (configFileName != null) {
            configFile = new File(configFileName);
        }
        else {
            configFile = new File(userConfigDir, CONFIG_FILE_NAME);
        }
        templateFile = new File(configDir, TEMPLATE_FILE_NAME);
    }

    private void writeNextId(Element parent) {
        Element nextId = new Element(NEXT_ID_ELEMENT);
        // Persisting the counter keeps it from dropping back to the highest surviving ID when the
        // file is loaded again.
        writeIntAttribute(nextId, ID_ATTRIBUTE, nextSessionNumber);
        parent.addContent(nextId);
    }

    private void writeDefaultSession(Element parent) {
        // The default session is saved only when it differs from a freshly initialized template
        // session, or when isWriteDefaults forces it; otherwise readDefaultSession rebuilds the
        // same defaults on load.
        AgentConfig blankSession = newSession();
        initSession(blankSession);
        if (!blankSession.diff((ComparableSettings)defaultSession).isEmpty() || ConfigBase.isWriteDefaults()) {
            Element defaultSessionElement = new Element(DEFAULT_SESSION_ELEMENT);
            defaultSession.writeTo(defaultSessionElement);
            parent.addContent(defaultSessionElement);
        }
    }

    private void writeSessions(Element parent, List<AgentConfig> pSessions) {
        // Full saves write attached sessions followed by detached ones into one list; readSessions
        // splits them again by isDetached.
        Element sessionListElement = new Element("sessions");
        if (pSessions == null) {
            writeSessionList(sessionListElement, sessions);
            writeSessionList(sessionListElement, detachedSessions);
        }
        else {
            writeSessionList(sessionListElement, pSessions);
        }
        parent.addContent(sessionListElement);
    }

    private void writeSessionList(Element rootElement, List<? extends Persistable> items) {
        for (Persistable item : items) {
            // Null entries are skipped, so a selection containing null still writes the other
            // sessions.
            if (item == null) {
                continue;
            }
            Element child = new Element("session");
            item.writeTo(child);
            rootElement.addContent(child);
        }
    }

    private void writeMementos(Element parent) {
        Element mementoListElement = new Element(MEMENTOS_ELEMENT);
        for (Memento memento : mementos) {
            Element mementoElement = new Element(MEMENTO_ELEMENT);
            memento.writeTo(mementoElement);
            mementoListElement.addContent(mementoElement);
        }

        // A fresh memento session is the baseline: the remote and Kubernetes sessions are written
        // only when their settings or connect settings differ from it.
        AgentConfig emptySession = newMementoSession();
        writeRemoteMemento(remoteAttachSession, REMOTE_ATTACH_MEMENTO_ELEMENT, mementoListElement, emptySession);
        writeRemoteMemento(kubernetesSession, KUBERNETES_MEMENTO_ELEMENT, mementoListElement, emptySession);

        // The element is omitted when it has no children unless defaults are forced; on read, its
        // absence gives fresh memento sessions.
        if (!mementoListElement.getChildren().isEmpty() || ConfigBase.isWriteDefaults()) {
            parent.addContent(mementoListElement);
        }
    }

    private void writeRemoteMemento(AgentConfig remoteSession, String tag, Element mementoListElement, AgentConfig emptySession) {
        boolean remoteSessionIsCleared = !remoteSession.diff((ComparableSettings)emptySession).isEmpty() || !remoteSession.getConnectSettings().equals(emptySession.getConnectSettings());
        if (remoteSessionIsCleared) {
            Element remoteAttachMementoElement = new Element(tag);
            remoteSession.writeTo(remoteAttachMementoElement);
            mementoListElement.addContent(remoteAttachMementoElement);
        }
    }

    private String readConfig(boolean template, File fileName) {
        File configFileToRead;
        // An explicit file wins; otherwise the template flag selects config_template.xml in
        // configDir, and false selects the user config file.
        if (fileName != null) {
            configFileToRead = fileName;
        }
        else {
            if (template) {
                configFileToRead = templateFile;
            }
            else {
                configFileToRead = configFile;
            }
        }
        Document doc;
        FileInputStream fileInputStream;
        try {
            fileInputStream = new FileInputStream(configFileToRead);
        }
        catch (FileNotFoundException ex) {
            // A missing file is not an error: nothing is parsed, the collections keep their
            // current contents, and the current VERSION is returned.
            return VERSION;
        }
        ConfigInputStream inputStream = new ConfigInputStream(fileInputStream);
        try {
            doc = createBuilder().build(inputStream);
            fileInputStream.close();
        }
        catch (Exception ex) {
            // Identity comparison, so only the user config file read through the default path
            // takes this branch. It notifies the user, copies the file to the next free backup
            // name, deletes it and exits the process.
            if (configFileToRead == configFile) {
                ex.printStackTrace();
                try {
                    fileInputStream.close();
                }
                catch (IOException e2) {
                    // ignored
                }
                UserNotifier.getInstance().showMessage(Messages.getString("config.file.corrupted.alert"),
                        Messages.getFormat("config.file.corrupted.message", "The config file {0,comment:file path}\n" +
                                "is corrupted. It will be backed up in the same directory,\n" +
                                "and a new config file will be created after you restart.")
                                .format(configFile.getPath()), Notification.Level.ERROR);
                try {
                    DataType.copy(configFile, backupName(configFile));
                    configFile.delete();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
                System.exit(-1);
            }
            else {
                // An explicitly named file fails with an exception; a broken template is only
                // logged and leaves the manager empty.
                if (fileName != null) {
                    throw new RuntimeException(ex);
                }
                ex.printStackTrace();
            }
            return VERSION;
        }
        Element rootElement = doc.getRootElement();

        // A missing version attribute counts as '1.0'. For a template read, the returned value is
        // still the file's own version, while loadedVersion is VERSION.
        String oldVersion = rootElement.getAttributeValue(VERSION_ATTRIBUTE, "1.0");
        loadedVersion = template ? VERSION : rootElement.getAttributeValue(VERSION_ATTRIBUTE, "1.0");
        // The stored counter is read before parsing; rebuildIdCounter can only raise it
        // afterwards.
        readNextId(rootElement);
        parseConfig(rootElement, template);
        return oldVersion;
    }

    private File backupName(File file) {
        // Picks the first name not yet taken: zendeno_config.xml.backup, then
        // zendeno_config.xml.backup.1, .backup.2 and so on.
        int n = 0;
        File parent = file.getParentFile();
        File backupCandidate;
        do {
            backupCandidate = new File(parent, file.getName() + ".backup" + (n > 0 ? "." + n : ""));
            n++;
        }
        while (backupCandidate.exists());
        return backupCandidate;
    }

    private void parseConfig(Element rootElement, boolean template) {
        // Global sections are read before sessions, and rebuildIdCounter comes last so it sees
        // both catalog and session IDs. The migration check runs after everything is loaded and is
        // skipped for templates.
        licenseSettings.readFrom(rootElement);
        catalog.readFrom(rootElement);
        preferences.readFrom(rootElement);
        options.readFrom(rootElement);
        readDefaultSession(rootElement);
        readSessions(rootElement);
        readMementos(rootElement);
        if (!template) {
            checkVersionMigration();
        }
        rebuildIdCounter();
    }

    /**
     * Scan parsed data for highest used ID and set {@link #nextSessionNumber} to higher value.
     */
    private void rebuildIdCounter() {
        // Keeps the maximum of the current counter and each numeric ID plus one; IDs that are not
        // integers are skipped. Example: counter 5 and IDs '3', '12', 'abc' give 13.
        IdScanner idScanner = new IdScanner() {
            @Override
            public void idProviders(Collection<? extends IdProvider> list) {
                for (IdProvider idProvider : list) {
                    try {
                        int n = Integer.parseInt(idProvider.getId());
                        nextSessionNumber = Math.max(nextSessionNumber, n + 1);
                    }
                    catch (NumberFormatException ex) {
                        // ignored
                    }
                }
            }
        };
        catalog.scanIds(idScanner);
        // Only catalog entries and attached sessions are scanned; detached sessions and mementos
        // do not raise the counter.
        idScanner.idProviders(sessions);
    }

    private void readNextId(Element parent) {
        Element nextId = parent.getChild(NEXT_ID_ELEMENT);
        if (nextId == null) {
            return;
        }
        // Overwrites whatever counter the manager had before rebuildIdCounter runs.
        nextSessionNumber = Integer.parseInt(nextId.getAttributeValue(ID_ATTRIBUTE));
    }

    private void readDefaultSession(Element parent) {
        Element defaultSessionElement = parent.getChild(DEFAULT_SESSION_ELEMENT);
        // Always replaced; a missing element yields a freshly initialized template session marked
        // as new.
        defaultSession = newSession();
        if (defaultSessionElement != null) {
            defaultSession.readFrom(defaultSessionElement);
        }
        else {
            initSession(defaultSession);
        }
    }

    private AgentConfig newSession() {
        AgentConfig config = new AgentConfig();
        // Sessions built here are flagged as templates, unlike those read from the sessions list.
        config.setTemplate(true);
        return config;
    }

    private void initSession(AgentConfig settings) {
        settings.initDefaults();
        settings.initDefaultProfiling();
        settings.setNew(true);
        settings.initDefaultRecordings();
    }

    private void readSessions(Element parent) {
        // Only loadedSessions is cleared; reading into a manager that already holds sessions
        // appends to them.
        loadedSessions.clear();

        Element sessionListElement = parent.getChild("sessions");
        if (sessionListElement == null) {
            return;
        }
        for (Element sessionElement : sessionListElement.getChildren("session")) {
            AgentConfig session = new AgentConfig();
            session.readFrom(sessionElement);
            // Sessions whose type reads back as UNKNOWN are dropped and so are absent from the
            // next full save.
            if (session.getSessionType() == SessionType.UNKNOWN) {
                continue;
            }
            if (session.isDetached()) {
                detachedSessions.add(session);
            }
            else {
                sessions.add(session);
            }
            loadedSessions.add(session);
        }
    }

    private void readMementos(Element parent) {
        // Mementos are cleared and both remote sessions reset before reading, so absent elements
        // yield defaults rather than earlier values.
        mementos.clear();
        remoteAttachSession = newMementoSession();
        kubernetesSession = newMementoSession();
        Element mementoListElement = parent.getChild(MEMENTOS_ELEMENT);
        if (mementoListElement == null) {
            return;
        }
        for (Element mementoElement : mementoListElement.getChildren(MEMENTO_ELEMENT)) {
            Memento memento = new Memento();
            memento.readFrom(mementoElement);
            mementos.add(memento);
        }
        readRemoteMemento(remoteAttachSession, REMOTE_ATTACH_MEMENTO_ELEMENT, mementoListElement);
        readRemoteMemento(kubernetesSession, KUBERNETES_MEMENTO_ELEMENT, mementoListElement);
    }

    private void readRemoteMemento(AgentConfig remoteAttachSession, String tag, Element mementoListElement) {
        Element remoteAttachMemento = mementoListElement.getChild(tag);
        if (remoteAttachMemento != null) {
            remoteAttachSession.readFrom(remoteAttachMemento);
        }
    }

    private AgentConfig newMementoSession() {
        AgentConfig configSession = new AgentConfig();
        configSession.setTunnelType(TunnelType.SSH);
        // Baseline for the remote mementos: SSH tunnel, attach mode, an empty ID and port 0.
        configSession.getConnectSettings().setConnectMode(ConnectMode.ATTACH);
        configSession.setId("");  // no ID
        configSession.setPort(0);
        return configSession;
    }

    private void checkVersionMigration() {
        // Read-only managers, and managers that never read a version from a file, never migrate.
        if (readOnly || loadedVersion == null) {
            return;
        }
        if (!VERSION.startsWith("@")) {
            // Migration runs only when the loaded version is older than VERSION. Example: loaded
            // '15.1' with VERSION '16.0' migrates, and without a license the majors '15' and '16'
            // differ, so the license is reset. Loaded '16.0' with '16.1' migrates but keeps the
            // license.
            if (!VersionUtil.isAtLeast(loadedVersion, VERSION)) {
                migrateLicense(loadedVersion);

                if (!isLicensed()) {   // no valid license, so reset the license
                    if (!majorVersionOf(loadedVersion).equals(majorVersionOf(VERSION))) {
                        // major version change
                        licenseSettings.resetLicense();
                    }
                }
            }
       }
    }

    /**
     * Copies the user config once per older minor version. Example: loaded 15.1 with current 16.0
     * creates zendeno_config.xml.15.1.backup if that file is absent.
     */
    private void backupIfVersionChanged() {
        // A null loadedVersion becomes 'corrupted' before the comparison; a failed copy is only
        // reported on stderr.
        String minorVersion = minorVersionOf(loadedVersion);
        if (!VersionUtil.isAtLeast(minorVersion, minorVersionOf(VERSION))) {
            File backupFile = new File(configFile.getPath() + "." + minorVersion + ".backup");
            if (!backupFile.exists()) {
                try {
                    DataType.copy(configFile, backupFile);
                } catch (IOException e) {
                    System.err.println("Could not create backup file " + backupFile);
                    e.printStackTrace();
                }
            }
        }
    }

    private String majorVersionOf(String version) {
        return truncateVersion(version, 1);
    }

    private String minorVersionOf(String version) {
        return truncateVersion(version, 2);
    }

    private String truncateVersion(String version, int segments) {
        if (version == null) {
            return "corrupted";
        }
        // Keeps the first segments dot-separated parts. Example: '16.1.2' gives '16.1' with 2 and
        // '16' with 1; a shorter version is returned whole.
        return Arrays.stream(version.split("\\."))
                .limit(segments)
                .collect(Collectors.joining("."));
    }

    /**
     * Migrate sessions and catalog entries from the template after a version change
     */
    private void migrateLicense(String version) {
        // The template is a separate manager read from config_template.xml; its session and Java
        // home objects are put into this manager as they are.
        ConfigManager template = new ConfigManager();
        template.readConfig(true, null);
        // True only when migrating from below 16.0; it gates both adding template session '79' and
        // replacing catalog entries.
        boolean forceUnverifiedKeyMismatch = !VersionUtil.isAtLeast(version, "16.0");
        Set<String> migratedLicenseIds = new HashSet<>();
        // May append a catalog entry for the running JVM as a side effect.
        String defaultHomeId = resolveJavaHomeId();
        if (!defaultHomeId.isEmpty()) {
            Set<String> loadedSessionIds = new HashSet<>();
            // Each loaded session that has a template session with the same ID is swapped for the
            // template session, pointed at the default Java home. The template session's catalog
            // entry IDs are collected for the catalog step below.
            for (ListIterator<AgentConfig> it = sessions.listIterator(); it.hasNext();) {
                String sessionId = it.next().getId();
                loadedSessionIds.add(sessionId);
                AgentConfig templateSession = template.findSessionById(sessionId);
                if (templateSession != null) {
                    templateSession.setJavaHomeId(defaultHomeId);
                    if (templateSession.getCatalogEntryId() != null && !templateSession.getCatalogEntryId().isEmpty()) {
                        migratedLicenseIds.add(templateSession.getCatalogEntryId());
                    }
                    it.set(templateSession); // use settings from template
                }
            }

            // Without a valid license, template session '79' is added at the front, but only when
            // it is not already loaded and the old version is below 16.0.
            if (!isLicensed()) { // no valid new license

                for (AgentConfig templateSession : template.getSessions()) { // copy new sessions from template
                    String templateSessionId = templateSession.getId();
                    if (!loadedSessionIds.contains(templateSessionId)) {
                        if (templateSessionId.equals("79")) {
                            if (forceUnverifiedKeyMismatch) {
                                if (templateSession.getCatalogEntryId() != null && !templateSession.getCatalogEntryId().isEmpty()) {
                                    migratedLicenseIds.add(templateSession.getCatalogEntryId());
                                }
                                templateSession.setJavaHomeId(defaultHomeId);
                                sessions.addFirst(templateSession);
                            }
                        }
                    }
                }
            }
        }

        List<JavaHome> homes = getCatalog().getJavaHomes();

        // An empty catalog takes all template Java homes; otherwise entries are replaced only for
        // the collected IDs and only when migrating from below 16.0.
        if (homes.isEmpty()) {  // no Java homes loaded from user config dir, so we use template
            homes.addAll(template.getCatalog().getJavaHomes());
        }
        else {
            if (migratedLicenseIds.isEmpty() || !forceUnverifiedKeyMismatch) {
                return;
            }

            // Replace catalog entries with the template entries
            for (String licenseId : migratedLicenseIds) {
                JavaHome javaHome = template.getCatalog().findJavaHome(licenseId);
                if (javaHome != null) {
                    // The old entry with the same ID is removed before the template entry is
                    // appended, so each ID appears once; IDs with no template entry keep the old
                    // one.
                    homes.removeIf(home -> Objects.equals(licenseId, home.getId()));
                    homes.add(javaHome);
                }
            }
        }
    }

    private static boolean isLicensed() {
        // False whenever the application has not been initialized.
        return Application.isInitialized() && Application.getInstance().isLicensed();
    }

    private String resolveJavaHomeId() {
        // The target and each catalog path are both resolved through DataType.resolve before their
        // absolute paths are compared; entries whose path fails to resolve count as non-matching.
        File customizedJavaHome = javaHomeOverride != null ? javaHomeOverride : new File(System.getProperty("java.home"));
        String home = DataType.resolve(customizedJavaHome).getAbsolutePath();
        return catalog.getJavaHomeEntries().stream().filter(entry -> {
            try {
                return home.equals(DataType.resolve(new File(entry.getPath())).getAbsolutePath());
            }
            catch (Exception ex) {
                // ignored
            }
            return false;
        }).map(ConfigSession::getId).findAny().orElseGet(() -> {
            JavaHomeEntry catalogEntry = new JavaHomeEntry();
            catalogEntry.setPath(home);
            catalogEntry.setVersion(System.getProperty("java.version"));
            catalogEntry.setVendor(System.getProperty("java.vm.vendor"));
            catalogEntry.setArch(System.getProperty("os.arch"));
            catalogEntry.setVerified(true);
            catalogEntry.setAutoDetected(true);
            catalogEntry.refresh();
            catalog.getJavaHomeEntries().add(catalogEntry);
            return catalogEntry.getId();
        });
    }

    private void replaceMemento(Memento newMemento, String id) {
        // Matches on the memento's session ID; the first match is replaced in place, so list order
        // is kept.
        for (ListIterator<Memento> it = mementos.listIterator(); it.hasNext(); ) {
            if (it.next().getSessionId().equals(id)) {
                it.set(newMemento);
                return;
            }
        }
        mementos.add(newMemento);
    }

    private Memento findMementoById(String mementoId) {
        for (Memento memento : mementos) {
            if (memento.getSessionId().equals(mementoId)) {
                return memento;
            }
        }
        return null;
    }

    public static void shutdownExecutor() {
        // Stops accepting saves and waits up to 60 seconds for queued ones; an interrupt only
        // prints the trace, and any later saveAsync call is rejected by the shut-down executor.
        EXECUTOR.shutdown();
        try {
            EXECUTOR.awaitTermination(60, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    public void markUnsaved(AgentConfig configSession) {
        // Only sessions absent from the attached list are flagged as unsaved.
        if (isNewSession(configSession)) {
            configSession.setUnsaved(true);
        }
    }


    public boolean isNewSession(AgentConfig configSession) {
        // Uses the list's contains, so detached and memento sessions also count as new.
        return !getSessions().contains(configSession);
    }
}
