/*
 * Edits how a Java application session is started: the JVM, working directory, VM arguments, main
 * class or executable JAR, program arguments and the browser options of a BrowserOptionsPanel. The
 * popup next to the main class field offers three ways to fill it: searching the configured
 * classpath, picking a JAR whose manifest names a Main-Class, or picking a class file that
 * jclasslib parses to confirm a main method. The classpath lives in the owner's ClassPathChooser,
 * returned by getSessionData, and both the JAR and the class-file paths may change it after asking
 * the user. loadFrom and applyTo map the fields to the Session, where an empty working directory
 * or STARTUP_DIRECTORY_LABEL means the startup directory.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.classbrowser.CompositeClassSource;
import com.welneria.framework.classbrowser.DirectoryClassSource;
import com.welneria.framework.classbrowser.JarClassSource;
import com.welneria.framework.classbrowser.PathSource;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.ExtensionFileFilter;
import com.welneria.framework.gui.FileDialogs;
import com.welneria.framework.gui.PopupButton;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.ClassPathChooser;
import com.zendeno.a.option.SessionType;
import com.zendeno.session.Session;
import com.zendeno.settings.HelpTopic;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.Icon;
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

/**
 * Component that allows to select the jvm executable, main class, VM arguments, and working directory.
 * This component allows to select a main class that is defined in the configured classpath. 
 */
public class ApplicationSettingsPanel extends SettingsPanel
{
    private static final String[] classExtensions = { "class" };
    private static final String[] jarExtensions = { "jar" };
    /**
     * Shown in the working directory field when the session uses the startup directory; applyTo
     * treats this text and an empty field alike.
     */
    private static final String STARTUP_DIRECTORY_LABEL = "[startup directory]";

    /**
     * Static, so chooser directories are shared by every instance during the process lifetime.
     */
    private static File lastWorkingDirectory = null;
    private static File lastBrowseDirectory = null;

    private JButton workingDirButton;
    private JTextField workingDirectoryField;
    private JTextField vmArgumentsField;
    private JTextField mainClassField;
    private JMenuItem searchClasspathItem;
    private JMenuItem browseJarItem;
    private JMenuItem browseClassItem;
    private JButton mainClassBrowseButton;
    private JTextField argumentsField;

    /**
     * Field initializers run after the base constructor, which has already called
     * createComponents, so this value is set only after the components exist.
     */
    private boolean useStartupDirectory = true;
    /**
     * Created on the first classpath search and reused for later ones.
     */
    private MainClassSessionPanel classSearchDialog;
    private BrowserOptionsPanel classpathPanel;

    /**
     * Runs once at class load; in screencast mode the browse dialogs start in the canonical
     * current directory, and if canonicalization fails the field stays null.
     */
    static
    {
        if (lastBrowseDirectory == null && FrontendApplication.isScreencast())
        {
            try
            {
                lastBrowseDirectory = new File(".").getCanonicalFile();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

    }

    public ApplicationSettingsPanel(SessionSettingsPanel owner)
    {
        super(owner);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Only the working directory button and the three popup items are registered; the main
        // class button just opens its menu.
        Object source = actionEvent.getSource();
        if (source == workingDirButton)
        {
            chooseWorkingDirectory();
        }
        else if (source == searchClasspathItem)
        {
            searchClasspathForMain();
        }
        else if (source == browseJarItem)
        {
            chooseExecutableJar();
        }
        else if (source == browseClassItem)
        {
            chooseClassFile();
        }
    }

    @Override
    public boolean validateInput()
    {
        // Checks run in a fixed order: JRE, then main class, then classpath, stopping at the first
        // failure.
        if (getJvmChooser().getSelectedJre() == null)
        {
            addTitledComponent("Please select a JRE", getJvmChooser().getJreComboComponent());
            return false;
        }

        if (mainClassField.getText().trim().length() == 0)
        {
            addTitledComponent("Please enter the name of your main class", mainClassField);
            return false;
        }

        // The manifest lookup runs only when the classpath is empty and the text does not end with
        // .jar (case-insensitive); for a class name such as com.example.Main, opening it as a JAR
        // throws IOException, the method returns false, and the warning follows.
        if (getSessionData().getItemCount() == 0
            && !mainClassField.getText().trim().toLowerCase().endsWith(".jar")
            && !loadClasspathFromManifest())
        {
            YesNo answer = (YesNo) FrontendUtil.askEnumOption(getOwnerFrame(),
                        "You have not entered a class path. No \"-classpath\" argument\nwill be generated. " +
                        "Continue?",
                        YesNo.YES,
                        YesNo.NO,
                        JOptionPane.WARNING_MESSAGE,
                        HelpTopic.EMPTY_CLASSPATH_WARNING
            );
            // A Yes answer accepts the settings without calling classpathPanel.validateInput.
            return answer.isYes();
        }

        return classpathPanel.validateInput();
    }

    /**
     * Opens the main class field's text as a JAR and reads its Class-Path attribute; if there is
     * one and the user agrees, the classpath is replaced with those entries. Returns true only
     * when the classpath was replaced.
     */
    private boolean loadClasspathFromManifest()
    {
        try
        {
            JarFile jarFile = null;
            String classPath = null;

            try
            {
                jarFile = new JarFile(mainClassField.getText().trim());
                classPath = jarFile.getManifest().getMainAttributes().getValue("Class-Path");
            }
            finally
            {
                // The JAR is closed in finally, even when reading the manifest throws.
                if (jarFile != null)
                {
                    jarFile.close();
                }
            }

            if (classPath == null)
            {
                return false;
            }

            if (FrontendUtil.askEnumOption(getOwnerFrame(), 
                                           "The selected JAR file contains a \"Class-Path\" manifest entry.\n\nWould " +
                                           "you like to adjust your classpath accordingly?",
                                           YesNo.YES,
                                           YesNo.NO,
                                           JOptionPane.WARNING_MESSAGE
                                          ) == YesNo.NO)
            {
                return false;
            }

            // Class-Path entries are space separated and relative to the JAR's directory: for
            // /opt/app/app.jar with lib/a.jar lib/b.jar, the result is /opt/app/lib/a.jar and
            // /opt/app/lib/b.jar.
            File parent = new File(mainClassField.getText().trim()).getParentFile();
            String items[] = classPath.split(" ");
            List<File> classPathFiles = new ArrayList<File>(items.length);
            for (String item : items)
            {
                // Consecutive spaces give empty tokens, which are skipped.
                if (item.trim().length() > 0)
                {
                    File file = new File(parent, item);
                    try
                    {
                        classPathFiles.add(file.getCanonicalFile());
                    }
                    catch (IOException e)
                    {
                        // An entry that cannot be canonicalized is left out of the classpath and
                        // reported on standard error.
                        System.err.println(file.getPath() + " cannot be canonicalized.");
                    }
                }
            }
            // Replaces the existing classpath items rather than appending to them.
            getSessionData().setItems(classPathFiles);

            return true;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public boolean applyTo(Session sessionConfig, boolean auto)
    {
        super.applyTo(sessionConfig, auto);

        String workingDirectory = workingDirectoryField.getText().trim();
        // For example, "" or "[startup directory]" selects the startup directory; any other text
        // is stored as the working directory.
        useStartupDirectory = (workingDirectory.length() == 0 || workingDirectory.equals(STARTUP_DIRECTORY_LABEL));
        sessionConfig.setStartupWorkingDirectory(useStartupDirectory);
        // With the startup directory selected, the session's stored working directory is left as
        // it was.
        if (!useStartupDirectory)
        {
            sessionConfig.setWorkingDirectory(workingDirectory);
        }
        sessionConfig.setVmArguments(vmArgumentsField.getText().trim());
        sessionConfig.setMainClass(mainClassField.getText().trim());
        sessionConfig.setArguments(argumentsField.getText().trim());

        SessionType type = sessionConfig.getConnectionType();
        // Classpath and browser settings are saved only for APPLICATION sessions.
        if (type == SessionType.APPLICATION)
        {
            classpathPanel.saveSettings(sessionConfig);
        }

        return true;
    }

    @Override
    public void loadFrom(Session sessionConfig)
    {
        super.loadFrom(sessionConfig);

        useStartupDirectory = sessionConfig.isStartupWorkingDirectory();
        String workingDirectory;
        // The placeholder label is shown instead of the stored path, so applyTo later reads it
        // back as the startup directory.
        if (useStartupDirectory)
        {
            workingDirectory = STARTUP_DIRECTORY_LABEL;
        }
        else
        {
            workingDirectory = sessionConfig.getWorkingDirectory();
        }
        workingDirectoryField.setText(workingDirectory);
        vmArgumentsField.setText(sessionConfig.getVmArguments());
        mainClassField.setText(sessionConfig.getMainClass());
        argumentsField.setText(sessionConfig.getArguments());

        classpathPanel.loadSettings(sessionConfig);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        workingDirButton = FileDialogs.createBrowseButton();
        workingDirectoryField = new JTextField(" ");
        workingDirectoryField.setName("workingDirectory");

        vmArgumentsField = new JTextField(" ");
        vmArgumentsField.setName("vmArguments");

        mainClassField = new JTextField(" ");
        mainClassField.setName("mainClass");

        // Each menu item is later routed through actionPerformed; the PopupButton only displays
        // the menu.
        JPopupMenu menu = new JPopupMenu();
        searchClasspathItem = menu.add("Search in Classpath");
        browseJarItem = menu.add("Browse for Executable JAR File");
        browseClassItem = menu.add("Browse for .class File");
        mainClassBrowseButton = new PopupButton("...", (Icon) null, menu);

        argumentsField = new JTextField(" ");
        argumentsField.setName("arguments");

        classpathPanel = new BrowserOptionsPanel(this); 
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        SwingUtils.setTitledBorder(this, "Application Settings");
        // Two columns, label and growing field, with a wrap after every pair.
        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));

        add(new JLabel("Java VM:"));
        add(getJvmChooser());

        add(new JLabel("Working directory:"));
        add(createFieldWithButton(workingDirectoryField, workingDirButton));

        add(new JLabel("VM arguments:"));
        add(vmArgumentsField);

        add(new JLabel("Main class or executable JAR:"));
        add(createFieldWithButton(mainClassField, mainClassBrowseButton));

        add(new JLabel("Arguments:"));
        add(argumentsField);

        // The browser checkbox goes in the label column and its URL field in the field column.
        add(classpathPanel.getOpenBrowserCheckBox());
        add(classpathPanel.getUrlField());
    }

    @Override
    protected void addListeners()
    {
        super.addListeners();
        searchClasspathItem.addActionListener(this);
        browseJarItem.addActionListener(this);
        browseClassItem.addActionListener(this);
        workingDirButton.addActionListener(this);
    }

    @Override
    protected boolean hasJvmChooser()
    {
        return true;
    }

    private void chooseWorkingDirectory()
    {
        // Seeded from the field's text only on first use; after that, the chooser's last directory
        // is used.
        if (lastWorkingDirectory == null)
        {
            lastWorkingDirectory = new File(workingDirectoryField.getText());
        }
        JFileChooser fileChooser = new AppFileChooser(lastWorkingDirectory);
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fileChooser.setDialogTitle("Choose working directory");
        if (fileChooser.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION)
        {
            // Remembers the directory the chooser was showing, while the field receives the
            // selected directory's absolute path.
            lastWorkingDirectory = fileChooser.getCurrentDirectory();
            workingDirectoryField.setText(fileChooser.getSelectedFile().getAbsolutePath());
            // applyTo derives this flag from the field text again, so this value holds only until
            // the next apply.
            useStartupDirectory = false;
        }
    }

    /**
     * Lets the user pick a main class from the classes in the configured classpath.
     */
    private void searchClasspathForMain()
    {
        CompositeClassSource compositeClassSource = buildClasspath();
        // No classpath items means nothing to search, so the user is warned and focus returns to
        // the browse button.
        if (compositeClassSource.getSources().size() == 0)
        {
            FrontendUtil.showMessage(this, "Please configure your classpath first.",
                                     JOptionPane.WARNING_MESSAGE);
            mainClassBrowseButton.requestFocus();
            return;
        }

        if (classSearchDialog == null)
        {
            classSearchDialog = new MainClassSessionPanel(getOwnerFrame());
        }

        ApplicationSettingsPage settingsPage = getApplicationSettings();
        JComponent rootPane = (JComponent) settingsPage.getContentPane();
        // paintImmediately repaints both content panes right away rather than queuing a repaint,
        // so they are drawn before selectMainClass runs.
        rootPane.paintImmediately(0, 0, rootPane.getWidth(), rootPane.getHeight());
        JComponent content = (JComponent) settingsPage.getSettings().getContentPane();
        content.paintImmediately(0, 0, content.getWidth(), content.getHeight());
        ClassEntry classEntry = classSearchDialog.selectMainClass(compositeClassSource);
        // null means no class was chosen, and the field is left unchanged.
        if (classEntry != null)
        {
            String text = classEntry.getClassName();
            mainClassField.setText(text);
        }
    }

    /**
     * Each classpath item is resolved against the distribution directory; directories become
     * DirectoryClassSource, and anything else, including a missing path, becomes JarClassSource.
     */
    private CompositeClassSource buildClasspath()
    {
        CompositeClassSource compositeClassSource = new CompositeClassSource();
        List<File> classPath = getSessionData().getItems();
        for (File file : classPath)
        {
            file = FrontendApplication.resolveAgainstDistDir(file);
            PathSource pathSource;
            if (file.isDirectory())
            {
                pathSource = new DirectoryClassSource();
            }
            else
            {
                pathSource = new JarClassSource();
            }
            pathSource.setPath(file.getPath());
            compositeClassSource.addSource(pathSource);
        }

        return compositeClassSource;
    }

    private void chooseExecutableJar()
    {
        // Shares lastBrowseDirectory with chooseClassFile, so both choosers open in the same
        // place.
        JFileChooser fileChooser = new AppFileChooser(lastBrowseDirectory);
        fileChooser.setDialogTitle("Choose executable jar file");
        fileChooser.setFileFilter(new ExtensionFileFilter(jarExtensions, "executable jar files"));
        if (fileChooser.showOpenDialog(getOwnerFrame()) == JFileChooser.APPROVE_OPTION)
        {
            lastBrowseDirectory = fileChooser.getCurrentDirectory();
            // acceptJarFile shows its own error messages; on rejection only the focus is moved
            // back.
            if (!acceptJarFile(fileChooser.getSelectedFile()))
            {
                mainClassBrowseButton.requestFocus();
            }
        }
    }

    private void chooseClassFile()
    {
        JFileChooser fileChooser = new AppFileChooser(lastBrowseDirectory);
        fileChooser.setDialogTitle("Choose class file");
        fileChooser.setFileFilter(new ExtensionFileFilter(classExtensions, "class files"));
        if (fileChooser.showOpenDialog(getOwnerFrame()) == JFileChooser.APPROVE_OPTION)
        {
            lastBrowseDirectory = fileChooser.getCurrentDirectory();
            if (!acceptClassFile(fileChooser.getSelectedFile()))
            {
                mainClassBrowseButton.requestFocus();
            }
        }
    }

    /**
     * Parses the class with jclasslib, takes its internal name from the constant pool and looks
     * for a method named main that takes a String array and returns void. On success, the internal
     * name com/acme/Main becomes com.acme.Main in the field, and the matching classpath root is
     * offered. Each failure shows a message and returns false.
     */
    private boolean acceptClassFile(File classFile)
    {
        String className;
        try
        {
            ClassFile classFileObject = ClassFileReader.readFromFile(classFile);
            className = classFileObject.getConstantPoolEntryName(classFileObject.getThisClass());
            MethodInfo[] methodInfos = classFileObject.getMethods();
            boolean hasMain = false;
            for (MethodInfo methodInfo : methodInfos)
            {
                // The descriptor ([Ljava/lang/String;)V means exactly one String[] parameter and a
                // void return.
                if (methodInfo.getName().equals("main") &&
                    methodInfo.getDescriptor().equals("([Ljava/lang/String;)V"))
                {
                    hasMain = true;
                    break;
                }
            }
            if (!hasMain)
            {
                FrontendUtil.showMessage(this, className + "\ndoes not have a main method.",
                                         JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (InvalidByteCodeException e)
        {
            FrontendUtil.showMessage(this, classFile.toString() + "\nis not a valid class file.",
                                     JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (IOException e)
        {
            FrontendUtil.showMessage(this, "Error reading\n" + classFile.toString(),
                                     JOptionPane.ERROR_MESSAGE);
            return false;
        }

        className = className.replace('/', '.');
        mainClassField.setText(className);
        addClassFolderToClasspath(className, classFile);

        return true;
    }

    /**
     * Walks up one parent per package component, innermost first, and requires each directory name
     * to match. For com.acme.Main at /w/classes/com/acme/Main.class, the reversed list is [acme,
     * com], the walk ends at /w/classes/com, and /w/classes is offered. For a class in the default
     * package, the offered entry is the file's own directory.
     */
    private void addClassFolderToClasspath(String className, File classFile)
    {
        int dotPos = className.lastIndexOf('.');
        String packageName = (dotPos == -1 ? "" : className.substring(0, dotPos));

        File classFolder = classFile;
        if (packageName.length() > 0)
        {
            StringTokenizer stringTokenizer = new StringTokenizer(packageName, ".");
            ArrayList<String> packageComponents = new ArrayList<String>();
            while (stringTokenizer.hasMoreTokens())
            {
                packageComponents.add(stringTokenizer.nextToken());
            }
            Collections.reverse(packageComponents);
            for (String component : packageComponents)
            {
                classFolder = classFolder.getParentFile();
                if (!classFolder.getName().equals(component) || !classFolder.isDirectory())
                {
                    FrontendUtil.showMessage(this, classFile.toString() + "\nis not located in a proper directory.",
                                             JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        }

        File classPathEntry = classFolder.getParentFile();
        ClassPathChooser sessionData = getSessionData();
        // Compares path strings, so the question is asked only when this exact path is not yet on
        // the classpath.
        if (!sessionData.getFilePaths().contains(classPathEntry.toString()))
        {
            YesNo answer = (YesNo) FrontendUtil.askEnumOption
            (
                     this,
                     "Include " + classPathEntry.toString() + "\nin the class path?",
                     YesNo.YES,
                     YesNo.NO,
                     JOptionPane.QUESTION_MESSAGE
            );
            if (answer.isYes())
            {
                java.util.List<String> classPath = sessionData.getFilePaths();
                // Inserted at index 0, so the new root comes before every existing entry.
                classPath.add(0, classPathEntry.toString());
                sessionData.setFilePaths(classPath);
            }
        }
    }

    /**
     * A JAR counts as executable when its manifest has a Main-Class attribute. When it does, the
     * field gets the JAR path, the manifest's Class-Path may replace the classpath, and the user
     * may set the working directory to the JAR's folder.
     */
    private boolean acceptJarFile(File jarFile)
    {
        boolean hasMainAttribute = false;
        JarFile jar = null;
        try
        {
            jar = new JarFile(jarFile);
            Manifest manifest = jar.getManifest();

            // getManifest returns null for a JAR without a manifest, which is treated as not
            // executable.
            if (manifest != null && manifest.getMainAttributes().getValue("Main-Class") != null)
            {
                hasMainAttribute = true;
            }
        }
        catch (IOException e)
        {
            FrontendUtil.showMessage(this, "Error reading\n" + jarFile.toString(),
                                     JOptionPane.ERROR_MESSAGE);
            // Returning from the catch block still runs the finally block that closes the JAR.
            return false;
        }
        finally
        {
            if (jar != null)
            {
                try
                {
                    jar.close();
                }
                catch (IOException e)
                {
                    /* ignore */
                }
            }
        }

        if (!hasMainAttribute)
        {
            FrontendUtil.showMessage(this, jarFile.toString() + "\nis not executable.",
                                     JOptionPane.ERROR_MESSAGE);
            return false;
        }

        mainClassField.setText(jarFile.toString());

        // The result is not used; the classpath changes only if the manifest has Class-Path and
        // the user agrees.
        loadClasspathFromManifest();

        File folder = jarFile.getParentFile();
        // The question is skipped when the field already holds the JAR's folder.
        if (!workingDirectoryField.getText().trim().equals(folder.getPath()))
        {
            YesNo answer = (YesNo) FrontendUtil.askEnumOption
            (
                     this,
                     "Would you like to set the working directory to the parent " +
                     "directory of the executable JAR file?",
                     YesNo.YES,
                     YesNo.NO,
                     JOptionPane.QUESTION_MESSAGE
            );
            if (answer.isYes())
            {
                workingDirectoryField.setText(folder.getPath());
            }
        }

        return true;
    }

}
