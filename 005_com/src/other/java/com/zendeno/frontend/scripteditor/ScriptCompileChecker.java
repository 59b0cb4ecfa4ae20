/*
 * Runs a session's script compile task behind a wait dialog and folds the outcome into a
 * CompileResult. A null task means nothing is compiled. A CodegenException opens a reusable error
 * dialog whose outcome sets the proceed flag, and any other throwable is shown as an error. The
 * proceed flag is set only from that error dialog; every other path leaves it false.
 */
package com.zendeno.frontend.scripteditor;

import com.welneria.codegen.CodegenException;
import com.welneria.framework.gui.ErrorDialog;
import com.welneria.framework.gui.GuiMessages;
import com.welneria.framework.gui.WaitDialogs;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.panels.MessageBundle;
import com.zendeno.settings.SessionConfig2;

import java.awt.Window;
import java.util.concurrent.Callable;

public class ScriptCompileChecker
{
	private Window owner;
	private ErrorDialog errorDialog;

	public ScriptCompileChecker(Window owner)
	{
        this.owner = owner;
    }

	public CompileResult compileScripts(SessionConfig2 sessionSettings)
	{
		boolean proceed = false;
		boolean compilerInvoked = false;
		
		try
		{
			Callable<?> compileTask = sessionSettings.createCompileTask(ProfilerPaths.getProbeDir());
			if (compileTask != null)
			{
				// The flag is set before the task runs, so it stays true even when compilation
				// then throws.
				compilerInvoked = true;
				WaitDialogs.runWaiting(compileTask, MessageBundle.getMessage("compiling.scripts.label"), owner);
			}
		} catch (CodegenException e)
		{
			// The exception message becomes the dialog note, and the dialog's isCancelled result
			// becomes proceed.
			proceed = onCompileException(e);
		} catch (Throwable t)
		{
			ErrorDialog.showError(t);
		}
		
		return new CompileResult(proceed, compilerInvoked);
	}
	
	private boolean onCompileException(CodegenException e)
	{
		// The dialog and its fixed texts are built once and reused; only the note changes per
		// error.
		if (errorDialog == null)
		{
			errorDialog = new ErrorDialog(owner);
			errorDialog.setLabelText(MessageBundle.getMessage("proceed.anyway.action"));
			errorDialog.setButtonText(GuiMessages.getString("cancel.action"));
			errorDialog.setMessage(MessageBundle.getMessage("script.compilation.multiple.errors.messages.label"));
			errorDialog.setStackTrace(MessageBundle.getMessage("script.compilation.origins.label"));
			errorDialog.setTitle(MessageBundle.getMessage("script.compilation.error.title"));
		}
		errorDialog.setNote(e.getMessage());
		errorDialog.setVisible(true);
		return errorDialog.isCancelled();
	}
	
	/**
	 * An immutable pair: proceed comes from the error dialog, and compiled records whether a
	 * compile task existed and was started.
	 */
	public static class CompileResult
	{
		private final boolean proceed;
		private final boolean compiled;
		public CompileResult(boolean proceed, boolean compiled)
		{
			this.proceed = proceed;
			this.compiled = compiled;
		}
		
		public boolean isProceed()
		{
			return proceed;
		}
		public boolean isCompiled()
		{
			return compiled;
		}
	}
}
