/*
 * Loads, holds and saves the frontend's XML configuration: general, toolbar and shortcut settings,
 * built-in and custom templates, sessions and mementos. getInstance lazily builds a shared manager
 * from the user's config file, or migrates a legacy config, or falls back to the install template
 * file. open replaces the shared manager with one read from an external directory, while load and
 * fromXml build separate managers. Reading fills the lists through parseRoot, and writing builds a
 * new document from them through buildDocument, keeping its root for reloadFromRoot. One ID
 * counter is shared by all callers and persisted as the nextId element.
 */
package com.zendeno.frontend.config;

import com.common.util.base.VersionUtil;
import com.common.util.base.XmlSupport;
import com.common.util.io.FileUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.config.toolbar.ToolbarSettings;
import com.zendeno.frontend.config.shortcut.ShortcutSettings;
import com.zendeno.frontend.config.session.SessionType;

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
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The setAttribute and setIntAttribute helpers used when building documents are inherited from
 * XmlSupport.
 */
public class SessionManager extends XmlSupport {
	public static final String CONFIG_FILE_NAME = "config.xml";
	
	private static final String DIR_NAME = ".zendeno6";
	private static final String TEMPLATE_FILE_NAME = "config_template.xml";
	
	private static final String ROOT_TAG = "config";
	private static final String NEXT_ID_TAG = "nextId";
	private static final String TEMPLATES_TAG = "templates";
	private static final String CUSTOM_TEMPLATES_TAG = "customTemplates";
	private static final String TEMPLATE_TAG = "template";
	private static final String MEMENTOS_TAG = "mementos";
	private static final String MEMENTO_TAG = "memento";

	private static final String ID_ATTR = "id";

	private static final String VERSION_ATTR = "version";

	/**
	 * The shared manager; getInstance creates it, and open and migrateFrom replace it.
	 */
	private static SessionManager instance;
	/**
	 * Set to true only when initInstance's legacy migration returns without throwing.
	 */
	private static boolean legacyMigrated = false;
	
	/**
	 * Holds every readable session, attached or detached, so that reloadFromRoot can re-read each
	 * one from its source element. readSessions clears this list, but it does not clear sessions
	 * or detachedSessions.
	 */
	private List<ProfileView> allSessions;
	
	/**
	 * A full save writes detached sessions after the attached ones, in the same sessions element.
	 */
	private List<ProfileView> detachedSessions;

	private File userConfigDir;

	/**
	 * When a manager is built for an external location, this is that location.
	 */
	private File installConfigDir;

	private File configFile;

	/**
	 * Set only by locateDirs, so it stays null for managers built for an external location.
	 */
	private File templateFile;

	/**
	 * The next ID to hand out; readNextId loads it, and every document that is built writes it
	 * back.
	 */
	private int idCounter = 0;

	private GeneralSettings generalSettings;

	/**
	 * The root of the last document read or written; while it is null, reloadFromRoot does
	 * nothing.
	 */
	private Element rootElement;

	/**
	 * Taken from the version attribute of the file read, or "1.0" when the attribute is absent; it
	 * stays null when no file was read, as with fromXml.
	 */
	private String version;

	private List<Template> templateList;
	/**
	 * This read-only view is created once over templateList, so it follows the in-place clear and
	 * refill done by readTemplates and importLegacyTemplates.
	 */
	private List<Template> templateListView;
	private List<Template> customTemplates;

	private List<ProfileView> sessions;

	private List<Memento> mementos;

	private ToolbarSettings toolbarSettings;

	private ShortcutSettings shortcutSettings;

	/**
	 * Stays null unless migrateIfOutdated runs its upgrade branch.
	 */
	private Set<String> enabledFeatures;

	/**
	 * Set only by the location constructor; it turns off migrateIfOutdated.
	 */
	private boolean fromExternalLocation;

	public synchronized static SessionManager getInstance() {
		if (instance == null)
			initInstance();
		return instance;
	}

	/**
	 * Replaces the shared manager with one that reads config.xml from the given directory; if the
	 * file is missing, the defaults remain.
	 */
	public synchronized static SessionManager open(File location) {
		instance = new SessionManager(location);
		instance.readFile(false, null);
		return instance;
	}
	
	/**
	 * The given file itself is parsed; it does not become the shared instance, and a parse failure
	 * is rethrown as a RuntimeException because the location is non-null.
	 */
	public static SessionManager load(File location) {
		SessionManager sessionManager = new SessionManager();
		sessionManager.readFile(false, location);
		return sessionManager;
	}

	/**
	 * Returns null on any parse error. Because no file is read, version and rootElement stay null,
	 * the ID counter stays 0, and parseRoot's call to migrateIfOutdated returns at once.
	 */
	public synchronized static SessionManager fromXml(String xmlString) {
		SessionManager sessionManager = new SessionManager();
		Document document;
		try {
			SAXBuilder saxBuilder = new SAXBuilder();
			// External entities are disabled so that parsing the string never loads outside
			// resources.
			saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			StringReader stringReader = new StringReader(xmlString);
			document = saxBuilder.build(stringReader);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		sessionManager.parseRoot(document.getRootElement(), false);
		return sessionManager;
	}

	public static boolean isLegacyMigrated() {
		return legacyMigrated;
	}
	
	/**
	 * Reads the legacy file in template mode, so sessions are initialised from their templates,
	 * then replaces the built-in templates with those from the current install template.
	 */
	public static void migrateFrom(File configDir) {
		instance = new SessionManager(); 
		instance.readFile(true, configDir);
		instance.importLegacyTemplates();
	}

	/**
	 * Tries legacy config files newest first (.zendeno5 down to .zendeno2) and only when no
	 * current config exists. If migration throws, the current template file is read below instead.
	 */
	private static void initInstance() {
		instance = new SessionManager();
		// If there is no user config yet, the code looks for a legacy config and otherwise reads
		// the template.
		boolean useTemplate = !instance.getConfigFile().exists();

		if (useTemplate) {
			File configFile = new File(new File(System.getProperty("user.home"), ".zendeno5"), CONFIG_FILE_NAME);
			if (!configFile.exists())
				configFile = new File(new File(System.getProperty("user.home"), ".zendeno4"), CONFIG_FILE_NAME);
			if (!configFile.exists())
				configFile = new File(new File(System.getProperty("user.home"), ".zendeno3"), CONFIG_FILE_NAME);
			if (!configFile.exists())
				configFile = new File(new File(System.getProperty("user.home"), ".zendeno2"), CONFIG_FILE_NAME);
			if (configFile.exists()) {
				try {
					migrateFrom(configFile);
					legacyMigrated = true;
					return;
				} catch (Exception e) {
					// fall back to the template file
				} finally {
					instance.getGeneralSettings().resetDefaults();
					instance.getToolbarSettings().setInitialized(false);
				}
			}
		}
		
		// Reached when a user config exists (useTemplate false), when no legacy file was found, or
		// when migration threw; in the last two cases the install template is read.
		instance.readFile(useTemplate, null);
	}

	/**
	 * Find the session element with the specified ID below the sessions element of a root element.
	 */
	public static Element findSessionElement(Element rootElement, String id) {
		// Returns the first session element whose id attribute equals id as a string, or null if
		// the root, the sessions element or a match is missing.
		if (rootElement == null)
			return null;
		Element sessionsElement = rootElement.getChild("sessions");
		if (sessionsElement == null)
			return null;
		List<Element> sessionElements = sessionsElement.getChildren("session");
		for (Element element : sessionElements) {
			String s = element.getAttributeValue(SessionManager.ID_ATTR);
			if (s != null && s.equals(id))
				return element;
		}
		return null;
	}

	/**
	 * Requires a running FrontendApplication; locateDirs throws if neither candidate config
	 * directory exists.
	 */
	private SessionManager() {
		locateDirs();
		initFields();
	}

	private SessionManager(File location) {
		installConfigDir = location;
		fromExternalLocation = true;
		configFile = new File(location, CONFIG_FILE_NAME);
		initFields();
	}

	private void initFields() {
		templateList = new ArrayList<Template>();
		templateListView = Collections.unmodifiableList(templateList);
		customTemplates = new ArrayList<Template>();
		sessions = new ArrayList<ProfileView>();
		mementos = new ArrayList<Memento>();
		toolbarSettings = new ToolbarSettings();
		shortcutSettings = new ShortcutSettings();
		generalSettings = new GeneralSettings();
		allSessions = new LinkedList<ProfileView>();
		detachedSessions = new LinkedList<ProfileView>();
	}
	
	public File getInstallDir() {
		return installConfigDir;
	}

	public File getUserConfigDir() {
		return userConfigDir;
	}

	public File getConfigFile() {
		return configFile;
	}

	/**
	 * Returns the current value and then increments it: with the counter at 5, this returns "5"
	 * and leaves 6. currentId only reads the value without using it up.
	 */
	public synchronized String allocateId() {
		return String.valueOf(idCounter++);
	}

	public synchronized String currentId() {
		return String.valueOf(idCounter);
	}

	/**
	 * Built-in templates are searched first, so a custom template that has the same name as a
	 * built-in one is never returned.
	 */
	public Template findTemplate(String name) {
		Template t = findTemplateIn(name, templateList);
		if (t == null)
			t = findTemplateIn(name, customTemplates);
		return t;
	}

	private Template findTemplateIn(String name, List<Template> list) {
		for (Iterator<Template> iterator = list.iterator(); iterator.hasNext();) {
			Template template = iterator.next();
			if (template.getName().equals(name))
				return template;
		}
		return null;
	}

	public List<Template> getTemplates() {
		return templateListView;
	}

	public List<Template> getCustomTemplates() {
		return customTemplates;
	}

	/**
	 * Replaces the list reference; later saves write the new list, and readTemplates clears
	 * whichever list is current.
	 */
	public void setCustomTemplates(List<Template> newTemplates) {
		this.customTemplates = newTemplates;
	}

	/**
	 * Searches attached sessions only; detached sessions are never matched.
	 */
	public ProfileView findSession(String name) {
		for (Iterator<ProfileView> iter = sessions.iterator(); iter.hasNext();) {
			ProfileView profile = iter.next();
			if (profile.getName().equals(name))
				return profile;
		}

		return null;
	}

	public List<ProfileView> getSessions() {
		return sessions;
	}
	
	public void setSessions(List<ProfileView> sessions) {
		this.sessions = sessions;
	}

	public List getDetachedSessions() {
		return detachedSessions;
	}

	public GeneralSettings getGeneralSettings() {
		return generalSettings;
	}

	public ToolbarSettings getToolbarSettings() {
		return toolbarSettings;
	}

	public ShortcutSettings getShortcutSettings() {
		return shortcutSettings;
	}

	public String getVersion() {
		return version;
	}
	
	public Set<String> getEnabledFeatures() {
		return enabledFeatures;
	}

	/**
	 * A null base is ignored. A memento that already has this name is replaced in place.
	 */
	public void createMemento(ProfileView baseProfile, String name) {
		if (baseProfile == null)
			return;

		Memento memento = new Memento();
		memento.setName(name);

		baseProfile.storeIn(memento);

		putMemento(memento, name);
	}

	/**
	 * Does nothing if no memento is named baseName.
	 */
	public void attachSession(ProfileView toAttach, String baseName) {
		Memento memento = findMemento(baseName);
		if (memento != null)
			memento.applyTo(toAttach);
	}

	/**
	 * Re-reads the settings and all sessions from their existing elements; templates and mementos
	 * are left as they are.
	 */
	public void reloadFromRoot() {
		if (rootElement == null)
			return;

		generalSettings.readFrom(rootElement);
		toolbarSettings.readFrom(rootElement);
		shortcutSettings.readFrom(rootElement);
		for (ProfileView s : allSessions)
			s.readFrom(s.getSourceElement());
	}
	
	/**
	 * Builds an export document for one profile without settings, templates or mementos, using raw
	 * format, so it has no indentation.
	 */
	public String toXmlString(ProfileView profile) {
		Document doc = buildDocument(Collections.singletonList(profile));
		XMLOutputter outp = new XMLOutputter(Format.getRawFormat());
		StringWriter stringWriter = new StringWriter();
		try {
			outp.output(doc, stringWriter);
			return stringWriter.toString();
		} catch (java.io.IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void saveSession(ProfileView profile, File file) {
		writeFile(Collections.singletonList(profile), file);	
	}

	public void saveSessions(List<ProfileView> sessions, File file) {
		writeFile(sessions, file);		
	}

	/**
	 * Passing null as the session list means a full save of everything.
	 */
	public void saveTo(File file) {
		writeFile(null, file);
	}

	public void save() {
		writeFile(null, configFile);
	}

	/**
	 * On an IO error, session exports rethrow it as a RuntimeException, while full saves only drop
	 * it. In both cases rootElement is then replaced with the newly built document.
	 */
	private void writeFile(List<ProfileView> sessionsToWrite, File file) {
		Document doc = buildDocument(sessionsToWrite);

		XMLOutputter outp = new XMLOutputter(Format.getPrettyFormat());

		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(file);
			outp.output(doc, fout);
			fout.close();
		} catch (java.io.IOException e) {
			if (sessionsToWrite != null)
				throw new RuntimeException(e);
		} finally {
			if (fout != null) {
				try {
					fout.close();
				} catch (java.io.IOException e) {
					// ignore
				}
			}
		}

		rootElement = doc.getRootElement();
	}

	/**
	 * The version is written as "6.0.6", the same threshold migrateIfOutdated checks, so a file
	 * written here is not migrated again. Elements appear in order: nextId, settings, templates,
	 * custom templates, sessions, mementos.
	 */
	private Document buildDocument(List<ProfileView> sessionsToWrite) {
		Element rootElement = new Element(ROOT_TAG);
		setAttribute(rootElement, VERSION_ATTR, "6.0.6");
		Document doc = new Document(rootElement);

		writeNextId(rootElement);
		// A non-null list means an export, which keeps only nextId and the given sessions.
		if (sessionsToWrite == null) {
			generalSettings.writeTo(rootElement);
			toolbarSettings.writeTo(rootElement);
			shortcutSettings.writeTo(rootElement);
			writeTemplates(rootElement, TEMPLATES_TAG, templateList);
			writeTemplates(rootElement, CUSTOM_TEMPLATES_TAG, customTemplates);
		}
		writeSessions(rootElement, sessionsToWrite);
		if (sessionsToWrite == null)
			writeMementos(rootElement);
		return doc;
	}

	/**
	 * Checks runningDir/../config and then ../../config. The user directory is ~/.zendeno6,
	 * created if it is missing; if mkdir fails, config.xml is kept in the install directory
	 * instead.
	 */
	private void locateDirs() {
		File runningDir = FrontendApplication.getInstance().getRunningDir();
		installConfigDir = null;
		try {
			installConfigDir = new File(runningDir, "../config/").getCanonicalFile();
		} catch (IOException e) {
			// ignore
		}
		if (installConfigDir == null || !installConfigDir.exists()) {
			try {
				installConfigDir = new File(runningDir, "../../config/").getCanonicalFile();
			} catch (IOException e) {
				// ignore
			}
			if (installConfigDir == null || !installConfigDir.exists())
				throw new RuntimeException("Config directory not found");
		}

		userConfigDir = new File(System.getProperty("user.home"), DIR_NAME);
		if (!userConfigDir.exists() && !userConfigDir.mkdir()) {
			userConfigDir = installConfigDir;
		}
		configFile = new File(userConfigDir, CONFIG_FILE_NAME);
		templateFile = new File(installConfigDir, TEMPLATE_FILE_NAME);
	}

	private void writeNextId(Element rootElement2) {
		Element nextIdElement = new Element(NEXT_ID_TAG);
		setIntAttribute(nextIdElement, ID_ATTR, idCounter);
		rootElement2.addContent(nextIdElement);
	}

	private void writeTemplates(Element rootElement, String tag, List<Template> templates) {
		Element templatesElement = new Element(tag);
		for (Iterator<Template> iter = templates.iterator(); iter.hasNext();) {
			Template template = iter.next();

			Element templateElement = new Element(TEMPLATE_TAG);
			template.writeTo(templateElement);
			templatesElement.addContent(templateElement);
		}
		rootElement.addContent(templatesElement);
	}

	private void writeSessions(Element rootElement, List<ProfileView> sessionsToWrite) {
		Element sessionsElement = new Element("sessions");
		if (sessionsToWrite == null) {
			writeSessionList(sessionsElement, sessions);
			writeSessionList(sessionsElement, detachedSessions);
		} else
			writeSessionList(sessionsElement, sessionsToWrite);
		rootElement.addContent(sessionsElement);
	}

	/**
	 * Null entries are skipped, so an export list may contain gaps.
	 */
	private void writeSessionList(Element sessionsElement, List<? extends XmlWritable> sessions) {
		for (XmlWritable sp : sessions) {
			if (sp == null)
				continue;

			Element profileElement = new Element("session");
			sp.writeTo(profileElement);
			sessionsElement.addContent(profileElement);
		}
	}

	private void writeMementos(Element rootElement) {
		Element mementosElement = new Element(MEMENTOS_TAG);
		for (Iterator<Memento> iterator = mementos.iterator(); iterator.hasNext();) {
			Memento memento = iterator.next();

			Element mementoElement = new Element(MEMENTO_TAG);
			memento.writeTo(mementoElement);

			mementosElement.addContent(mementoElement);
		}
		rootElement.addContent(mementosElement);
	}

	/**
	 * The input is chosen in this order: an explicit location, then the template, then the user
	 * config. A missing file returns silently with the defaults left in place, and version and
	 * rootElement stay null.
	 */
	private void readFile(boolean useTemplate, File location) {
		File inputFile;
		if (location != null)
			inputFile = location;
		else if (useTemplate)
			inputFile = templateFile;
		else
			inputFile = configFile;
		FileInputStream inpStr;
		try {
			inpStr = new FileInputStream(inputFile);
		} catch (FileNotFoundException e) {
			return;
		}

		BufferedInputStream bufferedInpStr = new BufferedInputStream(inpStr);

		Document doc;
		try {
			SAXBuilder b = new SAXBuilder();
			b.setFeature("http://xml.org/sax/features/external-general-entities", false);
			b.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			doc = b.build(bufferedInpStr);
			inpStr.close();
		} catch (Exception e2) {
			// A corrupted user config is copied to a backup and then left unparsed, so the empty
			// state is written over config.xml at the next save.
			if (inputFile == configFile) {
				e2.printStackTrace();
				try {
					inpStr.close();
				} catch (java.io.IOException e) {
					// ignore
				}
				FrontendApplication.showMessage(null,
						"The config file " + configFile.getPath() + "\n"
								+ "is corrupted. It will be backed up in the same directory\n" + "and a new config file will be created.",
						0);
				try {
					FileUtil.copyFile(configFile, backupName(configFile));
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// Failures with an explicit location are rethrown; a broken template file is only
				// logged.
				if (location != null)
					throw new RuntimeException(e2);
				e2.printStackTrace();
			}
			return;
		}

		Element root = doc.getRootElement();
		version = root.getAttributeValue(VERSION_ATTR);
		if (version == null)
			version = "1.0";

		readNextId(root);

		parseRoot(root, useTemplate);

		rootElement = root;

		if (useTemplate)
			linkTemplateSessions();
	}

	/**
	 * Picks the first free name: config.xml.backup, then config.xml.backup.1, config.xml.backup.2,
	 * and so on.
	 */
	private File backupName(File original) {
		File parent = original.getParentFile();
		int count = 0;
		File newFile;
		do {
			newFile = new File(parent, original.getName() + ".backup" + (count > 0 ? "." + count : ""));
			count++;
		} while (newFile.exists());
		return newFile;
	}

	/**
	 * Templates and mementos are cleared before reading, but sessions and detachedSessions are
	 * not, so parsed profiles are appended to whatever those lists already hold.
	 */
	private void parseRoot(Element rootElement, boolean useTemplate) {
		generalSettings.readFrom(rootElement);
		toolbarSettings.readFrom(rootElement);
		shortcutSettings.readFrom(rootElement);
		readTemplates(rootElement, TEMPLATES_TAG, templateList);
		readTemplates(rootElement, CUSTOM_TEMPLATES_TAG, customTemplates);
		readSessions(rootElement);
		readMementos(rootElement);

		if (useTemplate) {
			for (ProfileView profile : sessions) {
				profile.initFromTemplate();
			}
		} else {
			migrateIfOutdated();
		}
	}

	private void readNextId(Element root) {
		Element nextIdElement = root.getChild(NEXT_ID_TAG);
		if (nextIdElement == null)
			return;

		// A missing or non-numeric id throws NumberFormatException, which readFile does not catch.
		idCounter = Integer.parseInt(nextIdElement.getAttributeValue(ID_ATTR));
	}

	private void readTemplates(Element rootElement, String tag, List<Template> templates) {
		templates.clear();
		Element templatesElement = rootElement.getChild(tag);
		if (templatesElement == null)
			return;
		for (Iterator<Element> i = templatesElement.getChildren(TEMPLATE_TAG).iterator(); i.hasNext();) {
			Template template = new Template();
			Element profileElement = i.next();
			template.readFrom(profileElement);

			templates.add(template);
		}
	}

	private void readSessions(Element root) {
		allSessions.clear();
		Element sessionsElement = root.getChild("sessions");
		// Assumes a sessions element exists; getChild returns null when it does not.
		for (Iterator<Element> i = sessionsElement.getChildren("session").iterator(); i.hasNext();) {
			ProfileView profile = new ProfileView();
			Element profileElement = i.next();
			profile.readFrom(profileElement);
			// Sessions of UNKNOWN type are dropped from every list, so the next full save does not
			// write them.
			if (profile.getType() != SessionType.UNKNOWN) {
				if (profile.isDetached())
					detachedSessions.add(profile);
				else
					sessions.add(profile);
				/*
				 * All sessions are kept so that they can be reloaded from their elements.
				 */
				allSessions.add(profile);
			}
		}
	}

	private void readMementos(Element rootElement) {
		mementos.clear();
		Element mementosElement = rootElement.getChild(MEMENTOS_TAG);
		if (mementosElement == null)
			return;
		for (Iterator<Element> iterator = mementosElement.getChildren(MEMENTO_TAG).iterator(); iterator.hasNext();) {
			Memento memento = new Memento();
			Element mementoElement = iterator.next();
			memento.readFrom(mementoElement);

			mementos.add(memento);
		}
	}

	private void migrateIfOutdated() {
		if (fromExternalLocation || version == null)
			return;
		// Runs only for a user config older than 6.0.6: it refreshes the built-in templates,
		// resets the toolbar, enables features and saves. The save writes version 6.0.6, so this
		// branch runs once.
		if (!VersionUtil.isAtLeast(version, "6.0.6")) {
			// replace the templates with the current ones, save to config
			importLegacyTemplates();
			toolbarSettings.setInitialized(false);
			enabledFeatures = new HashSet<String>();
			enabledFeatures.add("ideIntegration");
			if (version.startsWith("1"))
				enabledFeatures.add("browser");
			save();
		}
	}

	/**
	 * Reads the install template into a separate manager and copies only its built-in templates.
	 * Custom templates stay, and the new templates are then applied to the sessions.
	 */
	private void importLegacyTemplates() {
		SessionManager legacySessionManager = new SessionManager();
		legacySessionManager.readFile(true, null);
		this.templateList.clear();
		this.templateList.addAll(legacySessionManager.getTemplates());
		linkTemplateSessions();
	}

	/**
	 * Only attached sessions with a non-blank template name are linked, and only to templates that
	 * exist and are applicable.
	 */
	private void linkTemplateSessions() {
		for (ProfileView profile : sessions) {
			String tn = profile.getTemplateName();
			if (tn.trim().length() > 0) {
				Template template = findTemplate(tn);
				if (template != null && template.isApplicable())
					template.applyTo(profile);
			}
		}
	}

	/**
	 * Replaces the first memento with the same name and keeps its position; otherwise the new one
	 * is appended.
	 */
	private void putMemento(Memento newMemento, String originalName) {
		for (ListIterator<Memento> iterator = mementos.listIterator(); iterator.hasNext();) {
			Memento memento = iterator.next();
			if (memento.getName().equals(originalName)) {
				iterator.set(newMemento);
				return;
			}
		}
		mementos.add(newMemento);
	}

	private Memento findMemento(String baseName) {
		for (Memento memento : mementos) {
			if (memento.getName().equals(baseName))
				return memento;
		}
		return null;
	}
}
