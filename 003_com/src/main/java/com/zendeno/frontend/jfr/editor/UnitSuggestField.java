/*
 * A text field that edits one JFR template setting, writing each change straight through
 * SettingApplier and suggesting unit completions. Every document edit runs commitText, which
 * converts the text to its persisted form through the constraint, or passes it unchanged when
 * there is none. Losing focus with text the constraint rejects restores the unit source's default
 * value. The constructor derives the selectable units from the quantity the constraint parses,
 * then attaches a UnitHintsPopup whose completions are rebuilt on each edit from the typed digits
 * and unit fragment.
 */
package com.zendeno.frontend.jfr.editor;

import com.welneria.framework.data.EditContext;
import com.welneria.framework.gui.DocumentChangeAdapter;
import com.welneria.framework.gui.text.EnhancedTextField;
import com.jidesoft.hints.ListDataIntelliHints;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.jfr.settings.model.JfrTemplate;
import com.zendeno.frontend.jfr.settings.model.UnitSource;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.openjdk.jmc.common.unit.IConstraint;
import org.openjdk.jmc.common.unit.IQuantity;
import org.openjdk.jmc.common.unit.IUnit;
import org.openjdk.jmc.common.unit.QuantityConversionException;

/**
 * A text field that displays suggestions for valid units according to the template setting.
 */
public class UnitSuggestField<T> extends EnhancedTextField {

	public static final String NUMERIC_HINT = FrontendMessages.getText(
		"jfr.numeric.field",
		"Enter a number with a time unit. " +
		"Valid units are suggested as you type. " +
		"The auto-completion popup can also be triggered with the &#8595; key."
	);

	public static final String THROTTLE_HINT = FrontendMessages.getText(
		"jfr.throttle.field",
		"Enter a number with an emission rate unit or a time unit. " +
		"Valid units are suggested as you type. " +
		"The auto-completion popup can also be triggered with the &#8595; key.\n" +
		"<p>\n" +
		"The throttle property can be configured in two ways:\n" +
		"</p>\n" +
		"<ul>\n" +
		"<li><b>As a fixed CPU time period:</b><br/>\n" +
		"    A sample event is produced for each platform thread " +
		"after it has consumed the specified amount of actual CPU time " +
		"(e.g., throttle=10ms).\n" +
		"</li>\n" +
		"<li><b>As an overall emission rate:</b><br/>\n" +
		"    The JVM produces a target number of events per second, " +
		"spread evenly across all platform threads (e.g., throttle=500/s).\n" +
		"</li>\n" +
		"</ul>"
	);

	private final UnitSource unitSource;

	private final JfrTemplate template;

	private final IConstraint<T> constraint;

	/**
	 * May be null; when present, an exact match is applied without parsing, and the list is
	 * offered as completions while the text doesn't start with a digit.
	 */
	private final List<String> validValues;

	private final EditContext context;

	public UnitSuggestField(
		UnitSource unitSource,
		JfrTemplate template,
		IConstraint<T> constraint,
		List<String> valuesOrNull,
		EditContext context) {

		this.unitSource = unitSource;
		this.template = template;
		this.constraint = constraint;
		this.validValues = valuesOrNull;
		this.context = context;

		// Commits on every edit, so the template follows the text as the user types rather than
		// only on focus loss.
		getDocument()
			.addDocumentListener(new DocumentChangeAdapter() {
				@Override
				protected void changed() {
					commitText();
				}
			});

		addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// commitText fails only on a conversion error, so only rejected text is replaced
				// by the default.
				if (!commitText())
					resetText();
			}
		});

		List<IUnit> units = loadUnits();
		// loadUnits returns null when the constraint doesn't yield a quantity, and then no hints
		// popup is installed at all.
		if (units != null) {
			List<IUnit> hintUnits;
			// Throttle also accepts a time span, so its default unit is offered first
			if (constraint == JfrUnitType.THROTTLE) {
				hintUnits = new ArrayList<>();
				hintUnits.add(JfrUnitType.TIMESPAN.getDefaultUnit());
				hintUnits.addAll(units);
			} else {
				hintUnits = units;
			}
			new UnitHintsPopup(hintUnits);
		}

		// Runs after the document listener is installed, so setting the initial text also fires
		// commitText and applies the default value to the template.
		resetText();
	}

	/**
	 * Returns false only when the constraint rejects the text, in which case nothing is applied
	 * and the template keeps its previous value; without a constraint the trimmed text is applied
	 * as it is, even when empty.
	 */
	private boolean commitText() {
		String text = getText().trim();
		if (constraint != null) {
			try {
				String value = toPersistable(text);
				SettingApplier
					.apply(value, unitSource, template, context);
			} catch (QuantityConversionException e) {
			    return false;
			}
		} else {
			SettingApplier
				.apply(text, unitSource, template, context);
		}
		return true;
	}

	/**
	 * Text equal to one of the valid values is returned unchanged; anything else is parsed
	 * interactively and re-emitted in persisted form, so what the user typed and what is stored
	 * may be spelled differently.
	 */
	private String toPersistable(String text) throws QuantityConversionException {
		if (validValues == null || !validValues.contains(text)) {
			T literal = constraint.parseInteractive(text);
			text = ((IConstraint<T>)constraint).persistableString(literal);
		}
		return text;
	}

	private void resetText() {
		setText(unitSource.defaultValue());
	}

	/**
	 * Offers the common units of the content type of the parsed default's unit.
	 */
	private List<IUnit> loadUnits() {
		Object value = parseDefaultValue();
		if (value instanceof IQuantity) {
			return ((IQuantity)value).getUnit().getContentType().getCommonUnits().stream()
				.map(u -> (IUnit)u)
				.collect(Collectors.toList());
		}
		return null;
    }

	/**
	 * Tries "0" first; if the constraint rejects it, retries with the prototype carried by the
	 * exception, and gives null when that fails as well.
	 */
	private Object parseDefaultValue() {
        try {
			return constraint.parsePersisted("0");
		} catch (QuantityConversionException e) {
            try {
                return constraint.parsePersisted(e.getPersistablePrototype());
            } catch (QuantityConversionException e1) {
                return null;
            }
		}
	}

	private class UnitHintsPopup extends ListDataIntelliHints<String> {

		private final List<IUnit> units;

		public UnitHintsPopup(List<IUnit> units) {
			// Starts with no completions; the document listener below fills them on each edit.
			super(UnitSuggestField.this, List.of());
			this.units = units;
			UnitSuggestField.this.getDocument().addDocumentListener(new DocumentChangeAdapter() {
				@Override
				protected void changed() {
					refreshCompletions();
				}
			});
			UnitSuggestField.this.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						// Enter accepts a hint only when exactly one completion is shown; with
						// several, the key is left to the popup's default handling.
						if (isHintsPopupVisible() && getCompletionList().size() == 1) {
							acceptHint(getCompletionList().getFirst());
							hideHintsPopup();
						}
					}
				}
			});
		}

		private void refreshCompletions() {
			setCompletionList(computeCompletions());
		}

		/**
		 * Example: for "10m" the number is "10" and the fragment "m", so every unit whose
		 * localized symbol starts with "m" yields "10 " plus that symbol; "/s" is joined without a
		 * space, giving "10/s" for "10/".
		 */
		private List<String> computeCompletions() {
			String text = getTextComponent().getText().trim();
			if (!text.isEmpty() && Character.isDigit(text.charAt(0))) {
				String number = extractDigits(text);
				String unitFrag = extractUnitSymbol(text);
				return units.stream()
					.map(IUnit::getLocalizedSymbol)
					.filter(symbol -> symbol.startsWith(unitFrag))
					.map(symbol -> {
						if ("/s".equals(symbol))
							return number + symbol;
						else
							return number + " " + symbol;
					})
					.collect(Collectors.toList());
			}
			return validValues != null ? validValues : Collections.emptyList();
		}

		/**
		 * Keeps every digit in the text in order and drops all other characters.
		 */
		private String extractDigits(String text) {
			StringBuilder digits = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (Character.isDigit(c) && !Character.isSpaceChar(c))
					digits.append(c);
			}
			return digits.toString();
		}

		/**
		 * Keeps every letter and '/' in their original order, since each character is inserted at
		 * the front while scanning backwards; "500/s" gives "/s".
		 */
		private String extractUnitSymbol(String text) {
			StringBuilder unit = new StringBuilder();
			for (int i = text.length() - 1; i >= 0; i--) {
				char c = text.charAt(i);
				if ((c == '/' || Character.isAlphabetic(c)) && !Character.isSpaceChar(c))
					unit.insert(0, c);
			}
			return unit.toString();
		}

		/**
		 * Always true, because computeCompletions already filtered by unit fragment and the popup
		 * must show the list as it is.
		 */
		protected boolean isMatch(Object elementAt, String input) {
			return true;  // All completions are already filtered above
		}

		@Override
		protected boolean compare(Object element, Object startsWith) {
			return isMatch(element, (String)startsWith);
		}

	}

}
