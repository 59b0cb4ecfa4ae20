/*
 * Edits the launch settings of an application session: Java VM, working directory, VM arguments,
 * the main class or executable JAR, program arguments and the browser option. readFrom fills the
 * fields from a FilterSettings object, validateInput checks them, and applyTo writes them back;
 * the browser fields are delegated to a BrowserOptionsPanel. The main class can be picked from a
 * popup menu in three ways: by searching the configured class path, by reading a chosen .class
 * file for a main method, or by inspecting a JAR manifest for Main-Class and Class-Path entries. A
 * chosen class file or JAR can also extend the class path and set the working directory once the
 * user agrees. The last browsed directories are static, so every instance of the panel shares
 * them.
 */
package com.zendeno.frontend.sessionpanels;

import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.YesNo;
import com.sylanex.ui.widgets.ExtensionFileFilter;
import com.sylanex.ui.widgets.FileChooser;
import com.sylanex.ui.widgets.MenuButton;
import com.welneria.framework.gui.SwingLafUtils;
import com.zendeno.model.FilterSettings;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.launch.SessionKind;
import com.zendeno.settings.HelpTopic;
import com.sylanex.ui.classes.ClasspathList;
import com.sylanex.ui.classes.DirectoryEntry;
import com.sylanex.ui.classes.FileEntry;
import com.sylanex.ui.classes.SelectedClass;
import com.zendeno.frontend.session.ClasspathSettings;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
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

public class ApplicationSettingsPanel
        extends SessionPanel {

    // constants
    private static final String STARTUP_DIRECTORY_LABEL = "[startup directory]";

    /**
     * Extension lists for the file filters of the two main-class browse dialogs.
     */
    private static final String[] CLASS_EXTENSIONS = {"class"};
    private static final String[] JAR_EXTENSIONS = {"jar"};

    /**
     * Static, so each panel instance starts its working-directory and browse dialogs where the
     * last one left off.
     */
    private static File lastWorkingDir = null;
    private static File lastBrowseDir = null;

    static {
        // In test mode the browse dialogs start in the canonical current directory; if it cannot
        // be resolved, the exception is only printed and the field stays null.
        if (lastBrowseDir == null && FrontendApplication.isTestMode()) {
            try {
                lastBrowseDir = new File(".").getCanonicalFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    // components
    private JButton workingDirButton;
    private JTextField workingDirField;
    private JTextField vmArgsField;
    private JTextField mainClassField;
    private JMenuItem searchClasspathItem;
    private JMenuItem browseJarItem;
    private JMenuItem browseClassItem;
    private JButton mainClassButton;
    private JTextField argumentsField;

    /**
     * Recomputed from the working directory field in applyTo and loaded from the settings in
     * readFrom.
     */
    private boolean useStartupDirectory = true;

    /**
     * Created on the first class path search and reused afterwards, so the chooser keeps its state
     * between searches.
     */
    private MainClassPanel mainClassChooser;

    // components
    private BrowserOptionsPanel browserOptions;

    /**
     * Constructor.
     */
    public ApplicationSettingsPanel(SessionContext sessionContext) {
        super(sessionContext);
    }

    // implementation of the ActionListener interface

    @Override
    public void actionPerformed(ActionEvent e) {
        // Components are told apart by identity; every listener registered in addListeners leads
        // to this method.
        Object source = e.getSource();

        if (source == workingDirButton) {
            browseWorkingDirectory();
        } else if (source == searchClasspathItem) {
            searchMainClass();
        } else if (source == browseJarItem) {
            browseForExecutableJar();
        } else if (source == browseClassItem) {
            browseForClassFile();
        }
    }

    // overrides of SessionPanel methods

    @Override
    public boolean validateInput() {
        // Checks run in order and stop at the first failure, which is reported next to the
        // component at fault.
        if (getJreSelector().getSelectedJre() == null) {
            showError("Please select a JRE", getJreSelector().getJreComponent());
            return false;
        }

        if (mainClassField.getText().trim().length() == 0) {
            showError("Please enter the name of your main class", mainClassField);
            return false;
        }

        // An empty class path is accepted for a main class ending in .jar. Any other text is first
        // tried as a JAR with a Class-Path manifest entry. If that yields nothing, the user
        // decides, and the answer becomes the result directly, so the browser options are not
        // checked on that path.
        if (getClasspathSettings().getEntryCount() == 0) {
            if (!mainClassField.getText().trim().toLowerCase().endsWith(".jar")) {
                if (!applyJarClassPath()) {
                    return GuiHelper.selectEnumWithSettings(getOwnerWindow(),
                            "You have not entered a class path. No \"-classpath\" argument\n"+
                            "will be generated. Continue?", YesNo.YES, YesNo.NO,
                            JOptionPane.WARNING_MESSAGE, HelpTopic.EMPTY_CLASSPATH_WARNING).isYes();
                }
            }
        }

        // Reached when the class path has entries, when the main class names a .jar, or when a
        // JAR's Class-Path entry was applied.
        return browserOptions.validate();
    }

    /**
     * Reads the Class-Path manifest attribute of the JAR named in the main class field and, if the
     * user agrees, replaces the class path with its entries resolved against the JAR's directory.
     * It returns false when there is no such attribute, when the user declines, or when the JAR
     * cannot be read (the IOException is only printed). Example: /app/run.jar with "lib/a.jar
     * lib/b.jar" becomes /app/lib/a.jar and /app/lib/b.jar.
     */
    private boolean applyJarClassPath() {
        try {
            JarFile jarFile = null;
            String classPath = null;
            try {
                jarFile = new JarFile(mainClassField.getText().trim());
                classPath = jarFile.getManifest().getMainAttributes().getValue("Class-Path");
            } finally {
                if (jarFile != null) {
                    jarFile.close();
                }
            }
            if (classPath == null) {
                return false;
            }
            if (GuiHelper.selectEnum(getOwnerWindow(),
                    "The selected JAR file contains a \"Class-Path\" manifest entry.\n\n" +
                    "Would you like to adjust your classpath accordingly?",
                    YesNo.YES, YesNo.NO, JOptionPane.WARNING_MESSAGE) == YesNo.NO) {
                return false;
            }
            File jarFileParent = new File(mainClassField.getText().trim()).getParentFile();
            // Entries are split on single spaces, so a run of spaces produces empty tokens, which
            // the length check below skips.
            String[] classPaths = classPath.split(" ");
            java.util.List<File> entries = new ArrayList<File>(classPaths.length);
            for (String element : classPaths) {
                if (element.trim().length() > 0) {
                    File entry = new File(jarFileParent, element);
                    try {
                        // Canonical paths drop segments such as ../. An entry that cannot be
                        // canonicalized is reported on stderr and left out, and the rest of the
                        // list is still processed.
                        entries.add(entry.getCanonicalFile());
                    } catch (IOException ex) {
                        System.err.println(entry.getPath() + " cannot be canonicalized.");
                    }
                }
            }
            // Replaces all existing class path entries instead of appending to them.
            getClasspathSettings().setClasspathFiles(entries);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean applyTo(FilterSettings settings, boolean validate) {
        // The validate flag only goes to the superclass; this method writes every field
        // unconditionally and always returns true.
        super.applyTo(settings, validate);

        String workingDirText = workingDirField.getText().trim();
        useStartupDirectory =
                workingDirText.length() == 0 || workingDirText.equals(STARTUP_DIRECTORY_LABEL);

        settings.setUseStartupDirectory(useStartupDirectory);
        // When the startup directory is used, the previously stored working directory is not
        // overwritten.
        if (!useStartupDirectory) {
            settings.setWorkingDirectory(workingDirText);
        }
        settings.setVmArguments(vmArgsField.getText().trim());
        settings.setMainClass(mainClassField.getText().trim());
        settings.setArguments(argumentsField.getText().trim());
        // Browser options are stored only for plain application sessions.
        if (settings.getSessionKind() == SessionKind.APPLICATION) {
            browserOptions.save(settings);
        }

        return true;
    }

    @Override
    public void readFrom(FilterSettings settings) {
        super.readFrom(settings);

        useStartupDirectory = settings.isUseStartupDirectory();
        String workingDir = null;
        // The label stands in for the path in the field, and applyTo turns it back into the
        // startup-directory flag.
        if (useStartupDirectory) {
            workingDir = STARTUP_DIRECTORY_LABEL;
        } else {
            workingDir = settings.getWorkingDirectory();
        }
        workingDirField.setText(workingDir);
        vmArgsField.setText(settings.getVmArguments());
        mainClassField.setText(settings.getMainClass());
        argumentsField.setText(settings.getArguments());
        // load also sets whether the URL field is enabled, based on the checkbox.
        browserOptions.load(settings);
    }

    // component setup

    @Override
    protected void createComponents() {
        super.createComponents();

        // The popup items and buttons created here are the sources that actionPerformed compares
        // against, so addListeners has to run after this method.
        workingDirButton = ButtonFactory.createButton();
        workingDirField = new JTextField(" ");
        workingDirField.setName("workingDirectory");
        vmArgsField = new JTextField(" ");
        vmArgsField.setName("vmArguments");
        mainClassField = new JTextField(" ");
        mainClassField.setName("mainClass");
        JPopupMenu popupMenu = new JPopupMenu();
        searchClasspathItem = popupMenu.add("Search in Classpath");
        browseJarItem = popupMenu.add("Browse for Executable JAR File");
        browseClassItem = popupMenu.add("Browse for .class File");
        // The "..." button opens the popup menu that holds the three ways of choosing a main
        // class.
        mainClassButton = new MenuButton("...", null, popupMenu);
        argumentsField = new JTextField(" ");
        argumentsField.setName("arguments");

        // Created with this panel as its owner, so its validation errors are reported through
        // showError.
        browserOptions = new BrowserOptionsPanel(this);
    }

    @Override
    protected void buildLayout() {
        super.buildLayout();

        SwingLafUtils.setTitle(this, "Application Settings");

        // Two columns, wrapping after each pair: labels on the left and fields in the growing
        // right column. Components therefore have to be added as label/field pairs.
        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));

        add(new JLabel("Java VM:"));
        add(getJreSelector());
        add(new JLabel("Working directory:"));
        add(createBrowseRow(workingDirField, workingDirButton));
        add(new JLabel("VM arguments:"));
        add(vmArgsField);
        add(new JLabel("Main class or executable JAR:"));
        add(createBrowseRow(mainClassField, mainClassButton));
        add(new JLabel("Arguments:"));
        add(argumentsField);
        add(browserOptions.getBrowserCheckBox());
        add(browserOptions.getUrlField());
    }

    @Override
    protected void addListeners() {
        super.addListeners();

        searchClasspathItem.addActionListener(this);
        browseJarItem.addActionListener(this);
        browseClassItem.addActionListener(this);
        workingDirButton.addActionListener(this);
    }

    @Override
    protected boolean supportsClasspath() {
        return true;
    }

    // private methods

    private void browseWorkingDirectory() {
        // Only the first browse starts from the field's text; later ones open where the previous
        // selection was made.
        if (lastWorkingDir == null) {
            lastWorkingDir = new File(workingDirField.getText());
        }

        JFileChooser fileChooser = new FileChooser(lastWorkingDir);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Choose working directory");

        if (fileChooser.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION) {
            // Remembers the chooser's current directory, which can differ from the selected
            // directory itself.
            lastWorkingDir = fileChooser.getCurrentDirectory();

            workingDirField.setText(fileChooser.getSelectedFile().getAbsolutePath());

            useStartupDirectory = false;
        }
    }

    private void searchMainClass() {
        ClasspathList classpathList = buildClasspath();

        // With no entries there is nothing to search, so the user is sent back to the menu button.
        if (classpathList.getEntries().size() == 0) {
            GuiHelper.showMessage(this, "Please configure your classpath first.", JOptionPane.WARNING_MESSAGE);
            mainClassButton.requestFocus();
            return;
        }

        if (mainClassChooser == null) {
            mainClassChooser = new MainClassPanel(getOwnerWindow());
        }

        // paint the main window and the desktop panes before showing the dialog.
        MainWindow mainWindow = getMainWindow();
        JComponent contentPane = (JComponent) mainWindow.getContentPane();
        contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
        JComponent desktop = (JComponent) mainWindow.getLayers().getDesktop();
        desktop.paintImmediately(0, 0, desktop.getWidth(), desktop.getHeight());

        // A null result means the dialog was closed without a choice, and the field keeps its
        // text.
        SelectedClass mainClass = mainClassChooser.chooseMainClass(classpathList);
        if (mainClass != null) {
            mainClassField.setText(mainClass.getClassName());
        }
    }

    /**
     * Turns the class path files into chooser entries. Existing directories become DirectoryEntry;
     * everything else, including paths that do not exist, becomes FileEntry.
     */
    private ClasspathList buildClasspath() {
        ClasspathList classpathList = new ClasspathList();
        for (File file : getClasspathSettings().getClasspathFiles()) {
            if (file.isDirectory()) {
                DirectoryEntry directory = new DirectoryEntry();
                directory.setPath(file.getPath());
                classpathList.add(directory);
            } else {
                FileEntry fileEntry = new FileEntry();
                fileEntry.setPath(file.getPath());
                classpathList.add(fileEntry);
            }
        }
        return classpathList;
    }

    private void browseForExecutableJar() {
        // Shares lastBrowseDir with browseForClassFile, so both dialogs open in the last directory
        // used by either.
        JFileChooser fileChooser = new FileChooser(lastBrowseDir);
        fileChooser.setDialogTitle("Choose executable jar file");
        fileChooser.setFileFilter(new ExtensionFileFilter(JAR_EXTENSIONS, "executable jar files"));
        if (fileChooser.showOpenDialog(getOwnerWindow()) == JFileChooser.APPROVE_OPTION) {
            lastBrowseDir = fileChooser.getCurrentDirectory();

            // On failure the error has already been shown; focus returns to the menu button so the
            // user can try another way.
            if (!loadExecutableJar(fileChooser.getSelectedFile())) {
                mainClassButton.requestFocus();
            }
        }
    }

    private void browseForClassFile() {
        JFileChooser fileChooser = new FileChooser(lastBrowseDir);
        fileChooser.setDialogTitle("Choose class file");
        fileChooser.setFileFilter(new ExtensionFileFilter(CLASS_EXTENSIONS, "class files"));
        if (fileChooser.showOpenDialog(getOwnerWindow()) == JFileChooser.APPROVE_OPTION) {
            lastBrowseDir = fileChooser.getCurrentDirectory();

            if (!loadClassFile(fileChooser.getSelectedFile())) {
                mainClassButton.requestFocus();
            }
        }
    }

    /**
     * Reads the class file with jclasslib and requires a method named main that takes a String
     * array and returns void; access flags are not checked. It then writes the dotted class name
     * into the field and offers the class path root. Each failure shows a message and returns
     * false without changing the field.
     */
    private boolean loadClassFile(File file) {
        String className = null;
        try {
            ClassFile classFile = ClassFileReader.readFromFile(file);
            // The constant pool holds the name in internal form with slashes, e.g. com/acme/Main.
            className = classFile.getConstantPoolEntryName(classFile.getThisClass());
            MethodInfo[] methods = classFile.getMethods();
            boolean mainFound = false;
            for (MethodInfo methodInfo : methods) {
                if (methodInfo.getName().equals("main") && methodInfo.getDescriptor().equals("([Ljava/lang/String;)V")) {
                    mainFound = true;
                    break;
                }
            }
            if (!mainFound) {
                GuiHelper.showMessage(this, className + "\ndoes not have a main method.", JOptionPane.ERROR_MESSAGE);
                return false;
            }
        } catch (InvalidByteCodeException ex) {
            GuiHelper.showMessage(this, file.toString() + "\nis not a valid class file.", JOptionPane.ERROR_MESSAGE);
            return false;
        } catch (IOException ex) {
            GuiHelper.showMessage(this, "Error reading\n" + file.toString(), JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // com/acme/Main becomes com.acme.Main.
        className = className.replace('/', '.');
        mainClassField.setText(className);
        addParentToClassPath(className, file);
        return true;
    }

    /**
     * Walks up from the class file one directory per package segment, innermost first, checking
     * that each directory name matches; the directory above the outermost package is the class
     * path root. Example: com.acme.Main at /src/com/acme/Main.class checks acme and then com, and
     * offers /src. For a class without a package, the root is the file's own directory. A mismatch
     * only shows a warning and adds nothing.
     */
    private void addParentToClassPath(String className, File file) {
        int index = className.lastIndexOf('.');
        String packageName = index == -1 ? "" : className.substring(0, index);
        File currentDirectory = file;
        if (packageName.length() > 0) {
            StringTokenizer st = new StringTokenizer(packageName, ".");
            ArrayList<String> elements = new ArrayList<String>();
            while (st.hasMoreTokens()) {
                elements.add(st.nextToken());
            }
            Collections.reverse(elements);
            for (String element : elements) {
                currentDirectory = currentDirectory.getParentFile();
                // Both the name and the existence as a directory must match; otherwise the file is
                // not laid out by package.
                if (currentDirectory.getName().equals(element) && currentDirectory.isDirectory()) {
                    continue;
                }
                GuiHelper.showMessage(this, file.toString() + "\nis not located in a proper directory.", JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
        File parent = currentDirectory.getParentFile();
        ClasspathSettings settings = getClasspathSettings();
        java.util.List<String> entries = settings.getEntries();
        // Skipped if the root is already present as an exact string; otherwise the user is asked,
        // and the root is inserted first, ahead of the existing entries.
        if (!entries.contains(parent.toString())) {
            if (GuiHelper.selectEnum(this, "Include " + parent.toString() + "\nin the class path?",
                            YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE).isYes()) {
                java.util.List<String> list = settings.getEntries();
                list.add(0, parent.toString());
                settings.setEntries(list);
            }
        }
    }

    /**
     * Accepts the JAR only if its manifest has a Main-Class attribute. It then puts the JAR's path
     * in the main class field and applies its Class-Path entry through applyJarClassPath, which
     * asks the user itself and whose result is ignored here. Finally it offers the JAR's directory
     * as the working directory.
     */
    private boolean loadExecutableJar(File file) {
        boolean executable = false;
        JarFile jarFile = null;
        try {
            jarFile = new JarFile(file);
            Manifest manifest = jarFile.getManifest();
            // A JAR without a manifest counts as not executable rather than as a read error.
            if (manifest != null && manifest.getMainAttributes().getValue("Main-Class") != null) {
                executable = true;
            }
        } catch (IOException ex) {
            GuiHelper.showMessage(this, "Error reading\n" + file.toString(), JOptionPane.ERROR_MESSAGE);
            return false;
        } finally {
            if (jarFile != null) {
                try {
                    // Close failures are ignored; the manifest has already been read at this
                    // point.
                    jarFile.close();
                } catch (IOException ex) {
                }
            }
        }

        if (!executable) {
            GuiHelper.showMessage(this, file.toString() + "\nis not executable.", JOptionPane.ERROR_MESSAGE);
            return false;
        }

        mainClassField.setText(file.toString());
        applyJarClassPath();

        File parent = file.getParentFile();
        // Not asked when the field already holds exactly that path.
        if (!workingDirField.getText().trim().equals(parent.getPath())) {
            if (GuiHelper.selectEnum(this,
                    "Would you like to set the working directory to the parent directory of the executable JAR file?",
                    YesNo.YES, YesNo.NO, JOptionPane.QUESTION_MESSAGE).isYes()) {
                workingDirField.setText(parent.getPath());
            }
        }

        return true;
    }
}
