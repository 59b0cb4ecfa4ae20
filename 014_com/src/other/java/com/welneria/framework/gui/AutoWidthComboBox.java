/*
 * Combo box whose drop-down list is widened just before each opening to fit the widest item, as
 * drawn by the current renderer. Every constructor installs the same popup listener, which calls
 * widenPopup. widenPopup reads the BasicComboBoxUI popup, its scroller and its list box through
 * reflection. With a UI not derived from BasicComboBoxUI the field reads throw, and the popup
 * keeps its normal size.
 */
package com.welneria.framework.gui;

import com.welneria.framework.util.ReflectionUtils;

import java.awt.Dimension;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicComboPopup;

public class AutoWidthComboBox<E> extends JComboBox<E> {

    public AutoWidthComboBox() {
        installPopupListener();
    }
    
    public AutoWidthComboBox(ComboBoxModel<E> model) {
        super(model);
        installPopupListener();
    }
    
    public AutoWidthComboBox(E[] items) {
        super(items);
        installPopupListener();
    }
    
    public AutoWidthComboBox(Vector<E> items) {
        super(items);
        installPopupListener();
    }
    
    private void installPopupListener() {
        addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                widenPopup();
            }
            
            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {}
            
            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {}
        });
    }
    
    /**
     * Starts from the scroller's preferred size and raises only its width to the largest preferred
     * renderer width over all items, each drawn unselected and unfocused. The width never falls
     * below the scroller's own preference: a scroller 120 wide with items 80 and 200 wide gives
     * 200. Setting the minimum, preferred and maximum sizes to the same value holds the popup at
     * that size.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private void widenPopup() {
        ComboBoxUI comboBoxUI = getUI();
        try {
            Field popupField = BasicComboBoxUI.class.getDeclaredField("popup");
            ReflectionUtils.makeAccessible(popupField);
            Field scrollPaneField = BasicComboPopup.class.getDeclaredField("scroller");
            ReflectionUtils.makeAccessible(scrollPaneField);
            Field listField = BasicComboBoxUI.class.getDeclaredField("listBox");
            ReflectionUtils.makeAccessible(listField);
            
            JList list = (JList)listField.get(comboBoxUI);
            JScrollPane scrollPane = (JScrollPane)scrollPaneField.get((BasicComboPopup)popupField.get(comboBoxUI));
            Dimension dimension = scrollPane.getPreferredSize();
            
            ListCellRenderer renderer = getRenderer();
            int count = getItemCount();
            for (int index = 0; index < count; index++) {
                // A renderer component that is not a JComponent makes this cast throw. The catch
                // then leaves the popup unchanged, because sizes are set only after the loop.
                JComponent comp = (JComponent)renderer.getListCellRendererComponent(list, getItemAt(index), index, false, false);
                int newWidth = comp.getPreferredSize().width;
                dimension.width = Math.max(dimension.width, newWidth);
            }
            scrollPane.setMaximumSize(dimension);
            scrollPane.setPreferredSize(dimension);
            scrollPane.setMinimumSize(dimension);
        } catch(Exception e) {
            // Leave the popup unchanged if the UI fields can't be read
        }
    }
}
