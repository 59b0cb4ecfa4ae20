/*
 * Edits the local launch settings of a session: JVM, working directory, VM arguments, main class
 * or executable JAR, program arguments, and the open-browser option delegated to a ConfigSync. It
 * overrides the create, layout and listener hooks of SessionSettingsPanel and moves values between
 * its fields and a SessionConfig2 in loadSettings and saveSettings. The drop-down button beside
 * the main class field offers three ways to fill it: searching the current class path, picking a
 * JAR whose manifest names a main class, or picking a class file with a main method. Picking a
 * class file may also add that class's root directory to the class path. validateInput checks the
 * JVM, the main class, an optional empty-classpath warning and finally the browser URL.
 */
package com.zendeno.frontend.session.application;

import com.zendeno.frontend.FrontendUtil;
import com.selmevel.ui.chooser.ClassEntry;
import com.selmevel.ui.chooser.CompositeClassSource;
import com.selmevel.ui.chooser.JarSource;
import com.app.ui.ButtonUtils;
import com.welneria.framework.gui.AppFileChooser;
import com.welneria.framework.gui.DropDownButton;
import com.welneria.framework.gui.ExtensionFileFilter;
import com.app.ui.MessageDialogs;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.core.AppServices;
import com.zendeno.frontend.core.ClassPathSelector;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessiontypes.SessionType;
import com.zendeno.frontend.settings2.SessionStatus;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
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

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;

/**
 * A settings panel for the &quot;Local Settings&quot; of a session.
 */
public class LocalSettingsPanel extends SessionSettingsPanel {
	
    private static final String[] CLASS_EXTENSIONS = { "class" };
	private static final String[] jarExtensions = { "jar" };
    /**
     * Shown in the working directory field when the startup directory is used. saveSettings treats
     * this exact text, like an empty field, as meaning the startup directory.
     */
    private static final String STARTUP_DIRECTORY_LABEL = "[startup directory]";
	
	/**
	 * Both are static, so chooser start directories are shared by all instances. lastWorkingDir
	 * serves the working directory chooser; lastBrowseDir serves the JAR and class file choosers.
	 */
	private static File lastWorkingDir = null;
	private static File lastBrowseDir = null;
	
	private JButton browseWorkingDirButton;
	private JTextField workingDirField;
	private JTextField vmArgumentsField;
	private JTextField mainClassField;
	private JMenuItem searchClasspathItem;
	private JMenuItem browseJarItem;
	private JMenuItem browseClassItem;
	private JButton browseMainButton;
	private JTextField argumentsField;

    private boolean usingStartupDir = true;

	private MainClassSettingsPanel mainClassPanel;

	private ConfigSync configSync;
	
	static {
		// In viewlet mode the JAR and class choosers start in the canonical current directory; if
		// resolving it fails, the value stays null.
		if (lastBrowseDir == null && FrontendApplication.isViewletMode()) {
			try {
				lastBrowseDir = new File(".").getCanonicalFile();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds a new settings panel.
	 */
	public LocalSettingsPanel(GeneralSettingsPanel owner) {
		super(owner);
	}

	/**
	 * Only the popup items and the working directory button are registered with this listener, so
	 * clicks arrive from those sources alone.
	 */
	public void actionPerformed(ActionEvent ev) {
		Object source = ev.getSource();
		
		if (source == browseWorkingDirButton) {
			browseWorkingDirectory();
		}
		else if (source == searchClasspathItem) {
			searchMainClass();
		}
		else if (source == browseJarItem) {
			browseForJar();
		}
		else if (source == browseClassItem) {
			browseForClassFile();
		}
	}
	
	public boolean validateInput() {
		// Checks stop at the first failure, and each failing check points the owner's error
		// display at the field involved.
		if (jvmCombo.getSelectedItem() == null) {
			owner.showError("Please select a Java virtual machine", jvmCombo);
			return false;
		}
        else if (mainClassField.getText().trim().length() == 0) {
            owner.showError("Please enter the name of your main class", mainClassField);
            return false;
        }

        // The empty-classpath warning is skipped when the user has turned it off, when any class
        // path entry exists, or when the main class field ends in .jar. The text is lower-cased
        // first, so App.JAR also matches.
        SessionStatus messageFlags = AppServices.getApplication().configurePlatformDefaults().getMessageFlags();
        if (messageFlags.isWarnNoClasspath() &&
                owner.getClassPathSelector().getEntryCount() == 0 &&
            !mainClassField.getText().trim().toLowerCase().endsWith(".jar")) {

            int choice = FrontendApplication.showOptionsInternal(owner.getComponent(), "You have not entered a class path. No \"-classpath\" argument\nwill be generated. Continue?", MessageDialogs.YES_NO_OPTIONS,
                                              JOptionPane.WARNING_MESSAGE, true);

            // Ticking don't-show-again clears the flag and refreshes the main windows whatever
            // answer was given; only Yes lets validation continue.
            if (MessageDialogs.isDontShowAgainSelected()) {
                messageFlags.setWarnNoClasspath(false);
                AppServices.getApplication().refreshMainWindows();
            }

            if (choice != JOptionPane.YES_OPTION) {
                return false;
            }
        }

		// Reached only when all earlier checks pass, so a URL error is reported last.
		return configSync.validateUrl();
	}
	
	/**
	 * @see SessionSettingsPanel#saveSettings(SessionConfig2, boolean)
	 */
	public boolean saveSettings(SessionConfig2 settings, boolean importing) {
		// Always returns true; every check happens earlier, in validateInput.
		super.saveSettings(settings, importing);
		
        String workingDir = workingDirField.getText().trim();

        // For example, blank text or "[startup directory]" gives true, while "build/run" gives
        // false and is stored as the working directory. When true, the previously stored working
        // directory is left untouched.
        usingStartupDir = workingDir.length() == 0 || workingDir.equals(STARTUP_DIRECTORY_LABEL);

        settings.setStartupWorkingDirectory(usingStartupDir);
		if (!usingStartupDir) {
			settings.setWorkingDirectory(workingDir);
        }

		// VM arguments, main class and program arguments are stored as typed, without trimming.
		settings.setVmArguments(vmArgumentsField.getText());
		settings.setMainClass(mainClassField.getText());
		settings.setArguments(argumentsField.getText());
		
		// Browser settings are written only for LOCAL sessions, although loadSettings fills them
		// for every type.
		if (settings.getType() == SessionType.LOCAL) {
			configSync.saveSettings(settings);
		}
		
		return true;
	}
	
	/**
	 * @see SessionSettingsPanel#loadSettings(SessionConfig2)
	 */
	public void loadSettings(SessionConfig2 settings) {
		super.loadSettings(settings);
		
		usingStartupDir = settings.isStartupWorkingDirectory();
		// The placeholder label replaces the stored directory in the field whenever the startup
		// directory flag is set.
		String workingDir = usingStartupDir ? STARTUP_DIRECTORY_LABEL : settings.getWorkingDirectory();
		workingDirField.setText(workingDir);
		vmArgumentsField.setText(settings.getVmArguments());
		mainClassField.setText(settings.getMainClass());
		argumentsField.setText(settings.getArguments());
		
		configSync.loadSettings(settings);
	}
	
	/**
	 * @see SessionSettingsPanel#createComponents()
	 */
	protected void createComponents() {
		super.createComponents();
		
		browseWorkingDirButton = ButtonUtils.createEllipsisButton();
		workingDirField = new JTextField(" ");
		vmArgumentsField = new JTextField(" ");
		mainClassField = new JTextField(" ");
		
		JPopupMenu popupMenu = new JPopupMenu();
		searchClasspathItem = popupMenu.add("Search in Classpath");
		browseJarItem = popupMenu.add("Browse for Executable JAR File");
		browseClassItem = popupMenu.add("Browse for .class File");
		// The three popup items, not the button itself, carry the listeners registered in
		// addListeners.
		browseMainButton = new DropDownButton("...", null, popupMenu);
		
		argumentsField = new JTextField(" ");

        // The ConfigSync reports URL errors through the same owner this panel uses.
        configSync = new ConfigSync(owner);
	}
	
	/**
	 * @see SessionSettingsPanel#layoutComponents()
	 */
	protected void layoutComponents() {
		super.layoutComponents();
		
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder("Local Settings"));
		
		// Each row puts a fixed-width label in column 0 and a field that takes all extra width in
		// column 1; the browser check box and URL field form the sixth row.
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.insets = new Insets(0, 3, 3, 3);
		add(new JLabel("Java VM:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(jvmCombo, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		add(new JLabel("Working directory:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(createFieldWithButton(workingDirField, browseWorkingDirButton), gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		add(new JLabel("VM arguments:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(vmArgumentsField, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		add(new JLabel("Main class or executable JAR:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(createFieldWithButton(mainClassField, browseMainButton), gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		add(new JLabel("Arguments:"), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(argumentsField, gbc);
		gbc.gridy++;
		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.NONE;
		add(configSync.getOpenBrowserCheckBox(), gbc);
		gbc.gridx = 1;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		add(configSync.getUrlField(), gbc);
		gbc.gridy++;
		gbc.weighty = 1.0;
		gbc.fill = GridBagConstraints.BOTH;
		// Zero insets, so the filler below all rows adds no visible gap while absorbing the
		// remaining height.
		gbc.insets = new Insets(0, 0, 0, 0);
		add(new JPanel(), gbc);	// filler taking the remaining space
	}
	
	/**
	 * @see SessionSettingsPanel#addListeners()
	 */
	protected void addListeners() {
		super.addListeners();
		
		searchClasspathItem.addActionListener(this);
		browseJarItem.addActionListener(this);
		browseClassItem.addActionListener(this);
		browseWorkingDirButton.addActionListener(this);
	}
	
	/**
	 * @see SessionSettingsPanel#hasJvmSelector()
	 */
	protected boolean hasJvmSelector() {
		return true;
	}
	
	/**
	 * Shows a dialog which lets the user select the working directory.
	 */
	private void browseWorkingDirectory() {
		if (lastWorkingDir == null) {
			lastWorkingDir = new File(workingDirField.getText());
		}
		
		JFileChooser fc = new AppFileChooser(lastWorkingDir);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setDialogTitle("Choose working directory");

		// This chooser uses an approve button labelled Choose. The directory remembered is the
		// chooser's current directory, not the folder that was picked.
		if (fc.showDialog(this, "Choose") == JFileChooser.APPROVE_OPTION) {
			lastWorkingDir = fc.getCurrentDirectory();
			workingDirField.setText(fc.getSelectedFile().getAbsolutePath());
            usingStartupDir = false;
		}
	}
	
	/**
	 * Searches for a main class in the current class path.
	 */
	private void searchMainClass() {
		CompositeClassSource alternativeSource = buildClassPath();
		// Without class path entries there is nothing to search, so the user is warned and focus
		// returns to the drop-down button.
		if (alternativeSource.getSources().size() == 0) {
			FrontendUtil.showMessage(owner, "Please configure your classpath first.", JOptionPane.WARNING_MESSAGE);
			browseMainButton.requestFocus();
			return;
		}

		if (mainClassPanel == null) {
			// Created on first use and reused for later searches.
			mainClassPanel = new MainClassSettingsPanel(owner.getComponent());
        }
		
		// repaint the dialog before the search starts
		ApplicationSettingsPanel owner2 = owner.getOwner2();
		JComponent contentPane = (JComponent) owner2.getContentPane();
		// Painting synchronously makes the content pane and the content layer's component show
		// their current state before selectMainClass is entered.
		contentPane.paintImmediately(0, 0, contentPane.getWidth(), contentPane.getHeight());
		JComponent jComponent = (JComponent) owner2.getContentLayer().getComponent();
		jComponent.paintImmediately(0, 0, jComponent.getWidth(), jComponent.getHeight());
		
		ClassEntry entry = mainClassPanel.selectMainClass(alternativeSource);
		// A null entry leaves the main class field unchanged.
		if (entry != null) {
			mainClassField.setText(entry.getClassName());
		}
	}
	
	/**
	 * Builds a composite class source based on the currently selected
	 * class path.
	 * @return Composite class source
	 */
	private CompositeClassSource buildClassPath() {
		CompositeClassSource result = new CompositeClassSource();
		
		List classPathFiles = owner.getClassPathSelector().getFiles();
		
		for (Iterator it = classPathFiles.iterator(); it.hasNext(); ) {
			File next = (File) it.next();
			
			// Every entry that is not a directory, including paths that do not exist, is treated
			// as a JAR.
			if (next.isDirectory()) {
				com.selmevel.ui.chooser.DirectorySource source = new com.selmevel.ui.chooser.DirectorySource();
				source.setPath(next.getPath());
				result.addSource(source);
			}
			else {
				JarSource source = new JarSource();
				source.setPath(next.getPath());
				result.addSource(source);
			}
		}
		
		return result;
	}
	
	/**
	 * Lets the user browse for a jar file.
	 */
	private void browseForJar() {
		JFileChooser fc = new AppFileChooser(lastBrowseDir);
		fc.setDialogTitle("Choose executable jar file");
		fc.setFileFilter(new ExtensionFileFilter(jarExtensions, "executable jar files"));
		if (fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
			// The directory is remembered even when the chosen file is rejected below.
			lastBrowseDir = fc.getCurrentDirectory();
			if (!selectExecutableJar(fc.getSelectedFile())) {
				browseMainButton.requestFocus();
			}
		}
	}
	
	/**
	 * Lets the user browse for a class file.
	 */
	private void browseForClassFile() {
		JFileChooser fc = new AppFileChooser(lastBrowseDir);
		fc.setDialogTitle("Choose class file");
		fc.setFileFilter(new ExtensionFileFilter(CLASS_EXTENSIONS, "class files"));
		if (fc.showOpenDialog(owner) == JFileChooser.APPROVE_OPTION) {
			lastBrowseDir = fc.getCurrentDirectory();
			// On a rejected file, focus returns to the drop-down button so the user can try
			// another way.
			if (!selectClassFile(fc.getSelectedFile())) {
				browseMainButton.requestFocus();
			}
		}
	}
	
	/**
	 * Returns whether the given file is a valid class file that has a main method,
	 * and if it is, enters its class name into the main class field.
	 * @param file File in question
	 * @return <code>true</code> if this file is valid
	 */
	private boolean selectClassFile(File file) {
		try {
			ClassFile classFile = ClassFileReader.readFromFile(file);
			// The name comes back in internal form with slashes, e.g. a/b/Main, and is turned into
			// a.b.Main further down.
			String className = classFile.getConstantPoolEntryName(classFile.getThisClass());
			
			// do we have a main method?
			MethodInfo[] methods = classFile.getMethods();
			boolean found = false;
			
			for (int i = 0; i < methods.length; ++i) {
				MethodInfo method = methods[i];
				
				// Matches a method named main whose descriptor takes a String array and returns
				// void.
				if (method.getName().equals("main") && method.getDescriptor().equals("([Ljava/lang/String;)V")) {
					found = true;
					break;
				}
			}
			
			if (!found) {
				FrontendUtil.showMessage(owner, className + "\ndoes not have a main method.", JOptionPane.ERROR_MESSAGE);
				return false;
			}
			
			// transform into dotted form
			className = className.replace('/', '.');
			// The field is set before the class root is checked, so a misplaced file still counts
			// as selected and the method returns true.
			mainClassField.setText(className);
			
			// add class root to class path
			addClassRootToClasspath(className, file);
		}
		catch (InvalidByteCodeException ex) {
			FrontendUtil.showMessage(owner, file.toString() + "\nis not a valid class file.", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		catch (IOException ex2) {
			FrontendUtil.showMessage(owner, "Error reading\n" + file.toString(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Optionally adds the given class name's class root to the class path.
	 * @param className Class name to add
	 * @param javaFile Class file
	 */
	private void addClassRootToClasspath(String className, File javaFile) {
		// extract class root
		int lastDot = className.lastIndexOf('.');
		// E.g. a.b.Main gives a.b, and a class in the default package gives an empty string.
		String packageName = (lastDot == -1 ? "" : className.substring(0, lastDot));
		
		File curDir = javaFile;
		if (packageName.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(packageName, ".");
			ArrayList packageTokens = new ArrayList();
			
			while (tokenizer.hasMoreTokens()) {
				packageTokens.add(tokenizer.nextToken());
			}
			
			// Reversed so the innermost package name is compared against the nearest parent
			// directory first. Tracing a.b.Main at /src/a/b/Main.class: parent /src/a/b matches b,
			// then /src/a matches a, leaving curDir at /src/a.
			Collections.reverse(packageTokens);
			
			Iterator it = packageTokens.iterator();
			while (it.hasNext()) {
				String packageToken = (String) it.next();
				
				curDir = curDir.getParentFile();
				
				if (!curDir.getName().equals(packageToken) || !curDir.isDirectory()) {
					FrontendUtil.showMessage(owner, javaFile.toString() + "\nis not located in a proper directory.", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
		}
		
		// In the trace above, the class root is /src; for the default package it is the class
		// file's own directory.
		File classRoot = curDir.getParentFile();
		
		// add class root to class path
		ClassPathSelector selector = owner.getClassPathSelector();
		List classPaths = selector.getPathList();
		
		// Asks only when the root is not yet listed, and inserts it at position 0 so that it comes
		// first in the path list.
		if (!classPaths.contains(classRoot.toString())) {
			if (FrontendUtil.askOption2(owner, "Include " + classRoot.toString() + "\nin the class path?", MessageDialogs.YES_NO_OPTIONS, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
				classPaths = selector.getPathList();
				classPaths.add(0, classRoot.toString());
				selector.setPathList(classPaths);
			}
		}
	}
	
	/**
	 * Returns whether the given file is a valid executable
	 * jar file, and if it is, enters the file into the main class field.
	 * @param file File in question
	 * @return <code>true</code> if this file is valid
	 */
	private boolean selectExecutableJar(File file) {
		JarFile jarFile = null;
		boolean hasMainClass = false;
		
		try {
			jarFile = new JarFile(file);
			
			Manifest manifest = jarFile.getManifest();
			// A JAR qualifies only if it has a manifest with a Main-Class attribute; a missing
			// manifest counts as not executable rather than as an error.
			if (manifest != null && manifest.getMainAttributes().getValue("Main-Class") != null) {
				hasMainClass = true;
			}
			jarFile.close();
		}
		catch (IOException ex) {
			FrontendUtil.showMessage(owner, "Error reading\n" + file.toString(), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		finally {
			if (jarFile != null) {
				try {
					jarFile.close();
				}
				catch (IOException ignored) {
				}
			}
		}
		
		if (!hasMainClass) {
			FrontendUtil.showMessage(owner, file.toString() + "\nis not executable.", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		// The full path of the JAR goes into the main class field, which is why validateInput
		// recognizes it by its .jar ending.
		mainClassField.setText(file.toString());
		
		return true;
	}
}
