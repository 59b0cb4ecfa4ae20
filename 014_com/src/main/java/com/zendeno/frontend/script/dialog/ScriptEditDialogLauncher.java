/*
 * Concrete launcher whose factory builds a plain ScriptEditDialog from the owner window and the
 * three providers. The base launcher calls this factory once, on the first showDialogAndCheck, and
 * reuses the result.
 */
package com.zendeno.frontend.script.dialog;

import com.welneria.codeeditor.config.ConfigStore;
import com.welneria.codeeditor.config.ModeHolder;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.awt.Window;

import javax.swing.JComponent;

public class ScriptEditDialogLauncher
        extends ScriptDialogLauncher<ScriptEditDialog>
{
    public ScriptEditDialogLauncher(ConfigStore<JdkInstallation> editor, ModeHolder<JdkOverrideMode> classProvider, ClassPathProvider config, JComponent parent) {
        super(editor, classProvider, config, parent);
    }

    @Override
    protected ScriptEditDialog createDialog(Window owner, ConfigStore<JdkInstallation> editor, ModeHolder<JdkOverrideMode> classProvider, ClassPathProvider config) {
        return new ScriptEditDialog(owner, editor, classProvider, config);
    }
}
