/*
 * Edits one session configuration taken from the owning dialog's selection: its name, id, session
 * type, JVM, and class, source and native library paths. One radio group flips a card layout among
 * four type-specific settings panels, and a second flips a card layout among three path selectors.
 * onCreated copies the configuration into all widgets and sub-panels. isInputValid validates the
 * name and the selected type's panel, then writes the common fields and lets every sub-panel save.
 * The JVM combo model is created here and handed to the sub-panels through getJvmModel.
 */
package com.zendeno.frontend.session.application;

import com.zendeno.frontend.FrontendUtil;
import com.app.core.PlatformInfo;
import com.app.ui.BaseDialog;
import com.app.ui.EnumRadioGroup;
import com.zendeno.frontend.common.AppServices;
import com.zendeno.frontend.common.ClassPathSelector;
import com.zendeno.frontend.common.LibraryPathSelector;
import com.zendeno.frontend.common.SourcePathSelector;
import com.zendeno.frontend.common.config.JvmConfig;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.classpath.SettingsEditorBase;
import com.zendeno.frontend.sessiontypes.SessionType;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

public class GeneralSettingsPanel extends SettingsEditorBase implements ActionListener
{
   private static final String SETTINGS_KEY = "zendeno.sessions.application.settings";
   /**
    * The owning dialog supplies the edited session through getSelection and provides the window
    * for messages and path selectors.
    */
   private ApplicationSettingsPanel dialog;
   private LocalSettingsPanel mainClassPanel;
   private RemoteSettingsPanel sourcePathPanel;
   private AppletSettingsPanel appletPanel;
   private WebStartSettingsPanel webStartPanel;
   private JPanel cardPanel;
   private JTextField nameField;
   private JLabel idLabel;

   // session type
   private EnumRadioGroup<SessionType> typeSelector;
   private JRadioButton classPathRadio;
   private JRadioButton sourcePathRadio;
   private JRadioButton libraryPathRadio;
   private ButtonGroup pathRadioGroup;
   private JPanel pathCardPanel;
   private CardLayout pathCardLayout;
   private ClassPathSelector classPathSelector;
   private SourcePathSelector sourcePathSelector;
   private LibraryPathSelector libraryPathSelector;
   private JLabel noteLabel;

   private CardLayout typeCardLayout;
   /**
    * Holds the session's profiling JVM; isInputValid stores the id of the selected item.
    */
   private DefaultComboBoxModel jvmModel;

   public GeneralSettingsPanel(ApplicationSettingsPanel dialog) {
      super(dialog);
      this.dialog = dialog;
      createComponents();
      layoutComponents();
      addListeners();
   }

   public ApplicationSettingsPanel getOwner2() {
      return dialog;
   }

   /**
    * Message dialogs and the cached-URL chooser use the dialog's view as their parent.
    */
   public BaseDialog getComponent() {
      return dialog.getView();
   }

   /**
    * Both radio groups report here. After any event updatePathControls runs, so a type change can
    * hide the native-path radio.
    */
   public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (typeSelector.containsButton(source))
      {
         SessionType key = typeSelector.getKeyFor(source);
         showTypeCard(key);
      }
      else if (source == classPathRadio)
      {
         pathCardLayout.show(pathCardPanel, classPathSelector.getName());
      }
      else if (source == sourcePathRadio)
      {
         pathCardLayout.show(pathCardPanel, sourcePathSelector.getName());
      }
      else if (source == libraryPathRadio)
      {
         pathCardLayout.show(pathCardPanel, libraryPathSelector.getName());
      }
      updatePathControls();
   }

   private void showTypeCard(SessionType key) {
      typeCardLayout.show(cardPanel, key.name());
   }

   /**
    * Nothing is written to the session unless validation passes. The sub-panel saves are chained
    * with &&, so the first panel that returns false stops the rest. Each panel is told whether it
    * is the card currently on screen.
    */
   public boolean isInputValid() {
      if(!validateInputs())
      {
         return false;
      }
      SessionConfig2 session = dialog.getSelection();
      session.setName(nameField.getText());
      session.setSessionType(typeSelector.getSelectedKey());
      session.setClassPathEntries(classPathSelector.getEntries());
      session.setSourcePathEntries(sourcePathSelector.getEntries());
      session.setLibraryPathEntries(libraryPathSelector.getEntries());
      // An empty id is stored when no JVM is selected.
      JvmConfig jvm = (JvmConfig) jvmModel.getSelectedItem();
      session.setJvmId(jvm == null ? "" : jvm.getId());
      return mainClassPanel.saveSettings(session, mainClassPanel.isShowing()) &&
         sourcePathPanel.saveSettings(session, sourcePathPanel.isShowing()) &&
         appletPanel.saveSettings(session, appletPanel.isShowing()) &&
         webStartPanel.saveSettings(session, webStartPanel.isShowing());
   }

   public ClassPathSelector getClassPathSelector() {
      return classPathSelector;
   }

   /**
    * True only while the local type is selected.
    */
   public boolean isMainClassType() {
      return typeSelector.isKeySelected(SessionType.LOCAL);
   }

   public void commitPanels() {
      mainClassPanel.commit();
      sourcePathPanel.commit();
      appletPanel.commit();
      webStartPanel.commit();
   }

   /**
    * Each panel refreshes first, and the shared JVM model is repopulated afterwards.
    */
   public void refreshPanels() {
      mainClassPanel.refresh();
      sourcePathPanel.refresh();
      appletPanel.refresh();
      webStartPanel.refresh();
      JvmComboBox.populateModel(jvmModel);
   }

   /**
    * Clears any earlier error and shows the message over the dialog. It then focuses the component
    * that failed so the user can correct it.
    */
   public void showError(String msg, JComponent component) {
      clearError();
      FrontendUtil.showMessage(getComponent(), msg, 2);
      component.requestFocus();
   }

   /**
    * The JVM model is populated before the saved id is selected, so the matching entry is present.
    */
   protected void onCreated() {
      SessionConfig2 session = dialog.getSelection();
      nameField.setText(session.getName());
      idLabel.setText(session.getId());
      classPathSelector.setEntries(session.getClassPathEntries());
      sourcePathSelector.setEntries(session.getSourcePathEntries());
      libraryPathSelector.setEntries(session.getLibraryPathEntries());
      SessionType sessionType = session.getSessionType();
      typeSelector.selectKey(sessionType);
      showTypeCard(sessionType);
      JvmComboBox.populateModel(jvmModel);
      jvmModel.setSelectedItem(AppServices.getInstance().getRegistry().findJvm(session.getJvmId()));
      // Sub-panels load after the JVM model is filled, so their JVM combos see the current list.
      mainClassPanel.loadSettings(session);
      sourcePathPanel.loadSettings(session);
      appletPanel.loadSettings(session);
      webStartPanel.loadSettings(session);
      // Selecting a radio button programmatically fires no action event. A synthetic event from
      // the class path radio therefore shows the class path card and updates the path controls.
      classPathRadio.setSelected(true);
      actionPerformed(new ActionEvent(classPathRadio, 0, null));
      updatePathControls();
   }

   private void createComponents() {
      nameField = new JTextField(" ");
      idLabel = new JLabel(" ");
      // Button order follows this array. All four types get a button, and the Web Start one is
      // removed later on Aqua.
      typeSelector = new EnumRadioGroup<SessionType>(new SessionType[]{SessionType.LOCAL, SessionType.REMOTE, SessionType.APPLET, SessionType.WEBSTART});
      classPathRadio = new JRadioButton("Class path", true);
      sourcePathRadio = new JRadioButton("Source path");
      libraryPathRadio = new JRadioButton("Native library path");
      pathRadioGroup = new ButtonGroup();
      pathRadioGroup.add(classPathRadio);
      pathRadioGroup.add(sourcePathRadio);
      pathRadioGroup.add(libraryPathRadio);
      classPathSelector = new ClassPathSelector(dialog.getView());
      classPathSelector.setName("classPathSelector");
      sourcePathSelector = new SourcePathSelector(dialog.getView());
      sourcePathSelector.setName("sourcePathSelector");
      libraryPathSelector = new LibraryPathSelector(dialog.getView());
      libraryPathSelector.setName("libraryPathSelector");
      // This model must exist before the sub-panels below are built, because a panel with a JVM
      // selector reads it through getJvmModel in its constructor.
      jvmModel = new DefaultComboBoxModel();
      mainClassPanel = new LocalSettingsPanel(this);
      sourcePathPanel = new RemoteSettingsPanel(this);
      webStartPanel = new WebStartSettingsPanel(this);
      appletPanel = new AppletSettingsPanel(this);
      noteLabel = new JLabel("");
   }

   private void layoutComponents() {
      FrontendUtil.enableHelp(this, SETTINGS_KEY);
      // The layout has one growing column and four rows, and only the last row, the path panel,
      // takes extra height. The first row splits into four cells: the label, the growing name
      // field, the Id label and the id value.
      setLayout(new MigLayout("insets 0", "[grow]", "[][][][grow]"));
      add(new JLabel("Session name :"), "gapleft 10, split 4");
      add(nameField, "growx");
      add(new JLabel("Id:"));
      add(idLabel, "wrap");
      add(createTypePanel(), "growx, wrap");
      add(cardPanel = createCardPanel(), "growx, wrap");
      add(createPathPanel(), "grow, wrap");
   }

   private void addListeners() {
      typeSelector.addActionListener(this);
      classPathRadio.addActionListener(this);
      sourcePathRadio.addActionListener(this);
      libraryPathRadio.addActionListener(this);
   }

   private JPanel createTypePanel() {
      // Horizontal glue on both sides centers the type buttons.
      JPanel panel = getDialog().createBoxPanel("Session Type", BoxLayout.X_AXIS);
      panel.add(Box.createHorizontalGlue());
      typeSelector.addButtonsTo(panel);
      if (PlatformInfo.isAquaLookAndFeel())
      {
         // On Aqua the Web Start button is removed from the panel but its key stays in the group,
         // so a saved Web Start session can still be selected and shown.
         panel.remove(typeSelector.getButton(SessionType.WEBSTART));
      }
      panel.add(Box.createHorizontalGlue());
      return panel;
   }

   private JPanel createCardPanel() {
      // Card names are the SessionType constant names that showTypeCard uses.
      JPanel result = new JPanel(typeCardLayout = new CardLayout());
      result.add(mainClassPanel, SessionType.LOCAL.name());
      result.add(sourcePathPanel, SessionType.REMOTE.name());
      result.add(appletPanel, SessionType.APPLET.name());
      result.add(webStartPanel, SessionType.WEBSTART.name());
      return result;
   }

   /**
    * The grid places the note label at column 1, row 0, and the radio box at column 0, spanning
    * rows 0 and 1. The selected path card sits at column 1, row 1, and takes all spare space.
    */
   private JPanel createPathPanel() {
      JPanel result = new JPanel(new GridBagLayout());
      result.setBorder(BorderFactory.createTitledBorder("Java File Path"));
      GridBagConstraints gc = new GridBagConstraints();
      gc.anchor = GridBagConstraints.WEST;
      gc.gridy = 0;

      gc.gridx = 1;
      gc.insets = new Insets(0, 3, 0, 3);
      result.add(noteLabel, gc);

      gc.gridx = 0;
      gc.gridheight = 2;
      // GridBagLayout copies the constraints, insets included, when a component is added, so
      // changing gc.insets here leaves the note label's spacing unchanged.
      gc.insets.bottom = 3;
      Box radioBox = Box.createVerticalBox();
      radioBox.add(classPathRadio);
      radioBox.add(sourcePathRadio);
      radioBox.add(libraryPathRadio);
      result.add(radioBox, gc);
      gc.gridy = 1;
      gc.gridheight = 1;
      gc.gridx = 1;
      gc.weighty = 1;
      gc.weightx = 1;
      gc.fill = GridBagConstraints.BOTH;
      result.add(createPathCardPanel(), gc);

      return result;
   }

   private JPanel createPathCardPanel() {
      pathCardLayout = new CardLayout();
      pathCardPanel = new JPanel(pathCardLayout);
      // Selectors are keyed by the names set in createComponents, the same names actionPerformed
      // passes to the layout.
      pathCardPanel.add(classPathSelector, classPathSelector.getName());
      pathCardPanel.add(sourcePathSelector, sourcePathSelector.getName());
      pathCardPanel.add(libraryPathSelector, libraryPathSelector.getName());
      pathCardLayout.show(pathCardPanel, classPathSelector.getName());
      return pathCardPanel;
   }

   /**
    * A blank or whitespace-only name fails first. After that only the selected type's panel is
    * validated, so input on hidden cards is not checked here.
    */
   private boolean validateInputs() {
      if(nameField.getText().trim().length() == 0)
      {
         showError("Please enter a name for the session", nameField);
         return false;
      }

      switch (typeSelector.getSelectedKey())
      {
         case LOCAL:
            return mainClassPanel.validateInput();
         case REMOTE:
            return sourcePathPanel.validateInput();
         case APPLET:
            return appletPanel.validateInput();
         case WEBSTART:
            return webStartPanel.validateInput();
         default:
            return true;
      }
   }

   private void updatePathControls() {
      // The note appears only for applet, remote and Web Start sessions while the class path radio
      // is selected.
      if((typeSelector.isKeySelected(SessionType.APPLET) || typeSelector.isKeySelected(SessionType.REMOTE) || typeSelector.isKeySelected(SessionType.WEBSTART)) && classPathRadio.isSelected())
      {
         noteLabel.setText("Note: the classpath is used for the bytecode viewer only.");
      }
      else
      {
         noteLabel.setText("");
      }
      // The native library radio is visible only for local sessions. Leaving that type while it is
      // selected moves the selection to the class path radio before the native radio is hidden.
      if(typeSelector.isKeySelected(SessionType.LOCAL))
      {
         libraryPathRadio.setVisible(true);
      }
      else
      {
         if(libraryPathRadio.isSelected())
         {
            classPathRadio.setSelected(true);
         }
         libraryPathRadio.setVisible(false);
      }
   }

   public DefaultComboBoxModel getJvmModel() {
      return jvmModel;
   }

   public List<String> getClassPathEntries() {
      return classPathSelector.getEntries();
   }

   public void setClassPathEntries(List<String> classpath) {
      classPathSelector.setEntries(classpath);
   }
}
