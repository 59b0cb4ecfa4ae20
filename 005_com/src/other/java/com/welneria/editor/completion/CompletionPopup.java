/*
 * Shows completion candidates in a non-movable popup list owned by an editor and inserts the
 * chosen one into its document. showItems refills the list, or shows one disabled marker row when
 * nothing matched, and dispatchKey feeds editor keystrokes to the list's bindings. Accepting hides
 * the popup, replaces the item's start–end range, may add an import at the document top and, after
 * new, extends or implements, writes stubs for the type's abstract methods.
 */
package com.welneria.editor.completion;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.TypedList;
import com.welneria.codegen.TypeRef;
import com.welneria.script.editor.Editor;
import com.welneria.script.editor.EditorSettings;
import com.welneria.b.b.settings.JavadocConfig;
import com.jidesoft.editor.SyntaxDocument;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.utils.PortingUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.BadLocationException;

/**
 * Pops up a list of autocomplete suggestions.
 */
public class CompletionPopup extends JidePopup {
	private static final Rectangle EMPTY_BOUNDS = new Rectangle();
	/**
	 * Only row of the model when there are no completions; acceptSelected inserts nothing for it
	 * since it is not a CompletionItem.
	 */
	public static final Object NO_RESULTS_MARKER = new Object();
	private TypedList<Object> list;
	private ScrollPane scrollPane;
	private Editor<? extends EditorSettings,? extends JavadocConfig> editor;

	/**
	 * Creates the popup for the given editor.
	 */
	public CompletionPopup(final Editor<? extends EditorSettings,? extends JavadocConfig> editor) {
		super();
		this.editor=editor;
		setMovable(false);
		setResizable(false);
		list=new TypedList<>();
		scrollPane=new ScrollPane(list);
		scrollPane.configure();
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		getContentPane().add(scrollPane,BorderLayout.CENTER);

		setOwner(editor);

		list.setCellRenderer(new CompletionCellRenderer(editor));
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				if (evt.getClickCount()==2) acceptSelected();
			}
		});
	}

	@Override
	public void updateUI() {
		super.updateUI();
		setPopupBorder(UIManager.getBorder("PopupMenu.border"));
	}

	/**
	 * Shows the given list of autocompletion items.<p>
	 *
	 * If this popup is already visible, it is simply repacked.<p>
	 *
	 * @param items the items to show
	 */
	public void showItems(final List<CompletionItem> items) {
		list.setSelectionModel(new DefaultListSelectionModel());
		list.scrollRectToVisible(EMPTY_BOUNDS);

		DefaultListModel model=new DefaultListModel();
		// Empty result: the marker row is shown and the list disabled, which also makes
		// dispatchKey drop every key.
		if (items.isEmpty()) {
			model.addElement(NO_RESULTS_MARKER);
			list.setEnabled(false);
		} else {
			for (CompletionItem item : items) model.addElement(item);
			list.setEnabled(true);
		}
		list.setModel(model);
		// Row count is capped by the settings, e.g. a cap of 10 with 3 items shows 3 rows; the
		// marker case shows 1.
		list.setVisibleRowCount(Math.min(editor.getSettings().getMaxVisibleRows(),model.size()));
		if (isPopupVisible()) packPopup();
	}

	/**
	 * Dispatches the key stroke to the popup list view.
	 *
	 * @param stroke the things the user pressed
	 */
	public void dispatchKey(KeyStroke stroke) {
		if (!list.isEnabled()) return;
		// Resolves the stroke through the list's input and action maps and runs the bound action
		// with the list as source; unbound strokes do nothing.
		Object key=list.getInputMap().get(stroke);
		if (key!=null) {
			Action action=list.getActionMap().get(key);
			if (action!=null) action.actionPerformed(new ActionEvent(list,0,null));
		}
	}

	@Override
	public void packPopup() {
		setPreferredSize(null);
		super.packPopup();
	}

	@Override
	protected void internalShowPopup(int x,int y,Component parent) {
		setOwner(editor);
		Dimension screenSize=PortingUtils.getScreenSize(parent);
		// Amount the right edge would pass the screen width, shifted left; e.g. x=1800, width 300,
		// screen 1920 gives overflow 180 and x=1620.
		int overflow=x+getPreferredSize().width-screenSize.width;
		if (overflow>0) x-=overflow;
		super.internalShowPopup(x,y,parent);
	}

	/**
	 * Hides the popup without accepting a completion.
	 */
	public void cancel() { hidePopup(true); }

	/**
	 * Accepts the selected completion and inserts it into the text area.
	 */
	public void acceptSelected() {
		// Hides with false, where cancel passes true; a null selection or the marker inserts
		// nothing.
		hidePopup(false);
		Object sel=list.getSelectedValue();
		if (sel instanceof CompletionItem) {
			try {
				insertItem((CompletionItem)sel);
			} catch (BadLocationException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Keyword checks run before any edit, because the import inserted at offset 0 shifts every
	 * later offset, including item.getStart().
	 */
	private void insertItem(CompletionItem item) throws BadLocationException {
		String insertion=String.valueOf(item.getReplacement());
		if (insertion.isEmpty()) return;
		SyntaxDocument doc=editor.getDocument();
		boolean precededByNew=isPrecededBy(doc,item.getStart(),"new");
		boolean precededByExtends=isPrecededBy(doc,item.getStart(),"extends","implements");
		// Import mode needs auto-import on, item kind 9 and a dotted replacement; e.g.
		// java.util.List types List in place and puts import java.util.List; at offset 0.
		boolean addImport=editor.getSettings().isAutoImport() &&
			item.getKind()==9 &&
			insertion.contains(".");
		String insert=insertion;
		if (addImport) insert=insertion.substring(insertion.lastIndexOf('.')+1);
		int length=item.getEnd()-item.getStart();
		doc.replace(item.getStart(),length,insert,null);
		if (addImport) {
			int pos=editor.getCaretPosition();
			String imp="import "+insertion+";\n";
			doc.insertString(0,imp,null);
			editor.setCaretPosition(pos+imp.length());
		}
		if (item.getKind()==9 && (precededByNew || precededByExtends)) {
			insertMethodStub(item,precededByNew);
		} else if (item.getKind()==6 && insertion.endsWith("()") && !String.valueOf(item.getSignature()).contains("()")) {
			// Kind-6 item inserted as name() while its signature has no (): the caret moves back
			// between the parentheses.
			editor.moveToPreviousChar(false);
		}
	}

	private void insertMethodStub(CompletionItem item,boolean precededByNew) throws BadLocationException {
		SyntaxDocument doc=editor.getDocument();
		String sig=new String(item.getSignature());
		// Signature is read as Lname; minus the wrapper, e.g. Ljava.lang.Runnable; gives
		// java.lang.Runnable; only the class's own declared methods are checked, and a class that
		// can't be loaded gets no stubs.
		if (sig.startsWith("L") && sig.endsWith(";")) sig=sig.substring(1,sig.length()-1);
		try {
			Class<?> clazz=Class.forName(sig);
			List<Method> abstractMethods=new ArrayList<>();
			for (Method meth : clazz.getDeclaredMethods()) {
				if (Modifier.isAbstract(meth.getModifiers())) abstractMethods.add(meth);
			}
			if (!abstractMethods.isEmpty()) {
				doc.insertString(editor.getCaretPosition(),buildMethodStubs(abstractMethods,precededByNew),null);
			}
		} catch (ClassNotFoundException ignore) {}
	}

	private String buildMethodStubs(List<Method> methods,boolean precededByNew) {
		int indent=editor.getIndentSize();
		StringBuilder str=new StringBuilder();
		if (precededByNew) str.append("()");
		str.append(" {");
		for (Method meth : methods) {
			appendIndent(indent,1,str);
			if (Modifier.isProtected(meth.getModifiers())) {
				str.append("protected");
			} else {
				str.append("public");
			}
			str.append(' ');
			Class<?> returnType=meth.getReturnType();
			appendTypeName(str,returnType);
			str.append(meth.getName());
			str.append('(');
			appendParameters(str,meth);
			str.append(") {");
			appendIndent(indent,2,str);
			str.append("// TODO");
			if (returnType!=void.class) {
				appendIndent(indent,2,str);
				str.append("return ");
				if (returnType.isPrimitive()) {
					str.append(defaultValueFor(returnType));
				} else {
					str.append("null");
				}
				str.append(';');
			}
			appendIndent(indent,1,str);
			str.append("}");
			appendIndent(indent,0,str);
		}
		str.append("}");
		return str.toString();
	}

	/**
	 * Each name comes from TypeRef.toVariableName; a repeat gets the counter appended to the
	 * growing name, so names x, x, x become x, x1, x12.
	 */
	private void appendParameters(StringBuilder str,Method meth) {
		boolean first=true;
		Set<String> seen=new HashSet<>();
		for (Class<?> clazz : meth.getParameterTypes()) {
			if (!first) str.append(", "); else first=false;
			appendTypeName(str,clazz);
			String varName=new TypeRef(clazz).toVariableName();
			int n=0;
			while (seen.contains(varName)) varName+=++n;
			str.append(varName);
			seen.add(varName);
		}
	}

	private String defaultValueFor(Class<?> type) {
		if (type==boolean.class) return "false";
		return "0";
	}

	/**
	 * Simple name for java.lang types and for packages or classes in the project's completion
	 * exclusions, else the qualified name, then a space. Package-less object arrays recurse on the
	 * element and swap its space for [], e.g. "String[] ".
	 */
	private void appendTypeName(StringBuilder str,Class<?> type) {
		Package pack=type.getPackage();
		if (pack==null) {
			if (type.isArray() && !type.getComponentType().isPrimitive()) {
				appendTypeName(str,type.getComponentType());
				str.setLength(str.length()-1);
				str.append("[]");
			} else {
				str.append(type.getSimpleName());
			}
		} else {
			String pkg=pack.getName();
			if (pkg.equals("java.lang")
				|| editor.getProject().getExclusions().getPackagesFor("code.Completion").contains(pkg)
				|| editor.getProject().getExclusions().getClassNames().contains(type.getName())) {
				str.append(type.getSimpleName());
			} else {
				str.append(type.getName());
			}
		}
		str.append(" ");
	}

	private void appendIndent(int indent,int offset,StringBuilder str) {
		str.append('\n');
		str.append(" ".repeat(indent+4*offset));
	}

	/**
	 * Reads back from startPos: skips whitespace, then collects identifier characters up to any
	 * other character and compares that word; e.g. "new  Foo" with startPos at F yields new, while
	 * offset 0 or a preceding symbol yields an empty word.
	 */
	private boolean isPrecededBy(SyntaxDocument doc,int startPos,String... keywords) {
		int pos=startPos;
		StringBuilder str=new StringBuilder();
		try {
			boolean mayIgnoreNewline=false;
			while (pos>0) {
				pos--;
				char c=doc.charAt(pos);
				if (!mayIgnoreNewline && Character.isWhitespace(c)) continue;
				mayIgnoreNewline=true;
				if (!Character.isJavaIdentifierPart(c)) break;
				str.append(c);
			}
			str.reverse();
			String string=str.toString();
			for (String word : keywords) {
				if (string.equals(word)) return true;
			}
			return false;
		} catch (BadLocationException e) {
			e.printStackTrace();
			return false;
		}
	}
}
