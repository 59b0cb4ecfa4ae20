/*
 * Resolves the event's action command as a file name relative to AttachPaths' javadoc directory,
 * turns it into a file URL and passes it to Util.showUrl.
 */
package com.zendeno.frontend.actions;

import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;

import java.awt.event.ActionEvent;
import java.io.File;
import java.net.MalformedURLException;

import javax.swing.AbstractAction;

public class OpenLocalFileAction extends AbstractAction
{
	@Override
	public void actionPerformed(ActionEvent e)
	{
		try
		{
			Util.showUrl(new File(AttachPaths.getJavadocDir(), e.getActionCommand()).toURI().toURL());
		}
		catch (MalformedURLException ex)
		{
			// A malformed URL is only printed as a stack trace; no dialog is shown.
			ex.printStackTrace();
		}
	}
}
