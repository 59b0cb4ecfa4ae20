/*
 * Hosts the class viewer window: a tree panel at the top and Source and Bytecode tabs below, which
 * read their data back through this frame's getters. showClass is the entry point. It re-reads the
 * class file and source location only when the class name changes or no source was found before,
 * loads the source text into sourceLines, then updates the tabs and the tree in that order. The
 * tree panel later calls updateTitle and the panel getters to navigate, so the panels must exist
 * before any showClass call. All frames share one static WindowCascade, returned by getShortcuts
 * and reset by clearCache.
 */
package com.zendeno.frontend.classbrowser;

import com.welneria.framework.gui.BaseFrame.WindowCascade;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.util.ClassNameUtil;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.frontend.window.ManagedWindow;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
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

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import org.gjt.jclasslib.structures.ClassFile;

public class ClassViewerFrame extends ManagedWindow {

    private static final String viewId = "zendeno.views.common.classViewer";

    private static final Icon closeIcon = BaseFrame.CLOSE_WINDOW_ICON;
    private static final ImageIcon sourceIcon = FrontendUtil.loadImage("source_16.png");
    private static final ImageIcon sourceIconLarge = FrontendUtil.loadImage("source_32.png");

    private static final int defaultWidth = 700;
    private static final int defaultHeight = 1000;

    private BaseFrame parent;
    /**
     * These fields are package-private so that ViewerAction can tell which action fired by
     * comparing identities.
     */
    ViewerAction exitAction;
    ViewerAction helpAction;

    private ClassTreePanel treePanel;
    private SessionPanel sourcePanel;
    private ClassBrowserPanel bytecodePanel;
    private JTabbedPane tabs;

    /**
     * Source text with one element per line; it is replaced only when a source location exists and
     * falls back to an empty array when reading fails.
     */
    private String[] sourceLines;
    private String className;
    private SourceLocation sourceLocation;
    private ClassFile classFile;
    private List classPath;
    private List sourcePath;
    /**
     * Static, so every viewer frame returns the same instance from getShortcuts.
     */
    private static WindowCascade frameState = new WindowCascade();

    public static void clearCache() {
        frameState.reset();
    }

    public ClassViewerFrame(BaseFrame parent) {
        this.parent = parent;
        // Actions must exist before the menu bar, which adds them as items; panels must exist
        // before layoutFrame places them.
        createActions();
        createMenuBar();
        createPanels();
        layoutFrame();
        addCloseListener();
    }

    @Override
    protected boolean isCustomDecorated() {
        return true;
    }

    @Override
    public WindowCascade getShortcuts() {
        return frameState;
    }

    @Override
    public Icon getIcon() {
        return sourceIcon;
    }

    @Override
    public List getIconImageList() {
        return Arrays.asList(new Image[] {
            sourceIcon.getImage(), sourceIconLarge.getImage()
        });
    }

    @Override
    public ManagedWindow getParentWindow() {
        return parent;
    }

    public String[] getSourceLines() {
        return sourceLines;
    }

    public ClassFile getClassFile() {
        return classFile;
    }

    public List getClassPath() {
        return classPath;
    }

    public List getSourcePath() {
        return sourcePath;
    }

    public String getClassName() {
        return className;
    }

    public SourceLocation getSourceLocation() {
        return sourceLocation;
    }

    public ClassBrowserPanel getBytecodePanel() {
        return bytecodePanel;
    }

    public SessionPanel getSourcePanel() {
        return sourcePanel;
    }

    public void showClass(String packageName, String className, String methodName, String descriptor,
                          List classPath, List sourcePath, boolean showBytecode) {

        // The source location is different from the class name in the case of a nested class
        String sourceFileName = className;
        // Example: className "Map$Entry" gives sourceFileName "Map", because the source file is
        // named after the outermost class.
        int index = className.indexOf('$');
        if (index > -1) {
            sourceFileName = className.substring(0, index);
        }

        this.sourcePath = sourcePath;
        this.classPath = classPath;
        // Showing the same class again reuses the loaded class file and location; a null location
        // triggers a fresh search on every call.
        if (!className.equals(this.className) || sourceLocation == null) {
            this.className = className;
            classFile = SourceLocation.readClassFile(packageName, className, sourcePath, getWindowHandle());
            sourceLocation = SourceLocation.findSource(packageName, sourceFileName, classPath, sourcePath, classFile);
        }

        String fullyQualifiedClassName = ClassNameUtil.getQualifiedName(packageName, className);

        // Show the correct tab
        if (showBytecode) {
            tabs.setSelectedComponent(bytecodePanel);
        }
        else {
            tabs.setSelectedComponent(sourcePanel);
        }

        // Cleared before the title and source change, so the tree does not keep nodes of the
        // previous class while it is rebuilt.
        treePanel.clearTree();

        updateTitle(fullyQualifiedClassName);

        if (sourceLocation != null) {
            try {
                // Uses sourceFileName because a nested class's source lives in its outer class's
                // file.
                sourceLines = readSourceLines(sourceLocation, packageName, sourceFileName);
            } catch (IOException err) {
                FrontendUtil.showMessage(getWindowHandle(), "An error occurred while reading\n" + 
                                         sourceLocation.toString(), JOptionPane.ERROR_MESSAGE);
                // With an empty array, findMethodLine returns -1 for every method, so nothing
                // scrolls.
                sourceLines = new String[0];
            }

        }

        sourcePanel.showSource(sourceLocation);

        if (isVisibleWindow()) {
            // Even when this is skipped, showElement below also refreshes the bytecode panel
            // through the selected node.
            bytecodePanel.showClassFile(classFile, methodName, descriptor);
        }
        treePanel.showElement(methodName, descriptor);
    }

    /**
     * The title is the qualified name, followed by the source root in parentheses when a source
     * was found.
     */
    public void updateTitle(String fullyQualifiedClassName) {
        if (sourceLocation == null) {
            setTitle(fullyQualifiedClassName + " - " + FrontendApplication.FULL_PRODUCT_NAME);
        }
        else {
            setTitle(fullyQualifiedClassName + " (" + sourceLocation.toString() + ") - " + FrontendApplication.FULL_PRODUCT_NAME);
        }
    }

    @Override
    protected int getDefaultHeight() {
        // 1000 - 300 gives a default height of 700; the default width is 700 + 300 = 1000.
        return defaultHeight - 300;
    }

    @Override
    public String getViewName() {
        return null;
    }

    @Override
    public String getWindowId() {
        return "ViewerFrame";
    }

    @Override
    protected int getDefaultWidth() {
        return defaultWidth + 300;
    }

    public void createActions() {
        helpAction = new ViewerAction(this, "Help", FrontendUtil.defaultIcon);
        exitAction = new ViewerAction(this, "Close window", closeIcon);
    }

    public void createMenuBar() {
        JMenuBar menuBar = new JMenuBar();

        JMenu file = new KeyBindings("Viewer");
        // Ctrl+W triggers the exit action; F1 triggers help. The window manager's menu sits
        // between these two menus.
        file.add(exitAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, InputEvent.CTRL_MASK));

        JMenu help = new KeyBindings("Help");
        help.add(helpAction).setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));

        menuBar.add(file);
        menuBar.add(getMenuManager());
        menuBar.add(help);

        setMenuBar(menuBar);
    }

    public void createPanels() {
        treePanel = new ClassTreePanel(this);
        sourcePanel = new SessionPanel(this);
        bytecodePanel = new ClassBrowserPanel(this);
        tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        tabs.addTab("Source", sourcePanel);
        tabs.addTab("Bytecode", bytecodePanel);
    }

    public void layoutFrame() {
        applyIcon();

        // Closing is left to CloseWindowListener, which marks the frame hidden and disposes it.
        setCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        setBounds(getNormalBounds(false));

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(treePanel, BorderLayout.NORTH);
        contentPane.add(tabs, BorderLayout.CENTER);

        FrontendUtil.enableHelpKey(getRootPane(), viewId);
    }

    private void addCloseListener() {
        addWindowListener(new CloseWindowListener(this));
    }

    /**
     * Archive entries are named prefix + package path with slashes + class + ".java". Example:
     * prefix "src/", package "a.b" and class "C" give "src/a/b/C.java"; the default package gives
     * "src/C.java". A missing entry yields an empty array instead of an error.
     */
    private String[] readSourceLines(SourceLocation sourceLocation, String packageName, String className)
        throws IOException {

        if (sourceLocation.isArchive()) {
            ZipFile archiveFile = new ZipFile(sourceLocation.getRoot());
            try {
                ZipEntry zipEntry = archiveFile.getEntry(
                    sourceLocation.getEntryPrefix() + packageName.replace('.', '/') +
                    (packageName.length() == 0 ? "" : "/") + className + ".java");
                if (zipEntry != null) {
                    return readLines(archiveFile.getInputStream(zipEntry));
                }
            } catch (IOException err) {
                archiveFile.close();
            }
            return new String[0];
        }

        InputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(sourceLocation.getFile());
            return readLines(fileInputStream);
        } finally {
            if (fileInputStream != null) {
                fileInputStream.close();
            }
        }
    }

    /**
     * Decodes with the platform default charset; the caller closes the stream.
     */
    private String[] readLines(InputStream inputStream) throws IOException {
        LinkedList lines = new LinkedList();
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.endsWith("\r") || line.endsWith("\n")) {
                line = line.substring(0, line.length() - 1);
            }
            lines.add(line);
        }
        return (String[])lines.toArray(new String[lines.size()]);
    }
}
