package com.zendeno.frontend.script.dialog;

import com.welneria.editor.java.env.EnvironmentProvider;
import com.welneria.editor.java.env.TypeProvider;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.export.JdkInstallation;
import com.zendeno.launch.JdkOverrideMode;

import java.awt.Window;

import javax.swing.JComponent;

/**
 * Launcher that opens the standard ScriptEditDialog.
 */
public class ScriptEditDialogLauncher
        extends ScriptDialogLauncher<ScriptEditDialog>
{
    public ScriptEditDialogLauncher(EnvironmentProvider<JdkInstallation> editor, TypeProvider<JdkOverrideMode> classProvider, ClassPathProvider config, JComponent parent) {
        super(editor, classProvider, config, parent);
    }

    @Override
    protected ScriptEditDialog createDialog(Window owner, EnvironmentProvider<JdkInstallation> editor, TypeProvider<JdkOverrideMode> classProvider, ClassPathProvider config) {
        return new ScriptEditDialog(owner, editor, classProvider, config);
    }
}
