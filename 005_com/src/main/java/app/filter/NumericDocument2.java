package app.filter;

import javax.swing.text.PlainDocument;

/**
 *  special document implementation for numeric fields
 *  Only supports '0'-'9' and, depending on the flag, the '+' and '-'
 *  characters.
 */
class NumericDocument2 extends PlainDocument {
    /**
     * Off by default. isAllowedChar reads it when a '+' or '-' is typed.
     */
    private boolean allowSign = false;

    public NumericDocument2() {}

    public boolean isAllowSign() {
        return allowSign;
    }

    public void setAllowSign(boolean allowSign) {
        this.allowSign = allowSign;
    }


    boolean isAllowedChar(char input)
    {
        return Character.isDigit(input) || ((input == '+' || input == '-') && !allowSign);
    }

}
