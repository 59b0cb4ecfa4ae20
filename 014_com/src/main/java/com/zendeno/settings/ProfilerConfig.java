/*
 * Holds the whole application configuration and moves it to and from a JDOM XML document: probe
 * license, app settings, session options, system and custom templates, visible and hidden
 * sessions, external-key mementos and the remote-attach session. A process-wide instance is
 * created on the first getInstance call. It reads the user config file, or on a first run imports
 * an older user config or reads the shipped template. readConfig parses a file, then readElement
 * fills each part in the order that buildDocument writes them. The id counters kept here are what
 * IdentifiedItem draws its lazy ids from.
 */
package com.zendeno.settings;

import com.welneria.framework.MessageHandler;
import com.welneria.framework.MessageHub;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.util.ModelObject;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.launcher.Variables;
import com.zendeno.export.AppSettings;
import com.zendeno.settings2.SessionType;
import com.zendeno.launch.TunnelType;
import com.zendeno.settings2.SessionSettings;
import com.zendeno.ssh.ProfilingPortMode;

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
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class ProfilerConfig extends ModelObject {
    /**
     * When this is off, saveAsync does nothing; the static initializer turns it on by default.
     */
    public static void setAsyncSave(boolean asyncSave) {
        ProfilerConfig.asyncSave = asyncSave;
    }

    /**
     * Reads a build-time variable from the installer launcher API and returns the default when
     * that call throws IOException.
     */
    public static String getCompilerVariable(String key, String defaultValue) {
        try {
            return Variables.getCompilerVariable(key);
        } catch (IOException e) {
            return defaultValue;
        }
    }

    /**
     * Set this before the first no-argument construction, because resolveDirs looks for the config
     * directory relative to it.
     */
    public static void setBaseDirectory(File baseDirectory) {
        ProfilerConfig.baseDirectory = baseDirectory;
    }

    /**
     * Synchronized so that concurrent first callers build only one instance; load or importConfig
     * may later replace the object returned here.
     */
    public static synchronized ProfilerConfig getInstance() {
        if (instance == null) {
            initInstance();
        }

        return instance;
    }

    /**
     * The next getInstance call builds and reads a new instance.
     */
    public static void reset() {
        instance = null;
    }

    /**
     * Replaces the shared instance with one rooted at the given directory. That instance is
     * flagged fromFile, which skips version migration while it is read.
     */
    public static synchronized ProfilerConfig load(File configDir) {
        instance = new ProfilerConfig(configDir);
        instance.readConfig(false, null);
        return instance;
    }

    /**
     * Builds a separate config from one file and leaves the shared instance alone. A missing file
     * gives an empty config, and a parse error is rethrown as a RuntimeException because
     * readConfig gets a non-null file.
     */
    public static ProfilerConfig loadFrom(File configFile) {
        ProfilerConfig config = new ProfilerConfig();
        config.readConfig(false, configFile);
        return config;
    }

    /**
     * The local variable shadows the static instance, so the shared config is untouched. nextId
     * and configVersion are not read on this path, so configVersion stays null and
     * migrateIfVersionChanged does nothing.
     */
    public static synchronized ProfilerConfig fromXml(String xml) {
        ProfilerConfig instance = new ProfilerConfig();
        Document doc = null;

        try {
            doc = createSaxBuilder().build(new StringReader(xml));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        instance.readElement(doc.getRootElement(), false);
        return instance;
    }

    /**
     * Sets the shared instance before reading, then reads the older file as a first-time read,
     * which resets empty filters and links templates. It then merges in the shipped template
     * through migrate.
     */
    public static void importConfig(File v2File) {
        instance = new ProfilerConfig();
        instance.readConfig(true, v2File);
        instance.migrate();
    }

    /**
     * On a first run, checks the older numbered user directories in the home directory from newest
     * to oldest and imports the first config found. Whether that import succeeds or throws, the
     * finally block clears the probe key and marks setup as not run. If there is no older file or
     * the import throws, the shipped template is read instead. An existing config is read normally
     * and then backed up when its major version is older.
     */
    private static void initInstance() {
        instance = new ProfilerConfig();
        // Only a missing user config file counts as a first run, and this is decided before
        // anything is read.
        boolean isNew = !instance.getConfigFile().exists();
        if (isNew) {
            File v2File = new File(new File(System.getProperty("user.home"), ".zendeno9"), "config.xml");
            if (!v2File.exists()) {
                v2File = new File(new File(System.getProperty("user.home"), ".zendeno8"), "config.xml");
            }

            if (!v2File.exists()) {
                v2File = new File(new File(System.getProperty("user.home"), ".zendeno7"), "config.xml");
            }

            if (!v2File.exists()) {
                v2File = new File(new File(System.getProperty("user.home"), ".zendeno6"), "config.xml");
            }

            if (!v2File.exists()) {
                v2File = new File(new File(System.getProperty("user.home"), ".zendeno5"), "config.xml");
            }

            if (!v2File.exists()) {
                v2File = new File(new File(System.getProperty("user.home"), ".zendeno4"), "config.xml");
            }

            if (!v2File.exists()) {
                v2File = new File(new File(System.getProperty("user.home"), ".zendeno3"), "config.xml");
            }

            if (!v2File.exists()) {
                v2File = new File(new File(System.getProperty("user.home"), ".zendeno2"), "config.xml");
            }

            if (v2File.exists()) {
                try {
                    importConfig(v2File);
                    return;
                } catch (Exception e) {
                    // import failed, fall back to the template config below
                } finally {
                    instance.getProbeLicense().clearKey();
                    instance.getSettingsStore().setSetupHasRun(false);
                }
            }
        }

        instance.readConfig(isNew, null);
        if (!isNew) {
            instance.backupIfVersionDiffers();
        }

    }

    /**
     * Returns the first session element under the sessions child whose id attribute equals the
     * key. A null element, a missing sessions child or no match each give null.
     */
    public static Element findSessionElement(Element configElement, String key) {
        if (configElement == null) {
            return null;
        } else {
            Element sessionsElement = configElement.getChild("sessions");
            if (sessionsElement == null) {
                return null;
            } else {
                List<Element> sessions = sessionsElement.getChildren("session");
                for (Element sessionElement : sessions) {
                    String keyValue = sessionElement.getAttributeValue("id");
                    if (keyValue != null && keyValue.equals(key)) {
                        return sessionElement;
                    }
                }

                return null;
            }
        }
    }

    private static SAXBuilder createSaxBuilder() {
        SAXBuilder builder = new SAXBuilder();
        // config files never need external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return builder;
    }

    /**
     * Ordinary ids count up from 0 and custom ids from 10000000, so the two ranges stay apart
     * until the ordinary counter reaches that value.
     */
    private ProfilerConfig() {
        this.nextId = 0;
        this.nextCustomId = 10000000;
        this.resolveDirs();
        this.initCollections();
    }

    /**
     * Used by load. Paths come from the given directory instead of resolveDirs, so userDir and
     * templateFile stay null here.
     */
    private ProfilerConfig(File configDir) {
        this.nextId = 0;
        this.nextCustomId = 10000000;
        this.configDir = configDir;
        this.fromFile = true;
        this.configFile = new File(configDir, "config.xml");
        this.initCollections();
    }

    /**
     * unmodifiableTemplates is a read-only view over this same templates list, so later changes to
     * templates show through it.
     */
    private void initCollections() {
        this.templates = new ArrayList();
        this.unmodifiableTemplates = Collections.unmodifiableList(this.templates);
        this.customTemplates = new ArrayList();
        this.sessions = new ArrayList();
        this.mementos = new ArrayList();
        this.settingsStore = new AppSettings();
        this.options = new SessionSettings();
        this.probeLicense = new ProbeLicenseValidator();
        this.allSessions = new LinkedList();
        this.attachSessions = new LinkedList();
    }

    public File getConfigDir() {
        return this.configDir;
    }

    public File getUserDir() {
        return this.userDir;
    }

    public File getConfigFile() {
        return this.configFile;
    }

    public String nextSessionId() {
        return this.generateId(false);
    }

    /**
     * Synchronized so that concurrent callers never get the same value. The counter is
     * post-incremented, so the first ordinary id is "0" and the first custom id is "10000000".
     */
    public synchronized String generateId(boolean custom) {
        if (custom) {
            return String.valueOf(this.nextCustomId++);
        } else {
            return String.valueOf(this.nextId++);
        }
    }

    /**
     * Reads the next ordinary id without using it up.
     */
    public synchronized String getNextId() {
        return String.valueOf(this.nextId);
    }

    /**
     * System templates are searched before custom ones, so a key present in both lists resolves to
     * the system template.
     */
    public SessionDescription findTemplate(String key) {
        SessionDescription sd = this.findTemplateIn(key, this.templates);
        if (sd == null) {
            sd = this.findTemplateIn(key, this.customTemplates);
        }

        return sd;
    }

    private SessionDescription findTemplateIn(String key, List<SessionDescription> templateList) {
        Iterator it = templateList.iterator();

        SessionDescription sd;
        do {
            if (!it.hasNext()) {
                return null;
            }

            sd = (SessionDescription)it.next();
        } while(!sd.getKey().equals(key));

        return sd;
    }

    /**
     * Callers get a read-only view of the system templates, whereas getCustomTemplates hands out
     * the live list.
     */
    public List<SessionDescription> getTemplates() {
        return this.unmodifiableTemplates;
    }

    public List<SessionDescription> getCustomTemplates() {
        return this.customTemplates;
    }

    public void setCustomTemplates(List<SessionDescription> customTemplates) {
        this.customTemplates = customTemplates;
    }

    public SessionConfig getRemoteAttachSession() {
        return this.remoteAttachSession;
    }

    /**
     * Searches only the visible sessions; hidden attach sessions live in attachSessions and are
     * never found here.
     */
    public SessionConfig findSession(String key) {
        Iterator it = this.sessions.iterator();

        SessionConfig session;
        do {
            if (!it.hasNext()) {
                return null;
            }

            session = (SessionConfig)it.next();
        } while(!session.getKey().equals(key));

        return session;
    }

    public List<SessionConfig> getSessions() {
        return this.sessions;
    }

    public void setSessions(List<SessionConfig> sessions) {
        this.sessions = sessions;
    }

    public ProbeLicenseValidator getProbeLicense() {
        return this.probeLicense;
    }

    public AppSettings getSettingsStore() {
        return this.settingsStore;
    }

    public SessionSettings getOptions() {
        return this.options;
    }

    public String getConfigVersion() {
        return this.configVersion;
    }

    /**
     * A null session does nothing. Otherwise it builds a memento for the key, passes it to the
     * session's copyFrom, and stores it in place of the first memento with the same key, or
     * appends it when none matches.
     */
    public void attachExternalKey(SessionConfig session, String externalKey) {
        if (session != null) {
            ExternalKeyMemento kmem = new ExternalKeyMemento();
            kmem.setExternalKey(externalKey);
            session.copyFrom(kmem);
            this.replaceMemento(kmem, externalKey);
        }
    }

    /**
     * When a memento exists for the key, its settings go onto the session, which is then marked
     * unmodified and has unpackClassFiles called. With no memento the session is untouched.
     */
    public void detachExternalKey(SessionConfig session, String externalKey) {
        ExternalKeyMemento kmem = this.findMemento(externalKey);
        if (kmem != null) {
            kmem.copyTo(session);
            session.setModified(false);
            session.unpackClassFiles();
        }
    }

    /**
     * Serializes just this one session in raw, unindented format; the document still carries the
     * version and nextId but no license, settings, templates or mementos. An IOException gives
     * null.
     */
    public String toXml(SessionConfig sc) {
        List<SessionConfig> sessionList = Collections.singletonList(sc);
        Document doc = this.buildDocument(sessionList);
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getRawFormat());
        StringWriter sw = new StringWriter();

        try {
            xmlOutputter.output(doc, sw);
            return sw.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes only the given sessions; unlike a full save, a failed write here is rethrown.
     */
    public void save(SessionConfig config, File saveFile) {
        List<SessionConfig> sessionList = Collections.singletonList(config);
        this.write(sessionList, saveFile);
    }

    public void save(List<SessionConfig> sessions, File saveFile) {
        this.write(sessions, saveFile);
    }

    /**
     * Full save of everything to any file; write errors are swallowed.
     */
    public void saveTo(File configFile) {
        this.write(null, configFile);
    }

    /**
     * Queued on the single-thread executor, so asynchronous saves run one at a time in the order
     * they were submitted.
     */
    public void saveAsync() {
        if (asyncSave) {
            executor.execute(this::saveToConfigFile);
        }

    }

    /**
     * Synchronized on this config, so two calls to this method do not write the file at the same
     * time.
     */
    public synchronized void saveToConfigFile() {
        this.write(null, this.configFile);
    }

    /**
     * A null list means a full save. IOExceptions are rethrown only for explicit session lists, so
     * a failed full save leaves no trace.
     */
    private void write(List<SessionConfig> sessions, File saveFile) {
        Document doc = this.buildDocument(sessions);
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(saveFile);
            xmlOutputter.output(doc, fos);
            fos.close();
        } catch (IOException e) {
            if (sessions != null) {
                throw new RuntimeException(e);
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }

        }

    }

    /**
     * The root always gets the version and the nextId element. With a null list it also gets the
     * license, settings, options, both template lists, all visible and hidden sessions and the
     * mementos; otherwise it gets only the given sessions.
     */
    private Document buildDocument(List<SessionConfig> sessions) {
        Element rootElement = new Element("config");
        this.writeValue(rootElement, "version", VERSION);
        Document doc = new Document(rootElement);
        if (sessions == null) {
            this.probeLicense.writeSettings(rootElement);
            this.settingsStore.writeSettings(rootElement);
            this.options.writeSettings(rootElement);
            this.writeTemplates(rootElement, "templates", this.templates);
            this.writeTemplates(rootElement, "customTemplates", this.customTemplates);
        }

        this.writeSessions(rootElement, sessions);
        if (sessions == null) {
            this.writeMementos(rootElement);
        }

        this.writeNextId(rootElement);
        return doc;
    }

    /**
     * Looks for the config directory at ../config next to the base directory, then at
     * ../../dist/config, and throws if neither exists. A null base directory makes both paths
     * relative to the working directory. The user directory falls back to the config directory
     * when it cannot be created.
     */
    private void resolveDirs() {
        this.configDir = null;

        try {
            this.configDir = (new File(baseDirectory, "../config/")).getCanonicalFile();
        } catch (IOException e) {
        }

        if (this.configDir == null || !this.configDir.exists()) {
            try {
                this.configDir = (new File(baseDirectory, "../../dist/config/")).getCanonicalFile();
            } catch (IOException e) {
            }

            if (this.configDir == null || !this.configDir.exists()) {
                throw new RuntimeException("Config directory " + this.configDir + " not found");
            }
        }

        this.userDir = new File(System.getProperty("user.home"), ".zendeno10");
        if (!this.userDir.exists() && !this.userDir.mkdir()) {
            this.userDir = this.configDir;
        }

        // The zendeno.configFile system property overrides the default user config path.
        String configProp = System.getProperty("zendeno.configFile");
        if (configProp != null) {
            this.configFile = new File(configProp);
        } else {
            this.configFile = new File(this.userDir, "config.xml");
        }

        this.templateFile = new File(this.configDir, "config_template.xml");
    }

    /**
     * Saves the next unused value, so a reload carries on without handing out an id twice.
     */
    private void writeNextId(Element rootElement) {
        Element sessionsElement = new Element("nextId");
        this.writeValue(sessionsElement, "id", this.nextId);
        rootElement.addContent(sessionsElement);
    }

    private void writeTemplates(Element rootElement, String elName, List<SessionDescription> templateList) {
        Element sessionsElement = new Element(elName);
        Iterator it = templateList.iterator();

        while(it.hasNext()) {
            SessionDescription sd = (SessionDescription)it.next();
            Element sessionElement = new Element("template");
            sd.writeSettings(sessionElement);
            sessionsElement.addContent(sessionElement);
        }

        rootElement.addContent(sessionsElement);
    }

    /**
     * With no explicit list, visible and then hidden sessions are written into the same element,
     * so hidden attach sessions survive a full save.
     */
    private void writeSessions(Element element, List<SessionConfig> sessionList) {
        Element sessionsElement = new Element("sessions");
        if (sessionList == null) {
            this.writeSessionElements(sessionsElement, this.sessions);
            this.writeSessionElements(sessionsElement, this.attachSessions);
        } else {
            this.writeSessionElements(sessionsElement, sessionList);
        }

        element.addContent(sessionsElement);
    }

    /**
     * Null entries are skipped.
     */
    private void writeSessionElements(Element sessionsElement, List<? extends ProfilingSessionConfig> list) {
        Iterator it = list.iterator();

        while(it.hasNext()) {
            ProfilingSessionConfig config = (ProfilingSessionConfig)it.next();
            if (config != null) {
                Element sessionElement = new Element("session");
                config.writeSettings(sessionElement);
                sessionsElement.addContent(sessionElement);
            }
        }

    }

    /**
     * The remote-attach session is written last inside mementos, as its own remoteAttachMemento
     * element.
     */
    private void writeMementos(Element element) {
        Element mementosElement = new Element("mementos");
        Iterator it = this.mementos.iterator();

        ExternalKeyMemento memento;
        while(it.hasNext()) {
            memento = (ExternalKeyMemento)it.next();
            Element mementoElement = new Element("memento");
            memento.writeSettings(mementoElement);
            mementosElement.addContent(mementoElement);
        }

        Element remoteAttachElement = new Element("remoteAttachMemento");
        this.remoteAttachSession.writeSettings(remoteAttachElement);
        mementosElement.addContent(remoteAttachElement);
        element.addContent(mementosElement);
    }

    /**
     * Reads the explicit file when one is given, else the template on a first read, else the user
     * config. A missing file returns quietly and changes nothing. If the user config fails to
     * parse, the file is backed up and deleted, an error is reported and the process exits. A
     * parse failure in an explicit file is rethrown, and one in the template is only printed.
     */
    private void readConfig(boolean firstTime, File fromFile) {
        File readFile;
        if (fromFile != null) {
            readFile = fromFile;
        } else if (firstTime) {
            readFile = this.templateFile;
        } else {
            readFile = this.configFile;
        }

        FileInputStream is;
        try {
            is = new FileInputStream(readFile);
        } catch (FileNotFoundException e) {
            return;
        }

        BufferedInputStream isb = new BufferedInputStream(is);

        Document doc;
        try {
            doc = createSaxBuilder().build(isb);
            is.close();
        } catch (Exception e) {
            if (readFile == this.configFile) {
                e.printStackTrace();

                try {
                    is.close();
                } catch (IOException closeException) {
                }

                MessageHub.get().report("Config file corrupted", "The config file " + this.configFile.getPath() + "\nis corrupted. It will be backed up in the same directory\nand a new config file will be created after you restart.", MessageHandler.Level2.ERROR);

                try {
                    FileUtils.copyFile(this.configFile, this.backupName(this.configFile));
                    this.configFile.delete();
                } catch (IOException copyException) {
                    copyException.printStackTrace();
                }

                System.exit(-1);
            } else {
                if (fromFile != null) {
                    throw new RuntimeException(e);
                }

                e.printStackTrace();
            }

            return;
        }

        Element rootElement = doc.getRootElement();
        this.configVersion = rootElement.getAttributeValue("version");
        if (this.configVersion == null) {
            this.configVersion = "1.0";
        }

        this.readNextId(rootElement);
        this.readElement(rootElement, firstTime);
        // Template sessions are linked to their system templates only on a first-time read.
        if (firstTime) {
            this.linkTemplates();
        }

    }

    /**
     * Picks the first free name: for config.xml that is config.xml.backup, then
     * config.xml.backup.1, config.xml.backup.2 and so on.
     */
    private File backupName(File original) {
        int counter = 0;

        File file;
        do {
            file = new File(original.getParentFile(), original.getName() + ".backup" + (counter > 0 ? "." + counter : ""));
            ++counter;
        } while(file.exists());

        return file;
    }

    /**
     * For the template file, any session with no filters gets its filters reset. For any other
     * file, the version check can trigger migrate.
     */
    private void readElement(Element rootElement, boolean isTemplateFile) {
        this.probeLicense.readSettings(rootElement);
        this.settingsStore.readSettings(rootElement);
        this.options.readSettings(rootElement);
        this.readTemplates(rootElement, "templates", this.templates);
        this.readTemplates(rootElement, "customTemplates", this.customTemplates);
        this.readSessions(rootElement);
        this.readMementos(rootElement);
        if (isTemplateFile) {
            Iterator it = this.sessions.iterator();

            while(it.hasNext()) {
                SessionConfig session = (SessionConfig)it.next();
                if (session.getFilters().getFilters().size() == 0) {
                    session.resetFilters();
                }
            }
        } else {
            this.migrateIfVersionChanged();
        }

    }

    /**
     * When there is no nextId element the counter keeps its start value of 0; a non-numeric id
     * throws NumberFormatException, which is not caught here.
     */
    private void readNextId(Element rootElement) {
        Element sessionsElement = rootElement.getChild("nextId");
        if (sessionsElement != null) {
            this.nextId = Integer.parseInt(sessionsElement.getAttributeValue("id"));
        }
    }

    @SuppressWarnings("unchecked")
    private void readTemplates(Element rootElement, String elName, List<SessionDescription> target) {
        // Clearing the list first means a re-read replaces the templates instead of appending to
        // them.
        target.clear();
        Element sessionsElement = rootElement.getChild(elName);
        if (sessionsElement != null) {
            List sessions = sessionsElement.getChildren("template");
            Iterator it = sessions.iterator();

            while(it.hasNext()) {
                Element sessionElement = (Element)it.next();
                SessionDescription sd = new SessionDescription();
                sd.readSettings(sessionElement);
                target.add(sd);
            }
        }

    }

    @SuppressWarnings("unchecked")
    private void readSessions(Element rootElement) {
        // Only allSessions is cleared here; the visible and hidden lists are appended to.
        this.allSessions.clear();
        Element sessionsElement = rootElement.getChild("sessions");
        if (sessionsElement != null) {
            List sessions = sessionsElement.getChildren("session");
            Iterator it = sessions.iterator();

            while(it.hasNext()) {

                Element sessionElement = (Element)it.next();

                SessionConfig config = new SessionConfig();
                config.readSettings(sessionElement);
                // Sessions whose attachToCurrentSession is UNKNOWN are dropped. The rest go to the
                // hidden or the visible list according to isHidden, and all of them go to
                // allSessions.
                if (config.attachToCurrentSession() != SessionType.UNKNOWN) {
                    if (config.isHidden()) {
                        this.attachSessions.add(config);
                    } else {
                        this.sessions.add(config);
                    }

                    this.allSessions.add(config);
                }
            }
        }

    }

    private void readMementos(Element rootElement) {
        this.mementos.clear();
        // A fresh remote-attach session is set up before reading, using SSH tunnelling in attach
        // mode with an empty host and port 0. Those values remain when the file has no
        // remoteAttachMemento.
        this.remoteAttachSession = new SessionConfig();
        this.remoteAttachSession.copyFrom(TunnelType.SSH);
        this.remoteAttachSession.getSshConfig().setSshMode(ProfilingPortMode.ATTACH);
        this.remoteAttachSession.setHost("");
        this.remoteAttachSession.setPort(0);
        Element mementosElement = rootElement.getChild("mementos");
        if (mementosElement != null) {
            List mementos = mementosElement.getChildren("memento");

            Iterator it = mementos.iterator();
            while (it.hasNext()) {
                Element mementoElement = (Element)it.next();

                ExternalKeyMemento memento;
                memento = new ExternalKeyMemento();
                memento.readSettings(mementoElement);
                this.mementos.add(memento);
            }

            Element remoteAttachMemento = mementosElement.getChild("remoteAttachMemento");
            if (remoteAttachMemento != null) {
                this.remoteAttachSession.readSettings(remoteAttachMemento);
            }

        }
    }

    /**
     * Skipped for configs built by load and when no version was read. When the stored version is
     * not at least the running one, the template is merged in and setup is marked as not run.
     */
    private void migrateIfVersionChanged() {
        if (!this.fromFile && this.configVersion != null) {
            if (!StringUtils.isVersionAtLeast(this.configVersion, VERSION)) {
                this.migrate();
                this.settingsStore.setSetupHasRun(false);
            }

        }
    }

    /**
     * Compares only the first two version parts. For a stored "9.2.1" that is not at least the
     * running major version, config.xml is copied to config.xml.9.2.backup, and an existing backup
     * of that name is left alone.
     */
    private void backupIfVersionDiffers() {
        String v = this.majorVersion(this.configVersion);
        if (!StringUtils.isVersionAtLeast(v, this.majorVersion(VERSION))) {
            File backupFile = new File(this.configFile.getPath() + "." + v + ".backup");
            if (!backupFile.exists()) {
                try {
                    FileUtils.copyFile(this.configFile, backupFile);
                } catch (IOException e) {
                    System.err.println("Could not create backup file " + backupFile);
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Keeps at most the first two dot-separated parts: "10.1.3" becomes "10.1" and "10" stays
     * "10". A null version becomes "corrupted".
     */
    private String majorVersion(String version) {
        if (version == null) {
            return "corrupted";
        } else {
            return Arrays.stream(version.split("\\.")).limit(2L).collect(Collectors.joining("."));
        }
    }

    /**
     * Reads the shipped template into a separate config and copies its recording profiles only
     * when the user has none. Each user session with the same key in the template is replaced in
     * place by the template's copy, which is given the default JVM id. The system templates are
     * then swapped for the template's before relinking.
     */
    private void migrate() {
        ProfilerConfig oldConfig = new ProfilerConfig();
        oldConfig.readConfig(true, null);
        List profiles = this.getSettingsStore().getRecordingProfiles();
        if (profiles.size() == 0) {
            profiles.addAll(oldConfig.getSettingsStore().getRecordingProfiles());
        }

        // sessions that also exist in the template are replaced by the template version
        ListIterator it = this.sessions.listIterator();

        while(it.hasNext()) {
            SessionConfig session = (SessionConfig)it.next();
            SessionConfig oldSession = oldConfig.findSession(session.getKey());
            if (oldSession != null) {
                oldSession.setJvmConfigurationId(this.settingsStore.getDefaultJvmId());
                it.set(oldSession);
            }
        }

        this.templates.clear();
        this.templates.addAll(oldConfig.getTemplates());
        this.linkTemplates();
    }

    /**
     * Copies a system template onto each session whose template id names it. Blank ids, unknown
     * ids and non-system templates leave the session alone.
     */
    private void linkTemplates() {
        Iterator it = this.sessions.iterator();

        while(it.hasNext()) {
            SessionConfig session = (SessionConfig)it.next();
            String templateId = session.getTemplateId();
            if (templateId.trim().length() > 0) {
                SessionDescription sd = this.findTemplate(templateId);
                if (sd != null && sd.isSystem()) {
                    sd.copyTo(session);
                }
            }
        }

    }

    /**
     * Replaces the first memento with the same external key in place, keeping list order, or
     * appends when none matches.
     */
    private void replaceMemento(ExternalKeyMemento kmem, String externalKey) {
        ListIterator it = this.mementos.listIterator();

        do {
            if (!it.hasNext()) {
                this.mementos.add(kmem);
                return;
            }
        } while(!((ExternalKeyMemento)it.next()).getExternalKey().equals(externalKey));

        it.set(kmem);
    }

    private ExternalKeyMemento findMemento(String externalKey) {
        Iterator it = this.mementos.iterator();

        ExternalKeyMemento memento;
        do {
            if (!it.hasNext()) {
                return null;
            }

            memento = (ExternalKeyMemento)it.next();
        } while(!memento.getExternalKey().equals(externalKey));

        return memento;
    }

    /**
     * Stops accepting saves and waits up to 60 seconds for queued ones to finish. After this call,
     * an executor with the default policy rejects any further saveAsync.
     */
    public static void shutdownExecutor() {
        executor.shutdown();

        try {
            executor.awaitTermination(60L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * A single non-daemon worker thread, created at class load and shared by every config.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(1);
    public static final int DEFAULT_ID_LIMIT = 10000000;
    public static final String TEST_PROPERTY = "zendeno.test";
    public static final String CONFIG_FILE_PROPERTY = "zendeno.configFile";
    public static final String CONFIG_FILE_NAME = "config.xml";
    private static final String USER_DIR_NAME = ".zendeno10";
    private static final String TEMPLATE_FILE_NAME = "config_template.xml";
    private static final String CONFIG_ELEMENT = "config";
    private static final String NEXT_ID_ELEMENT = "nextId";
    private static final String TEMPLATES_ELEMENT = "templates";
    private static final String CUSTOM_TEMPLATES_ELEMENT = "customTemplates";
    private static final String TEMPLATE_ELEMENT = "template";
    private static final String MEMENTOS_ELEMENT = "mementos";
    private static final String MEMENTO_ELEMENT = "memento";
    private static final String REMOTE_ATTACH_MEMENTO_ELEMENT = "remoteAttachMemento";
    private static final String ID_ATTRIBUTE = "id";
    private static final String VERSION_ATTRIBUTE = "version";
    public static final String VERSION;
    private static File baseDirectory;
    private static boolean asyncSave;
    private static ProfilerConfig instance;
    private int nextId;
    private int nextCustomId;
    private ProbeLicenseValidator probeLicense;
    private File userDir;
    private File configDir;
    private String configVersion;
    private File configFile;
    private File templateFile;
    private List<SessionDescription> templates;
    private List<SessionDescription> unmodifiableTemplates;
    private List<SessionDescription> customTemplates;
    private SessionConfig remoteAttachSession;
    private List<SessionConfig> sessions;
    private List<ExternalKeyMemento> mementos;
    private AppSettings settingsStore;
    private SessionSettings options;
    /**
     * True only for configs built by load, and it turns off version migration.
     */
    private boolean fromFile;
    /**
     * Every session kept from the file, visible and hidden, in file order; it is cleared on each
     * read.
     */
    private List<SessionConfig> allSessions;
    /**
     * Hidden sessions, saved with the others but never returned by getSessions or findSession.
     */
    private List<SessionConfig> attachSessions;

    static {
        // The zendeno.version property wins over the installer compiler variable, and
        // "@VERSION@" is used when neither is available.
        VERSION = System.getProperty("zendeno.version", getCompilerVariable("sys.version", "@VERSION@"));
        asyncSave = true;
    }
}
