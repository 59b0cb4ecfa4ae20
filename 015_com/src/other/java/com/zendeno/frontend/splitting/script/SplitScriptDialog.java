/*
 * Wraps a ScriptTablePanel that edits the split scripts of a SplitConfiguration in a dialog.
 * loadScripts hands the session and probe context to the panel, OK writes the rows back with
 * saveScripts, and isModified reports the panel's dirty flag. The OK button follows the
 * ProbeTableModel's editing permission each time the dialog is shown.
 */
package com.zendeno.frontend.splitting.script;

import com.welneria.framework.gui.DialogBase;
import com.welneria.framework.gui.HtmlTextPanel;
import com.zendeno.config.split.ProbeContext;
import com.zendeno.config.split.SplitConfiguration;
import com.zendeno.frontend.config.probes.ProbeTableModel;

import java.awt.Window;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class SplitScriptDialog extends DialogBase {

    // -----------------------------------------------------------------------
    // Private class members
    // -----------------------------------------------------------------------

    private static final int loadWidth = 600;

    
    // -----------------------------------------------------------------------
    // Private members
    // -----------------------------------------------------------------------

    private ScriptTablePanel splitPanel;
    private ProbeTableModel model;

    
    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    public SplitScriptDialog(Window owner, ProbeTableModel model) {
        super(owner);
        this.model = model;
        initDialog();
    }
    
    public void loadScripts(SplitConfiguration session, ProbeContext probeContext) {
        // Must be called before the user adds or saves scripts, since the panel's session is set
        // only by load.
        splitPanel.load(session, probeContext);
    }
    
    public boolean isModified() {
        return splitPanel.isDirty();
    }

    
    // -----------------------------------------------------------------------
    // Overrides in baseclass DialogBase
    // -----------------------------------------------------------------------

    @Override
    protected String getHelpTopic() {
        return "zendeno.probes";
    }
    
    @Override
    protected String getDialogTitle() {
        return "Edit Scripts";
    }

    @Override
    protected void setupDialogComponents() {
        super.setupDialogComponents();
        // The panel is created here and placed by createMainComponent, which therefore depends on
        // this method having run first.
        splitPanel = new ScriptTablePanel(this, model);
    }
    
    @Override
    protected JComponent createMainComponent() {
        JPanel p = new JPanel(new MigLayout("wrap", "[grow]", "[]para[grow]"));

        String text = "You can split requests on <b>multiple nested levels</b>. For example, you can split by IP address first and then split by the request path." +
                "<br><br>The grouping expression for each level is defined by the <b>return value of a script</b>. " +
                "When adding new scripts, some example entries help you to get started.";
        p.add(new HtmlTextPanel(text), "growx");

        // h 400 sets the table's height within the growing second row, below the explanatory text.
        p.add(splitPanel, "grow, h 400");

        return p;
    }

    @Override
    protected int getPreferredDialogWidth() {
        return loadWidth;
    }
    
    @Override
    protected int getPreferredDialogHeight() {
        return -1;
    }

    @Override
    protected void okPressed() {
        super.okPressed();
        // Rows are written into the session only after the base class has handled OK.
        splitPanel.saveScripts();
    }

    @Override
    public void setVisible(boolean visible) {
        // Recomputed on every show, so OK, and with it saveScripts, is unavailable while editing
        // is not allowed.
        getOkButton().setEnabled(model.isEditingAllowed());
        super.setVisible(visible);
    }

}
