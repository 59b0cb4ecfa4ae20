/*
 * Swing panel for the application part of a session: it edits the JRE, working directory, VM
 * options, main class, program arguments and class path of a launched Java program. The base class
 * drives construction through createComponents, layoutComponents and addListeners, and
 * actionPerformed routes the browse button and the three popup menu items to their handlers.
 * loadSettings copies a SessionConfig into the fields and saveSettings writes them back, with an
 * empty or placeholder working directory meaning the default startup directory. Choosing an
 * executable JAR can import its manifest Class-Path into the class path editor, and choosing a
 * class file can add its package root to the class path.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.classpath.ArchiveEntry;
import com.zendeno.frontend.DialogUtil;
import com.welneria.framework.classpath.ClassPath;
import com.welneria.framework.classpath.ClassPathEntry;
import com.welneria.framework.classpath.DirectoryEntry;
import com.welneria.framework.classpath.FoundClass;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.PopupButton;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.Icons;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.attach.AgentJar;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.config.AttachMode;
import com.zendeno.settings3.Feature;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.JarPathEditor;
import com.zendeno.frontend.settings.SettingsHost;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

public class ApplicationSettingsPanel extends SessionSettingsPanel {

    /**
     * Used as the component names of the matching text fields, assigned with setName in
     * createComponents.
     */
    public static final String WORKING_DIRECTORY = "workingDirectory";
    public static final String VM_ARGUMENTS = "vmArguments";
    public static final String MAIN_CLASS = "mainClass";
    public static final String ARGUMENTS = "arguments";

    /**
     * Extension lists for the file filters in chooseClassFile and chooseExecutableJar.
     */
    private static final String CLASS_FILTER_EXTENSIONS[] = {"class"};
    private static final String JAR_FILTER_EXTENSIONS[] = {"jar"};

    /**
     * Placeholder shown in the working directory field when the default startup directory is used;
     * saveSettings treats this exact text, like empty text, as "use the default".
     */
    private static final String START_DIRECTORY_LABEL = "["+FrontendMessages.getMessage("startup.directory.label")+"]";

    /**
     * Static, so it is shared by every instance of this panel: the parent directory of the last
     * chosen JAR or class file, used as the chooser's start directory.
     */
    private static File lastBrowseDirectory = null;

    static {
	// On a command line launch, browsing starts in the canonical current directory; if
	// canonicalization fails the value stays null.
	if (FrontendApplication.isCommandLineLaunch()) {
	    try {
		lastBrowseDirectory = new File(".").getCanonicalFile();
	    } catch (IOException ex) {
		ex.printStackTrace();
	    }
	}
    }
    
    private JButton browseWorkingDirButton;
    private JTextField workingDirectoryField;
    private JTextField vmArgumentsField;
    private JTextField mainClassField;
    private JMenuItem searchClasspathItem;
    private JMenuItem browseJarItem;
    private JMenuItem browseClassItem;
    private JButton menuButton;
    private JTextField argumentsField;
    private BrowserUrlPanel classpathPanel;

    /**
     * Mirrors the config's startup-working-directory flag: set by loadSettings and saveSettings
     * and cleared when a directory is picked in chooseWorkingDirectory.
     */
    private boolean useDefaultWorkingDirectory = true;

    /**
     * Created lazily on the first class path search and reused afterwards.
     */
    private MainClassChooser classpathDialog;

    public ApplicationSettingsPanel(SessionView parent) {
	super(parent);
    }

    @Override
    public void actionPerformed(ActionEvent ev) {
	// Sources are matched by identity against the components that addListeners registered this
	// panel on.
	Object source = ev.getSource();
	if (source == browseWorkingDirButton) {
	    chooseWorkingDirectory();
	} else if (source == searchClasspathItem) {
	    searchClasspath();
	} else if (source == browseJarItem) {
	    chooseExecutableJar();
	} else if (source == browseClassItem) {
	    chooseClassFile();
	}
    }

    @Override
    public boolean validateInput() {
	// Checks run in order (JRE, main class, class path), and the first failure reports the
	// problem, focuses the offending component and returns false.
	if (getJreChooser().getSelectedJre() == null) {
	    invalidData(FrontendMessages.getMessage("select.jre.alert"),
		    getJreChooser().getFocusComponent());
	    return false;
	}
	if (mainClassField.getText().trim().length() == 0) {
	    invalidData(FrontendMessages.getMessage("enter.main.class.alert"),
		    mainClassField);
	    return false;
	}
	// Because of short-circuit evaluation, the manifest import and its dialog run only when the
	// class path editor is empty and the main class text does not end in ".jar" (any case); if the
	// import also fails, the user must confirm continuing without a class path.
	if (getJarPathEditor().getEntryCount() == 0 
		&& !mainClassField.getText().trim().toLowerCase().endsWith(".jar")
		&& !importClassPathFromManifest()) {
	    return DialogUtil.confirm(getParentWindow(),
		    FrontendMessages.getMessage("confirm.empty.classpath.alert"),
		    FrontendMessages.getText("confirm.empty.classpath.message",
		    "You have not entered a class path. No \"-classpath\" argument\n"
		    + "will be generated. Continue?"),
		    DialogButtons.YES, DialogButtons.NO,
		    JOptionPane.WARNING_MESSAGE,
		    Feature.EMPTY_CLASSPATH_WARNING).isPositive();
	}
	// With a class path present or accepted, the final answer comes from the class path panel's
	// own check.
	return classpathPanel.isClassPathValid();
    }

    /**
     * Imports the jar Class-Path manifest attribute (if existing) in the jar
     * file entered as a main class.
     *
     * @return true for success, false otherwise.
     */
    private boolean importClassPathFromManifest() {
	try {
	    // The main class text is treated as a JAR path here; a path that does not exist returns
	    // false without any dialog.
	    String fileName = mainClassField.getText().trim();
	    if (!new File(fileName).exists()) {
		return false;
	    }
	    String classpathString;
	    // The JAR is closed before any dialog is shown; a missing manifest or a missing Class-Path
	    // attribute both lead to null.
	    try (JarFile file = new JarFile(fileName)) {
		Manifest manifest = file.getManifest();
		classpathString = manifest == null ? null
			: manifest.getMainAttributes().getValue("Class-Path");
	    }
	    if (classpathString == null) {
		return false;
	    }
	    // Only an explicit NO declines; any other dialog result goes on to import.
	    if (DialogUtil.showOptionDialog(getParentWindow(),
		    FrontendMessages.getMessage("confirm.classpath.change.alert"),
		    FrontendMessages.getText("confirm.classpath.change.message",
		    "The selected JAR file contains a \"Class-Path\" manifest entry.\n"
		    + "\n"
		    + "Would you like to adjust your classpath accordingly?"),
		    DialogButtons.YES, DialogButtons.NO,
		    JOptionPane.WARNING_MESSAGE) == DialogButtons.NO) {
		return false;
	    }
	    File jarFile = new File(fileName);
	    File baseDir = jarFile.getParentFile();
	    // Class-Path entries are space separated and relative to the JAR's directory, and repeated
	    // spaces give empty tokens that the trim check skips. Example: /app/main.jar with
	    // "lib/a.jar  lib/b.jar" yields /app/lib/a.jar and /app/lib/b.jar.
	    String[] filePaths = classpathString.split(" ");
	    List<File> files = new ArrayList<>(filePaths.length);
	    for (String filePath : filePaths) {
		if (filePath.trim().length() > 0) {
		    File file = new File(baseDir, filePath);
		    try {
			// An entry that cannot be canonicalized is reported on stderr and dropped, and the
			// rest are kept.
			files.add(file.getCanonicalFile());
		    } catch (IOException e) {
			System.err.println(file.getPath() + " cannot be canonicalized.");
		    }
		}
	    }

	    // The collected list is handed to the class path editor, and true is returned even when
	    // the list ended up empty.
	    getJarPathEditor().setFiles(files);
	    return true;
	} catch (IOException ex) {
	    ex.printStackTrace();
	    return false;
	}
    }

    @Override
    public boolean saveSettings(SessionConfig config,
	    boolean onlyVisualSettings) {
	super.saveSettings(config, onlyVisualSettings);
	String workingDirectoryText = workingDirectoryField.getText().trim();
	// Typing the bracketed placeholder by hand also selects the default directory.
	useDefaultWorkingDirectory = workingDirectoryText.length() == 0 ||
		workingDirectoryText.equals(START_DIRECTORY_LABEL);
	config.setStartupWorkingDirectory(useDefaultWorkingDirectory);
	// When the default is used the working directory value in the config is left as it was.
	if (!useDefaultWorkingDirectory) {
	    config.setWorkingDirectory(workingDirectoryText);
	}
	config.setVmArguments(vmArgumentsField.getText().trim());
	config.setMainClass(mainClassField.getText().trim());
	config.setArguments(argumentsField.getText().trim());
	// The class path is written only for the APPLICATION attach mode.
	if (config.getAttachMode() == AttachMode.APPLICATION) {
	    classpathPanel.saveSettings(config);
	}
	return true;
    }

    @Override
    public void loadSettings(SessionConfig config) {
	super.loadSettings(config);
	// For the default directory the placeholder is shown instead of the stored path.
	useDefaultWorkingDirectory = config.isStartupWorkingDirectory();
	String workingDirectoryText;
	if (useDefaultWorkingDirectory) {
	    workingDirectoryText = START_DIRECTORY_LABEL;
	} else {
	    workingDirectoryText = config.getWorkingDirectory();
	}
	workingDirectoryField.setText(workingDirectoryText);
	vmArgumentsField.setText(config.getVmArguments());
	mainClassField.setText(config.getMainClass());
	argumentsField.setText(config.getArguments());
	classpathPanel.loadSettings(config);
    }

    @Override
    protected void createComponents() {
	super.createComponents();
	browseWorkingDirButton = ButtonFactory.createBrowseButton();
	workingDirectoryField = new JTextField(" ");
	workingDirectoryField.setName(WORKING_DIRECTORY);
	vmArgumentsField = new JTextField(" ");
	vmArgumentsField.setName(VM_ARGUMENTS);
	mainClassField = new JTextField(" ");
	mainClassField.setName(MAIN_CLASS);
	// The three menu items become action sources in actionPerformed, and their order here is their
	// order in the menu.
	JPopupMenu popupMenu = new JPopupMenu();
	searchClasspathItem = popupMenu.add(
		FrontendMessages.getMessage("search.in.classpath.action"));
	browseJarItem = popupMenu.add(
		FrontendMessages.getMessage("browse.executable.jar.file.action"));
	browseClassItem = popupMenu.add(
		FrontendMessages.getMessage("browse.class.file.action"));
	menuButton = new PopupButton(null, Icons.POPUP,
		popupMenu);
	argumentsField = new JTextField(" ");
	argumentsField.setName(ARGUMENTS);
	// The class path panel gets this panel; its label, editor and help component are placed
	// separately in layoutComponents.
	classpathPanel = new BrowserUrlPanel(this);
    }

    @Override
    protected void layoutComponents() {
	super.layoutComponents();
	GuiUtils.addTitledBorder(this,
		FrontendMessages.getMessage("application.settings.title"));

	// Two columns with wrap: each label fills the first column and its component the growing
	// second one, so every add pair forms one row.
	setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));

	add(new JLabel(FrontendMessages.getMessage("java.vm.label")));
	add(getJreChooser());

	add(new JLabel(FrontendMessages.getMessage("working.directory.label")));
	add(createFieldWithButton(workingDirectoryField, browseWorkingDirButton));

	addLabeledField(FrontendMessages.getMessage("vm.options.label"),
		vmArgumentsField,
		FrontendMessages.getHtml("session.application.vm.options",
		"VM options are separated by spaces. VM options that contain "
		+ "spaces must be surrounded with double quotes like "
		+ "<tt>\"-Dkey=a value with spaces\"</tt>."));

	add(new JLabel(FrontendMessages.getMessage("main.class.label")));
	add(createFieldWithButton(mainClassField, menuButton));

	addLabeledField(FrontendMessages.getMessage("program.arguments.label"),
		argumentsField,
		FrontendMessages.getHtml("session.application.arguments",
		"Arguments to the main class are separated by spaces. "
		+ "Arguments that contain spaces must be surrounded with double "
		+ "quotes like <tt>\"an argument with spaces\"</tt>"));

	add(classpathPanel.getLabel());
	// "split 2" puts the editor and its help component in the same cell.
	add(classpathPanel.getEditor(), "growx, split 2");
	add(classpathPanel.getHelpComponent());
    }

    /**
     * Adds one row: the label, then the field and a HelpLabel tied to that field sharing the
     * second cell.
     */
    private void addLabeledField(String labelText, JTextField field,
	    String hint) {
	add(new JLabel(labelText));
	add(field, "growx, split 2");
	add(new HelpLabel(hint, new JComponent[]{field}));
    }

    @Override
    protected void addListeners() {
	super.addListeners();
	searchClasspathItem.addActionListener(this);
	browseJarItem.addActionListener(this);
	browseClassItem.addActionListener(this);
	browseWorkingDirButton.addActionListener(this);
    }

    @Override
    protected boolean isRequired() {
	return true;
    }

    private void chooseWorkingDirectory() {
	// The static start directory is seeded only once, from whatever text the field holds at that
	// moment.
	if (lastWorkingDirectory == null) {
	    lastWorkingDirectory = new File(workingDirectoryField.getText());
	}
	DirectoryChooser chooser = DirectoryChooser.create()
		.parent(getParentWindow())
		.currentDirectory(lastWorkingDirectory)
		.title(FrontendMessages.getMessage("choose.working.dir.title"));
	if (chooser.select()) {
	    File selectedDirectory = chooser.getSelectedDirectory();
	    // A choice updates the shared start directory and the field, and switches away from the
	    // default directory.
	    lastWorkingDirectory = selectedDirectory;
	    workingDirectoryField.setText(selectedDirectory.getAbsolutePath());
	    useDefaultWorkingDirectory = false;
	}
    }

    /**
     * Static and separate from lastBrowseDirectory, so directory browsing and file browsing
     * remember different places.
     */
    private static File lastWorkingDirectory = null;

    private void searchClasspath() {
	ClassPath entryBrowser = buildClassPathEntries();
	// With no class path entries nothing can be searched: the user is warned and focus goes back
	// to the menu button.
	if (entryBrowser.getEntries().size() == 0) {
	    DialogUtil.showMessage(this,
		    FrontendMessages.getMessage("classpath.empty.alert"),
		    FrontendMessages.getMessage("classpath.empty.message"),
		    JOptionPane.WARNING_MESSAGE);
	    menuButton.requestFocus();
	    return;
	}
	if (classpathDialog == null) {
	    classpathDialog = new MainClassChooser(getParentWindow());
	}
	SettingsHost settingsHost = getSettingsHost();
	// Forces a synchronous repaint of the settings window content and the session editor content
	// before the main class chooser is opened.
	JComponent rootPane = (JComponent) settingsHost.getWindow().getContentPane();
	rootPane.paintImmediately(0, 0, rootPane.getWidth(), rootPane.getHeight());
	JComponent classPathPanel = (JComponent) settingsHost.getSessionEditor().getContentComponent();
	classPathPanel.paintImmediately(0, 0, classPathPanel.getWidth(),
			classPathPanel.getHeight());
	// A null result leaves the main class field as it was.
	FoundClass chosenClass = classpathDialog.chooseMainClass(entryBrowser);
	if (chosenClass != null) {
	    mainClassField.setText(chosenClass.getClassName());
	}
    }

    private ClassPath buildClassPathEntries() {
	ClassPath result = new ClassPath();
	JarPathEditor classpathListSettings = getJarPathEditor();
	for (File entrypath : classpathListSettings.getFiles()) {
	    // Each path is first resolved through AgentJar.resolveClassPathFile; directories become
	    // DirectoryEntry and everything else, including paths that do not exist, becomes
	    // ArchiveEntry.
	    entrypath = AgentJar.resolveClassPathFile(entrypath);
	    ClassPathEntry entry;
	    if (entrypath.isDirectory()) {
		entry = new DirectoryEntry();
	    } else {
		entry = new ArchiveEntry();
	    }
	    entry.setPath(entrypath.getPath());
	    result.addEntry(entry);
	}
	return result;
    }

    private void chooseExecutableJar() {
	FileChooser chooser = FileChooser.create()
		.parent(getParentWindow())
		.currentDirectory(lastBrowseDirectory)
		.title(FrontendMessages.getMessage("choose.executable.jar.title"));
	chooser.addFileFilter(
		new MultiFileFilter(JAR_FILTER_EXTENSIONS,
		FrontendMessages.getMessage("file.type.executable.jar.files")));
	if (chooser.select()) {
	    File selectedFile = chooser.getSelectedFile();
	    // The directory is remembered even when the chosen JAR is then rejected.
	    lastBrowseDirectory = selectedFile.getParentFile();
	    // On rejection the error has already been shown and focus returns to the menu button.
	    if (!acceptExecutableJar(selectedFile)) {
		menuButton.requestFocus();
	    }
	}
    }

    private void chooseClassFile() {
	FileChooser chooser = FileChooser.create()
		.parent(getParentWindow())
		.currentDirectory(lastBrowseDirectory)
		.title(FrontendMessages.getMessage("choose.class.file.title"));
	chooser.addFileFilter(
		new MultiFileFilter(CLASS_FILTER_EXTENSIONS,
		FrontendMessages.getMessage("file.type.class.files")));
	if (chooser.select()) {
	    File selectedFile = chooser.getSelectedFile();
	    // The directory is remembered even when the chosen class file is then rejected.
	    lastBrowseDirectory = selectedFile.getParentFile();
	    if (!acceptMainClassFile(selectedFile)) {
		menuButton.requestFocus();
	    }
	}
    }

    private boolean acceptMainClassFile(File file) {
	String className;
	try {
	    // The class name comes from the this-class constant pool entry in internal form, e.g.
	    // "com/acme/App".
	    ClassFile classFile = ClassFileReader.readFromFile(file);
	    className = classFile.getConstantPoolEntryName(classFile.getThisClass());
	    MethodInfo methods[] = classFile.getMethods();
	    boolean hasMainMethod = false;
	    for (int i = 0; i < methods.length; i++) {
		MethodInfo method = methods[i];
		// A match needs the name "main" and the exact descriptor taking a String array and
		// returning void; access flags are not checked.
		if (method.getName().equals("main") &&
			method.getDescriptor().equals("([Ljava/lang/String;)V")) {
		    hasMainMethod = true;
		    break;
		}
	    }
	    if (!hasMainMethod) {
		DialogUtil.showMessage(this,
			FrontendMessages.buildText("missing.main.method", 
			"{0,comment:class name}\ndoes not have a main method.").format(className),
			null, JOptionPane.ERROR_MESSAGE);
		return false;
	    }
	} catch (InvalidByteCodeException ex) {
	    DialogUtil.showMessage(this,
		    FrontendMessages.getMessage("invalid.class.file.alert"),
		    FrontendMessages.buildText("invalid.class.file.message",
		    "{0,comment:file path}\nis not a valid class file.").format(file),
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	} catch (IOException ex) {
	    DialogUtil.showMessage(this,
		    FrontendMessages.getMessage("class.file.read.error.alert"),
		    FrontendMessages.getMessage("error.reading.0", file),
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	}
	// Only after a successful read is the internal name turned into dotted form, e.g.
	// "com/acme/App" to "com.acme.App", and the class path root offered.
	className = className.replace('/', '.');
	mainClassField.setText(className);
	addClasspathRoot(className, file);
	return true;
    }

    private void addClasspathRoot(String className, File file) {
	// For a class in the default package the root is simply the directory holding the file.
	int lastDotIndex = className.lastIndexOf('.');
	String packageSpec = lastDotIndex == -1 ? "" :
		className.substring(0, lastDotIndex);

	File rootPath = file;
	if (packageSpec.length() > 0) {
	    StringTokenizer stringTokenizer = new StringTokenizer(packageSpec, ".");
	    ArrayList<String> packageElements = new ArrayList<>();
	    while (stringTokenizer.hasMoreTokens()) {
		packageElements.add(stringTokenizer.nextToken());
	    }
	    Collections.reverse(packageElements);
	    // Walks up one directory per package segment, last segment first, requiring each directory
	    // name to match. Example: /out/com/acme/App.class for com.acme.App checks /out/com/acme
	    // against "acme" and /out/com against "com", leaving rootPath at /out/com so parent
	    // becomes /out.
	    for (String element : packageElements) {
		rootPath = rootPath.getParentFile();
		if (!rootPath.getName().equals(element)
			|| !rootPath.isDirectory()) {
		    DialogUtil.showMessage(this,
			    FrontendMessages.getMessage("wrong.classpath.root.alert"),
			    FrontendMessages.buildText("wrong.classpath.root.message", 
			    "{0,comment:file path}\nis not located in a proper directory.").format(file),
			    JOptionPane.WARNING_MESSAGE);
		    // A mismatch only warns; nothing is added to the class path.
		    return;
		}
	    }
	}
	File parent = rootPath.getParentFile();
	JarPathEditor classPathListEditor = getJarPathEditor();
	// Presence is tested by comparing string forms, so an existing root causes no prompt.
	if (!classPathListEditor.getPathStrings().contains(parent.toString())) {
	    if (DialogUtil.showOptionDialog(this,
		    FrontendMessages.getMessage("confirm.classpath.addition.alert"),
		    FrontendMessages.buildText("confirm.classpath.addition.message", 
		    "Include {0,comment:file path}\nin the class path?").format(parent),
		    DialogButtons.YES, DialogButtons.NO,
		    JOptionPane.QUESTION_MESSAGE).isPositive()) {
		List<String> currentClassPath = classPathListEditor.getPathStrings();
		// An accepted root is inserted at the front so it comes before the existing entries.
		currentClassPath.add(0, parent.toString());
		classPathListEditor.setPathStrings(currentClassPath);
	    }
	}
    }

    private boolean acceptExecutableJar(File f) {
	boolean isExecutableJar = false;
	try (JarFile jar = new JarFile(f)) {
	    Manifest manifest = jar.getManifest();
	    // A JAR counts as executable only if it has a manifest with a Main-Class attribute.
	    isExecutableJar = manifest != null
		    && manifest.getMainAttributes().getValue("Main-Class") != null;
	} catch (IOException ex) {
	    DialogUtil.showMessage(this,
		    FrontendMessages.getMessage("jar.file.read.error.alert"),
		    FrontendMessages.getMessage("error.reading.0", f),
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	}
	if (!isExecutableJar) {
	    DialogUtil.showMessage(this,
		    FrontendMessages.getMessage("jar.file.not.usable.for.main.class.alert"),
		    FrontendMessages.getMessage("0.is.no.executable.jar.file.message", f.toString()),
		    JOptionPane.ERROR_MESSAGE);
	    return false;
	}
	// The JAR path becomes the main class text, and the manifest import may then prompt to change
	// the class path; its result is ignored.
	mainClassField.setText(f.toString());
	importClassPathFromManifest();
	File parentDir = f.getParentFile();
	// Offers the JAR's directory as working directory unless the field already holds exactly that
	// path; useDefaultWorkingDirectory is recomputed from the text in saveSettings.
	if (!workingDirectoryField.getText().trim().equals(
		parentDir.getPath())) {
	    if (DialogUtil.showOptionDialog(this,
		    FrontendMessages.getMessage("confirm.working.dir.change.alert"),
		    FrontendMessages.getMessage("confirm.working.dir.change.message"),
		    DialogButtons.YES, DialogButtons.NO,
		    JOptionPane.QUESTION_MESSAGE).isPositive()) {
		workingDirectoryField.setText(parentDir.getPath());
	    }
	}
	return true;
    }
}
