/*
 * Keeps an EditTextPreference's value as an int in SharedPreferences, so getInt reads it without a
 * ClassCastException: the text shown comes from the stored int, and each entry is parsed before it
 * is stored.
 */
package com.garsarex.app;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text setting stored as an int, for values the app reads with getInt (prefWarningDistance).
 */
public class IntEditTextPreference extends EditTextPreference
{
	public IntEditTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	// Called only when a value is stored, so the default is never used.
	@Override
	protected String getPersistedString(String defaultReturnValue)
	{
		return String.valueOf(getPersistedInt(0));
	}

	@Override
	protected boolean persistString(String value)
	{
		// An empty entry is not stored.
		try
		{
			return persistInt(Integer.parseInt(value));
		}
		catch (NumberFormatException ex)
		{
			// Text that is not a whole number, or is out of int range, also returns false and
			// leaves the old int.
			return false;
		}
	}
}
