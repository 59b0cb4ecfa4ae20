package app.filter;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

/**
Keeps only the digits of inserted text; at offset 0 the first character
is also kept if it is an allowed character.
*/
class TextDocument extends NumericDocument2 {
	private final StringBuffer digits = new StringBuffer ();

	public TextDocument() {}

	public void insertString(
		int offs, 
		String str, 
		AttributeSet a
	) throws BadLocationException {
		// Null input inserts nothing.
		if (str == null)	
			return;

		char[] input = str.toCharArray();

		// The buffer is reused on every call, so it is cleared first.
		this.digits.setLength(0);

		int startAt = 0;
		if (input.length > 0) {
			// at the start of the document the first character may be an allowed non-digit
			if (offs == 0 && isAllowedChar(input[0])) {
				this.digits.append(input[0]);
				startAt++;
			}

			// keep digits only, throw away commas, letters, etc
			for (int i=startAt; i<input.length; i++) {
				if (Character.isDigit(input[i]))
					this.digits.append (input[i]);
			}
		}

		// For example, "-1,234" inserted at offset 0 becomes "-1234" if '-' is allowed; at offset
		// 3 it becomes "1234".
		super.insertString(offs, this.digits.toString(), a);
	}
}
