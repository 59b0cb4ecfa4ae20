// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import com.jidesoft.swing.LabeledTextField;
import java.util.regex.Pattern;
import javax.swing.Icon;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field whose text filters something as it is typed: each change calls
 * {@link #applyFilter(String)}. Matching ignores case unless told otherwise, finds the text
 * anywhere (or only at the start), and may treat * and ? as wildcards.
 */
public class QuickFilterField extends LabeledTextField {
    private boolean caseSensitive;
    private boolean fromStart;
    private boolean wildcardEnabled = true;
    private Icon resetIcon;
    private Icon resetRolloverIcon;

    public QuickFilterField() {
        super();
        getTextField().getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applyFilter(getText());
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applyFilter(getText());
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applyFilter(getText());
            }
        });
    }

    /** Filters with the given text; subclasses filter their model. */
    public void applyFilter(String filterString) {
    }

    /** Whether the value's text matches the filter text. */
    public boolean matches(Object value, String filterString) {
        if (filterString == null || filterString.isEmpty()) {
            return true;
        }
        String text = value == null ? "" : value.toString();
        String f = filterString;
        if (!caseSensitive) {
            text = text.toLowerCase();
            f = f.toLowerCase();
        }
        if (wildcardEnabled && (f.indexOf('*') >= 0 || f.indexOf('?') >= 0)) {
            StringBuilder re = new StringBuilder(fromStart ? "^" : "");
            for (char c : f.toCharArray()) {
                if (c == '*') {
                    re.append(".*");
                } else if (c == '?') {
                    re.append('.');
                } else {
                    re.append(Pattern.quote(String.valueOf(c)));
                }
            }
            return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(text).find();
        }
        return fromStart ? text.startsWith(f) : text.contains(f);
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public void setCaseSensitive(boolean caseSensitive) {
        this.caseSensitive = caseSensitive;
        applyFilter(getText());
    }

    public boolean isFromStart() {
        return fromStart;
    }

    public void setFromStart(boolean fromStart) {
        this.fromStart = fromStart;
        applyFilter(getText());
    }

    public boolean isWildcardEnabled() {
        return wildcardEnabled;
    }

    public void setWildcardEnabled(boolean wildcardEnabled) {
        this.wildcardEnabled = wildcardEnabled;
        applyFilter(getText());
    }

    /** The icon shown in front of the field. */
    public void setFilterIcon(Icon icon) {
        setIcon(icon);
    }

    public Icon getResetIcon() {
        return resetIcon;
    }

    public void setResetIcon(Icon resetIcon) {
        this.resetIcon = resetIcon;
    }

    public void setResetRolloverIcon(Icon resetRolloverIcon) {
        this.resetRolloverIcon = resetRolloverIcon;
    }

    public Icon getResetRolloverIcon() {
        return resetRolloverIcon;
    }
}
