/*
 * Edits the interceptor class name of an InvokeInterceptorCommand: a text field plus an ellipsis
 * button that opens a class chooser. updateRenderer loads the name into the field, and commit
 * writes the trimmed field text back. Browsing only fills the field, so a chosen class reaches the
 * command only on commit. The chooser page is created on the first browse and then reused.
 */
package com.zendeno.frontend.settings.editor.panel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import com.app.ui.ButtonUtils;
import com.app.util.chooser.SelectedClass;
import com.zendeno.frontend.settings.action.InvokeInterceptorCommand;

import net.miginfocom.swing.MigLayout;

public class InterceptorClassPanel extends BaseActionPanel implements ActionListener {
  private JTextField classNameField;
  private JButton browseButton;
  private InterceptorPage interceptorPage;

  public InterceptorClassPanel(ActionsMenu actionsMenu) {
    super(actionsMenu);
  }

  public void actionPerformed(ActionEvent e) {
    // Only clicks from the browse button trigger browsing; other event sources are ignored.
    if (e.getSource() == browseButton)
      browseInterceptor();
  }

  @Override
  public void setVersion(String propName) {
    super.setVersion(propName);

    if (propName.equals("className"))
      classNameField.requestFocus();
  }

  public void commit() {
    // Surrounding spaces are removed, so " a.B " is stored as "a.B".
    getInvoker().setInterceptorClassName(classNameField.getText().trim());
    super.commit();
  }

  protected void updateRenderer() {
    super.updateRenderer();

    InvokeInterceptorCommand d = getInvoker();
    classNameField.setText(d.getInterceptorClassName());
  }

  private InvokeInterceptorCommand getInvoker() {
    return (InvokeInterceptorCommand)getValue();
  }

  protected void createRenderer() {
    super.createRenderer();

    classNameField = new JTextField();
    styleTextField(classNameField);

    // The button is created here and gets its listener in installFocusHandler, which therefore
    // needs browseButton already set.
    browseButton = ButtonUtils.createEllipsisButton();
    styleComponent(browseButton);
  }

  protected void installFocusHandler() {
    super.installFocusHandler();

    browseButton.addActionListener(this);
  }

  protected JComponent getCenterComponent() {
    // The layout has three columns (label, growing field, button) with a zero gap between the
    // field and the button.
    JPanel p = new JPanel(new MigLayout("insets 0, wrap", "[][fill, grow]0[]", "[]"));
    styleComponent(p);
    p.add(styleComponent(new JLabel("Interceptor class:")));
    p.add(classNameField);
    p.add(browseButton);

    return p;
  }

  private void browseInterceptor() {
    // The chooser page is built once per panel and kept for later browses.
    if (interceptorPage == null)
      interceptorPage = new InterceptorPage(getHost());

    SelectedClass sc = interceptorPage.buildClassTree();
    // A null result leaves the field untouched; otherwise the chosen class name replaces the text.
    if (sc != null)
      classNameField.setText(sc.getClassName());
  }
}
