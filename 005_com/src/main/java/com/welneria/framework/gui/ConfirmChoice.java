package com.welneria.framework.gui;

/**
 * Choices that can be offered to the user.
 */
public enum ConfirmChoice
{
	/** The requested operation should proceed. */
	PROCEED(Messages2.getString("proceed.action")),

	/** The requested operation should be cancelled. */
	CANCEL(Messages2.getString("cancel.action"));

	private final String label;

	/**
	 * Labels are looked up once when the enum class is initialized.
	 */
	private ConfirmChoice(String label)
	{
		this.label = label;
	}

	/**
	 * Tests if this result indicates the operation should proceed.
	 *
	 * @return {@code true} if the operation should proceed; {@code false} if not
	 */
	public boolean isProceed()
	{
		return this == PROCEED;
	}

	@Override
	public String toString()
	{
		return label;
	}
}
