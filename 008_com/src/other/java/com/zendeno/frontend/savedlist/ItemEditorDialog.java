package com.zendeno.frontend.savedlist;

import com.common.script.editor.config.JdkRegistry;
import com.common.script.editor.config.JdkSelector;
import com.common.ui.dialogs.DialogBase;
import com.common.ui.dialogs.DialogHost;
import com.common.ui.dialogs.DialogPlacement;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.BaseDialog;
import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.settings.ProbePanelBase;
import com.zendeno.frontend.settings.SessionSettingsDialog;
import com.zendeno.frontend.methodselect.MethodListOwner;
import com.zendeno.frontend.window.BaseWindow;
import com.zendeno.model.ConfigNode;
import com.zendeno.model.EvalContext;
import com.zendeno.model.EvalHost;
import com.zendeno.model.FilterSettings;
import com.zendeno.model.SessionHost;
import com.zendeno.launch.JdkChoice;
import com.zendeno.model.settings.ScriptSettings;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Base dialog for editing one list item, serving either a settings panel context or a main window.
 */
public abstract class ItemEditorDialog<C extends ConfigNode> extends DialogBase implements DialogHost, EvalHost, SessionHost, PropertyChangeListener, MethodListOwner {

    private static final int WIDTH = 700, HEIGHT = 500;

    private ProbePanelBase context;
    private MainWindow window;
    private BaseFrame overlay;

    private boolean accepted = false;
    private boolean modified = false;

    private JdkRegistry<ScriptSettings> scriptSource;
    private JdkSelector<JdkChoice> scriptFactory;

    protected abstract String getEditorTitle();

    protected ItemEditorDialog(ProbePanelBase context) {
        // Exactly one of context and window is set, depending on the constructor; the getters
        // branch on which one it is.
        super(null, "");
        this.context = context;
        BaseDialog dialog = context.getWindowHost().getOwnerDialog();
        // Inside the session settings dialog the script configuration is shared with that dialog,
        // so unsaved JDK choices there also apply here.
        if (dialog instanceof SessionSettingsDialog) {
            scriptSource = ((SessionSettingsDialog) dialog).getProbeConfig();
            scriptFactory = ((SessionSettingsDialog) dialog).getEventConfig();
        } else {
            initScriptSource();
        }
    }

    protected ItemEditorDialog(MainWindow window) {
        super(null, "");
        this.window = window;
        initScriptSource();
    }

    private void initScriptSource() {
        // The same EvalContext serves as both script source and script factory.
        EvalContext evalContext = new EvalContext(this);
        scriptSource = evalContext;
        scriptFactory = evalContext;
    }

    @Override
    protected boolean allowsEmptyContent() {
        return false;
    }

    protected abstract void setItem(C item);

    protected abstract C getItem();

    public JdkRegistry<ScriptSettings> getScriptSource() {
        return scriptSource;
    }

    public JdkSelector<JdkChoice> getScriptFactory() {
        return scriptFactory;
    }

    public ProbePanelBase getContext() {
        return context;
    }

    public boolean isWindowed() {
        return window != null;
    }

    public boolean isAccepted() {
        return accepted;
    }

    protected void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
    }


    public void setOverlay(BaseFrame overlay) {
        this.overlay = overlay;
    }

    @Override
    public List<String> getLines() {
        // With a main window the lines come from its filter settings; otherwise from the settings
        // panel context.
        if (window != null) {
            return window.getFilterSettings().getLines();
        } else {
            return context.getLines();
        }
    }

    // Only passed on to the context when the dialog is not bound to a main window
    @Override
    public void setLines(List<String> lines) {
        if (!isWindowed()) getContext().setLines(lines);
    }

    @Override
    public MainWindow getMainWindow() {
        // Without a bound window the current window is used only when it is a MainWindow, so
        // callers must handle null.
        if (window == null) {
            BaseWindow currentWindow = context.getWindowHost().getCurrentWindow();
            if (currentWindow instanceof MainWindow) {
                return (MainWindow) currentWindow;
            } else {
                return null;
            }
        } else {
            return window;
        }
    }

    @Override
    public BaseDialog getOwnerDialog() {
        return (BaseDialog) getParentDialog();
    }

    @Override
    public String getDuplicateMessage() {
        return "The selected method is already intercepted by this trigger";
    }

    @Override
    public String getDialogTitle() {
        return getEditorTitle();
    }

    @Override
    public FilterSettings getFilterSettings() {
        if (window != null) {
            return window.getFilterSettings();
        } else {
            return context.getWindowHost().getFilterSettings();
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Any property change from a listened component marks the item as modified, which decides
        // whether SavedListPanel fires a change.
        modified = true;
    }

    @Override
    protected int getPreferredWidth() {
        return WIDTH;
    }

    @Override
    protected int getPreferredHeight() {
        return HEIGHT;
    }

    @Override
    protected void configure() {
        super.configure();
        setMinimumSize(new Dimension(600, 400));
    }

    @Override
    protected void onOpen() {
        super.onOpen();

        DialogPlacement place = getPlacement();
        // The overlay, which may be null, is set as parent frame before the bounds are computed
        // from it.
        place.setParentFrame(overlay);
        place.setBounds(place.getPlacementBounds());

        GuiHelper.applyHelpTopic(getRootPane(), getEditorTitle());
    }

    @Override
    protected void onClose() {
        super.onClose();

        DialogPlacement placement = getPlacement();
        Window placementWindow = placement.getWindow();

        // The parent frame is cleared on close so the next opening does not place against a stale
        // overlay.
        placement.setParentFrame(null);

        // The window is read before the parent frame is cleared and brought to front afterwards.
        if (placementWindow != null) placementWindow.toFront();
    }
}
