/*
 * A text preference whose value is trimmed on every path in and out: setText, persistString and
 * getPersistedString all pass through trimValue. The summary shows the stored text. It uses its
 * own dialog layout and lets several bind listeners stack up.
 */
package de.caldetor.android.misc;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.preference.EditTextPreference;

public class TrimmedEditTextPreference extends EditTextPreference {

    public TrimmedEditTextPreference(Context context) {
        this(context, null);
    }

    public TrimmedEditTextPreference(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextPreferenceStyle);
    }

    public TrimmedEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public TrimmedEditTextPreference(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);

        setDialogLayoutResource(de.caldetor.android.R.layout.activity_grnclient_preferences);
    }

    @Override
    public void setText(String text) {
        super.setText(trimValue(text));
        // Reads back the trimmed value, so the summary matches what was stored.
        super.setSummary(getText());
    }

    /** The settings screen sets one listener per filter on a field: each one set is kept, in order. */
    @Override
    public void setOnBindEditTextListener(final OnBindEditTextListener listener) {
        final OnBindEditTextListener previous = bindListener;
        // A null listener clears the whole chain; otherwise the new listener is wrapped to run
        // after all earlier ones.
        bindListener = previous == null || listener == null ? listener : new OnBindEditTextListener() {
            @Override
            public void onBindEditText(EditText editText) {
                previous.onBindEditText(editText);
                listener.onBindEditText(editText);
            }
        };
        super.setOnBindEditTextListener(bindListener);
    }

    private OnBindEditTextListener bindListener;

    @Override
    public boolean persistString(String text) {
        return super.persistString(trimValue(text));
    }

    @Override
    public String getPersistedString(String text) {
        return trimValue(super.getPersistedString(text));
    }


    public final String trimValue(String text) {
        // Trims outer spaces, then deletes every carriage return and every line feed together with
        // one double quote right after it; for example, ' a' + line feed + quote + 'b ' becomes
        // 'ab'.
        return text != null ? text.trim().replaceAll("\\r|\\n\"?", "") : null;
    }

}
