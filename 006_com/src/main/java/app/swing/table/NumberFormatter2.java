/*
 * A document that filters each insertion down to characters that can form a number with an
 * optional exponent: digits, the locale's decimal separator, an 'e', and a sign directly after the
 * 'e'. insertString first counts the separators and exponents already present, then walks the
 * inserted characters and keeps only acceptable ones. Invalid characters are dropped instead of
 * the whole insertion being rejected, so pasting "12a3" inserts "123".
 */
package app.swing.table;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
 * A plain text document with filtering for numeric input.
 */
class NumberFormatter2 extends BaseDocument {

    private char decimalSeparator;
    /**
     * Reused by every insertString call and cleared at the start of each one.
     */
    private final StringBuffer buffer;

    public NumberFormatter2(Locale locale) {
        buffer = new StringBuffer();
        this.decimalSeparator = decimalSeparatorFor(locale);
    }

    public char getDecimalSeparator2() {
        return decimalSeparator;
    }

    public void setDecimalSeparator(char separator) {
        decimalSeparator = separator;
    }

    public void insertString(int offset, String string, AttributeSet attributes) throws BadLocationException {
        int mode = CellSpec.modeCounter;
        if (string == null) {
            // A null string inserts nothing and leaves the document unchanged.
            return;
        } else {
            char chars[] = string.toCharArray();
            buffer.setLength(0);
            int start = 0;
            if (chars.length > 0) {
                // A leading character at the document start is kept whenever isAcceptedFirst
                // accepts it, and it is not counted as a separator or an exponent.
                if (offset == 0 && isAcceptedFirst(chars[0])) {
                    buffer.append(chars[0]);
                    start++;
                }
                String existingText = super.getText(0, super.getLength());
                int commaCount = 0;
                int eCount = 0;
                int ePos = -1;
                int signPos = -1;
                // Lowercased so that an existing 'E' also counts as an exponent.
                char existingChars[] = existingText.toLowerCase().toCharArray();
                // with a non-zero mode the remaining input is inserted unfiltered
                for (int i = 0; i < existingChars.length && mode == 0; i++) {
                    if (decimalSeparator == existingChars[i]) {
                        commaCount++;
                    }
                    if ('e' == existingChars[i]) {
                        eCount++;
                        ePos = i;
                        if (i + 1 < existingChars.length && ('+' == existingChars[i + 1] || '-' == existingChars[i + 1])) {
                            // A sign that already follows the exponent blocks any new sign.
                            signPos = i + 1;
                        }
                    }
                }
                for (int i = start; i < chars.length && mode == 0; i++) {
                    boolean isSeparator;
                    if (decimalSeparator == chars[i]) {
                        isSeparator = true;
                    } else {
                        isSeparator = false;
                    }
                    if (isSeparator) {
                        commaCount++;
                    }
                    boolean isExponent;
                    if ('e' == Character.toLowerCase(chars[i])) {
                        isExponent = true;
                    } else {
                        isExponent = false;
                    }
                    if (isExponent) {
                        eCount++;
                        // Stored as a document position so that a sign can be matched to the
                        // character just before it.
                        ePos = offset + i;
                    }
                    // Worked case with '.' as the separator, existing text "1.5" and ".2e-3"
                    // inserted at offset 3. The '.' makes two separators and is dropped, and '2'
                    // is kept. The 'e' is kept with ePos 5. The '-' sits at 3+3 right after ePos 5
                    // and is kept, and '3' is kept, giving "1.52e-3".
                    if (Character.isDigit(chars[i]) || isSeparator && commaCount < 2 || isExponent && eCount < 2 || ('+' == chars[i] || '-' == chars[i]) && ePos == offset + i - 1 && signPos < 0) {
                        buffer.append(chars[i]);
                    }
                }
            }
        }
        super.insertString(offset, buffer.toString(), attributes);
    }

    public static char decimalSeparatorFor(Locale locale) {
        // For example, this gives ',' for Locale.GERMANY and '.' for Locale.US.
        return (new DecimalFormatSymbols(locale)).getDecimalSeparator();
    }
}
