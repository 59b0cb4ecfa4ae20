/*
 * Loads, holds and saves the application's XML configuration: license, global settings, probe and
 * agent settings, sessions, a default session, per-key session mementos and the next id to hand
 * out. A lazily created singleton resolves its paths from the install directory and user home. It
 * then loads the user config file; when that is absent it imports an earlier version's file or
 * falls back to the template. Other instances are built for a config directory, for a single file,
 * or for importing one session from an XML string. Reading runs load, readNextId, then readConfig
 * and its readers; writing runs buildDocument and its writers, for the whole configuration or for
 * exported sessions only. Whole-configuration saves are queued on one shared background thread,
 * and new ids come from two synchronized counters.
 */
package com.zendeno.config;

import com.welneria.framework.Notifier;
import com.welneria.framework.AlertKind;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.selection.Keyed;
import com.welneria.framework.util.ProductInfo;
import com.welneria.framework.xml.AbstractXmlSettings;
import com.welneria.framework.util.StringUtils;
import com.zendeno.settings.SettingsCategory;
import com.welneria.ssh.config.RemoteType;
import com.install4j.api.launcher.Variables;
import com.zendeno.settings4.SettingsModel;
import com.zendeno.agent.probe.ProbeSuppression;
import com.zendeno.export.AppSettings;
import com.zendeno.ssh.SshMode;
import com.zendeno.config.session.SessionType;
import com.zendeno.core.protocol.recording.SessionRequest;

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
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ConfigManager extends AbstractXmlSettings {
    public static final String TEST_PROPERTY = "zendeno.test";
	/**
	 * One worker thread, so queued saves run one at a time in submission order; shutdownExecutor
	 * drains it.
	 */
	private static final ExecutorService saveExecutor = Executors.newFixedThreadPool(1);
    /**
     * First id handed out for external items, which keeps them apart from session ids counting up
     * from 0; e.g. the first nextId(true) returns "10000000".
     */
    public static final int ID_LIMIT = 10000000;
    public static final String CONFIG_FILE_PROPERTY = "zendeno.configFile";
    public static final String CONFIG_FILE_NAME = "zendeno_config.xml";
    /**
     * With LicenseKeyFormat.VERSION at 11 this gives ".zendeno11" under the user home.
     */
    private static final String HOME_FOLDER_NAME = ".zendeno" + LicenseKeyFormat.VERSION;
    private static final String TEMPLATE_FILE_NAME = "config_template.xml";

    private static final String CONFIG_TAG = "config";
    private static final String NEXT_ID_TAG = "nextId";
    private static final String DEFAULT_SESSION_TAG = "defaultSession";
    private static final String MEMENTOS_TAG = "mementos";
    private static final String MEMENTO_TAG = "memento";
    private static final String REMOTE_ATTACH_TAG = "remoteAttachMemento";
    private static final String ID_ATTRIBUTE = "id";
    private static final String VERSION_ATTRIBUTE = "version";

    /**
     * Read by initPaths, so it must be set before any instance is created through the no-argument
     * constructor.
     */
    private static File installDir;
    private static ConfigManager instance;
    /**
     * When false, saveAsync does nothing; saveConfig and the export methods still write.
     */
    private static boolean autoSave = true;


    public static final String VERSION = System.getProperty("zendeno.version", getCompilerVariableOr("sys.version", "@VERSION@"));
    public static final String PRODUCT_FOLDER;
    public static final String PRODUCT_DATA_FOLDER;
    static {
        ProductInfo productInfo = new ProductInfo("zendeno", VERSION, true);
        PRODUCT_FOLDER = productInfo.getFolderName();
        PRODUCT_DATA_FOLDER = productInfo.getDataFolderName();
    }

    public static void setAutoSave(boolean autoSave) {
        ConfigManager.autoSave = autoSave;
    }

    /**
     * Any IOException from the install4j lookup is swallowed and defaultValue is returned instead.
     */
    public static String getCompilerVariableOr(String name, String defaultValue) {
        try {
            return Variables.getCompilerVariable(name);
        } catch (IOException e) {
        }
        return defaultValue;
    }

    public static void setInstallDir(File file) {
        installDir = file;
    }

    /**
     * Synchronized lazy creation; the first call may read, import or create the config file.
     */
    public synchronized static ConfigManager getInstance() {
        if (instance == null) {
            initInstance();
        }
        return instance;
    }

    /**
     * The next getInstance call builds and loads a fresh manager.
     */
    public static void resetInstance() {
        instance = null;
    }

    /**
     * Replaces the singleton with a manager whose config file lies in configDir; its fromFile flag
     * keeps checkVersionUpgrade from merging the template, and its user and template paths stay
     * null.
     */
    public synchronized static ConfigManager openDirectory(File configDir) {
        instance = new ConfigManager(configDir);
        instance.load(false, null);
        return instance;
    }

    /**
     * Returns a separate manager and leaves the singleton alone; a parse error surfaces as a
     * RuntimeException from load, while a missing file leaves the manager empty.
     */
    public static ConfigManager loadFromFile(File file) {
        ConfigManager manager = new ConfigManager();
        manager.load(false, file);
        return manager;
    }

    /**
     * Returns null for a missing request or empty XML, and wraps a parse error in a
     * RuntimeException. The XML goes into a throwaway manager without calling load, so
     * loadedVersion stays null and checkVersionUpgrade returns at once.
     */
    public synchronized static SessionConfig importSession(SessionRequest parameters, int flags, boolean readOnlyConnection) {
        if (parameters == null || parameters.getConfigXml() == null || parameters.getConfigXml().isEmpty()) {
            return null;
        }
        ConfigManager manager = new ConfigManager();
        Document doc;
        try {
            doc = newSafeBuilder().build(new StringReader(parameters.getConfigXml()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        manager.readConfig(doc.getRootElement(), false);
        SessionConfig session;
        // A lone session is taken whatever its id; otherwise the request's session id picks one,
        // and no match gives null.
        if (manager.getSessions().size() == 1) {
            session = manager.getSessions().get(0);
        } else {
            session = manager.findSession(String.valueOf(parameters.getSessionId()));
        }
        if (session != null) {
            session.applyConfigModifications(parameters.getParameterMap(), flags, readOnlyConnection);
        }
        return session;
    }

    /**
     * Replaces the singleton, loads the given file, then merges template sessions and recording
     * profiles into it.
     */
    public static void importFromFile(File file) {
        instance = new ConfigManager();
        instance.load(true, file);
        instance.mergeFromTemplate();
    }

    private static void initInstance() {
        instance = new ConfigManager();
        // No user config file yet: earlier folders are tried from .zendeno10 down to .zendeno5,
        // and the first existing config.xml wins.
        boolean loadTemplate = !instance.getConfigFile().exists();
        if (loadTemplate) {
            // check if we can import from a previous version
            File previousFile = new File(new File(System.getProperty("user.home"), ".zendeno10"), "config.xml");
            if (!previousFile.exists()) {
                previousFile = new File(new File(System.getProperty("user.home"), ".zendeno9"), "config.xml");
            }
            if (!previousFile.exists()) {
                previousFile = new File(new File(System.getProperty("user.home"), ".zendeno8"), "config.xml");
            }
            if (!previousFile.exists()) {
                previousFile = new File(new File(System.getProperty("user.home"), ".zendeno7"), "config.xml");
            }
            if (!previousFile.exists()) {
                previousFile = new File(new File(System.getProperty("user.home"), ".zendeno6"), "config.xml");
            }
            if (!previousFile.exists()) {
                previousFile = new File(new File(System.getProperty("user.home"), ".zendeno5"), "config.xml");
            }
            // Success returns early. In both outcomes the finally block clears the license key and
            // marks setup as not run on whatever instance importFromFile left. After a failure the
            // template is then loaded into that same instance.
            if (previousFile.exists()) {
                try {
                    importFromFile(previousFile);
                    return;
                } catch (Exception e) {

                } finally {
                    instance.getLicenseSettings().clearKey();
                    instance.getTelemetryConfig().setSetupHasRun(false);
                }
            }
        }

        // Loads the template when there was no config file, otherwise the user file; only an
        // existing user file gets a version backup.
        instance.load(loadTemplate, null);
        if (!loadTemplate) {
            instance.backupOldConfig();
        }
    }

    /**
     * Searches raw XML without building SessionConfig objects, returning the first session child
     * of "sessions" whose id attribute equals id. Returns null when the root, the sessions element
     * or a match is missing.
     */
    public static Element findSessionElement(Element rootElement, String id) {
        if (rootElement == null) {
            return null;
        }
        Element sessionsElement = rootElement.getChild("sessions");
        if (sessionsElement == null) {
            return null;
        }
        List<Element> sessionChildren = (List<Element>) sessionsElement.getChildren("session");
        for (Element child: sessionChildren) {
            String sessionId = child.getAttributeValue(ID_ATTRIBUTE);
            if (sessionId != null && sessionId.equals(id)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Raised past any numeric key found while reading, and persisted by writeNextId.
     */
    private int nextSessionId = 0;
    /**
     * Never written out, so external ids start again at ID_LIMIT for each new manager.
     */
    private int nextExternalId = ID_LIMIT;
    private ProductLicense licenseSettings;
    private String loadedVersion;
    private SessionConfig defaultSession;
    private SessionConfig remoteAttachSession;
    /**
     * Visible sessions only; hidden sessions read from the file go to attachSessions, and
     * allSessions holds both.
     */
    private List<SessionConfig> sessions;
    private List<ExternalKeyMemento> mementos;
    private AppSettings telemetryConfig;
    private ViewSettings probeConfig;
    private SettingsModel agentSettings;
    /**
     * Set only for managers opened on a directory; it disables the version upgrade merge.
     */
    private boolean fromFile;
    private List<SessionConfig> allSessions;
    private List<SessionConfig> attachSessions;
    private File userConfigDir;
    private File configDir;
    private File configFile;
    private File templateFile;

    /**
     * Throws from initPaths when no config directory can be found relative to installDir.
     */
    private ConfigManager() {
        initPaths();
        initCollections();
    }

    /**
     * Skips initPaths: userConfigDir and templateFile stay null, and the config file is fixed to
     * CONFIG_FILE_NAME inside configDir.
     */
    private ConfigManager(File configDir) {
        this.configDir = configDir;
        fromFile = true;
        configFile = new File(configDir, CONFIG_FILE_NAME);
        initCollections();
    }

    /**
     * defaultSession and remoteAttachSession are not created here; they stay null until readConfig
     * runs.
     */
    private void initCollections() {
        sessions = new ArrayList<SessionConfig>();
        mementos = new ArrayList<ExternalKeyMemento>();
        telemetryConfig = new AppSettings();
        probeConfig = new ViewSettings();
        agentSettings = new SettingsModel();
        licenseSettings = new ProductLicense();
        allSessions = new LinkedList<>();
        attachSessions = new LinkedList<>();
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

    public String newSessionId() {
        return nextId(false);
    }

    /**
     * Post-increments under the manager's lock, so concurrent callers get distinct ids; e.g. with
     * nextSessionId at 7 this returns "7" and leaves 8.
     */
    public synchronized String nextId(boolean forExternal) {
        int result;
        if (forExternal) {
            result = nextExternalId++;
        } else {
            result = nextSessionId++;
        }
        return String.valueOf(result);
    }

    /**
     * Reads the next session id without consuming it.
     */
    public synchronized String currentId() {
        return String.valueOf(nextSessionId);
    }

    public SessionConfig getDefaultSession() {
        return defaultSession;
    }

    /**
     * Replaces the default session with freshly initialized defaults and queues a save.
     */
    public void resetDefaultSession() {
        defaultSession = createSession();
        initSession(defaultSession);
        saveAsync();
    }

    public SessionConfig getRemoteAttachSession() {
        return remoteAttachSession;
    }

    /**
     * Looks only in the visible sessions, never in attachSessions.
     */
    public SessionConfig findSession(String id) {
        for (SessionConfig sessionConfig: sessions) {
            if (sessionConfig.getSessionId().equals(id)) {
                return sessionConfig;
            }
        }
        return null;
    }

    /**
     * Returns the live list, so a caller's changes to it change what gets saved.
     */
    public List<SessionConfig> getSessions() {
        return sessions;
    }


    /**
     * Replaces only this reference; attachSessions and allSessions are not updated.
     */
    public void setSessions(List<SessionConfig> sessions) {
        this.sessions = sessions;
    }

    public ProductLicense getLicenseSettings() {
        return licenseSettings;
    }

    public AppSettings getTelemetryConfig() {
        return telemetryConfig;
    }

    /**
     * The global settings (the "generalSettings" element of the config file): JVM configurations,
     * recording profiles, templates and tool locations. Same object as getTelemetryConfig().
     */
    public AppSettings getGlobalSettings() {
        return telemetryConfig;
    }

    /**
     * The configured JVMs, kept in the global settings.
     */
    public com.zendeno.config.jvm.JvmCatalog getJvmCatalog() {
        return telemetryConfig;
    }

    public ViewSettings getProbeConfig() {
        return probeConfig;
    }

    public SettingsModel getAgentSettings() {
        return agentSettings;
    }

    public String getLoadedVersion() {
        return loadedVersion;
    }

    /**
     * Keeps list order and at most one memento per key by this path: the first memento with an
     * equal key is overwritten in place; otherwise the new one is appended.
     */
    private void putMemento(ExternalKeyMemento memento, String externalKey) {
        ListIterator<ExternalKeyMemento> iterator = mementos.listIterator();
        while (iterator.hasNext()) {
            ExternalKeyMemento loopMemento = iterator.next();
            if (loopMemento.getExternalKey().equals(externalKey)) {
                iterator.set(memento);
                return;
            }
        }
        mementos.add(memento);
    }

    /**
     * Stores a snapshot of every setting category of the session under the key, replacing an
     * earlier snapshot for that key; a null session is ignored.
     */
    public void bindSessionKey(SessionConfig sessionConfig, String externalKey) {
        if (sessionConfig == null) {
            return;
        }
        ExternalKeyMemento memento = new ExternalKeyMemento();
        memento.setExternalKey(externalKey);
        sessionConfig.copyTo(memento, SettingsCategory.allCategories);
        putMemento(memento, externalKey);
    }

    /**
     * Copies the stored snapshot back into the session, marks it unmodified and extracts its
     * bundled classes; returns false when the key has no snapshot.
     */
    public boolean updateBoundSession(SessionConfig sessionConfig, String externalKey) {
        ExternalKeyMemento memento = findMemento(externalKey);
        if (memento != null) {
            memento.copyTo(sessionConfig, SettingsCategory.allCategories);
            sessionConfig.setModified(false);
            sessionConfig.extractBundledClasses();
            return true;
        } else {
            return false;
        }
    }

    public String exportSession(SessionConfig sessionConfig) {
        // The suppression flag is set for the whole export and cleared in finally, also when
        // building the document throws.
        ProbeSuppression.setSuppressed(true);
        try {
            Document doc = runExpanded((Callable<Document>) () -> buildDocument(Collections.singletonList(sessionConfig)));
            // Raw format keeps the returned string compact; writes to files use the pretty format.
            XMLOutputter o = new XMLOutputter(Format.getRawFormat());
            StringWriter writer = new StringWriter();
            try {
                o.output(doc, writer);
            } catch (IOException e) {
                e.printStackTrace();
                // An output failure is printed and reported to the caller as null.
                return null;
            }
            return writer.toString();
        } finally {
            ProbeSuppression.setSuppressed(false);
        }
    }

    public void exportSessionToFile(SessionConfig sessionConfig, File file) {
        writeDocument(Collections.singletonList(sessionConfig), file);
    }

    public void exportSessionsToFile(List<SessionConfig> sessionConfigs, File file) {
        writeDocument(sessionConfigs, file);
    }

    /**
     * A null list selects the whole configuration, as saveConfig does, but writes it to the given
     * file.
     */
    public void saveToFile(File file) {
        writeDocument(null, file);
    }

    public void saveAsync() {
        if (!autoSave) {
            return;
        }
        // saveConfig runs later on the shared thread, so it writes whatever state the manager
        // holds at that time.
        saveExecutor.execute(this::saveConfig);
    }

    /**
     * Shares the manager's lock with nextId and currentId; write errors are not reported to the
     * caller.
     */
    public synchronized void saveConfig() {
        writeDocument(null, configFile);
    }

    private void writeDocument(List<SessionConfig> sessionConfigs, File file) {
        Document doc = buildDocument(sessionConfigs);
        XMLOutputter o = new XMLOutputter(Format.getPrettyFormat());
        try (FileOutputStream stream = new FileOutputStream(file)) {
            o.output(doc, stream);
        } catch (IOException e) {
            // Only session exports rethrow; a failed write of the whole configuration is dropped
            // without notice.
            if (sessionConfigs != null) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * With a null list the document holds, in this order, the version, license, global, probe and
     * agent settings, all sessions, the default session, the mementos and the next id. With a list
     * it holds only the version and those sessions.
     */
    private Document buildDocument(List<SessionConfig> sessionConfigs) {
        Element rootElement = new Element(CONFIG_TAG);
        writeValue(rootElement, VERSION_ATTRIBUTE, VERSION);
        Document doc = new Document(rootElement);

        if (sessionConfigs == null) {
            licenseSettings.writeSettings(rootElement);
            telemetryConfig.writeSettings(rootElement);
            probeConfig.writeXml(rootElement);
            agentSettings.writeSettings(rootElement);
        }
        writeSessions(rootElement, sessionConfigs);
        if (sessionConfigs == null) {
            writeDefaultSession(rootElement);
            writeMementos(rootElement);
            writeNextId(rootElement);
        }
        return doc;
    }

    private void initPaths() {
        // First candidate is config beside the install directory; with installDir null,
        // java.io.File resolves the path against the working directory.
        configDir = null;
        try {
            configDir = new File(installDir, "../config/").getCanonicalFile();
        } catch (IOException e) {
        }
        // Second candidate is dist/config two levels up; when neither exists, the exception names
        // the last candidate tried.
        if (configDir == null || !configDir.exists()) {
            try {
                configDir = new File(installDir, "../../dist/config/").getCanonicalFile();
            } catch (IOException e) {
            }
            if (configDir == null || !configDir.exists()) {
                throw new RuntimeException("Config directory " + configDir + " not found");
            }
        }
        userConfigDir = new File(System.getProperty("user.home"), HOME_FOLDER_NAME);
        // If the per-version home folder cannot be created, user files go to the shared config
        // directory instead.
        if (!userConfigDir.exists()) {
            if (!userConfigDir.mkdir()) {
                userConfigDir = configDir;
            }
        }
        String configFileProperty = System.getProperty(CONFIG_FILE_PROPERTY);
        // The zendeno.configFile system property overrides only the config file path, not the user
        // or template directories.
        if (configFileProperty != null) {
            configFile = new File(configFileProperty);
        } else {
            configFile = new File(userConfigDir, CONFIG_FILE_NAME);
        }
        templateFile = new File(configDir, TEMPLATE_FILE_NAME);
    }

    private void writeNextId(Element rootElement) {
        Element nextIdElement = new Element(NEXT_ID_TAG);
        // Only the session counter is stored; external ids are not.
        writeInt(nextIdElement, ID_ATTRIBUTE, nextSessionId);
        rootElement.addContent(nextIdElement);
    }

    private void writeDefaultSession(Element rootElement) {
        // A freshly initialized default session is the baseline, so an unchanged default session
        // is omitted, and readDefaultSession rebuilds the same defaults when the element is
        // missing.
        SessionConfig canonicalDefaultSession = createSession();
        initSession(canonicalDefaultSession);
        if (!canonicalDefaultSession.findChanges(defaultSession).isEmpty() || isWritingDefaults()) {
            Element e = new Element(DEFAULT_SESSION_TAG);
            defaultSession.writeSettings(e);
            rootElement.addContent(e);
        }
    }

    private void writeSessions(Element rootElement, List<SessionConfig> sessionConfigs) {
        Element sessionsElement = new Element("sessions");
        // Hidden attach sessions go into the same sessions element after the visible ones;
        // readSessions sorts them apart again by isHidden.
        if (sessionConfigs == null) {
            writeSessionList(sessionsElement, sessions);
            writeSessionList(sessionsElement, attachSessions);
        } else {
            writeSessionList(sessionsElement, sessionConfigs);
        }
        rootElement.addContent(sessionsElement);
    }

    private void writeSessionList(Element sessionsElement, List<? extends com.zendeno.settings.SessionConfig> sessions) {
        for (com.zendeno.settings.SessionConfig child: sessions) {
            // Null entries are skipped rather than written as empty elements.
            if (child == null) {
                continue;
            }
            Element sessionElement = new Element("session");
            child.writeSettings(sessionElement);
            sessionsElement.addContent(sessionElement);
        }
    }

    private void writeMementos(Element rootElement) {
        Element mementosElement = new Element(MEMENTOS_TAG);
        for (ExternalKeyMemento memento: mementos) {
            Element mementoElement = new Element(MEMENTO_TAG);
            memento.writeSettings(mementoElement);
            mementosElement.addContent(mementoElement);
        }



        // The remote attach session is saved only when it differs from a fresh SSH attach session,
        // in tracked changes or in HTTP settings. This needs remoteAttachSession to have been set
        // by readMementos.
        SessionConfig canonicalRemoteSession = createRemoteAttachSession();
        if (!remoteAttachSession.findChanges(canonicalRemoteSession).isEmpty() || !remoteAttachSession.getHttpSettings().equals(canonicalRemoteSession.getHttpSettings())) {
            Element e = new Element(REMOTE_ATTACH_TAG);
            remoteAttachSession.writeSettings(e);
            mementosElement.addContent(e);
        }
        // The whole mementos element is left out when it has no children, unless defaults are
        // being written.
        if (!mementosElement.getChildren().isEmpty() || isWritingDefaults()) {
            rootElement.addContent(mementosElement);
        }
    }

    private void load(boolean fromTemplate, File fromFile) {
        File sourceFile;
        // An explicit file wins, then the template when requested, then the user config file.
        if (fromFile != null) {
            sourceFile = fromFile;
        } else {
            if (fromTemplate) {
                sourceFile = templateFile;
            } else {
                sourceFile = configFile;
            }
        }
        Document doc;
        FileInputStream stream;
        try {
            stream = new FileInputStream(sourceFile);
        } catch (FileNotFoundException e) {
            // A missing file is not treated as an error: the manager keeps its empty state and
            // loadedVersion stays unset.
            return;
        }
        BufferedInputStream bs = new BufferedInputStream(stream);
        try {
            doc = newSafeBuilder().build(bs);
            stream.close();
        } catch (Exception e) {
            // config file is corrupted
            if (sourceFile == configFile) {
                // Only a failure reading the user config file, matched by reference, takes this
                // path. The user is told, the file is copied to the next free backup name and
                // deleted, and the process exits with -1, so the next start finds no config file.
                e.printStackTrace();

                try {
                    stream.close();
                } catch (IOException ex) {
                }
                Notifier.getInstance().show("Config file corrupted", "The config file " + configFile.getPath() + "\nis corrupted. It will be backed up in the same directory" +
                                "\nand a new config file will be created after you restart.",
                        AlertKind.Severity.ERROR);
                try {
                    FileUtils.copy(configFile, nextBackupFile(configFile));
                    configFile.delete();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                System.exit(-1);

            } else {
                // An explicitly given file fails with an exception; a broken template is only
                // printed and leaves the manager unloaded.
                if (fromFile != null) {
                    throw new RuntimeException(e);
                } else {
                    e.printStackTrace();
                }
            }
            return;
        }

        Element rootElement = doc.getRootElement();
        if (fromTemplate) {
            // A template counts as the current version. A file without a version is taken as
            // "1.0", which differs from VERSION and so triggers the upgrade merge.
            loadedVersion = VERSION;
        } else {
            loadedVersion = rootElement.getAttributeValue(VERSION_ATTRIBUTE);
            if (loadedVersion == null) {
                loadedVersion = "1.0";
            }
        }
        // The stored counter is read first, so updateNextIdFromSessions can only raise it; a next
        // id element without a numeric id attribute makes parseInt throw out of load.
        readNextId(rootElement);
        readConfig(rootElement, fromTemplate);
    }

    /**
     * Tries name.backup, then name.backup.1, name.backup.2 and so on, returning the first that
     * does not exist; e.g. with zendeno_config.xml.backup present it returns
     * zendeno_config.xml.backup.1.
     */
    private File nextBackupFile(File file) {
        File folder = file.getParentFile();
        int i = 0;
        File result;
        do {
            result = new File(folder, file.getName() + ".backup" + (i>0 ? "." + i : ""));
            i++;
        } while (result.exists());
        return result;
    }

    // parser that neither resolves external entities nor loads external DTDs
    private static SAXBuilder newSafeBuilder() {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        builder.setExpandEntities(false);
        return builder;
    }

    /**
     * Order matters: the template merge in checkVersionUpgrade may replace sessions, and the id
     * update afterwards must see the final lists. Template reads skip the version check.
     */
    private void readConfig(Element rootElement, boolean fromTemplate) {
        licenseSettings.readSettings(rootElement);
        telemetryConfig.readSettings(rootElement);
        probeConfig.readXml(rootElement);
        agentSettings.readSettings(rootElement);
        readDefaultSession(rootElement);
        readSessions(rootElement);
        readMementos(rootElement);
        if (!fromTemplate) {
            checkVersionUpgrade();
        }
        updateNextIdFromSessions();
    }

    private void updateNextIdFromSessions() {
        // Each key that parses as an int raises nextSessionId to at least key + 1, and non-numeric
        // keys are skipped; e.g. a stored next id of 5 and a session keyed "12" give 13.
        Consumer<Collection<? extends Keyed>> collector = new Consumer<Collection<? extends Keyed>>() {
            @Override
            public void accept(Collection<? extends Keyed> collection) {
                for (Keyed item: collection) {
                    try {
                        int id = Integer.parseInt(item.getKey());
                        nextSessionId = Math.max(nextSessionId, id + 1);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        };
        // the id-carrying lists of the global settings
        collector.accept(telemetryConfig.getJvmConfigurations());
        collector.accept(telemetryConfig.getFilterTemplates());
        collector.accept(telemetryConfig.getTriggerSets());
        collector.accept(telemetryConfig.getScriptProbeSets());
        collector.accept(telemetryConfig.getRecordingProfiles());
        collector.accept(sessions);
    }

    private void readNextId(Element rootElement) {
        Element nextIdElement = rootElement.getChild(NEXT_ID_TAG);
        if (nextIdElement == null) {
            return;
        }
        nextSessionId = Integer.parseInt(nextIdElement.getAttributeValue(ID_ATTRIBUTE));
    }

    private void readDefaultSession(Element rootElement) {
        Element defaultSessionElement = rootElement.getChild(DEFAULT_SESSION_TAG);
        // The default session is always rebuilt: it is read from the file when present, otherwise
        // set to the same defaults writeDefaultSession compares against.
        defaultSession = createSession();
        if (defaultSessionElement != null) {
            defaultSession.readSettings(defaultSessionElement);
        } else {
            initSession(defaultSession);
        }
    }

    private SessionConfig createSession() {
        SessionConfig result = new SessionConfig();
        result.setCreateDefaults(true);
        return result;
    }

    /**
     * Resets startup and connection defaults, marks the session modified, then applies defaults,
     * in that order.
     */
    private void initSession(SessionConfig sessionConfig) {
        sessionConfig.resetStartupDefaults();
        sessionConfig.resetConnectionDefaults();
        sessionConfig.setModified(true);
        sessionConfig.applyDefaults();
    }

    private void readSessions(Element rootElement) {
        // Only allSessions is cleared here; sessions and attachSessions get the read entries added
        // on top of what they hold.
        allSessions.clear();
        Element sessionsElement = rootElement.getChild("sessions");
        if (sessionsElement == null) {
            return;
        }
        List<Element> sessionElements = (List<Element>) sessionsElement.getChildren("session");
        for (Element e: sessionElements) {
            SessionConfig session = new SessionConfig();
            session.readSettings(e);
            // Entries whose connection type reads as UNKNOWN are dropped and so are not written
            // back on the next save.
            if (session.getConnectionType() == SessionType.UNKNOWN) {
                continue;
            }
            if (session.isHidden()) {
                attachSessions.add(session);
            } else {
                sessions.add(session);
            }
            allSessions.add(session);
        }
    }

    private void readMementos(Element rootElement) {
        mementos.clear();
        // Recreated on every read, even without a mementos element, so remoteAttachSession is set
        // once readConfig has run.
        remoteAttachSession = createRemoteAttachSession();
        Element mementosElement = rootElement.getChild(MEMENTOS_TAG);
        if (mementosElement == null) {
            return;
        }
        List<Element> mementoElements = (List<Element>) mementosElement.getChildren(MEMENTO_TAG);
        for (Element e: mementoElements) {
            ExternalKeyMemento memento = new ExternalKeyMemento();
            memento.readSettings(e);
            mementos.add(memento);
        }
        Element remoteMementoElement = mementosElement.getChild(REMOTE_ATTACH_TAG);
        // Settings read from the file overlay the SSH attach baseline.
        if (remoteMementoElement != null) {
            remoteAttachSession.readSettings(remoteMementoElement);
        }
    }

    /**
     * Also the baseline that writeMementos compares against, so changing these values changes what
     * counts as modified.
     */
    private SessionConfig createRemoteAttachSession() {
        SessionConfig remoteAttachSession = new SessionConfig();
        remoteAttachSession.setRemoteType(RemoteType.SSH);
        remoteAttachSession.getHttpSettings().setMode(SshMode.ATTACH);
        remoteAttachSession.setHostName("");
        remoteAttachSession.setPort(0);
        return remoteAttachSession;
    }

    private void checkVersionUpgrade() {
        // Managers opened on a directory, and loads that set no version, never merge.
        if (fromFile || loadedVersion == null) {
            return;
        }
        // Any difference in the version string, even in the patch level, merges the template and
        // asks setup to run again.
        if (!StringUtils.stringsEqual(loadedVersion, VERSION)) {
            mergeFromTemplate();
            telemetryConfig.setSetupHasRun(false);
        }
    }

    /**
     * Copies the config once per older major.minor, e.g. "10.1.4" gives
     * "zendeno_config.xml.10.1.backup"; an existing backup is kept.
     */
    private void backupOldConfig() {
        // A copy failure is printed and startup goes on without a backup.
        String majorMinorVersion = majorMinorVersion(loadedVersion);
        if (!StringUtils.stringsEqual(majorMinorVersion, majorMinorVersion(VERSION))) {
            File backup = new File(configFile.getPath() + "." + majorMinorVersion + ".backup");
            if (!backup.exists()) {
                try {
                    FileUtils.copy(configFile, backup);
                } catch (IOException e) {
                    System.err.println("Could not create backup file " + backup);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Keeps at most the first two dot-separated parts: "11.0.2" gives "11.0" and "11" stays "11";
     * null maps to "corrupted", which differs from a numeric version and yields a
     * ".corrupted.backup" copy.
     */
    private String majorMinorVersion(String version) {
        if (version == null) {
            return "corrupted";
        }
        return Arrays.stream(version.split("\\.")).limit(2).collect(Collectors.joining("."));
    }

    private void mergeFromTemplate() {
        // Loading with fromTemplate true skips checkVersionUpgrade in the template manager, so
        // this does not recurse; it needs the same install paths as the singleton.
        ConfigManager templateManager = new ConfigManager();
        templateManager.load(true, null);

        // take the template's entries if the loaded configuration has none
        List templateEntries = getTelemetryConfig().getRecordingProfiles();
        // Template recording profiles are added only when this configuration has none; existing
        // profiles are never combined with template entries.
        if (templateEntries.size() == 0) {
            templateEntries.addAll(templateManager.getTelemetryConfig().getRecordingProfiles());
        }

        ListIterator<SessionConfig> iterator = sessions.listIterator();
        while (iterator.hasNext()) {
            SessionConfig srcSession = iterator.next();
            // A visible session whose id also exists in the template is replaced by the template's
            // session object, pointed at the default JVM; sessions with no template match, and
            // attach sessions, stay as they are.
            SessionConfig result = templateManager.findSession(srcSession.getSessionId());
            if (result != null) {
                result.setJvmConfigurationId(telemetryConfig.getDefaultJvmId());
                iterator.set(result);
            }
        }
    }

    /**
     * Returns the first memento whose key equals externalKey, or null.
     */
    private ExternalKeyMemento findMemento(String externalKey) {
        for (ExternalKeyMemento memento: mementos) {
            if (memento.getExternalKey().equals(externalKey)) {
                return memento;
            }
        }
        return null;
    }

    /**
     * Stops taking new saves and waits up to 60 seconds for queued ones; an interrupt is printed
     * and ends the wait.
     */
    public static void shutdownExecutor() {
        saveExecutor.shutdown();
        try {
            saveExecutor.awaitTermination(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sessions outside the visible list, such as imported or attach sessions, get
     * setSkipModified(true).
     */
    public void markUnlisted(SessionConfig session) {
        if (isUnlisted(session)) {
            session.setSkipModified(true);
        }
    }

    /**
     * Membership uses List.contains and so the sessions' equals.
     */
    public boolean isUnlisted(SessionConfig session) {
        return !getSessions().contains(session);
    }
}
