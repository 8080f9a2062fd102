/*
 * Lower-cases text passing through the parent preference: strings read from and written to
 * storage, and text set on the editor.
 */
package de.caldetor.android.misc;

import android.content.Context;
import android.util.AttributeSet;

public class TrimmedLowerCaseEditTextPreference extends TrimmedEditTextPreference {
    public TrimmedLowerCaseEditTextPreference(Context context) {
        super(context);
    }
    
    public TrimmedLowerCaseEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public TrimmedLowerCaseEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Null passes through unchanged, so a missing value stays null instead of throwing.
     */
    public final String lowerCase(String s) {
        return s != null ? s.toLowerCase() : null;
    }

    @Override
    public String getPersistedString(String defaultReturnValue) {
        // Reads are lower-cased too, so a mixed-case value already in storage still comes back
        // lower-case.
        return lowerCase(super.getPersistedString(defaultReturnValue));
    }
    
    @Override
    public boolean persistString(String value) {
        return super.persistString(lowerCase(value));
    }

    @Override
    public void setText(String text) {
        super.setText(lowerCase(text));
    }

}
