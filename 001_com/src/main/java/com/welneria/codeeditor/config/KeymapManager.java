/*
 * Holds one process-wide KeymapManager that links the editor's built-in keyboard actions to this
 * application's localized action ids and builds per-style shortcut schemas. initialize() creates
 * the instance from a settings source, then installActions() registers a ShortcutSchemaManager2
 * with the editor's default input handler and re-registers every built-in action under its
 * application id. applyPlatformShortcuts() later rewrites a ShortcutSchema for a chosen
 * KeymapStyle: it moves built-in shortcuts to the new ids, applies platform and style overrides,
 * then fills in application-only actions through addDefaultShortcuts(). initialize() must run
 * before getInstance(), which otherwise throws.
 */
package com.welneria.codeeditor.config;

import com.welneria.codeeditor.EditorMessages;
import com.welneria.framework.AppContext;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ModifierMasks;
import com.welneria.framework.gui.Messages;
import com.install4j.api.Util;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.action.InputHandler;
import com.jidesoft.shortcut.KeyboardShortcut;
import com.jidesoft.shortcut.Shortcut;
import com.jidesoft.shortcut.ShortcutSchema;

import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Subclasses only need to supply the keymap file location. The one instance is obtained through
 * initialize() and getInstance(), not by direct construction from outside.
 */
public abstract class KeymapManager {

    /**
     * Each constant is a localized string from a message bundle and serves as the action id in
     * shortcut schemas. These constants are declared above the static block, so Java's textual
     * initialization order fills them before the map below reads them; moving the block higher
     * would store nulls.
     */
    public static final String backspace = EditorMessages.getString("backspace.action"); //$NON-NLS-1$
    public static final String deleteToWordStart = EditorMessages.getString("delete.to.word.start.action"); //$NON-NLS-1$
    public static final String delete = EditorMessages.getString("delete.action"); //$NON-NLS-1$
    public static final String deleteToWordEnd = EditorMessages.getString("delete.to.word.end.action"); //$NON-NLS-1$
    public static final String deleteCurrentLine = EditorMessages.getString("delete.current.line.action"); //$NON-NLS-1$
    public static final String insertLineBreak = EditorMessages.getString("insert.line.break.action"); //$NON-NLS-1$
    public static final String splitLine = EditorMessages.getString("split.line.action"); //$NON-NLS-1$
    public static final String startNewLine = EditorMessages.getString("start.new.line.action"); //$NON-NLS-1$
    public static final String indentSelection = EditorMessages.getString("indent.selection.action"); //$NON-NLS-1$
    public static final String unindentSelection = EditorMessages.getString("unindent.selection.action"); //$NON-NLS-1$
    public static final String joinLines = EditorMessages.getString("join.lines.action"); //$NON-NLS-1$
    public static final String toggleInsert = EditorMessages.getString("toggle.insert.action"); //$NON-NLS-1$
    public static final String rectangularSelection = EditorMessages.getString("rectangular.selection.action"); //$NON-NLS-1$
    public static final String moveCaretToLineStart = EditorMessages.getString("move.caret.to.line.start.action"); //$NON-NLS-1$
    public static final String moveCaretToLineEnd = EditorMessages.getString("move.caret.to.line.end.action.action"); //$NON-NLS-1$
    public static final String selectAll = EditorMessages.getString("select.all.action"); //$NON-NLS-1$
    public static final String selectToLineStart = EditorMessages.getString("select.to.line.start.action"); //$NON-NLS-1$
    public static final String selectToLineEnd = EditorMessages.getString("select.to.line.end.action"); //$NON-NLS-1$
    public static final String moveCaretToDocumentStart = EditorMessages.getString("move.caret.to.document.start.action"); //$NON-NLS-1$
    public static final String moveCaretToDocumentEnd = EditorMessages.getString("move.caret.to.document.end.action"); //$NON-NLS-1$
    public static final String selectToDocumentStart = EditorMessages.getString("select.to.document.start.action"); //$NON-NLS-1$
    public static final String selectToDocumentEnd = EditorMessages.getString("select.to.document.end.action"); //$NON-NLS-1$
    public static final String pageUp = EditorMessages.getString("page.up.action"); //$NON-NLS-1$
    public static final String pageDown = EditorMessages.getString("page.down.action"); //$NON-NLS-1$
    public static final String selectToPreviousPage = EditorMessages.getString("select.to.previous.page.action"); //$NON-NLS-1$
    public static final String selectToNextPage = EditorMessages.getString("select.to.next.page.action"); //$NON-NLS-1$
    public static final String moveCaretToPreviousChar = EditorMessages.getString("move.caret.to.previous.char.action"); //$NON-NLS-1$
    public static final String selectPreviousChar = EditorMessages.getString("select.previous.char.action"); //$NON-NLS-1$
    public static final String moveCaretToPreviousWord = EditorMessages.getString("move.caret.to.previous.word.action"); //$NON-NLS-1$
    public static final String selectPreviousWord = EditorMessages.getString("select.previous.word.action"); //$NON-NLS-1$
    public static final String moveCaretToNextChar = EditorMessages.getString("move.caret.to.next.char.action"); //$NON-NLS-1$
    public static final String selectNextChar = EditorMessages.getString("select.next.char.action"); //$NON-NLS-1$
    public static final String moveCaretToNextWord = EditorMessages.getString("move.caret.to.next.word.action"); //$NON-NLS-1$
    public static final String selectNextWord = EditorMessages.getString("select.next.word.action"); //$NON-NLS-1$
    public static final String moveCaretToPreviousLine = EditorMessages.getString("move.caret.to.previous.line.action"); //$NON-NLS-1$
    public static final String selectPreviousLine = EditorMessages.getString("select.previous.line.action"); //$NON-NLS-1$
    public static final String moveCaretToNextLine = EditorMessages.getString("move.caret.to.next.line.action"); //$NON-NLS-1$
    public static final String selectNextLine = EditorMessages.getString("select.next.line.action"); //$NON-NLS-1$
    public static final String gotoLine = EditorMessages.getString("goto.line.action"); //$NON-NLS-1$
    public static final String selectWordAtCaret = EditorMessages.getString("select.word.at.caret.action"); //$NON-NLS-1$
    public static final String duplicateLine = EditorMessages.getString("duplicate.line.action"); //$NON-NLS-1$
    public static final String lineComment = EditorMessages.getString("line.comment.action"); //$NON-NLS-1$
    public static final String blockComment = EditorMessages.getString("block.comment.action"); //$NON-NLS-1$
    /**
     * undo, redo, copy, paste, cut and help come from the shared Messages bundle, while the other
     * ids come from EditorMessages.
     */
    public static final String undo = Messages.getString("undo.action"); //$NON-NLS-1$
    public static final String redo = Messages.getString("redo.action"); //$NON-NLS-1$
    public static final String copy = Messages.getString("copy.action"); //$NON-NLS-1$
    public static final String paste = Messages.getString("paste.action"); //$NON-NLS-1$
    public static final String pasteWithDialog = EditorMessages.getString("paste.with.dialog.action"); //$NON-NLS-1$
    public static final String cut = Messages.getString("cut.action"); //$NON-NLS-1$
    public static final String find = EditorMessages.getString("find.action"); //$NON-NLS-1$
    public static final String findNext = EditorMessages.getString("find.next.action"); //$NON-NLS-1$
    public static final String findPrevious = EditorMessages.getString("find.previous.action"); //$NON-NLS-1$
    public static final String replace = EditorMessages.getString("replace.action"); //$NON-NLS-1$
    public static final String quickSearch = EditorMessages.getString("quick.search.action"); //$NON-NLS-1$
    public static final String repeat = EditorMessages.getString("repeat.action"); //$NON-NLS-1$
    public static final String toggleCase = EditorMessages.getString("toggle.case.action"); //$NON-NLS-1$
    public static final String escape = EditorMessages.getString("escape.action"); //$NON-NLS-1$
    
    /**
     * These ids have no entry in the built-in name map, so they get no moved shortcuts;
     * addDefaultShortcuts gives them their keys instead.
     */
    public static final String keyMap = EditorMessages.getString("key.map.action"); //$NON-NLS-1$
    public static final String javaEditorSettings = EditorMessages.getString("java.editor.settings.action"); //$NON-NLS-1$
    public static final String testCompile = EditorMessages.getString("test.compile.action"); //$NON-NLS-1$
    public static final String completeCode = EditorMessages.getString("complete.code.action"); //$NON-NLS-1$
    public static final String parameterInfo = EditorMessages.getString("parameter.info.action"); //$NON-NLS-1$
    public static final String rename = EditorMessages.getString("rename.action"); //$NON-NLS-1$
    public static final String reformatCode = EditorMessages.getString("reformat.code.action"); //$NON-NLS-1$
    public static final String optimizeImports = EditorMessages.getString("optimize.imports.action"); //$NON-NLS-1$
    public static final String quickFix = EditorMessages.getString("quick.fix.action"); //$NON-NLS-1$
    public static final String refactor = EditorMessages.getString("refactor.action"); //$NON-NLS-1$
    public static final String previousProblem = EditorMessages.getString("previous.problem.action"); //$NON-NLS-1$
    public static final String nextProblem = EditorMessages.getString("next.problem.action"); //$NON-NLS-1$
    public static final String shrinkSelection = EditorMessages.getString("shrink.selection.action"); //$NON-NLS-1$
    public static final String extendSelection = EditorMessages.getString("extend.selection.action"); //$NON-NLS-1$
    public static final String rescanCustomCode = EditorMessages.getString("rescan.custom.code.action"); //$NON-NLS-1$
    public static final String showJavadoc = EditorMessages.getString("show.javadoc.action"); //$NON-NLS-1$
    public static final String javadocOverview = EditorMessages.getString("javadoc.overview.action"); //$NON-NLS-1$

    // Global actions
    public static final String help = Messages.getString("help.action"); //$NON-NLS-1$

    // Maps the editor's built-in action names to this application's action ids
    private static Map<String, String> actionIds;
    static {
        // A local map shadows the static field and is only published at the end, so the field is
        // never seen half filled. LinkedHashMap keeps insertion order, which both loops over this
        // map follow.
        Map<String, String> actionIds = new LinkedHashMap<String, String>();
        // Keys are the editor library's own action names, as looked up by InputHandler.getAction
        // and used as schema ids; values are the localized ids above.
        actionIds.put("Backspace", backspace);
        actionIds.put("Delete to Word Start", deleteToWordStart);
        actionIds.put("Delete", delete);
        actionIds.put("Delete to Word End", deleteToWordEnd);
        actionIds.put("Delete Current Line", deleteCurrentLine);
        actionIds.put("Insert Line Break", insertLineBreak);
        actionIds.put("Split Line", splitLine);
        actionIds.put("Start New Line", startNewLine);
        actionIds.put("Indent Selection", indentSelection);
        actionIds.put("Unindent Selection", unindentSelection);
        actionIds.put("Join Lines", joinLines);
        actionIds.put("Toggle Insert/Overwrite", toggleInsert);
        actionIds.put("Toggle Rectangular Selection", rectangularSelection);
        actionIds.put("Move Caret to Line Start", moveCaretToLineStart);
        actionIds.put("Move Caret to Line End", moveCaretToLineEnd);
        actionIds.put("Select All", selectAll);
        actionIds.put("Select to Line Start", selectToLineStart);
        actionIds.put("Select to Line End", selectToLineEnd);
        actionIds.put("Move Caret to Document Start", moveCaretToDocumentStart);
        actionIds.put("Move Caret to Document End", moveCaretToDocumentEnd);
        actionIds.put("Select to Document Start", selectToDocumentStart);
        actionIds.put("Select to Document End", selectToDocumentEnd);
        actionIds.put("Page Up", pageUp);
        actionIds.put("Page Down", pageDown);
        actionIds.put("Select to Previous Page", selectToPreviousPage);
        actionIds.put("Select to Next Page", selectToNextPage);
        actionIds.put("Move Caret to Previous Char", moveCaretToPreviousChar);
        actionIds.put("Select Previous Char", selectPreviousChar);
        actionIds.put("Move Caret to Previous Word", moveCaretToPreviousWord);
        actionIds.put("Select Previous Word", selectPreviousWord);
        actionIds.put("Move Caret to Next Char", moveCaretToNextChar);
        actionIds.put("Select Next Char", selectNextChar);
        actionIds.put("Move Caret to Next Word", moveCaretToNextWord);
        actionIds.put("Select Next Word", selectNextWord);
        actionIds.put("Move Caret to Previous Line", moveCaretToPreviousLine);
        actionIds.put("Select Previous Line", selectPreviousLine);
        actionIds.put("Move Caret to Next Line", moveCaretToNextLine);
        actionIds.put("Select Next Line", selectNextLine);
        actionIds.put("Goto Line", gotoLine);
        actionIds.put("Duplication Selection", duplicateLine);
        actionIds.put("Line Comments", lineComment);
        actionIds.put("Block Comments", blockComment);
        actionIds.put("Undo", undo);
        actionIds.put("Redo", redo);
        actionIds.put("Clipboard Copy", copy);
        actionIds.put("Clipboard Paste", paste);
        actionIds.put("Clipboard Paste with Dialog", pasteWithDialog);
        actionIds.put("Clipboard Cut", cut);
        actionIds.put("Find", find);
        actionIds.put("Find Next Occurrence", findNext);
        actionIds.put("Find Previous Occurrence", findPrevious);
        actionIds.put("Replace", replace);
        actionIds.put("Quick Search", quickSearch);
        actionIds.put("Repeat", repeat);
        actionIds.put("Toggle Case", toggleCase);
        actionIds.put("Escape", escape);
        // Assigned only after every entry is in place.
        KeymapManager.actionIds = actionIds;
    }
    
    /**
     * The modifier values are plain bit masks combined with |, so derived values can be checked by
     * arithmetic.
     */
    public static final int MODIFIER_CTRL = 128;
    /**
     * On macOS this is the framework's menu-shortcut mask; on other systems it is MODIFIER_CTRL,
     * 128. Constants built from it below therefore differ per platform.
     */
    public static final int primaryModifier = Util.isMacOS() ? ModifierMasks.MENU_SHORTCUT_MASK : MODIFIER_CTRL;
    public static final int MODIFIER_SHIFT = 512;
    public static final int MODIFIER_ALT = 64;
    /**
     * On non-macOS systems this is 128 | 512 = 640, the same value as macModifier.
     */
    public static final int shiftPrimaryModifier = primaryModifier | MODIFIER_SHIFT;
    /**
     * Fixed literal 576 = MODIFIER_SHIFT | MODIFIER_ALT (512 | 64); unlike its neighbours it does
     * not include primaryModifier on any platform.
     */
    public static final int altPrimaryModifier = 576;
    /**
     * On non-macOS systems this is 128 | 512 | 64 = 704.
     */
    public static final int shiftAltPrimaryModifier = primaryModifier | MODIFIER_SHIFT | MODIFIER_ALT;
    /**
     * On non-macOS systems this is 128 | 64 = 192, equal to altShiftModifier.
     */
    public static final int altModifier = primaryModifier | MODIFIER_ALT;
    /**
     * Fixed literal 192 = MODIFIER_CTRL | MODIFIER_ALT (128 | 64), independent of platform.
     */
    public static final int altShiftModifier = 192;
    /**
     * Fixed literal 640 = MODIFIER_CTRL | MODIFIER_SHIFT (128 | 512), used only for the
     * INTELLIJ_MACOS optimize-imports stroke.
     */
    public static final int macModifier = 640;

    protected static final String keymapFileName = "keymaps.xml";

    /**
     * Set once by initialize() and never reset; getInstance() depends on it being non-null.
     */
    private static KeymapManager instance;
    /**
     * Created lazily by installActions(); a non-null value marks that actions are already
     * installed.
     */
    private ShortcutSchemaManager2 schemaManager;

    /**
     * Only the first call has an effect; later calls return without touching the existing instance
     * or showing anything.
     */
    public static void initialize(EditorSettingsSource excludedPrefixes) {
        if (instance == null) {
            // The instance comes from the supplied source's getSettingsPanel(), so the concrete
            // subclass is chosen by the caller.
            instance = excludedPrefixes.getSettingsPanel();
            // Actions must be installed before any schema work, since getSchemaManager() and the
            // dialog rely on the registered ids.
            instance.installActions();

            // No keymap saved yet: apply a default one or let the user choose.
            if (!instance.getKeymapFile().exists() || Boolean.getBoolean("install4j.showInitialKeymapDialog")) {
                // On a first run no dialog appears; a style is picked by platform. Otherwise the
                // user chooses in a KeymapDialog.
                if (AppContext.getInstance().isFirstRun()) {
                    // Apply the OS default keymap style.
                    getInstance().getSchemaManager().setActiveStyle(isMacOs() ? KeymapStyle.INTELLIJ_MACOS : KeymapStyle.INTELLIJ);
                } else {
                    new KeymapDialog(BaseFrame.findActiveFrame()).setVisible(true);
                }
            }
        }
    }

    /**
     * Throws IllegalStateException until initialize() has run once.
     */
    public static KeymapManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Not initialized");
        }
        return instance;
    }

    protected KeymapManager() {
    }

    /**
     * Location of the saved keymap; initialize() only checks whether it exists.
     */
    protected abstract File getKeymapFile();

    /**
     * Calls installActions() first so the returned manager is never null, even if initialize()
     * skipped it.
     */
    public ShortcutSchemaManager2 getSchemaManager() {
        installActions();
        return schemaManager;
    }

    /**
     * Idempotent: the null check on schemaManager makes every call after the first return at once.
     */
    public void installActions() {
        if (schemaManager != null)
            return;

        // The editor's global default input handler is cast to DefaultInputHandler; a handler of
        // another type fails here with a ClassCastException.
        DefaultInputHandler inputHandler = (DefaultInputHandler) DefaultSettings.getDefaults().getInputHandler();
        // schemaManager is set before the loop below, so once this line runs later calls return
        // early even if the loop throws.
        schemaManager = new ShortcutSchemaManager2(this);
        inputHandler.setShortcutSchemaManager(schemaManager);

        // Each built-in action is looked up by its library name and added again under the
        // localized id, so both names reach the same Action object.
        for (Map.Entry<String, String> entry : actionIds.entrySet()) {
            String schemaId = entry.getKey();
            String actionId = entry.getValue();
            Action action = InputHandler.getAction(schemaId);
            // A built-in name the editor library does not know stops installation with that name
            // as the exception message.
            if (action == null)
                throw new IllegalStateException(schemaId);
            InputHandler.addAction(actionId, action);
        }

    }


    /**
     * The actionIds parameter shadows the static map; it is the list of ids that already have
     * local shortcuts in the schema, and only ids absent from it get a default here.
     */
    protected void addDefaultShortcuts(List<String> actionIds, ShortcutSchema shortcutSchema, KeymapStyle style) {

        // Common to all keymaps.
        addShortcutIfAbsent(keyMap, getKeyMapStroke(style), shortcutSchema, actionIds);
        // A null stroke still adds the action to the schema, just with no key bound.
        addShortcutIfAbsent(javaEditorSettings, null, shortcutSchema, actionIds);
        addShortcutIfAbsent(testCompile, KeyStroke.getKeyStroke(KeyEvent.VK_T, shiftPrimaryModifier), shortcutSchema, actionIds);
        // Uses MODIFIER_CTRL rather than primaryModifier, so the stroke has the same mask on every
        // platform.
        addShortcutIfAbsent(completeCode, KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, MODIFIER_CTRL), shortcutSchema, actionIds);
        addShortcutIfAbsent(parameterInfo, getParameterInfoStroke(style), shortcutSchema, actionIds);
        addShortcutIfAbsent(rename, getRenameStroke(style), shortcutSchema, actionIds);
        addShortcutIfAbsent(reformatCode, getReformatStroke(style), shortcutSchema, actionIds);
        addShortcutIfAbsent(optimizeImports, getOptimizeImportsStroke(style), shortcutSchema, actionIds);
        addShortcutIfAbsent(quickFix, getQuickFixStroke(style), shortcutSchema, actionIds);
        addShortcutIfAbsent(refactor, getRefactorStroke(style), shortcutSchema, actionIds);
        addShortcutIfAbsent(previousProblem, getPreviousProblemStroke(style), shortcutSchema,actionIds);
        addShortcutIfAbsent(nextProblem, getNextProblemStroke(style), shortcutSchema, actionIds);
        addShortcutIfAbsent(extendSelection, getSelectionStroke(style, true), shortcutSchema, actionIds);
        addShortcutIfAbsent(shrinkSelection, getSelectionStroke(style, false), shortcutSchema, actionIds);
        addShortcutIfAbsent(showJavadoc, getShowJavadocStroke(style), shortcutSchema, actionIds);
        addShortcutIfAbsent(javadocOverview, null, shortcutSchema, actionIds);
        // F1 with mask 0, no modifiers, in every style.
        addShortcutIfAbsent(help, KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), shortcutSchema, actionIds);
    }

    /**
     * These stroke helpers are switch expressions over KeymapStyle with no default, so adding a
     * style constant stops compilation until each helper covers it.
     */
    private static KeyStroke getKeyMapStroke(KeymapStyle style) {
        return switch (style) {
            // For INTELLIJ on a non-macOS system this yields K with 128 | 64 = 192.
            case INTELLIJ, INTELLIJ_MACOS, VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_K, altModifier);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_K, altPrimaryModifier);
        };
    }

    private static KeyStroke getParameterInfoStroke(KeymapStyle style) {
        return switch (style) {
            case INTELLIJ, INTELLIJ_MACOS -> KeyStroke.getKeyStroke(KeyEvent.VK_P, MODIFIER_CTRL);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, altModifier);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, altShiftModifier);
        };
    }

    private static KeyStroke getRenameStroke(KeymapStyle style) {
        return switch (style) {
            case INTELLIJ, INTELLIJ_MACOS -> KeyStroke.getKeyStroke(KeyEvent.VK_F6, MODIFIER_ALT);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_R, altPrimaryModifier);
        };
    }

    private static KeyStroke getReformatStroke(KeymapStyle style) {
        return switch (style) {
            case INTELLIJ, INTELLIJ_MACOS -> KeyStroke.getKeyStroke(KeyEvent.VK_L, shiftPrimaryModifier);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_F, altPrimaryModifier);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_F, shiftPrimaryModifier);
        };
    }

    /**
     * Each style has its own case here; INTELLIJ_MACOS uses the fixed macModifier mask 640 while
     * INTELLIJ uses shiftPrimaryModifier, which is also 640 off macOS.
     */
    private static KeyStroke getOptimizeImportsStroke(KeymapStyle style) {
        return switch (style) {
            case INTELLIJ -> KeyStroke.getKeyStroke(KeyEvent.VK_O, shiftPrimaryModifier);
            case INTELLIJ_MACOS -> KeyStroke.getKeyStroke(KeyEvent.VK_O, macModifier);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_O, altPrimaryModifier);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_O, altModifier);
        };
    }

    private static KeyStroke getQuickFixStroke(KeymapStyle style) {
        return switch (style) {
            case INTELLIJ, INTELLIJ_MACOS -> KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, MODIFIER_SHIFT);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, primaryModifier);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_1, primaryModifier);
        };
    }
    
    private static KeyStroke getRefactorStroke(KeymapStyle style) {
        return switch (style) {
            case INTELLIJ -> KeyStroke.getKeyStroke(KeyEvent.VK_T, shiftAltPrimaryModifier);
            case INTELLIJ_MACOS -> KeyStroke.getKeyStroke(KeyEvent.VK_T, MODIFIER_CTRL);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_R, altShiftModifier);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_T, altPrimaryModifier);
        };
    }

    private static KeyStroke getPreviousProblemStroke(KeymapStyle style) {
        return switch (style) {
            case INTELLIJ, INTELLIJ_MACOS -> KeyStroke.getKeyStroke(KeyEvent.VK_F2, MODIFIER_ALT);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_8, MODIFIER_ALT);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_COMMA, primaryModifier);
        };
    }

    private static KeyStroke getNextProblemStroke(KeymapStyle style) {
        return switch (style) {
            case INTELLIJ, INTELLIJ_MACOS -> KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_8, 0);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_PERIOD, primaryModifier);
        };
    }

    /**
     * extend picks the direction. For INTELLIJ on a non-macOS system, extend=true gives W with 128
     * and extend=false gives W with 128 | 64 = 192.
     */
    private static KeyStroke getSelectionStroke(KeymapStyle style, boolean extend) {
        return switch (style) {
            case INTELLIJ -> KeyStroke.getKeyStroke(KeyEvent.VK_W, primaryModifier | (extend ? 0 : MODIFIER_ALT));
            case INTELLIJ_MACOS -> KeyStroke.getKeyStroke(extend ? KeyEvent.VK_UP : KeyEvent.VK_DOWN, MODIFIER_SHIFT);
            // For VS_CODE the mask depends on the running platform, not on the style:
            // altShiftModifier on macOS, altPrimaryModifier elsewhere.
            case VS_CODE -> KeyStroke.getKeyStroke(extend ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT, isMacOs() ? altShiftModifier : altPrimaryModifier);
            case ECLIPSE -> KeyStroke.getKeyStroke(extend ? KeyEvent.VK_UP : KeyEvent.VK_DOWN, altPrimaryModifier);
        };
    }

    private static KeyStroke getShowJavadocStroke(KeymapStyle style) {
        return switch (style) {
            // The macOS check happens at run time, so INTELLIJ on macOS and INTELLIJ_MACOS on
            // another system each get the stroke for the platform they run on.
            case INTELLIJ, INTELLIJ_MACOS -> isMacOs() ? KeyStroke.getKeyStroke(KeyEvent.VK_J, MODIFIER_CTRL) : KeyStroke.getKeyStroke(KeyEvent.VK_Q, primaryModifier);
            case VS_CODE -> KeyStroke.getKeyStroke(KeyEvent.VK_F1, MODIFIER_ALT);
            case ECLIPSE -> KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
        };
    }

    private static boolean isMacOs() {
        return Util.isMacOS();
    }

    /**
     * The list is raw and searched with equals; an id already in it keeps its current shortcuts
     * untouched.
     */
    protected void addShortcutIfAbsent(String actionID, KeyStroke shortcut, ShortcutSchema shortcutSchema, List list) {
        if (!list.contains(actionID)) {
            // A null stroke is passed as a null shortcut, not skipped.
            shortcutSchema.addShortcut(actionID, shortcut != null ? new KeyboardShortcut(shortcut) : null, true);
        }
    }

    /**
     * Rewrites the given schema for one style. Order matters: built-in shortcuts are moved first,
     * then platform changes, then style overrides, then defaults for ids still without shortcuts,
     * and the schema is locked last.
     */
    void applyPlatformShortcuts(ShortcutSchema schema, KeymapStyle style) {

        for (Map.Entry<String, String> entry : actionIds.entrySet()) {
            String schemaId = entry.getKey();
            String actionId = entry.getValue();
            // The shortcuts must be read before clearShortcuts, since clearing first would leave
            // nothing to move.
            Shortcut[] shortcuts = schema.getLocalShortcuts(schemaId);
            schema.clearShortcuts(schemaId);
            // A new ArrayList built from the array is passed, so the schema gets a list separate
            // from the returned array.
            schema.setShortcuts(actionId, new ArrayList<Shortcut>(Arrays.asList(shortcuts)));
        }

        // Clear folding and selection shortcuts
        schema.clearShortcuts("Expand Folding");
        schema.clearShortcuts("Collapse Folding");
        schema.clearShortcuts("Expand All");
        schema.clearShortcuts("Collapse All");
        schema.clearShortcuts("Fold Selection");
        schema.clearShortcuts("Select Word at Caret");
        schema.clearShortcuts("Select to Matching Bracket");

        // addShortcut is used for the comment actions, while most overrides below call
        // setShortcuts with a one-element list.
        schema.addShortcut(lineComment,
                new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DIVIDE, primaryModifier)));
        schema.addShortcut(blockComment,
                new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DIVIDE, altModifier)));

        // The platform check uses Util.isMacOS() directly, independent of the style passed in.
        if (Util.isMacOS()) {
            schema.removeShortcut(cut, new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, MODIFIER_ALT)));
            schema.removeShortcut(paste, new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, MODIFIER_ALT)));
            schema.removeShortcut(pasteWithDialog, new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, altModifier)));
            schema.setShortcuts(rectangularSelection, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, altModifier))));
        } else {
            // Off macOS only this one stroke is removed from rectangular selection; the macOS
            // removals above are not made.
            schema.removeShortcut(rectangularSelection, new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SLASH, primaryModifier)));
        }

        // Common to all keymaps.
        schema.setShortcuts(splitLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, altModifier))));
        schema.setShortcuts(rectangularSelection, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, altPrimaryModifier))));

        // Style overrides run after the common settings, so where both set the same action the
        // style value replaces the common one.
        switch (style) {
            case INTELLIJ_MACOS:
                schema.setShortcuts(deleteToWordStart, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, MODIFIER_SHIFT))));
                schema.setShortcuts(deleteToWordEnd, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, MODIFIER_SHIFT))));
                schema.setShortcuts(deleteCurrentLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, primaryModifier))));
                schema.setShortcuts(joinLines, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_J, altShiftModifier))));
                schema.setShortcuts(rectangularSelection, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_8, altModifier))));
                schema.setShortcuts(toggleCase, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_U, altModifier))));
                schema.setShortcuts(duplicateLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_D, primaryModifier))));
                schema.setShortcuts(gotoLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_L, primaryModifier))));
                schema.setShortcuts(findNext, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_G, primaryModifier))));
                schema.setShortcuts(findPrevious, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_G, altModifier))));
                break;
            case VS_CODE:
                schema.setShortcuts(deleteCurrentLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_K, altModifier))));
                schema.setShortcuts(duplicateLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, altPrimaryModifier))));
                // On macOS the redo shortcuts moved from the built-in name stay as they are for
                // this style.
                if (!Util.isMacOS()) {
                    schema.setShortcuts(redo, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_Y, primaryModifier))));
                }
                schema.setShortcuts(splitLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, altModifier))));
                schema.setShortcuts(joinLines, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_J, MODIFIER_CTRL))));
                // Replace uses F with shiftPrimaryModifier on macOS and H with primaryModifier
                // elsewhere.
                schema.setShortcuts(replace, toShortcutList(
                        isMacOs() ? new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_F, shiftPrimaryModifier)) :
                        new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_H, primaryModifier))));
                break;
            case ECLIPSE:
                schema.setShortcuts(deleteCurrentLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_D, primaryModifier))));
                schema.setShortcuts(duplicateLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, shiftPrimaryModifier))));
                if (!Util.isMacOS()) {
                    schema.setShortcuts(redo, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_Y, primaryModifier))));
                }
                schema.setShortcuts(joinLines, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_J, primaryModifier))));
                schema.setShortcuts(gotoLine, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_L, primaryModifier))));
                schema.setShortcuts(findNext, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_K, primaryModifier))));
                schema.setShortcuts(findPrevious, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_K, altModifier))));
                schema.setShortcuts(quickSearch, toShortcutList(new KeyboardShortcut(KeyStroke.getKeyStroke(KeyEvent.VK_J, primaryModifier))));
                break;
            // INTELLIJ keeps the moved and common shortcuts with no extra overrides.
            case INTELLIJ:
            default:
                break;
        }

        // The key list is read only after all changes above, so any application id given a
        // shortcut earlier keeps it and is skipped.
        addDefaultShortcuts(schema.getLocalShortcutKeys(), schema, style);

        // Done last, after every edit to the schema in this method.
        schema.setEditable(false);
    }

    /**
     * Wraps one shortcut in a new one-element ArrayList, the form setShortcuts takes above.
     */
    private List<Shortcut> toShortcutList(KeyboardShortcut shortcut) {
        List<Shortcut> shortcuts = new ArrayList<Shortcut>();
        shortcuts.add(shortcut);
        return shortcuts;
    }
}
