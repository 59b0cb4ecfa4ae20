/*
 * Shows one class in a dockable window with a toolbar and two bottom tabs, source text and
 * bytecode. The constructor builds the actions, then the menu bar that uses them, then the tabs,
 * then the layout that places the toolbar and tab pane, and finally the closing listener. Callers
 * drive it through showSource, which loads the class file, looks up its source file, reads the
 * source into sourceLines, picks a tab, retitles the window and hands the results to the panels
 * and toolbar. The panels read the loaded content back through the getters.
 */
package com.zendeno.frontend.viewer;

import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.frontend.window.ViewerBaseWindow;
import com.sylanex.util.ClassNames;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.KeyBindings;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import org.gjt.jclasslib.structures.ClassFile;

public class SourceViewerFrame extends ViewerBaseWindow {
    //~ Static fields/initializers
    // *********************************************************************************

    private static final String VIEW_NAME = "zendeno.views.common.classViewer";

    private static final Icon CLOSE_ICON = BaseWindow.CLOSE_ICON;
    private static final ImageIcon SOURCE_ICON = GuiHelper.loadIcon("source_16.png");
    private static final ImageIcon SOURCE_ICON_LARGE = GuiHelper.loadIcon("source_32.png");

    /**
     * Static, so one cascade object is shared by every source viewer frame.
     */
    private static BaseFrame.WindowCascade settings = new BaseFrame.WindowCascade();
    private static final int DEFAULT_HEIGHT = 700;
    private static final int DEFAULT_WIDTH = 1000;

    //~ Member variables
    // **************************************************************************************

    private BaseWindow owner;

    /**
     * Compared by identity in ViewerAction.actionPerformed to choose what a click does.
     */
    private ViewerAction closeAction;
    private ViewerAction helpAction;

    // Tabs
    private SourceToolBar toolBar;

    private SourcePanel sourcePanel;
    private BytecodePanel bytecodePanel;
    private JTabbedPane tabbedPane;

    // Content
    private String[] sourceLines;
    /**
     * Content of the class shown now; each showSource call replaces both paths and, when the class
     * changes, the class and source file as well.
     */
    private String className;
    private SourceFile sourceFile;
    private ClassFile classFile;
    private List<String> sourcePath;
    private List<String> classPath;

    //  ~ Constructors
    // ******************************************************************************************

    public SourceViewerFrame(BaseWindow owner) {
        this.owner = owner;

        initActions();
        initMenuBar();
        initTabs();
        initLayout();
        initWindowListener();
    }

    //~ Methods
    // *********************************************************************************************

    @Override
    protected boolean isDockable() {
        return true;
    }

    @Override
    public BaseFrame.WindowCascade getCascade() {
        return settings;
    }

    @Override
    public Icon getFrameIcon() {
        return SOURCE_ICON;
    }

    @Override
    public List<? extends Image> getFrameImages() {
        return Arrays.asList(SOURCE_ICON.getImage(), SOURCE_ICON_LARGE.getImage());
    }

    @Override
    public ViewerBaseWindow getOwnerWindow() {
        return owner;
    }

    public String[] getSourceLines() {
        return sourceLines;
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    public List<String> getSourcePath() {
        return sourcePath;
    }

    public List<String> getClassPath() {
        return classPath;
    }

    public String getClassName() {
        return className;
    }

    public SourceFile getSourceFile() {
        return sourceFile;
    }

    public BytecodePanel getBytecodePanel() {
        return bytecodePanel;
    }

    public SourcePanel getSourcePanel() {
        return sourcePanel;
    }

    public void showSource(
        String packageName,
        String requestedClassName,
        String memberName,
        String memberDescriptor,
        List<String> sourcePath,
        List<String> classPath,
        boolean showBytecode) {
        this.classPath = classPath;
        this.sourcePath = sourcePath;

        // Source lookup uses the outer class, because inner classes compile to names like
        // Outer$Inner and share Outer's source file; for "Map$Entry" actualClassName becomes
        // "Map".
        String actualClassName = requestedClassName;
        int dollarIndex = requestedClassName.indexOf('$');
        if (dollarIndex > -1) {
            actualClassName = requestedClassName.substring(0, dollarIndex);
        }

        // If the class is already loaded, check if there was an
        // existing SourceFile for it
        if (!requestedClassName.equals(className) || sourceFile == null) {
            // Reached when the requested name changes or no source file was found last time, so
            // showing the same class again reuses what was loaded. className keeps the $ part, so
            // moving from Outer$A to Outer$B still reloads.
            className = requestedClassName;

            // The class file is loaded under the full requested name, while the source file below
            // is found under the outer class name.
            classFile = SourceFile.loadClassFile(
                packageName,
                className,
                classPath,
                getParentComponent());

            // Find the source file
            sourceFile = SourceFile.create(packageName, actualClassName, sourcePath, classPath, classFile);
        }

        String shortClassName = ClassNames.formatTitle(packageName, requestedClassName);

        if (showBytecode) {
            tabbedPane.setSelectedComponent(bytecodePanel);
        } else {
            tabbedPane.setSelectedComponent(sourcePanel);
        }

        // Reset components
        toolBar.reset();
        // The title is set only after sourceFile is settled, since updateTitle includes the source
        // file when one is known.
        updateTitle(shortClassName);

        if (sourceFile != null) {
            try {
                // A read failure is reported in a dialog and leaves an empty line array, so the
                // panels get no lines rather than an exception.
                sourceLines = readSourceLines(sourceFile, packageName, actualClassName);
            } catch (IOException e) {
                GuiHelper.showMessage(
                    getParentComponent(),
                    "An error occurred while reading\n" + sourceFile.toString(),
                    JOptionPane.ERROR_MESSAGE);
                sourceLines = new String[0];
            }
        }

        sourcePanel.setSourceFile(sourceFile);
        // The bytecode panel is only filled while isBytecodeShown returns true.
        if (isBytecodeShown()) {
            bytecodePanel.showClass(classFile, memberName, memberDescriptor);
        }
        // The toolbar gets the member name and descriptor after the panels have received the new
        // class.
        toolBar.setTarget(memberName, memberDescriptor);
    }

    /**
     * Builds "Name - " plus the application title when no source file is known, otherwise "Name
     * (source) - " plus the title, where source is the source file's string form.
     */
    public void updateTitle(String shortClassName) {
        if (sourceFile == null) {
            setWindowTitle(shortClassName + " - " + FrontendApplication.VERSION_TITLE);
        } else {
            setWindowTitle(
                shortClassName
                    + " ("
                    + sourceFile.toString()
                    + ") - "
                    + FrontendApplication.VERSION_TITLE);
        }
    }

    @Override
    protected int getDefaultHeight() {
        // Matches DEFAULT_HEIGHT, as getDefaultWidth matches DEFAULT_WIDTH.
        return 700;
    }

    @Override
    public String getFrameKey() {
        return null;
    }

    @Override
    public String getFrameName() {
        return "ViewerFrame";
    }

    @Override
    protected int getDefaultWidth() {
        return 1000;
    }

    public void initActions() {
        helpAction = new ViewerAction("Help", GuiHelper.errorIcon);
        closeAction = new ViewerAction("Close window", CLOSE_ICON);
    }

    public void initMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu viewerMenu = new KeyBindings("Viewer");
        viewerMenu.add(closeAction).setAccelerator(
            KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));

        JMenu helpMenu = new KeyBindings("Help");
        helpMenu.add(helpAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

        menuBar.add(viewerMenu);
        menuBar.add(createWindowMenu());
        menuBar.add(helpMenu);

        setMenuBar(menuBar);
    }

    public void initTabs() {
        toolBar = new SourceToolBar(this);

        sourcePanel = new SourcePanel(this);
        bytecodePanel = new BytecodePanel(this);

        tabbedPane = new JTabbedPane(SwingConstants.BOTTOM);
        tabbedPane.addTab("Source", sourcePanel);
        tabbedPane.addTab("Bytecode", bytecodePanel);
    }

    public void initLayout() {
        initFrame();

        // Closing by the window system does nothing by default, so the window listener below
        // decides how the frame closes.
        setCloseMode(WindowConstants.DO_NOTHING_ON_CLOSE);

        setNormalBounds(computeBounds(false));

        // ---- Content pane ----
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(toolBar, BorderLayout.NORTH);
        contentPane.add(tabbedPane, BorderLayout.CENTER);
        GuiHelper.enableHelp(getSelf(), VIEW_NAME);
    }

    private void initWindowListener() {
        addWindowListener(
            new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    // closeWindow(false) runs first and onWindowClosed follows; the Close action
                    // makes the same closeWindow call without the extra notification.
                    closeWindow(false);
                    onWindowClosed();
                }
            });
    }

    /**
     * Reads the source either from an archive entry or from a plain file. For an archive, the
     * entry name is the prefix, the package with dots turned into slashes, a slash only when the
     * package is not empty, the class name and ".java"; prefix "src/", package "a.b" and class
     * "Foo" give "src/a/b/Foo.java", and the default package gives "src/Foo.java". A missing entry
     * returns an empty array.
     */
    private String[] readSourceLines(SourceFile sourceFile1, String packageName, String className)
        throws IOException {
        if (sourceFile1.isArchive()) {
            ZipFile zipFile = new ZipFile(sourceFile1.getArchiveFile());
            try {
                ZipEntry sourceEntry = zipFile.getEntry(sourceFile1.getEntryPrefix()
                    + packageName.replace('.', '/')
                    + (packageName.length() == 0 ? "" : "/")
                    + className
                    + ".java");
                // If this class contains an explicit package name that doesn't match
                // its position in the directory hierarchy, it may not be possible
                // to find the source file
                if (sourceEntry != null) {
                    return readLines(zipFile.getInputStream(sourceEntry));
                }
            } catch (IOException e) {
                // An IOException from reading the entry ends here, and the method then falls
                // through to return the empty array; opening the archive itself can still throw to
                // the caller.
                zipFile.close();
            }
        } else {
            FileInputStream fileInputStream = null;
            // The plain file's stream is closed in finally whether or not reading succeeds, and
            // read errors go to the caller.
            try {
                fileInputStream = new FileInputStream(sourceFile1.getFile());
                return readLines(fileInputStream);
            } finally {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        }
        return new String[0];
    }

    /**
     * Decodes with the platform default charset, as InputStreamReader is given none, and collects
     * one string per line in file order.
     */
    private String[] readLines(InputStream inputStream) throws IOException {
        List<String> lines = new LinkedList<String>();
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (line.endsWith("\r") || line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.add(line);
        }
        return lines.toArray(new String[lines.size()]);
    }

    /**
     * Internal action for the viewer frame.
     */
    private class ViewerAction extends AbstractAction {
        public ViewerAction(String name) {
            super(name);
        }

        public ViewerAction(String name, Icon icon) {
            super(name, icon);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Close and Help share this class and are told apart by comparing this instance with
            // the two fields, so any other instance does nothing on a click.
            if (this == closeAction) {
                closeWindow(false);
            } else if (this == helpAction) {
                GuiHelper.showHelpTopic(VIEW_NAME);
            }
        }
    }
}
