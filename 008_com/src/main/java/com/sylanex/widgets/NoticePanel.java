/*
 * Builds a pale yellow notice box that shows HTML text beside a close button, and clicking the
 * button hides the whole panel. Subclasses can pad the box by overriding getContentInsets.
 */
package com.sylanex.widgets;

import com.welneria.framework.gui.HtmlPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class NoticePanel extends JPanel implements ActionListener
{
  private static final Color noticeBackground = new Color(0xFF, 0xFF, 0x99);
  private static final Color noticeBorderColor = new Color(0xFF, 0xCC, 0x66);
  private static final Insets noContentInsets = new Insets(0, 0, 0, 0);

  public NoticePanel(String notice)
  {
    // There are two columns: the text column grows to take spare width, and the button column is
    // sized to its icon, with an unrelated gap between them.
    JPanel content = new JPanel(new MigLayout("", "[grow]unrel[]", "[]"));

    content.setBackground(noticeBackground);
    content.add(new HtmlPane(notice), "growx");

    // Wrap the panel contents in a line border; the close button hides the panel.
    content.setBorder(BorderFactory.createLineBorder(noticeBorderColor, 2));

    JButton closeButton = new JButton(UIManager.getIcon("InternalFrame.closeIcon"));
    // The empty border leaves only the close icon showing, with no button frame around it.
    closeButton.setBorder(BorderFactory.createEmptyBorder());
    closeButton.addActionListener(this);
    closeButton.setToolTipText("Hide this notice");
    content.add(closeButton, "aligny top");

    setLayout(new BorderLayout());
    // getContentInsets is called from the constructor, so an override runs before the subclass's
    // own fields are set and should return fixed values.
    Insets insets = getContentInsets();
    setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
    add(content, BorderLayout.CENTER);
  }
  
  public void actionPerformed(ActionEvent e)
  {
    // This hides the panel but leaves it in its parent, so setVisible(true) shows it again.
    setVisible(false);
  }

  /** Default implementation returns zero margin; override to add margins. */
  protected Insets getContentInsets()
  {
    return noContentInsets;
  }
}
