/*
 * Swing settings panel that collects the JVM, working directory, VM options, main class (a class
 * name or an executable JAR path) and program arguments for launching a Java application, and
 * copies them to and from a SessionConfig. The lifecycle hooks build the widgets
 * (createComponents), arrange them in a two-column MigLayout (layoutComponents) and register this
 * panel as the listener (addListeners); actionPerformed then routes each browse action to a
 * chooser. A picked class file is parsed with jclasslib to confirm it has a main(String[]) method,
 * and the panel offers to add its package root to the class path. A picked JAR must declare
 * Main-Class, and the panel offers to adopt its manifest Class-Path and its directory. The
 * last-used directories are static, so every instance shares them.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.classbrowser.ClassEntry;
import com.welneria.framework.classbrowser.CompositeClassSource;
import com.welneria.framework.gui.ButtonFactory;
import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.DropdownButton;
import com.welneria.framework.gui.DropDownMenu;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HelpLabel;
import com.welneria.framework.gui.Icons;
import com.install4j.runtime.filechooser.DirectoryChooser;
import com.install4j.runtime.filechooser.FileChooser;
import com.install4j.runtime.filechooser.MultiFileFilter;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.settings3.Feature;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.tags.ClasspathModel;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.tags.PanelContext;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.MethodInfo;

public class ApplicationSettingsPanel extends AbstractSettingsPanel
{

    // component names of the input fields
    public final static String WORKING_DIRECTORY_FIELD= "workingDirectory";
    public final static String VM_ARGUMENTS_FIELD= "vmArguments";
    public final static String MAIN_CLASS_FIELD= "mainClass";
    public final static String ARGUMENTS_FIELD= "arguments";

    /**
     * The three menu items below populate the dropdown behind mainClassBrowseButton;
     * actionPerformed tells them apart by object identity.
     */
    private JButton workingDirectoryButton;
    private JTextField workingDirectoryField;
    private JTextField vmArgumentsField;
    private JTextField mainClassField;
    private JMenuItem searchClasspathItem;
    private JMenuItem browseJarItem;
    private JMenuItem browseClassItem;
    private JButton mainClassBrowseButton;
    private JTextField argumentsField;

    /**
     * The JRE options are validated last in validateInput and loaded on every loadSettings, but
     * saved only for APPLICATION sessions; its checkbox, URL field and panel fill the last layout
     * row.
     */
    private ActionButtons jreSettings;

    /**
     * True when the working-directory field is empty or shows DEFAULT_DIRECTORY_TEXT; it is set by
     * loadSettings, cleared by chooseWorkingDirectory and recomputed from the field text in
     * saveSettings.
     */
    private boolean usesDefaultDirectory= true;

    /**
     * Created lazily on the first classpath search and reused for every later one.
     */
    private ClasspathChooserDialog classpathDialog;

    private final static String[] CLASS_EXTENSIONS= {"class"};
    private final static String[] JAR_EXTENSIONS= {"jar"};

    /**
     * saveSettings compares the field against this exact string, so the placeholder is never
     * stored as a directory path.
     */
    private final static String DEFAULT_DIRECTORY_TEXT= "[" + FrontendMessages.getMessage("startup.directory.label") + "]";

    /**
     * Static, so the values outlive any one panel; lastWorkingDirectory is seeded once from the
     * field text, and lastBrowseDirectory is shared by the JAR and class-file choosers.
     */
    private static File lastWorkingDirectory= null;
    private static File lastBrowseDirectory= null;
    /**
     * Only a terminal launch seeds the browse directory with the canonical current directory;
     * otherwise, or if canonicalization fails, it stays null until the user picks a file.
     */
    static
    {
        if (isCommandLineLaunch())
        {
            try
            {
                lastBrowseDirectory= new File(".").getCanonicalFile();
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * True when the profiler was started from a terminal (a shell start script) rather than from
     * a desktop launcher, so the process's current directory is the user's working directory.
     */
    private static boolean isCommandLineLaunch()
    {
        // System.console() can be non-null without a real terminal, so isTerminal() is checked as
        // well.
        java.io.Console console= System.console();
        return console != null && console.isTerminal();
    }

    public ApplicationSettingsPanel(com.zendeno.frontend.launch.PanelContext panelContext)
    {
        super(panelContext);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        // Sources other than these four fall through with no effect; addListeners registers this
        // panel on exactly these components.
        Object source= actionEvent.getSource();
        if (source == workingDirectoryButton)
        {
            chooseWorkingDirectory();
        }
        else if (source == searchClasspathItem)
        {
            searchClasspath();
        }
        else if (source == browseJarItem)
        {
            browseJarFile();
        }
        else if (source == browseClassItem)
        {
            browseClassFile();
        }
    }

    @Override
    public boolean validateInput()
    {
        // Checks run in a fixed order and stop at the first failure, with invalidData pointing at
        // the offending component.
        if (getJreChooser().getSelectedJre() == null)
        {
            invalidData(FrontendMessages.getMessage("select.jre.alert"), getJreChooser().asComponent());
            return false;
        }
        if (mainClassField.getText().trim().length() == 0)
        {
            invalidData(FrontendMessages.getMessage("enter.main.class.alert"), mainClassField);
            return false;
        }

        // An empty class path is accepted silently when the main class ends in ".jar"
        // (case-insensitive, e.g. "App.JAR"). Otherwise applyJarClassPath gets a chance to fill
        // it, and only if that fails is the user asked.
        if (getClasspathModel().getEntryCount() == 0)
        {
            String mainClassStr= mainClassField.getText().trim().toLowerCase();
            if (!mainClassStr.endsWith(".jar") && !applyJarClassPath())
            {
                // On this path the user's answer is the result, so jreSettings.validate() is not
                // reached.
                return DialogUtil.confirm(getParentWindow(),
                        FrontendMessages.getMessage("confirm.empty.classpath.alert"),
                        FrontendMessages.getText("confirm.empty.classpath.message", "You have not entered a class path. No \"-classpath\" argument\nwill be generated. Continue?"),
                        DialogOption.YES, DialogOption.NO, JOptionPane.WARNING_MESSAGE, Feature.EMPTY_CLASSPATH_WARNING
                ).isYes();
            }
        }

        return jreSettings.validate();
    }

    /**
     * Treats the main-class text as a JAR path and returns true only after replacing the class
     * path. It returns false when the file does not exist, the manifest has no Class-Path, the
     * user declines, or an IOException occurs.
     */
    private boolean applyJarClassPath()
    {
        try
        {
            String path= mainClassField.getText().trim();
            if (!new File(path).exists())
            {
                return false;
            }
            String classPathStr;
            try ( JarFile jarFile= new JarFile(path))
            {
                classPathStr= jarFile.getManifest().getMainAttributes().getValue("Class-Path");
            }
            if (classPathStr == null)
                return false;

            if (DialogUtil.confirm(getParentWindow(),
                    FrontendMessages.getMessage("confirm.classpath.change.alert"),
                    FrontendMessages.getText("confirm.classpath.change.message", "The selected JAR file contains a \"Class-Path\" manifest entry.\n\nWould you like to adjust your classpath accordingly?"),
                    DialogOption.YES, DialogOption.NO, JOptionPane.WARNING_MESSAGE)
                    == DialogOption.NO)
            {
                return false;
            }
            File mainFile= new File(path);
            File parent= mainFile.getParentFile();
            // Manifest Class-Path entries are space-separated. Repeated spaces yield empty
            // strings, which the trim check skips. For example, /opt/app/app.jar with "lib/a.jar
            // ../b.jar" becomes /opt/app/lib/a.jar and /opt/b.jar.
            String[] classPathEntries= classPathStr.split(" ");

            List files= new ArrayList(classPathEntries.length);
            for (String classPathEntry : classPathEntries)
            {
                if (classPathEntry.trim().length() > 0)
                {
                    File file= new File(parent, classPathEntry);
                    try
                    {
                        files.add(file.getCanonicalFile());
                    }
                    catch (IOException ex)
                    {
                        // An entry that cannot be canonicalized is dropped with a message; the
                        // remaining entries are still applied.
                        System.err.println(file.getPath() + " cannot be canonicalized.");
                    }
                }
            }
            // Replaces the whole class path rather than appending to it.
            getClasspathModel().setFiles(files);
            return true;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean saveSettings(SessionConfig sessionOptions, boolean save)
    {
        // The superclass result is ignored; this method always reports success.
        super.saveSettings(sessionOptions, save);
        String workingDirectory= workingDirectoryField.getText().trim();
        // Example: "" or the bracketed placeholder selects the startup directory. When the default
        // is used, the stored working directory is left unchanged rather than cleared.
        usesDefaultDirectory= workingDirectory.length() == 0
                || workingDirectory.equals(DEFAULT_DIRECTORY_TEXT);
        sessionOptions.setStartupWorkingDirectory(usesDefaultDirectory);
        if (!usesDefaultDirectory)
        {
            sessionOptions.setWorkingDirectory(workingDirectory);
        }

        sessionOptions.setVmArguments(vmArgumentsField.getText().trim());
        sessionOptions.setMainClass(mainClassField.getText().trim());
        sessionOptions.setArguments(argumentsField.getText().trim());

        // For other connection types the JRE fields in sessionOptions are not touched by this
        // panel.
        if (sessionOptions.getConnectionType() == SessionType.APPLICATION)
        {
            jreSettings.save(sessionOptions);
        }

        return true;
    }

    @Override
    public void loadSettings(SessionConfig sessionOptions)
    {
        super.loadSettings(sessionOptions);

        // When the stored flag is set, the placeholder text is shown instead of the stored
        // directory, which saveSettings maps back to the flag.
        usesDefaultDirectory= sessionOptions.isStartupWorkingDirectory();
        String s;
        if (usesDefaultDirectory)
        {
            s= DEFAULT_DIRECTORY_TEXT;
        }
        else
        {
            s= sessionOptions.getWorkingDirectory();
        }
        workingDirectoryField.setText(s);
        vmArgumentsField.setText(sessionOptions.getVmArguments());
        mainClassField.setText(sessionOptions.getMainClass());
        argumentsField.setText(sessionOptions.getArguments());

        jreSettings.load(sessionOptions);
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();

        workingDirectoryButton= ButtonFactory.createBrowseButton();

        // The initial single space is replaced by loadSettings.
        workingDirectoryField= new JTextField(" ");
        workingDirectoryField.setName(WORKING_DIRECTORY_FIELD);
        vmArgumentsField= new JTextField(" ");
        vmArgumentsField.setName(VM_ARGUMENTS_FIELD);
        mainClassField= new JTextField(" ");
        mainClassField.setName(MAIN_CLASS_FIELD);
        {
            // The items are stored in fields so that actionPerformed can match event sources; the
            // dropdown button shows only an icon.
            DropDownMenu popupMenu= new DropDownMenu();
            searchClasspathItem= popupMenu.add(FrontendMessages.getMessage("search.in.classpath.action"));
            browseJarItem= popupMenu.add(FrontendMessages.getMessage("browse.executable.jar.file.action"));
            browseClassItem= popupMenu.add(FrontendMessages.getMessage("browse.class.file.action"));
            mainClassBrowseButton= new DropdownButton(null, Icons.folderOpenIconPlain, popupMenu);
        }
        argumentsField= new JTextField(" ");
        argumentsField.setName(ARGUMENTS_FIELD);

        jreSettings= new ActionButtons(this);
    }

    @Override
    protected void layoutComponents()
    {
        super.layoutComponents();
        SwingLafUtils.setTitle(this, FrontendMessages.getMessage("application.settings.title"));

        // Two columns (label, then a growing filled cell); "wrap" starts a new row after every two
        // cells, and "split 2" lets a field share its cell with a help label or panel so that the
        // row stays two cells wide.
        setLayout(new MigLayout("insets 0, wrap", "[][grow, fill]"));

        add(new JLabel(FrontendMessages.getMessage("java.vm.label")));
        add(getJreChooser());

        add(new JLabel(FrontendMessages.getMessage("working.directory.label")));
        add(createFieldWithButton(workingDirectoryField, workingDirectoryButton));

        addFieldRow(FrontendMessages.getMessage("vm.options.label"), vmArgumentsField, FrontendMessages.getText("session.application.vm.options",
                "VM options are separated by spaces. VM options that contain spaces must be surrounded "
                + "with double quotes like <tt>\"-Dkey=a value with spaces\"</tt>."));
        add(new JLabel(FrontendMessages.getMessage("main.class.label")));
        add(createFieldWithButton(mainClassField, mainClassBrowseButton));

        addFieldRow(FrontendMessages.getMessage("program.arguments.label"), argumentsField, FrontendMessages.getText("session.application.arguments",
                "Arguments to the main class are separated by spaces. Arguments that contain spaces must be surrounded "
                + "with double quotes like <tt>\"an argument with spaces\"</tt>"));

        // The checkbox takes the label column, and the URL field and JRE panel share the second
        // column.
        add(jreSettings.getCheckBox());
        add(jreSettings.getUrlField(), "growx, split 2");
        add(jreSettings.getPanel());

    }

    /**
     * Adds a label, then the field and a HelpLabel tied to that field in one split cell.
     */
    private void addFieldRow(String articleLabel, JTextField field, String helpText)
    {
        add(new JLabel(articleLabel));
        add(field, "growx, split 2");
        add(new HelpLabel(helpText, new JComponent[]
                {field
        }));
    }

    @Override
    protected void addListeners()
    {
        // mainClassBrowseButton gets no listener here; only its menu items are routed through
        // actionPerformed.
        super.addListeners();
        searchClasspathItem.addActionListener(this);
        browseJarItem.addActionListener(this);
        browseClassItem.addActionListener(this);
        workingDirectoryButton.addActionListener(this);
    }

    @Override
    protected boolean isRequired()
    {
        return true;
    }

    private void chooseWorkingDirectory()
    {
        // Seeded from the field only on the first use. Afterwards the last chosen directory wins
        // even if the field was edited, and the field may still hold the placeholder text at that
        // point.
        if (lastWorkingDirectory == null)
        {
            lastWorkingDirectory= new File(workingDirectoryField.getText());
        }
        DirectoryChooser dialog= DirectoryChooser.create()
                .parent(getParentWindow())
                .currentDirectory(lastWorkingDirectory)
                .title(FrontendMessages.getMessage("choose.working.dir.title"));
        if (dialog.select())
        {
            File selectedDirectory= dialog.getSelectedDirectory();

            lastWorkingDirectory= selectedDirectory;

            workingDirectoryField.setText(selectedDirectory.getAbsolutePath());
            usesDefaultDirectory= false;
        }
    }

    private void searchClasspath()
    {
        CompositeClassSource classpathModel= buildClasspathModel();

        // With no class-path entries there is nothing to scan, so the user is warned and focus
        // returns to the browse button.
        if (classpathModel.getSources().size() == 0)
        {
            DialogUtil.showMessage(this, FrontendMessages.getMessage("classpath.empty.alert"),
                    FrontendMessages.getMessage("classpath.empty.message"),
                    JOptionPane.WARNING_MESSAGE);

            mainClassBrowseButton.requestFocus();
        }
        else
        {
            if (classpathDialog == null)
            {
                // The dialog is owned by the frame that contains this panel.
                classpathDialog= new ClasspathChooserDialog(new com.welneria.framework.gui.DialogOwner(JOptionPane.getFrameForComponent(this)));
            }
            PanelContext c= getSessionContext();
            // paint pending updates right away before the class search starts
            JComponent content= (JComponent) c.getDialog().getContentPane();
            content.paintImmediately(0, 0, content.getWidth(), content.getHeight());
            JComponent progress;
            // The owner window of the session dialog is repainted too, before the potentially long
            // class search blocks the event thread.
            progress= (JComponent) ((javax.swing.RootPaneContainer) c.getDialog().getOwner()).getContentPane();
            progress.paintImmediately(0, 0, progress.getWidth(), progress.getHeight());

            // A null result (nothing chosen) leaves the main-class field unchanged.
            ClassEntry classNode= classpathDialog.chooseMainClass(classpathModel);
            if (classNode != null)
                mainClassField.setText(classNode.getClassName());
        }
    }

    /**
     * Converts the panel's class-path files, in order, into class-browser sources. Each entry is
     * resolved through ProfilerPaths. Directories become DirectoryClassSource, and anything else,
     * including paths that do not exist, becomes JarClassSource.
     */
    private CompositeClassSource buildClasspathModel()
    {
        CompositeClassSource classpathModel= new CompositeClassSource();
        for (File classpathEntry : getClasspathModel().getFiles())
        {
            File f= com.zendeno.attach.ProfilerPaths.resolveFile(classpathEntry);
            boolean isDir= f.isDirectory();

            com.welneria.framework.classbrowser.PathSource classpathRoot= isDir ? new com.welneria.framework.classbrowser.DirectoryClassSource() : new com.welneria.framework.classbrowser.JarClassSource();
            classpathRoot.setPath(f.getPath());
            classpathModel.addSource(classpathRoot);
        }
        return classpathModel;
    }

    private void browseJarFile()
    {
        // Starts in the shared lastBrowseDirectory, which may be null when the profiler was not
        // started from a terminal.
        FileChooser fileChooser= FileChooser.create()
                .parent(getParentWindow())
                .currentDirectory(lastBrowseDirectory)
                .title(FrontendMessages.getMessage("choose.executable.jar.title"))
                .addFileFilter(new MultiFileFilter(JAR_EXTENSIONS, FrontendMessages.getMessage("file.type.executable.jar.files")));

        if (fileChooser.select())
        {
            File selectedFile= fileChooser.getSelectedFile();

            // The directory is remembered even if the JAR is then rejected.
            lastBrowseDirectory= selectedFile.getParentFile();

            if (!acceptJarFile(selectedFile))
            {
                mainClassBrowseButton.requestFocus();
            }
        }
    }

    private void browseClassFile()
    {
        FileChooser fileChooser= FileChooser.create()
                .parent(getParentWindow())
                .currentDirectory(lastBrowseDirectory)
                .title(FrontendMessages.getMessage("choose.class.file.title"))
                .addFileFilter(new MultiFileFilter(CLASS_EXTENSIONS, FrontendMessages.getMessage("file.type.class.files")));

        if (fileChooser.select())
        {
            File selectedFile= fileChooser.getSelectedFile();

            // Shared with browseJarFile, so the next JAR browse opens here too.
            lastBrowseDirectory= selectedFile.getParentFile();

            if (!acceptClassFile(selectedFile))
            {
                mainClassBrowseButton.requestFocus();
            }
        }
    }

    /**
     * Reads the class with jclasslib and takes this_class in internal form, such as com/acme/Main.
     * It requires a method named main with descriptor ([Ljava/lang/String;)V; access flags are not
     * examined. Read and format errors show a message and return false.
     */
    private boolean acceptClassFile(File file)
    {
        String className;
        try
        {
            ClassFile classFile= ClassFileReader.readFromFile(file);
            className= classFile.getConstantPoolEntryName(classFile.getThisClass());
            boolean methodExists= false;
            for (MethodInfo methodInfo : classFile.getMethods())
            {
                if (methodInfo.getName().equals("main") && methodInfo.getDescriptor().equals("([Ljava/lang/String;)V"))
                {
                    methodExists= true;
                    break;
                }
            }
            if (!methodExists)
            {
                DialogUtil.showMessage(this,
                        FrontendMessages.buildText("missing.main.method", "{0,comment:class name}\ndoes not have a main method.").format(
                        className),
                        null,
                        JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }
        catch (org.gjt.jclasslib.structures.InvalidByteCodeException ex)
        {
            DialogUtil.showMessage(this,
                    com.zendeno.frontend.FrontendMessages.getMessage("invalid.class.file.alert"),
                    FrontendMessages.buildText("invalid.class.file.message", "{0,comment:file path}\nis not a valid class file.").
                    format(file),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        catch (IOException ex)
        {
            DialogUtil.showMessage(this,
                    FrontendMessages.getMessage("class.file.read.error.alert"),
                    FrontendMessages.getMessage("error.reading.0", file),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Internal to binary name: com/acme/Main becomes com.acme.Main.
        String mainClass= className.replace('/', '.');

        mainClassField.setText(mainClass);
        addClassPathRoot(mainClass, file);
        return true;
    }

    /**
     * Derives the class-path root by walking up from the class file, one directory per package
     * segment. Example: /work/classes/com/acme/Main.class with com.acme.Main checks acme, then
     * com, and the final getParentFile gives /work/classes. A file in the default package uses its
     * own directory. A mismatched directory name shows a warning and adds nothing.
     */
    private void addClassPathRoot(String mainClass, File file)
    {
        int idx= mainClass.lastIndexOf('.');
        String packageName= idx == -1 ? "" : mainClass.substring(0, idx);
        File f= file;
        if (packageName.length() > 0)
        {
            StringTokenizer tokenizer= new StringTokenizer(packageName, ".");
            ArrayList l= new ArrayList();
            while (tokenizer.hasMoreTokens())
            {
                l.add(tokenizer.nextToken());
            }

            // walk up one directory per package segment, innermost first
            Collections.reverse(l);
            for (Iterator i= l.iterator(); i.hasNext();)
            {
                String node= (String) i.next();
                f= f.getParentFile();
                if (!f.getName().equals(node) || !f.isDirectory())
                {
                    DialogUtil.showMessage(this, FrontendMessages.getMessage("wrong.classpath.root.alert"),
                            FrontendMessages.buildText("wrong.classpath.root.message", "{0,comment:file path}\nis not located in a proper directory.").format(
                            file),
                            JOptionPane.WARNING_MESSAGE);
                    return;
                }
            }
        }
        f= f.getParentFile();

        ClasspathModel classpathModel= getClasspathModel();
        // Compared by exact string, so a differently spelled path to the same directory is offered
        // again.
        if (!classpathModel.getPaths().contains(f.toString()))
        {
            boolean addToClassPath= DialogUtil.confirm(this,
                    FrontendMessages.getMessage("confirm.classpath.addition.alert"),
                    FrontendMessages.buildText("confirm.classpath.addition.message", "Include {0,comment:file path}\nin the class path?").format(
                    f),
                    DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).isYes();
            if (addToClassPath)
            {
                List newClassPathEntries= classpathModel.getPaths();
                // Inserted at index 0, so the new root comes before all existing class-path
                // entries.
                newClassPathEntries.add(0, f.toString());
                classpathModel.setPaths(newClassPathEntries);
            }
        }
    }

    /**
     * Accepts only a readable JAR whose manifest has a Main-Class attribute. On success it stores
     * the JAR path as the main class, gives applyJarClassPath its chance to replace the class path
     * (its result is ignored), and then offers to switch the working directory.
     */
    private boolean acceptJarFile(File file)
    {
        boolean valid= false;
        try ( JarFile jarFile= new JarFile(file))
        {
            Manifest manifest= jarFile.getManifest();
            valid= manifest != null && null != manifest.getMainAttributes().getValue("Main-Class");
        }
        catch (IOException ex)
        {
            DialogUtil.showMessage(this,
                    FrontendMessages.getMessage("jar.file.read.error.alert"),
                    FrontendMessages.getMessage("error.reading.0", file),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        if (!valid)
        {
            DialogUtil.showMessage(this,
                    FrontendMessages.getMessage("jar.file.not.usable.for.main.class.alert"),
                    FrontendMessages.getMessage("0.is.no.executable.jar.file.message", file.
                            toString()),
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }
        mainClassField.setText(file.toString());
        applyJarClassPath();

        File parent= file.getParentFile();
        // A text comparison only. The placeholder text or a differently written path always
        // differs, so the prompt appears in those cases.
        if (!(workingDirectoryField.getText().trim().equals(parent.getPath())))
        {
            if (DialogUtil.confirm(this,
                    FrontendMessages.getMessage("confirm.working.dir.change.alert"),
                    FrontendMessages.getMessage("confirm.working.dir.change.message"),
                    DialogOption.YES, DialogOption.NO, JOptionPane.QUESTION_MESSAGE).isYes())
            {
                workingDirectoryField.setText(parent.getPath());
            }
        }
        return true;
    }

}
