/*
 * Holds named sections of typed options (text, numbers, booleans, enumerations, colours, files and
 * notes), edits them in a modal Swing dialog, and saves them to an OptionStore as maps keyed by
 * handler name. Options always go into the current section; addSection switches to a section or
 * creates one, and the first named section replaces the unnamed default section. Each added option
 * gets a group key and then takes any value the store already holds for it. apply and reset push
 * editor state into the options and recurse into included child handlers, and apply then writes
 * all values back when a store is set. Handlers built by name register in a static map of weak
 * references.
 */
package com.welneria.obf.B.E;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;

import com.welneria.obf.B.util.ErrorLog;
import com.welneria.obf.B.util.ValueConverter;

/**
 * sections is the ordered list that lookups, save, apply, reset and validation walk, while
 * children holds handlers merged in by includeOptions so that apply, reset and isValid also reach
 * them.
 */
public class TA implements OptionSet, OptionContainer {
    /**
     * Button modes for showDialog: RESET adds a Reset button, APPLY adds an Apply button,
     * RESET_APPLY adds both and PLAIN adds neither, leaving OK and Cancel plus Help when the UI
     * supplies a help action.
     */
    public static final byte MODE_RESET = 0;
    public static final byte MODE_APPLY = 1;
    public static final byte MODE_PLAIN = 2;
    public static final byte MODE_RESET_APPLY = 3;
    /**
     * Property keys read by dialogTitle: TITLE holds a literal title and TITLE_KEY a label key
     * resolved through the UI factory; TITLE wins when both hold String values.
     */
    public static final String TITLE = "OptionHandler.title";
    public static final String TITLE_KEY = "OptionHandler.titleKey";
    /**
     * Maps a handler name to a WeakReference to the handler; a second handler with the same name
     * replaces the earlier entry, and getInstances skips handlers that have been collected.
     */
    static Map instances = new HashMap();
    /**
     * Loaded once in the static initializer; it stays null if the bundle cannot be loaded, and
     * DefaultUi then derives labels from the keys themselves.
     */
    static ResourceBundle bundle;
    /**
     * Process-wide defaults that the name-based constructors use when they receive null; the UI
     * default may itself be null, which resolveUi covers with fallbackUi.
     */
    private static UiFactory defaultUi;
    private static OptionStore defaultStore;
    private static EditorFactory defaultEditorFactory;
    private static UiFactory fallbackUi;
    protected UiFactory ui;
    protected OptionStore store;
    protected EditorFactory editorFactory;
    String name;
    Vector sections;
    /**
     * Section that addOption appends to; it starts as defaultSection until addSection or
     * includeOptions replaces it.
     */
    Section currentSection;
    /**
     * Written by the dialog's action listener; it is true only after OK passed validation and the
     * editor was applied.
     */
    boolean accepted;
    JDialog dialog;
    /**
     * When true, showDialog returns true at once without building or showing a dialog.
     */
    boolean suppressed;
    /**
     * Width in pixels forced onto the editor component when greater than zero; the height keeps
     * the component's own preferred value.
     */
    int preferredWidth;
    /**
     * Created lazily by addEditor or addEditorListener; while it is null, apply and reset skip the
     * editor step.
     */
    private EditorList editors;
    private Section defaultSection;
    private List children = new ArrayList(1);
    private final BeanProperties properties;
    private final ChangeSupport changeSupport;
    /**
     * Set only for the length of applyEditor or resetEditor, so that apply or reset touches just
     * that dialog's editor instead of every registered one.
     */
    private Editor applyEditor;
    private Editor resetEditor;
    /**
     * Store map for this handler's name, fetched on the first addOption that has a store; once it
     * is non-null it is reused for every later option.
     */
    Map storedValues = null;
    /**
     * Class object for this class, filled on first use through loadClass.
     */
    static Class optionHandlerClass;

    static {
        // The bundle's base name is this class's fully qualified name; any exception, including a
        // missing bundle, is swallowed and leaves bundle null.
        try {
            bundle = ResourceBundle.getBundle((optionHandlerClass == null ? (optionHandlerClass = loadClass("com.welneria.obf.B.E.TA")) : optionHandlerClass).getName());
        } catch (Exception e) {
        }
        // Shared by currentEditorFactory and resolveUi whenever an instance has no factory or UI
        // of its own.
        defaultEditorFactory = new DefaultEditorFactory();
        fallbackUi = new DefaultUi();
    }

    public static void setDefaultUi(UiFactory ui) {
        TA.defaultUi = ui;
    }

    public static void setDefaultStore(OptionStore store) {
        TA.defaultStore = store;
    }

    public static OptionStore getDefaultStore() {
        return defaultStore;
    }

    public static UiFactory getDefaultUi() {
        return defaultUi;
    }

    /**
     * Returns a new list of the live handlers, dropping entries whose weak reference was cleared;
     * the order follows the HashMap and is unspecified.
     */
    public static List getInstances() {
        List list = new ArrayList();
        for (Iterator gen1_iterator = instances.values().iterator(); gen1_iterator.hasNext(); ) {
            WeakReference reference = (WeakReference) gen1_iterator.next();
            TA handler = (TA) reference.get();
            if (handler != null) {
                list.add(handler);
            }
        }
        return list;
    }

    /**
     * Linear search using equals on each element; returns the first matching index, cast to byte,
     * or -1 when nothing matches.
     */
    public static byte indexOf(Object[] os, Object o) {
        for (int i = 0; i < os.length; i++) {
            if (os[i].equals(o)) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * The key is the name at registration time, so a later setName does not move the entry.
     */
    private static void register(TA handler) {
        instances.put(handler.getName2(), new WeakReference(handler));
    }

    public TA(String name) {
        this(null, null, name);
    }

    /**
     * Null arguments fall back to the static defaults. The default section is built and added
     * before registration, so a handler found through getInstances already has a section to add
     * options to.
     */
    public TA(UiFactory ui, OptionStore store, String name) {
        if (ui == null) {
            ui = getDefaultUi();
        }
        if (store == null) {
            store = getDefaultStore();
        }
        this.ui = ui;
        this.store = store;
        this.name = name;
        this.properties = new BeanProperties(this);
        this.changeSupport = new ChangeSupport(this);
        this.editors = null;
        this.sections = new Vector(10);
        // The default section has an empty name; addSection and includeOptions recognise it by
        // identity and replace it when the first real section is created.
        this.currentSection = this.defaultSection = new Section("");
        initSectionKey(currentSection);
        this.sections.add(currentSection);
        // Registration reads the name, so it has to come after the name is assigned.
        registerInstance();
    }

    public TA(InputStream stream) {
        this(null, stream);
    }

    /**
     * Reads the whole stream as text and parses it as the tag format that save writes: an
     * OPTIONHANDLER header supplies the name, then SECTION and ITEM tags follow in order, and each
     * ITEM is dispatched on its type attribute to the matching add method. store is not assigned
     * here and stays null, so addOption loads no stored values, and this path does not register
     * the handler in instances.
     */
    public TA(UiFactory ui, InputStream stream) {
        if (ui == null) {
            ui = getDefaultUi();
        }
        this.properties = new BeanProperties(this);
        this.changeSupport = new ChangeSupport(this);
        this.editors = null;
        this.ui = ui;
        int i = -1;
        StringBuffer buffer = new StringBuffer();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            // Reads one character at a time through the platform default charset; an IOException
            // is logged and parsing continues with whatever text was read.
            while ((i = reader.read()) != -1) {
                buffer.append((char) i);
            }
            reader.close();
        } catch (IOException e) {
            ErrorLog.report(e);
        }
        this.sections = new Vector(10);
        this.name = new String("");
        this.currentSection = this.defaultSection = new Section("");
        // The name is still empty at this point, so initSectionKey leaves the default section
        // without a NAME property.
        initSectionKey(currentSection);
        this.sections.add(currentSection);
        SourceText source = new SourceText(buffer.toString());
        // The header's name attribute becomes the handler name, or NONAME when it is absent.
        setName(TagReader.readHeader(source, "OPTIONHANDLER").getProperty("name", "NONAME"));
        while (true) {
            Properties properties = new Properties();
            String tag = TagReader.readTag(source, properties);
            // A null tag marks the end of input and ends the loop; unknown tags and unknown item
            // types are skipped.
            if (tag == null) {
                break;
            }
            if (tag.equals("SECTION")) {
                // The first SECTION replaces the unnamed default section; a repeated SECTION name
                // switches back to the existing section.
                addSection(properties.getProperty("name", "NONAME"));
                continue;
            }
            if (tag.equals("ITEM")) {
                String optionName = properties.getProperty("name", "NONAME");
                String optionType = properties.getProperty("type", "String");
                String optionValue = properties.getProperty("value", "");
                if (optionType.equals("String")) {
                    addString(optionName, optionValue);
                    continue;
                }
                if (optionType.equals("Int")) {
                    // An unparsable number is logged and that item is dropped, not added with a
                    // default value.
                    try {
                        addInt(optionName, Integer.parseInt(optionValue));
                    } catch (NumberFormatException e1) {
                        ErrorLog.report(e1);
                    }
                    continue;
                }
                if (optionType.equals("Bool")) {
                    // Boolean.valueOf is true only for the text true, ignoring case, so any other
                    // text yields false.
                    addBoolean(optionName, Boolean.valueOf(optionValue));
                    continue;
                }
                if (optionType.equals("Enum")) {
                    // The range attribute is separated by colons: range "low:mid:high" with value
                    // "mid" gives {low, mid, high} and index 1. A value not in the range leaves
                    // index 0, and if a token repeats, the last match wins.
                    String rangeText = properties.getProperty("range", "");
                    StringTokenizer st = new StringTokenizer(rangeText, ":");
                    String[] range = new String[st.countTokens()];
                    int idx = 0;
                    for (int index = 0; index < range.length; index++) {
                        range[index] = st.nextToken();
                        if (range[index].equals(optionValue)) {
                            idx = index;
                        }
                    }
                    addEnum(optionName, range, idx);
                    continue;
                }
                if (optionType.equals("Double")) {
                    try {
                        addDouble(optionName, Double.parseDouble(optionValue));
                    } catch (NumberFormatException e2) {
                        ErrorLog.report(e2);
                    }
                    continue;
                }
                if (optionType.equals("Comment")) {
                    // Comment items use only the value text; their name attribute is ignored.
                    addNote(optionValue);
                    continue;
                }
                if (optionType.equals("File")) {
                    addFile(optionName, optionValue);
                    continue;
                }
            }
        }
        // The parsed result is logged by serialising it again through toString.
        ErrorLog.log(this, "Option handler read:");
        ErrorLog.log(this, this.toString());
    }

    /**
     * Changes only the field; the entry in instances and the group keys already set on sections
     * and options keep the old name.
     */
    public void setName(String name) {
        this.name = name;
    }

    public String getName2() {
        return this.name;
    }

    public EditorFactory getEditorFactory() {
        return this.editorFactory;
    }

    public void setEditorFactory(EditorFactory editorFactory) {
        this.editorFactory = editorFactory;
    }

    public FileOption addFile(String name, String pathname) {
        FileOption file = new FileOption(name, pathname);
        addOption(file);
        return file;
    }

    public Option addInt(String name, int value) {
        IntOption io = new IntOption(name, value);
        addOption(io);
        return io;
    }

    public Option addIntRange(String name, int value, int min, int max) {
        IntOption io = new IntOption(name, value, min, max);
        addOption(io);
        return io;
    }

    public Option addDouble(String name, double value) {
        DoubleOption io = new DoubleOption(name, value);
        addOption(io);
        return io;
    }

    public Option addDoubleRange(String name, double value, double min, double max) {
        DoubleOption io = new DoubleOption(name, value, min, max);
        addOption(io);
        return io;
    }

    public Option addDoubleRangeWithPrecision(String name, double value, double min, double max, int precision) {
        DoubleOption io = new DoubleOption(name, value, min, max, precision);
        addOption(io);
        return io;
    }

    public EnumOption addEnum(String name, Object[] disp, int index) {
        EnumOption e = new EnumOption(name, disp, index);
        addOption(e);
        return e;
    }

    public EnumOption addEnum(String name) {
        EnumOption e = new EnumOption(name);
        addOption(e);
        return e;
    }

    public EnumOption addEnum(String name, Object[] items, Object selectedItem, ListCellRenderer renderer) {
        EnumOption e = new EnumOption(name, items, selectedItem);
        e.setRenderer(renderer);
        addOption(e);
        return e;
    }

    public Option addBoolean(String name, boolean value) {
        BooleanOption bo = new BooleanOption(name, value);
        addOption(bo);
        return bo;
    }

    /**
     * Every typed add method ends here. The handler's change support listens to the option's
     * ordinary and vetoable changes, the option joins the current section and gets a GROUP key
     * built from handler and section names, and last it takes any value the store holds for it in
     * this section. That stored value overwrites the value passed to the option's constructor.
     */
    public Option addOption(Option option) {
        option.addPropertyChangeListener(changeSupport);
        option.addVetoableChangeListener(changeSupport);
        this.currentSection.add(option);
        tagOption(currentSection, option);
        applyStoredValue(currentSection.getName(), option);
        return option;
    }

    public Option addString(String name, String value) {
        StringOption sa = new StringOption(name, value);
        addOption(sa);
        return sa;
    }

    public Option addString(String name, String value, int columns) {
        StringOption sa = new StringOption(name, value, columns);
        addOption(sa);
        return sa;
    }

    /**
     * Rows and columns are stored as option properties here, unlike the overload that passes
     * columns to the constructor.
     */
    public Option addString(String name, String value, int rows, int columns) {
        StringOption sa = new StringOption(name, value);
        sa.putProperty(StringOption.ROWS, new Integer(rows));
        sa.putProperty(StringOption.COLUMNS, new Integer(columns));
        addOption(sa);
        return sa;
    }

    public Option addColor(String name, Object value) {
        // Null not allowed, not editable, no push button, alpha shown.
        return addColorOption(name, value, false, false, false, true);
    }

    public Option addColor(String name, Object value, boolean allowNull) {
        // allowNull drives the null, editable and push-button flags together.
        return addColorOption(name, value, allowNull, allowNull, allowNull, true);
    }

    /**
     * A non-null value that is not a Color is passed on as null and marks the option null; a plain
     * null value leaves the null flag false with no colour set.
     */
    public Option addColorOption(String name, Object value, boolean allowNull, boolean editable, boolean pushButton, boolean alphaVisible) {
        boolean hasNull = value != null && !(value instanceof Color);
        if (!(value instanceof Color)) {
            value = null;
        }
        Option option = new ColorOption(name, (Color) value, allowNull, editable, pushButton, alphaVisible);
        option.setNull(hasNull);
        addOption(option);
        return option;
    }

    /**
     * Delegates to addComment and drops the returned option; the one-argument overloads pass line
     * -1.
     */
    public void addNote(String text, int line) {
        addComment(text, line);
    }

    public void addNote(String text) {
        addNote(text, -1);
    }

    public CommentOption addComment(String text, int line) {
        CommentOption c = new CommentOption(text, line);
        addOption(c);
        return c;
    }

    public CommentOption addComment(String text) {
        return addComment(text, -1);
    }

    /**
     * Appends the other handler's Section objects to this one's list by reference, so both
     * handlers see the same options. If this handler is still on its default section, that section
     * is dropped and a new section named by title becomes current, placed ahead of the included
     * sections. The other handler is kept in children so that apply, reset and isValid recurse
     * into it.
     */
    public void includeOptions(TA optionHandler, String title) {
        if (this.currentSection == this.defaultSection) {
            this.sections.clear();
            this.currentSection = new Section(title);
            this.sections.add(currentSection);
        }
        this.sections.addAll(optionHandler.sections);
        this.children.add(optionHandler);
    }

    /**
     * Lookup by name alone searches every section, following findOption(String).
     */
    public void setValue(String name, Object value) {
        findOption(name).setValue(value);
    }

    public void setValue(String section, String name, Object value) {
        findOption(section, name).setValue(value);
    }

    /**
     * This overload goes through setString, which hands the text to the option, while the Object
     * overloads call setValue.
     */
    public void setValue(String section, String name, String value) {
        findOption(section, name).setString(value);
    }

    /**
     * ValueConverter converts the option's value; findOption throws IllegalArgumentException for
     * an unknown option before any conversion runs.
     */
    public int getInt(String section, String name) {
        return ValueConverter.toInt(getValue(section, name));
    }

    public int getInt(String name) {
        return ValueConverter.toInt(getValue(name));
    }

    public double getDouble(String section, String name) {
        return ValueConverter.toDouble(getValue(section, name));
    }

    public double getDouble(String name) {
        return ValueConverter.toDouble(getValue(name));
    }

    public boolean getBoolean(String name) {
        return ValueConverter.toBoolean(getValue(name));
    }

    public boolean getBoolean(String section, String name) {
        return ValueConverter.toBoolean(getValue(section, name));
    }

    /**
     * Plain cast, so a value that is not a String raises ClassCastException.
     */
    public String getString(String name) {
        return (String) getValue(name);
    }

    public String getString(String section, String name) {
        return (String) getValue(section, name);
    }

    /**
     * The option has to be an EnumOption or the cast throws ClassCastException.
     */
    public int getEnumIndex(String name) {
        EnumOption option = (EnumOption) findOption(name);
        return option.getIndex();
    }

    public int getEnumIndex(String section, String name) {
        EnumOption option = (EnumOption) findOption(section, name);
        return option.getIndex();
    }

    public Object getValue(String section, String name) {
        return findOption(section, name).getValue();
    }

    /**
     * Returns getRawValue, the same form that saveTo writes to the store, not the typed value from
     * getValue.
     */
    public Object getStoredValue(String section, String name) {
        return findOption(section, name).getRawValue();
    }

    /**
     * Section and option names are compared with equals, and the first match in the named section
     * is returned. An unknown section and an unknown option both end in the same
     * IllegalArgumentException naming the pair.
     */
    public Option findOption(String section, String name) {
        Option option = null;
        Section tmp = findSection(section);
        if (tmp != null) {
            for (int i = 0; i < tmp.size(); i++) {
                if (tmp.getOption(i).getName().equals(name)) {
                    option = tmp.getOption(i);
                    break;
                }
            }
        }
        if (option == null) {
            throw new IllegalArgumentException("No such Option: [" + section + "," + name + "]");
        }
        return option;
    }

    public Object getValue(String name) {
        return findOption(name).getValue();
    }

    /**
     * Searches every section in order; the break leaves only the inner loop, so when two sections
     * hold the same option name, the one in the later section is returned.
     */
    public Option findOption(String name) {
        Option option = null;
        for (int i = 0; i < sections.size(); i++) {
            Section section = getSection(i);
            for (int j = 0; j < section.size(); j++) {
                if (section.getOption(j).getName().equals(name)) {
                    option = section.getOption(j);
                    break;
                }
            }
        }
        if (option == null) {
            throw new IllegalArgumentException("No such Option: [" + name + "]");
        }
        return option;
    }

    public void setPreferredWidth(int width) {
        this.preferredWidth = width;
    }

    /**
     * Drops all sections and their options and starts over with a fresh unnamed default section;
     * because that section is current again, the next addSection replaces it.
     */
    public void clearSections() {
        this.sections.clear();
        this.currentSection = this.defaultSection = new Section("");
        this.sections.add(currentSection);
    }

    /**
     * Three cases. While still on the default section, that section and any options already in it
     * are dropped and the new named section replaces it. Otherwise an existing section of the same
     * name becomes current and further options append to it. Otherwise a new section is appended.
     * For example addSection("A"), addSection("B"), addSection("A") leaves sections [A, B] with A
     * current.
     */
    public Section addSection(String sectionName) {
        if (currentSection == this.defaultSection) {
            sections.clear();
            this.currentSection = new Section(sectionName);
            initSectionKey(currentSection);
            sections.add(currentSection);
        } else {
            Section tmp = findSection(sectionName);
            if (tmp != null) {
                currentSection = tmp;
            } else {
                this.currentSection = new Section(sectionName);
                initSectionKey(currentSection);
                sections.add(currentSection);
            }
        }
        return currentSection;
    }

    public Section getSection(int n) {
        return (Section) sections.elementAt(n);
    }

    public int getSectionCount() {
        return sections.size();
    }

    /**
     * Linear scan comparing section names with equals; returns null instead of throwing, unlike
     * findOption.
     */
    public Section findSection(String name) {
        for (int i = 0; i < sections.size(); i++) {
            Section section = (Section) sections.elementAt(i);
            if (section.getName().equals(name)) {
                return section;
            }
        }
        return null;
    }

    public boolean showDialog() {
        return showDialog(null);
    }

    public boolean showDialog(Frame owner) {
        return showDialog(owner, MODE_RESET);
    }

    /**
     * The instance factory wins; otherwise the shared DefaultEditorFactory created once in the
     * static initializer is used.
     */
    private EditorFactory currentEditorFactory() {
        return this.editorFactory != null ? this.editorFactory : defaultEditorFactory;
    }

    /**
     * The instance UI wins; otherwise the DefaultUi built in the static initializer, which is
     * never replaced, so the result is never null.
     */
    UiFactory resolveUi() {
        return this.ui != null ? this.ui : fallbackUi;
    }

    /**
     * Builds a fresh dialog on each call: an editor from the current factory, a right-aligned
     * button row chosen by buttonMode, then a modal dialog from JOptionPane. setVisible blocks
     * until the dialog is closed, after which accepted reports whether OK succeeded.
     */
    public boolean showDialog(Frame owner, final byte buttonMode) {
        if (suppressed) {
            return true;
        }
        final Editor editor = currentEditorFactory().createEditor(this);
        JComponent comp = editor.getComponent();
        // A Help button appears only when the UI factory returns an Action for the key
        // name.ONLINE_HELP.URL; DefaultUi never returns one.
        String key = getName2() + ".ONLINE_HELP.URL";
        final ActionListener action = new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                // Cleared on every button or key action, so only the last action counts: Apply
                // followed by Cancel returns false, and OK sets it true only after validation and
                // apply succeed.
                accepted = false;
                String command = evt.getActionCommand();
                if (command.equals("OK_ACTION")) {
                    // On a validation failure isValid has already shown an error message, and the
                    // dialog stays open.
                    if (isValid()) {
                        applyEditor(editor);
                        accepted = true;
                        closeDialog();
                    }
                } else if (command.equals("CANCEL_ACTION")) {
                    closeDialog();
                } else if (command.equals("RESET_ACTION")) {
                    resetEditor(editor);
                } else if (command.equals("APPLY_ACTION")) {
                    if (isValid()) {
                        applyEditor(editor);
                    }
                }
            }
        };
        JPanel panel = new JPanel(new BorderLayout());
        if (preferredWidth > 0) {
            comp.setPreferredSize(new Dimension(preferredWidth, comp.getPreferredSize().height));
        }
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // OK is always present and first; dflt keeps it as the root pane's default button, because
        // b is reused for the buttons that follow.
        JButton b = resolveUi().createButton("OK_ACTION");
        b.setDefaultCapable(true);
        b.addActionListener(action);
        buttonPanel.add(b);
        b.requestFocus();
        JButton dflt = b;
        // Reset appears for MODE_RESET and MODE_RESET_APPLY, Apply for MODE_APPLY and
        // MODE_RESET_APPLY; Cancel always follows them, before any Help button.
        if (buttonMode == MODE_RESET || buttonMode == MODE_RESET_APPLY) {
            b = resolveUi().createButton("RESET_ACTION");
            b.addActionListener(action);
            buttonPanel.add(b);
        }
        if (buttonMode == MODE_APPLY || buttonMode == MODE_RESET_APPLY) {
            b = resolveUi().createButton("APPLY_ACTION");
            b.addActionListener(action);
            buttonPanel.add(b);
        }
        b = resolveUi().createButton("CANCEL_ACTION");
        b.addActionListener(action);
        buttonPanel.add(b);
        Action helpAction = resolveUi().getAction(key);
        if (helpAction != null) {
            b = resolveUi().createButton("HELP_ACTION");
            b.addActionListener(helpAction);
            buttonPanel.add(b);
        }
        panel.add(comp, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.SOUTH);
        JOptionPane optionPane = new JOptionPane(panel);
        // An empty options array stops JOptionPane from adding its own buttons, leaving only the
        // panel's button row.
        Object[] options = {};
        optionPane.setOptions(options);
        dialog = optionPane.createDialog(owner, dialogTitle());
        // Escape and Enter are routed to the same listener as the buttons, so Enter behaves like
        // OK, validation included.
        dialog.getRootPane().registerKeyboardAction(action, "CANCEL_ACTION", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        dialog.getRootPane().registerKeyboardAction(action, "OK_ACTION", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        dialog.getRootPane().setDefaultButton(dflt);
        dialog.setVisible(true);
        dialog.dispose();
        return accepted;
    }

    /**
     * If the factory has no UI, this handler's resolved UI is lent to it only for the createEditor
     * call and cleared again in finally, so the shared default factory is left without a UI
     * afterwards.
     */
    public JComponent createComponent() {
        EditorFactory factory = currentEditorFactory();
        Editor editor;
        if (factory.getUi() != null) {
            editor = factory.createEditor(this);
        } else {
            factory.setUi(resolveUi());
            try {
                editor = currentEditorFactory().createEditor(this);
            } finally {
                factory.setUi(null);
            }
        }
        return editor.getComponent();
    }

    /**
     * Needs an earlier showDialog, since dialog is null until the first one.
     */
    void closeDialog() {
        dialog.dispose();
    }

    /**
     * Narrows apply to this editor for the length of the call and restores the previous value in
     * finally, even when apply throws.
     */
    void applyEditor(Editor editor) {
        Editor previous = this.applyEditor;
        try {
            this.applyEditor = editor;
            apply();
        } finally {
            this.applyEditor = previous;
        }
    }

    /**
     * Order matters: registered editors first write into the options (only the scoped editor while
     * applyEditor is set, otherwise all), then every option in every section applies, then the
     * included children, and last the whole state is saved when a store is set. Each child's apply
     * also saves to the child's own store.
     */
    public void apply() {
        if (this.editors != null) {
            if (this.applyEditor != null) {
                this.applyEditor.apply();
            } else {
                for (Iterator gen1_iterator = this.editors.getAll().iterator(); gen1_iterator.hasNext(); ) {
                    Editor item = (Editor) gen1_iterator.next();
                    item.apply();
                }
            }
        }
        for (int i = 0; i < sections.size(); i++) {
            Section section = getSection(i);
            for (int j = 0; j < section.size(); j++) {
                section.getOption(j).apply();
            }
        }
        for (Iterator gen1_iterator = children.iterator(); gen1_iterator.hasNext(); ) {
            TA child = (TA) gen1_iterator.next();
            child.apply();
        }
        if (store != null) {
            saveTo(store);
        }
    }

    /**
     * Stops at the first invalid option and shows a modal error message without a parent window.
     * Children are checked only after all of this handler's sections pass, and a failing child
     * shows its own message.
     */
    public boolean isValid() {
        for (int i = 0; i < sections.size(); i++) {
            Section section = getSection(i);
            for (int j = 0; j < section.size(); j++) {
                if (!section.getOption(j).isValid()) {
                    javax.swing.JOptionPane.showMessageDialog(null, "Illegal Input Value!!!", "Error", javax.swing.JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }
        for (Iterator gen1_iterator = children.iterator(); gen1_iterator.hasNext(); ) {
            TA child = (TA) gen1_iterator.next();
            if (!child.isValid()) {
                return false;
            }
        }
        return true;
    }

    void resetEditor(Editor editor) {
        Editor previous = this.resetEditor;
        try {
            this.resetEditor = editor;
            reset();
        } finally {
            this.resetEditor = previous;
        }
    }

    /**
     * Mirrors apply without the store save: editors reset first, then options, then children.
     */
    public void reset() {
        if (this.editors != null) {
            if (this.resetEditor != null) {
                this.resetEditor.reset();
            } else {
                for (Iterator gen1_iterator = this.editors.getAll().iterator(); gen1_iterator.hasNext(); ) {
                    Editor item = (Editor) gen1_iterator.next();
                    item.reset();
                }
            }
        }
        for (int i = 0; i < sections.size(); i++) {
            Section section = getSection(i);
            for (int j = 0; j < section.size(); j++) {
                section.getOption(j).reset();
            }
        }
        for (Iterator gen1_iterator = children.iterator(); gen1_iterator.hasNext(); ) {
            TA child = (TA) gen1_iterator.next();
            child.reset();
        }
    }

    /**
     * The listener methods ending in 2 register on changeSupport, which receives change events
     * from every option added through addOption. The plain-named property listener methods further
     * down register on the handler's own bean properties instead.
     */
    public void addPropertyChangeListener2(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener2(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    public void addPropertyChangeListener2(String property, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(property, listener);
    }

    public void removePropertyChangeListener2(String property, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(property, listener);
    }

    /**
     * Vetoable listeners also go to changeSupport, which addOption attaches to every option's
     * vetoable changes.
     */
    public void addVetoableChangeListener(VetoableChangeListener listener) {
        changeSupport.addVetoableChangeListener(listener);
    }

    public void removeVetoableChangeListener(VetoableChangeListener listener) {
        changeSupport.removeVetoableChangeListener(listener);
    }

    public void addVetoableChangeListener(String property, VetoableChangeListener listener) {
        changeSupport.addVetoableChangeListener(property, listener);
    }

    public void removeVetoableChangeListener(String property, VetoableChangeListener listener) {
        changeSupport.removeVetoableChangeListener(property, listener);
    }

    /**
     * Writes the tag format that the InputStream constructor reads: one ITEM per option with name,
     * value and type attributes, where the value is printed from getValue, and for enumerations a
     * range attribute. The stream is closed at the end.
     */
    public void save(OutputStream stream) {
        PrintStream ps = new PrintStream(stream);
        String q = "\"";
        ps.println("<OPTIONHANDLER name=" + q + getName2() + q + ">");
        for (int i = 0; i < sections.size(); i++) {
            Section section = getSection(i);
            if (section != this.defaultSection) {
                ps.println("<SECTION name=" + q + section.getName() + q + ">");
            }
            for (int j = 0; j < section.size(); j++) {
                Option option = section.getOption(j);
                ps.print("<ITEM name=" + q + option.getName() + q + " " + "value" + "=" + q + option.getValue() + q + " " + "type" + "=" + q + option.getType() + q);
                if (option instanceof EnumOption) {
                    ps.print(" range=" + q);
                    Object[] range = ((EnumOption) option).getRange();
                    // Puts a colon after each item but the last, which is printed after the loop:
                    // {a, b, c} becomes a:b:c.
                    for (int k = 0; k < range.length - 1; k++) {
                        ps.print(range[k] + ":");
                    }
                    ps.print(range[range.length - 1] + q);
                }
                ps.print(">");
                ps.println("</ITEM>");
            }
            ps.println("</SECTION>");
        }
        ps.println("</OPTIONHANDLER>");
        ps.close();
    }

    /**
     * Serialises through save into memory, so the text uses the platform default charset.
     */
    public String toString() {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        save(os);
        return os.toString();
    }

    /**
     * Looks up this handler's map by its current name; returns false when the store has none,
     * otherwise whether any option received a non-null value.
     */
    public boolean load(OptionStore optionStore) {
        Map map = optionStore.getMap(this.getName2());
        if (map != null) {
            return applyMap(map);
        }
        return false;
    }

    /**
     * With no store, loading succeeds at once and returns true.
     */
    public boolean load() {
        if (getStore() != null) {
            return load(getStore());
        } else {
            return true;
        }
    }

    /**
     * Fetches the store map once and caches it in storedValues; while the store has no map for
     * this name the cache stays null, so the next option asks again.
     */
    private boolean applyStoredValue(String sectionName, Option option) {
        if (this.store != null) {
            if (this.storedValues == null) {
                this.storedValues = this.store.getMap(this.getName2());
            }
            if (this.storedValues != null) {
                return applyStoredValue(sectionName, option, this.storedValues);
            }
        }
        return false;
    }

    /**
     * A null stored value marks the option null and returns false; a string goes through
     * setString, clears the null flag and returns true.
     */
    private boolean applyValue(Option option, String value) {
        if (value == null) {
            option.setNull(true);
            return false;
        }
        option.setString(value);
        option.setNull(false);
        return true;
    }

    /**
     * The default section reads keys straight from the top-level map, and a named section reads
     * from a nested map stored under its section name. A key present with a null value counts as
     * an explicit null, while a missing key or a value that is not a String leaves the option
     * untouched. For example {"Font": {"size": "12"}} sets option size in section Font from the
     * text 12.
     */
    private boolean applyStoredValue(String sectionName, Option option, Map m) {
        Map values = null;
        if (this.defaultSection.getName().equals(sectionName)) {
            values = m;
        } else {
            Object val = m.get(sectionName);
            if (val instanceof Map) {
                values = (Map) val;
            }
        }
        if (values != null) {
            Object val = values.get(option.getName());
            if (val == null && values.containsKey(option.getName()) || val instanceof String) {
                return applyValue(option, (String) val);
            }
        }
        return false;
    }

    /**
     * Same layout rules as applyStoredValue, applied to every existing option; changed turns true
     * as soon as one option receives a non-null string.
     */
    private boolean applyMap(Map m) {
        boolean changed = false;
        for (Iterator sect = sections.iterator(); sect.hasNext(); ) {
            Section section = (Section) sect.next();
            if (section == this.defaultSection) {
                for (Iterator opts = section.iterator(); opts.hasNext(); ) {
                    Option option = (Option) opts.next();
                    Object val = m.get(option.getName());
                    if (val == null && m.containsKey(option.getName()) || val instanceof String) {
                        changed |= applyValue(option, (String) val);
                    }
                }
            } else {
                Object val = m.get(section.getName());
                if (val instanceof Map) {
                    Map values = (Map) val;
                    for (Iterator opts = section.iterator(); opts.hasNext(); ) {
                        Option option = (Option) opts.next();
                        Object val1 = values.get(option.getName());
                        if (val1 == null && values.containsKey(option.getName()) || val1 instanceof String) {
                            changed |= applyValue(option, (String) val1);
                        }
                    }
                }
            }
        }
        return changed;
    }

    /**
     * Builds the layout that the readers expect: options of a section with a null or empty name go
     * straight into the top-level map, and each named section gets its own nested map. A null
     * option is stored as a key with a null value so it reloads as null, and a non-null option
     * whose raw value is null is left out. The finished map goes to putMap under this handler's
     * name.
     */
    public void saveTo(OptionStore target) {
        Map map = new HashMap();
        for (int i = 0; i < getSectionCount(); i++) {
            Section section = getSection(i);
            Map m;
            if (section.getName() != null && section.getName().length() >= 1) {
                m = new HashMap();
                map.put(section.getName(), m);
            } else {
                m = map;
            }
            for (int j = 0; j < section.itemCount(); j++) {
                Option option = section.getOption(j);
                if (option.isNull()) {
                    m.put(option.getName(), null);
                } else {
                    String val = option.getRawValue();
                    if (val != null) {
                        m.put(option.getName(), val);
                    }
                }
            }
        }
        target.putMap(getName2(), map);
    }

    public UiFactory getUi() {
        return this.ui;
    }

    public void setUi(UiFactory ui) {
        this.ui = ui;
    }

    public OptionStore getStore() {
        return this.store;
    }

    public void setStore(OptionStore store) {
        this.store = store;
    }

    /**
     * Editors are kept in an EditorList created on first use; once an editor exists, apply and
     * reset drive it.
     */
    public Editor addEditor(Editor editor) {
        if (this.editors == null) {
            this.editors = new EditorList(this, 1);
        }
        return this.editors.add(editor);
    }

    public void removeEditor(Editor editor) {
        if (this.editors == null) {
            return;
        }
        this.editors.remove(editor);
    }

    /**
     * Returns the shared immutable empty list when no EditorList was ever created.
     */
    public List getEditors() {
        if (this.editors == null) {
            return Collections.EMPTY_LIST;
        }
        return this.editors.getAll();
    }

    public void addEditorListener(Editor.EditorListener listener) {
        if (this.editors == null) {
            this.editors = new EditorList(this, 1);
        }
        this.editors.addListener(listener);
    }

    public void removeEditorListener(Editor.EditorListener listener) {
        if (this.editors == null) {
            return;
        }
        this.editors.removeListener(listener);
    }

    /**
     * Bean properties such as TITLE and TITLE_KEY live here, apart from the option values.
     */
    public Object getProperty2(String key) {
        return this.properties.getProperty(key);
    }

    public void removeProperty(String key) {
        this.properties.remove(key);
    }

    public void setProperty(String key, Object value) {
        this.properties.put(key, value);
    }

    public void addPropertyChangeListener(PropertyChangeListener pL) {
        this.properties.addPropertyChangeListener(pL);
    }

    public void removePropertyChangeListener(PropertyChangeListener pL) {
        this.properties.removePropertyChangeListener(pL);
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener pL) {
        this.properties.addPropertyChangeListener(name, pL);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener pL) {
        this.properties.removePropertyChangeListener(name, pL);
    }

    /**
     * Sets the handler name as the section's NAME property; a null or empty handler name leaves
     * the section unchanged.
     */
    private void initSectionKey(Section section) {
        String optHandlerKey = this.getName2();
        String prefix = null;
        if (optHandlerKey != null && optHandlerKey.length() > 0) {
            prefix = optHandlerKey;
        }
        if (prefix != null) {
            section.putProperty(Section.NAME, prefix);
        }
    }

    /**
     * The GROUP key joins the non-empty names as handler.section, or uses whichever one is
     * present. Handler prefs with section Colors gives prefs.Colors, handler prefs with the
     * default section gives prefs, and two empty names set nothing.
     */
    private void tagOption(Section section, Option option) {
        String optHandlerKey = this.getName2();
        String optSectionKey = section.getName();
        String key = null;
        if (optSectionKey != null && optSectionKey.length() > 0) {
            key = optSectionKey;
        }
        if (optHandlerKey != null && optHandlerKey.length() > 0) {
            if (key != null) {
                key = optHandlerKey + "." + key;
            } else {
                key = optHandlerKey;
            }
        }
        if (key != null) {
            option.putProperty(Option.GROUP, key);
        }
    }

    private void registerInstance() {
        TA.register(this);
    }

    /**
     * Precedence: the literal TITLE property, then TITLE_KEY looked up as a label, then the
     * handler name looked up as a label.
     */
    private String dialogTitle() {
        Object title = this.getProperty2(TITLE);
        if (title instanceof String) {
            return (String) title;
        }
        title = this.getProperty2(TITLE_KEY);
        if (title instanceof String) {
            return this.resolveUi().getLabel((String) title);
        }
        return this.resolveUi().getLabel(getName2());
    }

    /**
     * Turns a missing class into NoClassDefFoundError carrying the original message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Used when a handler has no UI of its own: labels come from the bundle or the key text,
     * buttons are plain JButtons, and no actions are offered.
     */
    private static final class DefaultUi implements UiFactory {

        public JButton createButton(Action action) {
            return new JButton(action);
        }

        /**
         * The action command is the given name, which the dialog listener dispatches on. The text
         * finally shown is the label for the name plus .NAME, so OK_ACTION with no bundle entry
         * shows NAME.
         */
        public JButton createButton(String actionName) {
            JButton b = new JButton();
            b.setText(getLabel(actionName));
            b.setActionCommand(actionName);
            b.setText(getLabel(actionName + ".NAME"));
            if (actionName.equals("OK_ACTION")) {
                b.setDefaultCapable(true);
            }
            if (actionName.equals("APPLY_ACTION")) {
                b.setDefaultCapable(true);
            }
            return b;
        }

        /**
         * Tries the bundle first. A missing key falls back to the part after the last dot, as long
         * as that dot is neither the first nor the last character and no whitespace follows it:
         * "Prefs.Width" gives "Width", while ".x" and "a." come back unchanged.
         */
        public String getLabel(String str) {
            if (str == null) {
                return null;
            }
            if (bundle != null) {
                try {
                    return bundle.getString(str);
                } catch (MissingResourceException e) {
                }
            }
            int dot = str.lastIndexOf('.');
            if (dot > 0 && dot < str.length() - 1 && !Character.isWhitespace(str.charAt(dot + 1))) {
                return str.substring(dot + 1);
            }
            return str;
        }

        /**
         * Offers no actions, so a dialog using this UI never shows a Help button.
         */
        public Action getAction(String key) {
            return null;
        }

        /**
         * Any two DefaultUi instances compare equal.
         */
        public boolean equals(Object o) {
            return o instanceof DefaultUi;
        }
    }
}
