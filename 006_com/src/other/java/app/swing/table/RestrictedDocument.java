/*
 * Text document that accepts only digits, plus one sign character when it comes first in text
 * inserted at offset 0.
 */
package app.swing.table;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

class RestrictedDocument extends BaseDocument {
    private final StringBuffer buf = new StringBuffer();

    public RestrictedDocument() {
    }

    public void insertString(int start, String str, AttributeSet attr) throws BadLocationException {
        if (str == null) {
            return;
        }

        char[] cs = str.toCharArray();
        int c = 0;

        // The buffer is reused across calls, so it is emptied first.
        buf.setLength(0);

        if (cs.length > 0) {
            if ((start == 0) && isSignChar(cs[0])) {
                buf.append(cs[c++]); // ..At initial position, a sign character is allowed
            }

            // Any other character is dropped, so inserting "4a5 6" keeps "456"; a fully rejected
            // string still reaches the superclass as empty text.
            while (c < cs.length) {
                if (Character.isDigit(cs[c])) {
                    buf.append(cs[c]);
                }

                c++;
            }
        }

        super.insertString(start, buf.toString(), attr);
    }
}
