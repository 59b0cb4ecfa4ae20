/*
 * Loads, holds and writes the XML configuration: probe settings, general and extra settings,
 * system and custom templates, sessions, mementos and the id counter. getInstance builds one
 * shared store on first use; its directories are resolved relative to configDirectoryOverride, so
 * setConfigDirectory must be called before then. When no config file exists, initialize imports
 * the newest older-version config from the user home, or else reads the template file. readConfig
 * parses a file into the stores through readAll. writeDocument serializes the stores through
 * buildDocument and keeps the written root in savedRoot, which applySavedState reads back.
 */
package com.zendeno.session;

import com.welneria.framework.MessageHub;
import com.welneria.framework.MessageLevel;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.platform.Item;
import com.welneria.framework.platform.StringUtils;
import com.install4j.api.launcher.Variables;
import com.zendeno.a.option.SessionType;
import com.zendeno.settings.GeneralSettings;
import com.zendeno.settings2.ExtraSettings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.input.SAXBuilder;

public class ConfigStore extends Item {
  /**
   * System property read in resolveDirectories; when it is set, its value is the config file path
   * instead of config.xml in the home directory.
   */
  public static final String CONFIG_FILE_PROPERTY = "zendeno.configFile";
  public static final String CONFIG_FILE_NAME = "config.xml";
  private static final String HOME_DIR_NAME = ".zendeno8";
  /**
   * Read from the config directory when no config file exists, and as the reference store during
   * migration.
   */
  private static final String TEMPLATE_FILE_NAME = "config_template.xml";

  private static final String CONFIG_ELEMENT = "config";
  private static final String NEXT_ID_ELEMENT = "nextId";
  private static final String TEMPLATES_ELEMENT = "templates";
  private static final String CUSTOM_TEMPLATES_ELEMENT = "customTemplates";
  private static final String TEMPLATE_ELEMENT = "template";
  private static final String MEMENTOS_ELEMENT = "mementos";
  private static final String MEMENTO_ELEMENT = "memento";
  private static final String ID_ATTRIBUTE = "id";
  private static final String VERSION_ATTRIBUTE = "version";

  /**
   * Parent against which "../config/" is resolved; when null, File(null, child) resolves relative
   * to the working directory.
   */
  private static File configDirectoryOverride;
  /**
   * Shared store; loadFrom and importFrom replace it and reset clears it.
   */
  private static ConfigStore instance;
  /**
   * Set only in initialize, after an older-version config was imported without an exception.
   */
  private static boolean migrated = false;

  /**
   * Written as the version attribute of every saved document and compared with the stored version
   * in migrateIfStale; the fallback is used when reading the compiler variable throws IOException.
   */
  public static final String VERSION = getCompilerVariable("sys.version", "@VERSION@");

  /**
   * readSessions puts hidden sessions in standaloneSessions, the rest in sessions, and every
   * accepted session in allSessions.
   */
  private List allSessions, standaloneSessions;

  private File homeDirectory, configDirectory;
  private File configFile;

  /**
   * Set only by resolveDirectories, so the File-argument constructor leaves it null.
   */
  private File templateFile;

  private int nextId = 0;
  private ProbeSettings settings;
  /**
   * Root of the last document read by readConfig or built by writeDocument; applySavedState
   * reloads the settings from it.
   */
  private org.jdom2.Element savedRoot;
  /**
   * Version attribute of the last file read by readConfig, "1.0" when the attribute is absent;
   * parseXml leaves it null.
   */
  private String version;
  /**
   * templatesView is a read-only view of templates handed out by getTemplates, while
   * customTemplates is handed out and replaced directly.
   */
  private List templates, templatesView, customTemplates;
  private List sessions;
  private List mementos;  // of ExternalKeySetting
  private GeneralSettings optionsStore;
  private ExtraSettings extraStore;
  /**
   * True only when the File-argument constructor was used; migrateIfStale then never migrates.
   */
  private boolean freshConfig;

  /**
   * Returns the install4j compiler variable, or defaultValue when the lookup throws IOException.
   */
  public static String getCompilerVariable (String variableName, String defaultValue) {
    String variableValue;
    try {
      variableValue = Variables.getCompilerVariable(variableName);
    } catch (IOException ex) {
      variableValue = defaultValue;
    }
    return variableValue;
  }

  /**
   * Affects only stores built later through the no-argument constructor; an existing instance
   * keeps its directories.
   */
  public static void setConfigDirectory (File dir) {
    configDirectoryOverride = dir;
  }

  /**
   * Synchronized so that concurrent first calls run initialize once.
   */
  public static synchronized ConfigStore getInstance() {
    if (instance == null) {
      initialize();
    }
    return instance;
  }

  /**
   * The next getInstance runs initialize again and rebuilds the store from disk.
   */
  public static void reset () {
    instance = null;
  }

  /**
   * The argument is used as the config directory, and config.xml inside it is read; if that file
   * is missing, readConfig returns silently and the new shared store keeps its empty defaults.
   */
  public static synchronized ConfigStore loadFrom (File file) {
    instance = new ConfigStore(file);
    instance.readConfig(false, null);
    return instance;
  }

  /**
   * Reads the given file without touching the shared store; a missing file leaves the result
   * empty, and a parse error is thrown as RuntimeException because a file was passed explicitly.
   */
  public static ConfigStore loadDetached (File file) {
    ConfigStore result = new ConfigStore();
    result.readConfig(false, file);
    return result;
  }

  /**
   * Returns null on any parse failure; only readAll runs, so nextId and version are not read, and
   * with version null migrateIfStale does nothing.
   */
  public static synchronized ConfigStore parseXml (final String xml) {
    ConfigStore result = new ConfigStore();
    org.jdom2.Document doc;
    try {
      SAXBuilder saxBuilder = new SAXBuilder();
      // Turning off external general and parameter entities keeps the parser from fetching content
      // that the string references.
      saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      doc = saxBuilder.build(new StringReader(xml));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return null;
    }
    result.readAll(doc.getRootElement(), false);
    return result;
  }

  public static boolean isMigrated () {
    return migrated;
  }

  /**
   * The old file is read with useTemplate true, so sessions without filters get default excludes
   * and system templates are relinked; the migration then replaces the system templates with those
   * of the template file.
   */
  public static void importFrom (File configFile) {
    instance = new ConfigStore();
    instance.readConfig(true, configFile);
    instance.migrateFromPreviousVersion();
  }

  private static void initialize () {
    instance = new ConfigStore();
    boolean configExists = instance.getConfigFile().exists();
    boolean imported = false;
    // Checks .zendeno7 down to .zendeno2; once a candidate exists, the later checks are skipped,
    // so if only .zendeno5 and .zendeno3 hold config.xml, .zendeno5 is imported.
    if (!configExists) {
      // look for a config file of an older version, newest first
      File configFile = new File(new File(System.getProperty("user.home"), ".zendeno7"), CONFIG_FILE_NAME);
      if (!configFile.exists()) {
        configFile = new File(new File(System.getProperty("user.home"), ".zendeno6"), CONFIG_FILE_NAME);
      }
      if (!configFile.exists()) {
        configFile = new File(new File(System.getProperty("user.home"), ".zendeno5"), CONFIG_FILE_NAME);
      }
      if (!configFile.exists()) {
        configFile = new File(new File(System.getProperty("user.home"), ".zendeno4"), CONFIG_FILE_NAME);
      }
      if (!configFile.exists()) {
        configFile = new File(new File(System.getProperty("user.home"), ".zendeno3"), CONFIG_FILE_NAME);
      }
      if (!configFile.exists()) {
        configFile = new File(new File(System.getProperty("user.home"), ".zendeno2"), CONFIG_FILE_NAME);
      }
      // The finally block runs whether or not the import threw, clearing the key and marking setup
      // as not run for either outcome.
      if (configFile.exists()) {
        try {
          importFrom(configFile);
          ConfigStore.migrated = true;
          imported = true;
        }
        catch (Exception ex) {
          // import failed, fall back to reading the config below
        }
        finally {
          instance.getSettings().clearKey();
          instance.getOptionsStore().setSetupHasRun(false);
        }
      }
    }
    // Runs when there was no older config or its import threw; with no current config file,
    // useTemplate is true and the template file is read instead.
    if (!imported) {
      instance.readConfig(!configExists, null);
    }
  }

  /**
   * Works on raw elements without a store: returns the first session element whose id attribute
   * equals id, or null for a null root, a missing sessions element or no match.
   */
  public static org.jdom2.Element findSession (final org.jdom2.Element rootElement, final String id) {
    if (rootElement == null)
      return null;
    org.jdom2.Element sessionsElement = rootElement.getChild("sessions");
    if (sessionsElement == null)
      return null;
    List list = sessionsElement.getChildren("session");
    for (Iterator et = list.iterator(); et.hasNext(); ) {
      org.jdom2.Element element = (org.jdom2.Element)et.next();
      String elementId = element.getAttributeValue(ID_ATTRIBUTE);
      if (elementId != null && elementId.equals(id))
        return element;
    }
    return null;
  }

  /**
   * resolveDirectories throws RuntimeException when neither candidate config directory exists, so
   * this constructor fails in that case.
   */
  private ConfigStore () {
    resolveDirectories();
    initCollections();
  }

  /**
   * Home directory and template file stay unset; only the config directory and config.xml inside
   * it are known.
   */
  private ConfigStore (File configDirectory) {
    this.configDirectory = configDirectory;
    freshConfig = true;
    configFile = new File(configDirectory, CONFIG_FILE_NAME);
    initCollections();
  }

  /**
   * templatesView wraps templates itself, so it reflects later changes; readTemplates therefore
   * clears and refills that list instead of replacing it.
   */
  private void initCollections () {
    templates = new ArrayList();
    templatesView = Collections.unmodifiableList(templates);
    customTemplates = new ArrayList();
    sessions = new ArrayList();
    mementos = new ArrayList();
    optionsStore = new GeneralSettings();
    extraStore = new ExtraSettings();
    settings = new ProbeSettings();
    allSessions = new LinkedList();
    standaloneSessions = new LinkedList();
  }

  public File getConfigDirectory () {
    return configDirectory;
  }

  public File getHomeDirectory () {
    return homeDirectory;
  }

  public File getConfigFile () {
    return configFile;
  }

  /**
   * Returns the current value and then increments it: with nextId 5 the call returns "5" and
   * leaves 6, whereas currentId would return "5" and change nothing.
   */
  public synchronized String nextId () {
    return String.valueOf(nextId++);
  }

  public synchronized String currentId () {
    return String.valueOf(nextId);
  }

  /**
   * System templates are searched first, so a custom template with the same id is never returned.
   */
  public DescribedItem findTemplate (String key) {
    DescribedItem result = findTemplateIn(key, templates);
    if (result == null)
      result = findTemplateIn(key, customTemplates);
    return result;
  }

  private DescribedItem findTemplateIn (String key, List templateList) {
    for (Iterator it = templateList.iterator(); it.hasNext(); ) {
      DescribedItem candidate = (DescribedItem)it.next();
      if (candidate.getId().equals(key))
        return candidate;
    }
    return null;
  }

  public List getTemplates () {
    return templatesView;
  }

  public List getCustomTemplates () {
    return customTemplates;
  }

  /**
   * The new list is used from then on by findTemplate and by writeTemplates on the next save.
   */
  public void setCustomTemplates (List value) {
    customTemplates = value;
  }

  /**
   * Searches visible sessions only; hidden sessions in standaloneSessions are not found.
   */
  public Session findSessionById (String id) {
    for (Iterator it = sessions.iterator(); it.hasNext(); ) {
      Session sessionConfig = (Session)it.next();
      if (sessionConfig.getId().equals(id))
        return sessionConfig;
    }
    return null;
  }

  public List getSessions () {
    return sessions;
  }

  public void setSessions (List value) {
    sessions = value;
  }

  public List getStandaloneSessions () {
    return standaloneSessions;
  }

  public ProbeSettings getSettings () {
    return settings;
  }

  public GeneralSettings getOptionsStore () {
    return optionsStore;
  }

  public ExtraSettings getExtraStore () {
    return extraStore;
  }

  public String getVersion () {
    return version;
  }

  /**
   * Snapshots the session into a new memento keyed by keyRef; setMemento replaces an existing
   * memento with that key or appends one, and a null session is ignored.
   */
  public void putMemento (Session applier, String keyRef) {
    if (applier == null)
      return;
    ExternalKeySetting eks = new ExternalKeySetting();
    eks.setExternalKey(keyRef);
    applier.copyTo(eks);
    setMemento(eks, keyRef);
  }

  /**
   * Does nothing when no memento has that key, and then the session's dirty flag is left as it is.
   */
  public void updateMemento (Session changedSession, String keyRef) {
    ExternalKeySetting eks = findMemento(keyRef);
    if (eks != null) {
      changedSession.copyTo(eks);
      changedSession.setDirty(false);
    }
  }

  /**
   * Does nothing before the first read or write; otherwise the three settings objects are read
   * again from the last root.
   */
  public void applySavedState () {
    if (savedRoot != null) {
      settings.readSettings(savedRoot);
      optionsStore.readFrom(savedRoot);
      extraStore.readSettings(savedRoot);
      for (Iterator it = allSessions.iterator(); it.hasNext(); ) {
        Session sessionConfig = (Session)it.next();
        sessionConfig.setName(sessionConfig.getName());
      }
    }
  }

  /**
   * The document holds only this session and the nextId element, with no settings, templates or
   * mementos, in raw format without indentation; savedRoot is not changed, and null is returned on
   * IOException.
   */
  public String toXml (Session session) {
    org.jdom2.Document doc = buildDocument(Collections.singletonList(session));
    org.jdom2.output.XMLOutputter outputter = new org.jdom2.output.XMLOutputter(org.jdom2.output.Format.getRawFormat());
    StringWriter stringWriter = new StringWriter();
    try {
      outputter.output(doc, stringWriter);
    }
    catch (IOException ex) {
      ex.printStackTrace();  // Not likely considering that we write to a StringWriter.
      return null;
    }
    return stringWriter.toString();
  }

  /**
   * Same content as toXml but pretty-printed to a file; because the list is non-null, an
   * IOException is rethrown as RuntimeException.
   */
  public void saveNode (Session session, File file) {
    List dummyList = Collections.singletonList(session);
    writeDocument(dummyList, file);
  }

  public void saveList (List sessions, File file) {
    writeDocument(sessions, file);
  }

  /**
   * Writes the full configuration; an IOException is swallowed because the session list is null.
   */
  public void saveTo (File configFile) {
    writeDocument(null, configFile);
  }

  public void saveDefault () {
    writeDocument(null, configFile);
  }

  /**
   * A null sessions argument means a full config write, where an IOException is swallowed; for
   * session exports it is rethrown. The stream is closed in the try and again in finally, where a
   * second close error is ignored. savedRoot is replaced after a successful write and after a
   * swallowed failure, but not when the exception propagates.
   */
  private void writeDocument (List sessions, File configFile) {
    org.jdom2.Document doc = buildDocument(sessions);
    org.jdom2.output.XMLOutputter outputter = new org.jdom2.output.XMLOutputter(org.jdom2.output.Format.getPrettyFormat());
    FileOutputStream fo = null;
    try {
      fo = new FileOutputStream(configFile);
      outputter.output(doc, fo);
      fo.close();
    }
    catch (IOException ex) {
      if (sessions != null) {  // Session import/export - propagate upward
        throw new RuntimeException(ex);
      }
    }
    finally {
      if (fo != null) {
        try {
          fo.close();
        }
        catch (IOException ex) {}
      }
    }
    savedRoot = doc.getRootElement();
  }

  /**
   * With subList null the root gets settings, options, extra settings, templates, custom
   * templates, visible and hidden sessions, mementos and nextId, in that order; otherwise it gets
   * only the given sessions and nextId.
   */
  private org.jdom2.Document buildDocument (List subList) {
    org.jdom2.Document doc;
    org.jdom2.Element configElement = new org.jdom2.Element(CONFIG_ELEMENT);
    setAttribute(configElement, VERSION_ATTRIBUTE, VERSION);
    doc = new org.jdom2.Document(configElement);
    if (subList == null) {
      settings.writeSettings(configElement);
      optionsStore.writeTo(configElement);
      extraStore.writeSettings(configElement);
      writeTemplates(configElement, TEMPLATES_ELEMENT, templates);
      writeTemplates(configElement, CUSTOM_TEMPLATES_ELEMENT, customTemplates);
    }
    writeSessions(configElement, subList);
    if (subList == null)
      writeMementos(configElement);
    writeNextId(configElement);

    return doc;
  }

  /**
   * Throws if neither ../config nor ../../config exists. The zendeno.configFile system property
   * overrides where the config file is placed.
   */
  private void resolveDirectories () {
    // Candidates are canonicalized, so with override /opt/app/bin the code tries /opt/app/config
    // and then /opt/config.
    configDirectory = null;
    try {
      configDirectory = new File(configDirectoryOverride, "../config/").getCanonicalFile();
    }
    catch (IOException ex) {}
    // An IOException leaves configDirectory null, so the next candidate is tried; the error
    // message shows the last candidate, or null.
    if (configDirectory == null || !configDirectory.exists()) {
      try {
        configDirectory = new File(configDirectoryOverride, "../../config/").getCanonicalFile();
      }
      catch (IOException ex) {}
      if (configDirectory == null || !configDirectory.exists()) {
        throw new RuntimeException("Config directory " + configDirectory + " not found");
      }
    }
    // fall back to the config directory if the home directory can't be created
    homeDirectory = new File(System.getProperty("user.home"), HOME_DIR_NAME);
    if (!homeDirectory.exists() && !homeDirectory.mkdir())
      homeDirectory = configDirectory;
    // The property value is used as given, so the config file may lie outside the home directory.
    String configFileProperty = System.getProperty(CONFIG_FILE_PROPERTY);
    if (configFileProperty != null)
      configFile = new File(configFileProperty);
    else
      configFile = new File(homeDirectory, CONFIG_FILE_NAME);
    // The template file always comes from the config directory, never from the home directory.
    templateFile = new File(configDirectory, TEMPLATE_FILE_NAME);
  }

  private void writeNextId (org.jdom2.Element configElement) {
    org.jdom2.Element nextIdElement = new org.jdom2.Element(NEXT_ID_ELEMENT);
    setIntAttribute(nextIdElement, ID_ATTRIBUTE, nextId);
    configElement.addContent(nextIdElement);
  }

  /**
   * The container element is added even for an empty list, so the element is always present when
   * the store is read back.
   */
  private void writeTemplates (org.jdom2.Element configElement, String name, List templateList) {
    org.jdom2.Element ce = new org.jdom2.Element(name);
    for (Iterator it = templateList.iterator(); it.hasNext(); ) {
      DescribedItem item = (DescribedItem)it.next();
      org.jdom2.Element iElement = new org.jdom2.Element(TEMPLATE_ELEMENT);
      item.writeTo(iElement);
      ce.addContent(iElement);
    }
    configElement.addContent(ce);
  }

  /**
   * In full mode, visible and hidden sessions share one sessions element; readSessions splits them
   * again by isHidden.
   */
  private void writeSessions (org.jdom2.Element configElement, List subList) {
    org.jdom2.Element sessionsElement = new org.jdom2.Element("sessions");
    if (subList == null) {
      writeSessionList(sessionsElement, sessions);
      writeSessionList(sessionsElement, standaloneSessions);
    }
    else {
      writeSessionList(sessionsElement, subList);
    }
    configElement.addContent(sessionsElement);
  }

  /**
   * Null entries are skipped; any other entry goes through a cast to SessionConfig, which throws
   * ClassCastException for another type.
   */
  private void writeSessionList (org.jdom2.Element sessionsElement, List list) {
    for (Iterator it = list.iterator(); it.hasNext(); ) {
      SessionConfig sessionConfig = (SessionConfig)it.next();
      if (sessionConfig == null)
        continue;
      org.jdom2.Element sElement = new org.jdom2.Element("session");
      sessionConfig.writeTo(sElement);
      sessionsElement.addContent(sElement);
    }
  }

  private void writeMementos (org.jdom2.Element configElement) {
    org.jdom2.Element mementosElement = new org.jdom2.Element(MEMENTOS_ELEMENT);
    for (Iterator it = mementos.iterator(); it.hasNext(); ) {
      ExternalKeySetting eks = (ExternalKeySetting)it.next();
      org.jdom2.Element mElement = new org.jdom2.Element(MEMENTO_ELEMENT);
      eks.writeTo(mElement);
      mementosElement.addContent(mElement);
    }
    configElement.addContent(mementosElement);
  }

  /**
   * The file is chosen as the explicit argument, else the template file when useTemplate is true,
   * else configFile. A missing file returns without error and leaves the stores unchanged.
   */
  private void readConfig (boolean useTemplate, File templateOrSession) {
    File file;
    if (templateOrSession != null)
      file = templateOrSession;
    else if (useTemplate)
      file = templateFile;
    else
      file = configFile;
    org.jdom2.Document doc;
    FileInputStream fis;
    try {
      fis = new FileInputStream(file);
    }
    catch (FileNotFoundException ex) {
      return;
    }
    BufferedInputStream bs = new BufferedInputStream(fis);
    try {
      SAXBuilder saxBuilder = new SAXBuilder();
      saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      doc = saxBuilder.build(bs);
      fis.close();
    }
    catch (Exception ex) {
      // Reference comparison: true when the chosen File is the configFile object itself. A corrupt
      // config file is reported and moved aside, leaving the stores unchanged.
      if (file == configFile) {
        ex.printStackTrace();
        try {
          // Closed before the move so the file is not held open while it is renamed.
          fis.close();
        }
        catch (IOException ex2) {}
        MessageHub.getSink().report("The config file " + configFile.getPath() + "\n" +
                "is corrupted. It will be backed up in the same directory\n" +
                "and a new config file will be created.", MessageLevel.ERROR);
        try {
          FileUtils.moveFile(configFile, backupFileName(configFile));
        }
        catch (IOException ex1) {
          ex1.printStackTrace();
        }
      }
      else {
        // An explicitly passed file makes a parse error propagate; a broken template file only
        // prints the trace.
        if (templateOrSession != null)
          throw new RuntimeException(ex);
        else {
          ex.printStackTrace();
        }
      }
      return;
    }
    org.jdom2.Element configElement = doc.getRootElement();
    // version must be set before readAll, because migrateIfStale inside readAll compares it with
    // VERSION.
    version = configElement.getAttributeValue(VERSION_ATTRIBUTE);
    if (version == null)
      version = "1.0";
    readNextId(configElement);
    readAll(configElement, useTemplate);
    savedRoot = configElement;
    // Relinking comes after readAll so that sessions see the freshly loaded system templates.
    if (useTemplate)
      relinkTemplates();
  }

  /**
   * Returns the first free name: config.xml.backup, then config.xml.backup.1, config.xml.backup.2
   * and so on; index 0 adds no numeric suffix.
   */
  private File backupFileName (File configFile) {
    File parent = configFile.getParentFile();
    int index = 0;
    while (true) {
      File candidate = new File(parent, configFile.getName() + ".backup" + (index > 0 ? "." + index : ""));
      index++;
      if (!candidate.exists())
        return candidate;
    }
  }

  /**
   * With useTemplate true, visible sessions with no filter entries get default excludes; otherwise
   * migrateIfStale may migrate and save.
   */
  private void readAll (org.jdom2.Element configElement, boolean useTemplate) {
    settings.readSettings(configElement);
    optionsStore.readFrom(configElement);
    extraStore.readSettings(configElement);
    readTemplates(configElement, TEMPLATES_ELEMENT, templates);
    readTemplates(configElement, CUSTOM_TEMPLATES_ELEMENT, customTemplates);
    readSessions(configElement);
    readMementos(configElement);
    if (useTemplate) {
      for (Iterator it = sessions.iterator(); it.hasNext(); ) {
        Session sessionConfig = (Session)it.next();
        if (sessionConfig.getFilters().getEntries().size() == 0)
          sessionConfig.resetDefaultExcludes();
      }
    }
    else {
      migrateIfStale();
    }
  }

  private void readNextId (org.jdom2.Element configElement) {
    org.jdom2.Element nextId = configElement.getChild(NEXT_ID_ELEMENT);
    if (nextId == null)
      return;
    // A nextId element without a numeric id attribute makes parseInt throw NumberFormatException,
    // which readConfig does not catch.
    this.nextId = Integer.parseInt(nextId.getAttributeValue(ID_ATTRIBUTE));
  }

  private void readTemplates (org.jdom2.Element configElement, String name, List list) {
    // Refilled in place so templatesView stays bound to the same list; a missing element leaves
    // the list empty.
    list.clear();
    org.jdom2.Element templatesElement = configElement.getChild(name);
    if (templatesElement == null)
      return;
    List iList = templatesElement.getChildren(TEMPLATE_ELEMENT);
    for (Iterator it = iList.iterator(); it.hasNext(); ) {
      org.jdom2.Element tElement = (org.jdom2.Element)it.next();
      DescribedItem t = new DescribedItem();
      t.readFrom(tElement);
      list.add(t);
    }
  }

  private void readSessions (org.jdom2.Element configElement) {
    allSessions.clear();
    org.jdom2.Element sessionsElement = configElement.getChild("sessions");
    if (sessionsElement == null)
      return;
    List sList = sessionsElement.getChildren("session");
    for (Iterator it2 = sList.iterator(); it2.hasNext(); ) {
      org.jdom2.Element sElement = (org.jdom2.Element)it2.next();
      Session sessionConfig = new Session();
      sessionConfig.readFrom(sElement);
      // Sessions whose connection type reads as UNKNOWN are dropped and are in none of the three
      // lists.
      if (sessionConfig.getConnectionType() == SessionType.UNKNOWN)
        continue;
      if (sessionConfig.isHidden())
        standaloneSessions.add(sessionConfig);
      else
        sessions.add(sessionConfig);
      allSessions.add(sessionConfig);
    }
  }

  private void readMementos (org.jdom2.Element configElement) {
    mementos.clear();
    org.jdom2.Element mementosElement = configElement.getChild(MEMENTOS_ELEMENT);
    if (mementosElement == null)
      return;
    List mList = mementosElement.getChildren(MEMENTO_ELEMENT);
    for (Iterator it3 = mList.iterator(); it3.hasNext(); ) {
      org.jdom2.Element mElement = (org.jdom2.Element)it3.next();
      ExternalKeySetting eks = new ExternalKeySetting();
      eks.readFrom(mElement);
      mementos.add(eks);
    }
  }

  /**
   * Migrates only a store not built from a directory, and only after a version was read; when
   * StringUtils.isVersionCompatible returns false, it migrates, marks setup as not run and writes
   * configFile at once.
   */
  private void migrateIfStale () {
    if (!freshConfig && version != null) {
      if (!StringUtils.isVersionCompatible(version, VERSION)) {
        migrateFromPreviousVersion();
        optionsStore.setSetupHasRun(false);
        saveDefault();
      }
    }
  }

  /**
   * The reference store reads the template file. Recording profiles are copied only when this
   * store has none. Each visible session whose id also exists there is replaced by that session
   * object, and system templates are replaced wholesale while custom templates stay.
   */
  private void migrateFromPreviousVersion () {
    ConfigStore previous = new ConfigStore();
    previous.readConfig(true, null);
    List recordingProfiles = getOptionsStore().getRecordingProfiles();
    if (recordingProfiles.size() == 0)
      recordingProfiles.addAll(previous.getOptionsStore().getRecordingProfiles());
    for (ListIterator li = sessions.listIterator(); li.hasNext(); ) {
      Session sessionConfig = (Session)li.next();
      Session nextConfig = previous.findSessionById(sessionConfig.getId());
      if (nextConfig != null)
        li.set(nextConfig);
    }
    templates.clear();
    templates.addAll(previous.getTemplates());
    relinkTemplates();
  }

  /**
   * Only visible sessions with a non-blank template id are updated, and only from a system
   * template; a custom or unknown template leaves the session unchanged.
   */
  private void relinkTemplates () {
    for (Iterator it = sessions.iterator(); it.hasNext(); ) {
      Session sessionConfig = (Session)it.next();
      String templateName = sessionConfig.getTemplateId();
      if (templateName.trim().length() > 0) {
        DescribedItem template = findTemplate(templateName);
        if (template != null && template.isSystem())
          template.copyTo(sessionConfig);
      }
    }
  }

  /**
   * An existing memento with the key is replaced in place, keeping its position; otherwise the new
   * one is appended, so adding only through here keeps one memento per key.
   */
  private void setMemento (ExternalKeySetting eks, String keyRef) {
    for (ListIterator li = mementos.listIterator(); li.hasNext(); ) {
      ExternalKeySetting slot = (ExternalKeySetting)li.next();
      if (slot.getExternalKey().equals(keyRef)) {
        li.set(eks);
        return;
      }
    }
    mementos.add(eks);
  }

  private ExternalKeySetting findMemento (String keyRef) {
    for (Iterator it = mementos.iterator(); it.hasNext(); ) {
      ExternalKeySetting slot = (ExternalKeySetting)it.next();
      if (slot.getExternalKey().equals(keyRef))
        return slot;
    }
    return null;
  }

}
