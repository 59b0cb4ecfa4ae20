/*
 * Panel that styles its child components so they show through on its background: components become
 * non-opaque and take the root panel's foreground, and titled borders and JIDE combo boxes are
 * recolored. Styled items are kept in sets so that applyStyles can apply the colors again later. A
 * panel created with a parent sends styleComponent calls to that parent and takes its on/off
 * switch from the root.
 */
package com.welneria.framework.gui.p.table;

import com.welneria.framework.gui.ComponentWrapper;
import com.welneria.framework.gui.EnumRadioGroup;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.combobox.AbstractComboBox;

import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

public class TransparentPanel extends JPanel{

	private Set<JComponent> styledComponents = new HashSet<JComponent>();
	private Set<TitledBorder> styledBorders = new HashSet<TitledBorder>();
	private Set<AbstractComboBox> styledComboBoxes = new HashSet<AbstractComboBox>();
	private TransparentPanel parent;

	public TransparentPanel(){
		this(null);
	}

	public TransparentPanel(TransparentPanel parent){
		super();
		this.parent = parent;
	}

	public void applyStyles(){
		for(JComponent c: styledComponents){
			if(c != null){
				styleComponent(c);
			}
		}
		for(TitledBorder tb: styledBorders){
			styleBorder(tb);
		}
		for(AbstractComboBox cb: styledComboBoxes){
			styleJideComboBox(cb);
		}
	}

	public <C extends JComponent> C styleComponent(C cbox){
		if(parent != null){
			return parent.styleComponent(cbox);
		}

		// Only a panel without a parent gets here; when styling is off, the component is returned
		// unchanged and is not tracked.
		if(isStyling()){
			cbox.setOpaque(false);
			cbox.setForeground(getStyleRoot().getForeground());
			styledComponents.add(cbox);
		}
		return cbox;
	}

	public JButton styleButton(JButton button){
		if(isStyling()){
			button.setOpaque(false);
		}
		return button;
	}

	protected <T extends Enum<T>> EnumRadioGroup<T> styleRadioGroup(EnumRadioGroup<T> buttonGroup){
		for(Object button : buttonGroup.getButtons()){
			styleComponent((JRadioButton)button);
		}
		return buttonGroup;
	}

	public JTextField styleTextField( JTextField nameField ){
		// Unlike styleComponent, text fields and JComboBoxes are made non-opaque even when styling
		// is off, and they are not tracked.
		nameField.setOpaque(false);
		return nameField;
	}

	public <C extends JComboBox> C styleComboBox( C comboBox ){
		comboBox.setOpaque(false);
		return comboBox;
	}

	public <E extends ComponentWrapper> E styleWrapper( E wrapper ){
		styleComponent(wrapper.getComponent());
		return wrapper;
	}

	public TitledBorder styleBorder(TitledBorder tb){
		if(isStyling()){
			tb.setTitleColor(getStyleRoot().getForeground());
			styledBorders.add(tb);
		}
		return tb;
	}

	public AbstractComboBox styleJideComboBox(AbstractComboBox cb){
		if(isStyling()){
			cb.setForeground(new LazyUiManagerColor("TextField.foreground", true));
			styledComboBoxes.add(cb);
		}
		return cb;
	}

	protected boolean isStyling(){
		return isStylingEnabled();
	}

	private boolean isStylingEnabled() {
		// Walks up to the root, so only the root's isStylingAllowed decides, and an override in a
		// child panel has no effect.
		return parent != null ? parent.isStylingEnabled() : isStylingAllowed();
	}

	protected boolean isStylingAllowed(){
		return true;
	}

	protected JComponent getStyleRoot(){
		// Goes only one level up: a parent's own parent is not followed here.
		return parent != null ? parent : this;
	}
}
