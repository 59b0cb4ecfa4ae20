/*
 * Single-selection list dialog that shows the concrete host names parsed from the OpenSSH config
 * files, with a subtitle listing each file path that was looked at.
 */
package com.welneria.ssh.config2;

import com.welneria.framework.gui.ComponentUtil;
import com.welneria.framework.gui.ListSelectionDialog;

import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.ListSelectionModel;

public class SshConfigDialog extends ListSelectionDialog<String> {

    private static final int DIALOG_WIDTH = 500;
    private static final int DIALOG_HEIGHT = 500;

    /**
     * Paths listed in the subtitle, in the order given.
     */
    private final List<Path> configPaths;

    public SshConfigDialog(Window owner, List<Path> paths) {
        super(owner, null, SshMessages.getString("select.ssh.configuration.title"), SshMessages.getString("ssh.configurations.found.label"), -DIALOG_WIDTH, DIALOG_HEIGHT);
        // Must be set before setupDialog(), because getSubtitle reads it.
        this.configPaths = paths;
        setupDialog();
    }

    @Override
    protected boolean shouldInitialize() {
        // The constructor calls setupDialog() itself, once configPaths is set.
        return false;
    }

    @Override
    protected int getSelectionMode() {
        // Only one selection is allowed, so the caller reads a single value with getSelectedValue.
        return ListSelectionModel.SINGLE_SELECTION;
    }

    @Override
    protected String getSubtitle() {
        // Builds the subtitle from the localized intro HTML, a line break, and then an HTML list
        // of the paths, where each missing file gets the not-found label in parentheses after its
        // path.
        return SshMessages.getHtml("ssh.config.dialog.info", "ZendeNo parses both the OpenSSH <b>user config file</b> and the OpenSSH <b>system config file</b>, if available.\n" +
                "<p>The locations of the parsed files are:</p>\n") + "<br/>" +
                ComponentUtil.toHtmlList(configPaths.stream().map(path -> path.toString() + (Files.exists(path) ? "" : " (" + SshMessages.getString("not.found.label") + ")")).toList());
    }
}
