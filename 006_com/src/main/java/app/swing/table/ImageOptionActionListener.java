/*
 * Forwards every button action to ImageOptionEditor.handleAction with the editor and item captured
 * at construction, which shows the option popup or opens the file chooser.
 */
package app.swing.table;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ImageOptionActionListener implements ActionListener
{
	private final OptionItem2 item;
	private final ImageOptionEditor component;

	ImageOptionActionListener(ImageOptionEditor component,
		OptionItem2 item)
	{
		this.component = component;
		this.item = item;
	}
	
	public void actionPerformed(ActionEvent event)
	{
		ImageOptionEditor.handleAction(component, item);
	}
}
