package com.welneria.framework.gui.laf;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.combobox.ExComboBox;
import com.jidesoft.plaf.basic.ExComboBoxEditor;
import com.jidesoft.plaf.basic.ExComboBoxPopup;
import com.jidesoft.plaf.basic.ExComboBoxRenderer;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.popup.JidePopupFactory;
import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.ResizableWindow;
import com.jidesoft.utils.ReflectionUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Window;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.ComboPopup;

public class ExComboBoxUtils {

    /**
     * Mutates and returns the given Dimension; inside a JTable its height becomes 15.
     */
    public static Dimension adjustHeight(Dimension ret, JComponent c) {
        if (isInTable(c)) {
            ret.height = 15;
        }
        return ret;
    }

    public static Insets adjustInsets(Insets insets, JComponent c) {
        if (isInTable(c)) {
            // Returns the shared SwingUtils.ZERO_INSETS instance.
            return SwingUtils.ZERO_INSETS; // no insets when in table
        }
        return insets;
    }

    private static boolean isInTable(JComponent c) {
        // Any JTable ancestor counts, not only the direct parent.
        return SwingUtilities.getAncestorOfClass(JTable.class, c) != null;
    }

    /**
     * Removes the focus listeners installed by BasicComboBoxUI from the given component.
     */
    public static void removeBasicComboBoxFocusListeners(Component component) {
        for (FocusListener focusListener : component.getFocusListeners()) {
            // Matches by class name, so every listener whose class name contains
            // "BasicComboBoxUI", including its nested classes, is removed.
            if (focusListener.getClass().getName().contains("BasicComboBoxUI")) {
                component.removeFocusListener(focusListener);
            }
        }
    }

    private static ComboBoxEditor createEditorFromUI(ComboBoxEditor comboBoxEditor, ExComboBox c) {
        Object editorUI = UIManager.getDefaults().get(c.getUIComboBoxEditorClassID());
        if (editorUI instanceof String) {
            // The registered class needs a (ComboBoxEditor, ExComboBox) constructor; otherwise
            // null is returned.
            Object obj = ReflectionUtils.createInstance((String)editorUI, new Class[] {ComboBoxEditor.class, ExComboBox.class}, new Object[] {comboBoxEditor, c});
            if (obj instanceof ComboBoxEditor) {
                return (ComboBoxEditor)obj;
            }
        }
        return null;
    }

    static ComboBoxEditor wrapEditor(ComboBoxEditor comboBoxEditor, ExComboBox c) {
        // The ExComboBoxEditor fallback is only built when no registered editor was created.
        return Objects.requireNonNullElseGet(createEditorFromUI(comboBoxEditor, c), () -> new ExComboBoxEditor(comboBoxEditor, c));
    }

    // @formatter:off
    /**
     * Creates a renderer from the class name registered in UIDefaults under
     * {@link ExComboBox#getUIComboBoxRendererClassID()}. The renderer must have a constructor with
     * ListCellRenderer and ExComboBox parameters.
     *
     * @param listCellRenderer comboBox renderer provided by the LAF
     * @return the created renderer, or null if none is registered or it could not be created
     */
    // @formatter:on
    private static ListCellRenderer createRendererFromUI(ListCellRenderer listCellRenderer, ExComboBox c) {
        Object uiRenderer = UIManager.getDefaults().get(c.getUIComboBoxRendererClassID());
        if (uiRenderer instanceof String) {
            Object obj = ReflectionUtils.createInstance((String)uiRenderer, new Class[]{ListCellRenderer.class, ExComboBox.class}, new Object[]{listCellRenderer, c});
            if (obj instanceof ListCellRenderer) {
                return (ListCellRenderer)obj;
            }
        }
        return null;
    }

    // @formatter:off
    /**
     * Uses the renderer registered in UIDefaults, if any; otherwise a default ExComboBoxRenderer is created.
     *
     * @param listCellRenderer comboBox renderer provided by the LAF
     * @return the ExComboBoxRenderer or any renderer registered in UIDefaults with the
     * key of {@link ExComboBox#getUIComboBoxRendererClassID()}.
     */
    // @formatter:on
    public static ListCellRenderer wrapRenderer(ListCellRenderer listCellRenderer, ExComboBox c) {
        return Objects.requireNonNullElseGet(createRendererFromUI(listCellRenderer, c), () -> new ExComboBoxRenderer(listCellRenderer, c));
    }

    // @formatter:off
    /**
     * Creates a popup from the class name registered in UIDefaults under
     * {@link ExComboBox#getUIComboBoxPopupClassID()}. The popup must have a constructor with a JComboBox parameter.
     *
     * @return the created popup, or null if none is registered or it could not be created
     */
    // @formatter:on
    private static ComboPopup createPopupFromUI(ExComboBox c) {
        Object uiPopup = UIManager.getDefaults().get(c.getUIComboBoxPopupClassID());
        if (uiPopup instanceof String) {
            Object obj = ReflectionUtils.createInstance((String)uiPopup, new Class[] {JComboBox.class}, new Object[] {c});
            if (obj instanceof ComboPopup) {
                return (ComboPopup)obj;
            }
        }
        return null;
    }

    static ComboPopup wrapPopup(ExComboBox c) {
        // The default popup pins its heavyweight window to the point where it was last shown.
        return Objects.requireNonNullElseGet(createPopupFromUI(c), () -> new ExComboBoxPopup(c) {

            protected JidePopup createPopupWindow() {
                JidePopup popup = new JidePopup() {
                    private Point location;

                    @Override
                    protected void internalShowPopup(final int x, final int y, final Component invoker) {
                        // Recorded before super runs, so the window's setBounds below can use it.
                        location = new Point(x, y);
                        super.internalShowPopup(x, y, invoker);
                    }

                    @Override
                    protected ResizableWindow createHeavyweightPopupContainer(final Component owner) {
                        Window window = findWindow(owner);
                        // keep the popup at the location it was shown at
                        ResizableWindow popupContainer = new ResizableWindow(window) {
                            @Override
                            public void setBounds(final int x, final int y, final int width, final int height) {
                                // Ignores the passed x and y but keeps the width and height.
                                // Relies on internalShowPopup having run first.
                                super.setBounds(location.x, location.y, width, height);
                            }
                        };
                        popupContainer.setName("JidePopup");
                        // this is the JidePopup, which becomes the window's content.
                        popupContainer.getContentPane().add(this);

                        // windowOpaque, windowOpacity and windowShape client properties are
                        // applied only when they have the expected type.
                        Object windowOpaqueProperty = getClientProperty("windowOpaque");
                        if (windowOpaqueProperty instanceof Boolean) {
                            JideSwingUtilities.setWindowOpaque(popupContainer, (Boolean) windowOpaqueProperty);
                        }

                        Object windowOpacityProperty = getClientProperty("windowOpacity");
                        if (windowOpacityProperty instanceof Float) {
                            JideSwingUtilities.setWindowOpacity(popupContainer, (Float) windowOpacityProperty);
                        }

                        Object windowShapeProperty = getClientProperty("windowShape");
                        if (windowShapeProperty instanceof Shape) {
                            JideSwingUtilities.setWindowShape(popupContainer, (Shape) windowShapeProperty);
                        }

                        return popupContainer;
                    }

                    private Window findWindow(Component component) {
                        // Owner is the invoker's window, else the active window, else an
                        // IllegalStateException is thrown.
                        Window window = SwingUtilities.getWindowAncestor(component);
                        if (window != null) {
                            return window;
                        }
                        window = BaseFrame.getActiveWindow();
                        if (window != null) {
                            return window;
                        }
                        throw new IllegalStateException("Parent window of " + component + " is null");
                    }
                };

                int type = JidePopupFactory.getPopupType();
                // With -1 the popup keeps its own default type.
                if (type != -1) {
                    popup.setPopupType(type);
                }
                // Attached, not resizable, borderless, and tagged with popupType "comboBox".
                popup.setDetached(false);
                popup.setResizable(false);
                popup.putClientProperty("popupType", "comboBox");
                popup.setPopupBorder(BorderFactory.createEmptyBorder());
                return popup;
            }
        });
    }

    // @formatter:off
    /**
     * When ExComboBox, the down arrow key means showing the popup
     *
     * @param c the ExComboBox
     * @return true if showPopup was called
     */
    // @formatter:on
    public static boolean showPopupIfNeeded(ExComboBox c) {
        // A null combo box returns false, so the caller falls back to the default selection.
        if (c != null && (c.getDownKeyBehavior() == 1 || c.getModel().getSize() < 0)) {
            c.showPopup();
            return true;
        } else {
            return false;
        }
    }

    // @formatter:off
    /**
     * This method is to have behavior compatbile to ExComboBox. It check to see if a ExComboBox is used,
     * it will ensure the button creation conform to the buttonVisible of ExComboBox.
     *
     * @param c     the ExComboBox
     * @param comboBox      the JComboBox
     * @param button the arrow button
     */
    // @formatter:on
    public static JButton createArrowButton(ExComboBox c, JComboBox comboBox, JButton button) {
        if (c != null) {
            // The ExComboBox's own button is used only if it is a JButton; otherwise the LAF
            // button is configured and returned.
            AbstractButton comboButton = c.createButtonComponent();
            if (comboButton instanceof JButton) {
                comboButton.setVisible(c.isButtonVisible());
                return (JButton) comboButton;
            }
        }
        comboBox.putClientProperty("doNotCancelPopup", button.getClientProperty("doNotCancelPopup"));
        button.setVisible(c != null ? c.isButtonVisible() : false);
        return button;
    }

    // //////////////////////////////////////////////////
    // PropertyChangeListener

    // @formatter:off
    /**
     * Updates the visibility of the arrow button when the "buttonVisible" property changes.
     */
    // @formatter:on
    public static void updateButtonVisibility(final PropertyChangeEvent evt, JButton arrowButton, ExComboBox exComboBox) {
        final String propertyName = evt.getPropertyName();
        if ("buttonVisible".equals(propertyName)) {
            // arrowButton comes from createArrowButton; this listener is only registered on an
            // ExComboBox, so exComboBox is set.
            arrowButton.setVisible(exComboBox.isButtonVisible());
        }
    }

    // @formatter:off
    /**
     * Removes the previously added propertyChangeListener, if there is a combo box.
     */
    // @formatter:on

    public static void removeListener(final ExComboBox component, PropertyChangeListener propertyChangeListener) {
        if (component != null) {
            component.removePropertyChangeListener(propertyChangeListener);
        }
    }

    // adds the listener if the component is an ExComboBox and returns it, else returns null
    public static ExComboBox addListener(JComponent c, PropertyChangeListener propertyChangeListener) {
        // Returns null for a plain JComboBox; FlatExComboBoxUI stores the result as exComboBox.
        if (c instanceof ExComboBox) {
            ExComboBox exComboBox = (ExComboBox)c;
            exComboBox.addPropertyChangeListener(propertyChangeListener);
            return exComboBox;
        } else {
            return null;
        }
    }


}
