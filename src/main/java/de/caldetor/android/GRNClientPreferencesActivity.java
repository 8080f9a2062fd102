/*
 * Presents the client's settings screen plus two tools reached from its menu: a password request
 * and a push-to-talk key picker. The nested fragment loads the preference XML and attaches itself
 * as change listener to the settings. It then replays each stored value through onPreferenceChange
 * so summaries match what is saved, and fits the text editors with input filters and keyboard
 * types. The activity hosts that fragment and keeps the screen on. Its menu either starts a worker
 * thread that sends the stored profile over a socket and toasts the reply, or opens a dialog that
 * stores a chosen key in shared preferences. The fragment's updatesEnabled flag separates the
 * replay at startup from real user edits.
 */
package de.caldetor.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import de.caldetor.android.misc.FRNMap;
import de.caldetor.android.misc.TrimmedEditTextPreference;
import de.caldetor.tritonus.InputPatterns;
import de.caldetor.tritonus.AppLogger;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Holds the key fields used by the push-to-talk dialog; everything else it keeps lives in the
 * default shared preferences.
 */
public class GRNClientPreferencesActivity extends AppCompatActivity {

    /**
     * The fragment is the change and click listener for its own preferences. The boolean returned
     * by onPreferenceChange decides whether the framework stores a user's edit.
     */
    public static class PreferencesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {
        /**
         * Copies the editor's current filters into an array one slot longer and puts the new
         * filter last, so filters already on the editor keep running first. An editor holding one
         * LengthFilter ends with two. The else branch covers getFilters returning null.
         */
        public final void appendInputFilter(EditText editText, InputFilter inputFilter) {
            InputFilter[] filters = editText.getFilters();
            if (filters != null) {
                InputFilter[] newFilters = new InputFilter[filters.length + 1];
                System.arraycopy(filters, 0, newFilters, 0, filters.length);
                newFilters[filters.length] = inputFilter;
                editText.setFilters(newFilters);
            } else {
                filters = new InputFilter[]{inputFilter};
                editText.setFilters(filters);
            }
        }

        @Override
        public void onCreatePreferences(Bundle bundle, String rootKey) {
            setPreferencesFromResource(R.xml.preferences,rootKey);
            // Remove the separate summary entries for MicGain, NoiseSuppressorCompensation and VOX on Android 8.0 and later
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Below 8.0 these summary entries stay, and onPreferenceChange mirrors the gain
                // and compensation text into them. That is why its lookups of those entries check
                // for null.
                PreferenceCategory prefCategoryMicrophoneSettings = (PreferenceCategory) findPreference("prefCategoryMicrophoneSettings");
                prefCategoryMicrophoneSettings.removePreference(findPreference("prefMicGainSummary"));
                prefCategoryMicrophoneSettings.removePreference(findPreference("prefNoiseSuppressorCompensationSummary"));

                PreferenceCategory categoryAdvancedSettings = (PreferenceCategory) findPreference("prefCategoryAdvancedSettings");
                categoryAdvancedSettings.removePreference(findPreference("prefVOXThresholdSummary"));
                categoryAdvancedSettings.removePreference(findPreference("prefVOXResponseTimeSummary"));
                categoryAdvancedSettings.removePreference(findPreference("prefVOXReleaseTimeSummary"));
            }
            // Every setting of the screen is visited, its categories and the settings in them, so
            // that a setting never saved gets its change listener too.
            for(int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
                // Each top-level item must be a PreferenceCategory or this cast throws
                // ClassCastException. Preferences nested deeper than one category are not visited.
                PreferenceCategory category = (PreferenceCategory) getPreferenceScreen().getPreference(i);
                for(int j = 0; j < category.getPreferenceCount(); ++j)
                    initPreference(category.getPreference(j));
            }

            // If any character in the inserted range source[i, i1) is a space character, the whole
            // insertion is replaced by "", so pasting "a b" inserts nothing. Returning null keeps
            // the input as typed.
            InputFilter inputFilterSpaceNotAllowed = new InputFilter()  {
                public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                    for(int j = i; j < i1; ++j)
                        if(Character.isSpaceChar(charSequence.charAt(j)))
                            return "";
                    return null;
                }
            };
            // Works like the space filter but rejects any non-letter. Pasting "ab1" inserts
            // nothing, while "abc" is kept.
            InputFilter inputFilterOnlyLetterAllowed = new InputFilter()  {
                public CharSequence filter(CharSequence charSequence, int i, int i1, Spanned spanned, int i2, int i3) {
                    for(int j = i; j < i1; ++j)
                        if(!Character.isLetter(charSequence.charAt(j)))
                            return "";
                    return null;
                }
            };

            // Overrides AllCaps so the filter returns the whole source lower-cased, ignoring start
            // and end; typing "A" enters "a".
            InputFilter.AllCaps inputFilterLowerCase = new InputFilter.AllCaps() {
                @Override
                public CharSequence filter(CharSequence source, int start,
                                           int end, Spanned dest, int dstart, int dend) {
                    return String.valueOf(source).toLowerCase();
                }
            };

            // Define the fitlter mechanism: write into the StringBuffer if everything is fine otherwise print a toast...
            final InputFilter inputFilterEncoding = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start,
                                           int end, Spanned dest, int dstart, int dend) {
                    // A result is built only when a bad character turns up, so clean input returns
                    // null and is kept untouched. The charset name is read from prefCharacterSet
                    // on every call, so changing the character set affects the next keystroke.
                    // Charset.forName throws for a name the platform does not support.
                    boolean notValid = false;
                    StringBuffer buffer = new StringBuffer(end - start);
                    Charset charSet = Charset.forName(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("prefCharacterSet", "cp1252"));
                    CharsetEncoder encoder = charSet.newEncoder()
                            .onMalformedInput(CodingErrorAction.REPLACE)
                            .onUnmappableCharacter(CodingErrorAction.REPLACE);
                    encoder.replaceWith("?".getBytes()); // set replacement String for unmappable character
                    for (int i = start; i < end; i++) {
                        // Control characters below 32, such as tab or newline, become '?'. The
                        // code is logged and the device vibrates.
                        if (source.charAt(i) < 32) {
                            char charValue = source.charAt(i);
                            Log.d("PreferencesActivity", ">>>>>>>>>>>>>>> illegal char value " +  ((int)charValue) + " 0x"+Integer.toHexString(charValue));
                            buffer.append('?');
                            notValid = true;
                            vibrate();
                        }
                        else if(encoder.canEncode(source.charAt(i))) buffer.append(source.charAt(i));
                        else {
                            // show the hint on the UI thread
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast asks the user to check the character set. Every
                                    // unencodable character in the range queues one toast and one
                                    // vibration.
                                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.toast_info_check_cp), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            });
                            // With cp1252 selected, pasting "ab" followed by a CJK character gives
                            // "ab?".
                            buffer.append('?');
                            notValid = true;
                            vibrate();
                        }
                    }
                    // A non-null return replaces the inserted range with the buffer, which holds
                    // every accepted character plus '?' for each rejected one.
                    if(notValid) return buffer.toString().subSequence(0, buffer.length());
                    else return null;
                }
            };

            ((EditTextPreference) findPreference("prefServerHost")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterSpaceNotAllowed);
                }
            });
            ((EditTextPreference) findPreference("prefDefaultChannel")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The default channel editor is capped at 50 characters.
                    appendInputFilter(editText, new InputFilter.LengthFilter(50));
                }
            });
            ((EditTextPreference) findPreference("prefEmail")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterLowerCase);
                }
            });
            ((EditTextPreference) findPreference("prefEmail")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterSpaceNotAllowed);
                }
            });
            ((EditTextPreference) findPreference("prefName")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterEncoding);
                }
            });
            ((EditTextPreference) findPreference("prefName")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The name editor is capped at 19 characters.
                    appendInputFilter(editText, new InputFilter.LengthFilter(19));
                }
            });
            ((EditTextPreference) findPreference("prefCallsign")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterEncoding);
                }
            });
            ((EditTextPreference) findPreference("prefCallsign")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The callsign editor is capped at 19 characters.
                    appendInputFilter(editText, new InputFilter.LengthFilter(19));
                }
            });
            ((EditTextPreference) findPreference("prefPassword")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterOnlyLetterAllowed);
                }
            });
            ((EditTextPreference) findPreference("prefPassword")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,new InputFilter.AllCaps());
                }
            });
            ((EditTextPreference) findPreference("prefPassword")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The password editor is capped at 8 characters.
                    appendInputFilter(editText, new InputFilter.LengthFilter(8));
                }
            });
            ((EditTextPreference) findPreference("prefCity")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterEncoding);
                }
            });
            ((EditTextPreference) findPreference("prefCity")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The city editor is capped at 23 characters.
                    appendInputFilter(editText, new InputFilter.LengthFilter(23));
                }
            });
            ((EditTextPreference) findPreference("prefLocation")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterEncoding);
                }
            });
            ((EditTextPreference) findPreference("prefLocation")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The location editor is capped at 23 characters.
                    appendInputFilter(editText, new InputFilter.LengthFilter(23));
                }
            });
            ((EditTextPreference) findPreference("prefDescription")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterEncoding);
                }
            });
            ((EditTextPreference) findPreference("prefDescription")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The description editor is capped at 35 characters.
                    appendInputFilter(editText, new InputFilter.LengthFilter(35));
                }
            });
            ((EditTextPreference) findPreference("prefBandChannel")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    appendInputFilter(editText,inputFilterEncoding);
                }
            });
            ((EditTextPreference) findPreference("prefBandChannel")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The band channel editor is capped at 30 characters.
                    appendInputFilter(editText, new InputFilter.LengthFilter(30));
                }
            });
            ((EditTextPreference) findPreference("prefServerHost")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // The URI keyboard variant without suggestions avoids autocorrect changing
                    // host names.
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                }
            });

            ((EditTextPreference) findPreference("prefEmail")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
                @Override
                public void onBindEditText(EditText editText) {
                    // Gives the email editor the email keyboard layout without suggestions.
                    editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
                }
            });

            // keep the screen on while the preferences are shown
            WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
            // OR-ing the flag in keeps every other window flag already set.
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            getActivity().getWindow().setAttributes(layoutParams);
        }

        /**
         * Text and list preferences get this fragment as change listener, and their stored string
         * is replayed through onPreferenceChange with updatesEnabled false. During that replay,
         * handlers such as prefClientType and prefLogger refresh summaries without rewriting
         * dependent values or switching loggers. Switches only get the listener. The two integer
         * sliders replay their stored int.
         */
        public final void initPreference(Preference preference) {
            String key;

            if ( (preference instanceof EditTextPreference) || (preference instanceof TrimmedEditTextPreference) || (preference instanceof ListPreference) ) {
                preference.setOnPreferenceChangeListener(this);
                key = preference.getKey();
                // An unset key yields the "" default, which skips the replay and leaves the
                // summary from the XML.
                String value = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(key, "");
                if (!value.isEmpty()) {
                    // Cleared only for the replay; onPreferenceChange reads it to tell startup
                    // from a user edit.
                    updatesEnabled = false;
                    onPreferenceChange(preference, value);
                }

                // Keep a reference to the logger name for logger change
                if (key.equals("prefLogger")) {
                    // The click listener records the current logger name before the user picks a
                    // new one, so the change handler can switch the old logger off.
                    preference.setOnPreferenceClickListener(this);
                }
                // Reset for every text or list preference, even when no replay happened, so later
                // user edits run with updates enabled.
                updatesEnabled = true;
            }
            else if (preference instanceof SwitchPreference) {
                // Switches get no replay: replaying prefSwitchLogger would reset and toggle the
                // logger each time the screen opens.
                preference.setOnPreferenceChangeListener(this);
            }
            // integer preferences need their summary set from the stored int value
            else if(preference != null) {
                key = preference.getKey();
                // Only these two integer keys are replayed. An unset prefMicGain2 replays 0, which
                // shows as 0 - 14 = "-14dB".
                if (key != null && (key.equals("prefMicGain2") || key.equals("prefNoiseSuppressorCompensation"))) {
                    preference.setOnPreferenceChangeListener(this);
                    onPreferenceChange(preference,PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getInt(key,0));
                }
            }
        }
        /**
         * Set by onPreferenceClick from the stored prefLogger value and used by the prefLogger
         * change handler to switch the previous logger off. It stays null until the logger
         * preference has been clicked.
         */
        public String loggerName;
        /**
         * False only while initPreference replays a stored value. It guards the logger switch and
         * the rewriting of the band channel text.
         */
        public boolean updatesEnabled = true;

        /**
         * Null or empty input is invalid. Otherwise matches() requires the whole sequence to fit
         * InputPatterns.SERVER_ADDRESS, not just a part of it.
         */
        public final boolean isValidServerAddress(CharSequence charSequence) {
            if(TextUtils.isEmpty(charSequence))
                return false;

            return InputPatterns.SERVER_ADDRESS.matcher(charSequence).matches();
        }

        /**
         * The test is inverted: a city is valid when INVALID_CITY does not match the whole trimmed
         * text. prefLocation uses the same check.
         */
        public final boolean isValidCity(CharSequence charSequence) {
            if(TextUtils.isEmpty(charSequence))
                return false;
            return !InputPatterns.INVALID_CITY.matcher(charSequence).matches();
        }

        /**
         * Null or empty input is invalid; otherwise the whole text must match
         * InputPatterns.EMAIL_ADDRESS.
         */
        public final boolean isValidEmail(CharSequence charSequence) {
            if(TextUtils.isEmpty(charSequence))
                return false;
            return InputPatterns.EMAIL_ADDRESS.matcher(charSequence).matches();
        }

        /**
         * Vibrates 500 ms through VibrationEffect on 8.0 and later, else 250 ms through the older
         * call. The return keeps both from running. Nothing happens when no vibrator service
         * exists.
         */
        public final void vibrate() {
            Vibrator v = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            if(v != null) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
                    return;
                }
                v.vibrate(250);
            }
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Only prefLogger is registered with this listener in initPreference. The stored name
            // is read here because the user has not yet chosen a new one. Returning true ends
            // click handling after the list dialog has already been opened.
            String key = preference.getKey();
            if(key.equals("prefLogger")) {
                loggerName = PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString(preference.getKey(), "Error");
            }
            return true;
        }

        /**
         * Dispatches on the key to set summaries and side effects. It is called by the framework
         * for user edits and by initPreference for the startup replay, which ignores the result.
         * The return value is false only for an empty or invalid city or location, so the
         * framework drops that edit. All other values are stored, even after a warning toast.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();

            boolean updateFRNPreference = true;

            AppLogger logger = AppLogger.getInstance();

            if (key.equals("prefEnlargePTTButtonVariants")) {
                ListPreference list = (ListPreference) preference;
                // Maps the stored value to the readable entry at the same index; a value at index
                // 2 shows entries[2].
                int index = list.findIndexOfValue((String) newValue);
                preference.setSummary(list.getEntries()[index]);
            } else if (key.equals("prefSwitchLogger")) {
                // The stored prefLogger is used because the framework has not saved the switch's
                // new value yet. Turning the switch on resets the logger and then toggles it;
                // turning it off toggles it again with the same name.
                if ((Boolean) newValue) {
                    logger.reset();
                    logger.toggle(PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString("prefLogger", "Error"));
                } else {
                    logger.toggle(PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getString("prefLogger", "Error"));
                }
            } else if (key.equals("prefLogger") && updatesEnabled) {
                // During the replay updatesEnabled is false, so this branch is skipped. The
                // generic non-empty branch near the end then sets the same summary without
                // touching the logger.
                preference.setSummary(newValue.toString());
                // switch from the previous logger to the new one
                if (PreferenceManager.getDefaultSharedPreferences(preference.getContext()).getBoolean("prefSwitchLogger", false)) {

                    // Toggling loggerName first turns the previous logger off; reset and a toggle
                    // with the new name then start the new one.
                    logger.toggle(loggerName);

                    logger.reset();
                    logger.toggle((String) newValue);
                }
            } else if (key.equals("prefMicType")) {
                // Collects a suffix such as "(NB,EC,AGC)" naming the available effects. If only
                // the noise suppressor and gain control exist, it is "(NB,AGC)". It stays empty
                // when none exist or when the mic type is not VOICE_COMMUNICATION.
                StringBuffer voiceProcEnabled = new StringBuffer();
                Preference agcPref = findPreference("prefAGCEnabled");
                Preference nscPref = findPreference("prefNoiseSuppressorCompensation");
                // enable or disable the voice processor depending on possible support in operating system
                if("VOICE_COMMUNICATION".equals(newValue.toString())) {
                    // The compensation slider can only be changed when the system offers a noise
                    // suppressor.
                    if (NoiseSuppressor.isAvailable()) {
                        if(voiceProcEnabled.length() == 0) voiceProcEnabled.append("(");
                        else voiceProcEnabled.append(",");
                        voiceProcEnabled.append("NB");
                        nscPref.setEnabled(true);
                    }
                    else {
                        nscPref.setEnabled(false);
                    }
                    if (AcousticEchoCanceler.isAvailable()) {
                        if(voiceProcEnabled.length() == 0) voiceProcEnabled.append("(");
                        else voiceProcEnabled.append(",");
                        voiceProcEnabled.append("EC");
                    }
                    // The AGC switch follows the platform's gain control availability the same
                    // way.
                    if (AutomaticGainControl.isAvailable()) {
                        if(voiceProcEnabled.length() == 0) voiceProcEnabled.append("(");
                        else voiceProcEnabled.append(",");
                        voiceProcEnabled.append("AGC");
                        agcPref.setEnabled(true);
                    }
                    else {
                        agcPref.setEnabled(false);
                    }
                    if(voiceProcEnabled.length() != 0) voiceProcEnabled.append(")");
                }
                else {
                    // Any other audio source disables both settings.
                    agcPref.setEnabled(false);
                    nscPref.setEnabled(false);
                }
                ListPreference list = (ListPreference) preference;
                // An empty suffix still leaves a trailing space after the entry text.
                int index = list.findIndexOfValue((String) newValue);
                // append enabled voice processors
                preference.setSummary(list.getEntries()[index] + " " + voiceProcEnabled.toString());
            } else if (key.equals("prefMicGain2")) {
                // The stored slider value is offset by 14. Stored 17 shows "+3dB", 14 shows "off"
                // and 10 shows "-4dB"; the minus sign comes from the int itself.
                int value = (Integer)newValue - 14;
                String gainString;
                if(value == 0) gainString = "off";
                else gainString = ((value > 0) ? "" + "+" : "") + value + "dB";
                preference.setSummary(getResources().getString(R.string.prefMicGain_summary) + " " + gainString);
                // If less then Oreo > work around may be needed
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // This entry exists only below 8.0; on later versions onCreatePreferences
                    // removed it, so the lookup returns null.
                    Preference prefMicGainSummary = findPreference("prefMicGainSummary");
                    if (prefMicGainSummary != null)
                        prefMicGainSummary.setSummary(getResources().getString(R.string.prefMicGain_summary) + " " + gainString);
                }
            } else if (key.equals("prefNoiseSuppressorCompensation")) {
                // A stored 3 shows as "3x" after the summary text.
                String compensationFactor = "" + (Integer)newValue + "x";
                preference.setSummary(getResources().getString(R.string.prefNoiseSuppressorCompensation_summary) + " " + compensationFactor);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    // Mirrors the factor into the separate entry kept only below 8.0.
                    Preference prefNoiseSuppressorCompensationSummary = findPreference("prefNoiseSuppressorCompensationSummary");
                    if (prefNoiseSuppressorCompensationSummary != null)
                        prefNoiseSuppressorCompensationSummary.setSummary(getResources().getString(R.string.prefNoiseSuppressorCompensation_summary) + " " + compensationFactor);
                }
            } else if (key.equals("prefAGCEnabled")) {
                // Both summaries stay fixed whatever the new value.
                preference.setSummary(getResources().getString(R.string.prefAGCEnabled_summary));
            } else if (key.equals("prefVOXEnabled")) {
                preference.setSummary(getResources().getString(R.string.prefVOXEnabled_summary));
            } else if (key.equals("prefClientType")) {
                // The band channel preference must be a TrimmedEditTextPreference for the casts
                // below.
                Preference bandChannel = findPreference("prefBandChannel");
                // Value "0" and any value other than "1" write a fixed band channel text and lock
                // the field. Value "1" writes an editable template. The writes happen only for
                // user edits, so the replay keeps the saved band channel but still sets its
                // enabled state.
                if(newValue.toString().equals("0")) {
                    if(updatesEnabled) {
                        ((TrimmedEditTextPreference) bandChannel).setText("Crosslink");
                        bandChannel.setSummary(((TrimmedEditTextPreference)bandChannel).getText());
                    }
                    bandChannel.setEnabled(false);
                }
                else if(newValue.toString().equals("1")) {
                    if(updatesEnabled) {
                        ((TrimmedEditTextPreference) bandChannel).setText("000.00000 FM CTC 123.0");
                        bandChannel.setSummary(((TrimmedEditTextPreference)bandChannel).getText());
                    }
                    bandChannel.setEnabled(true);
                }
                else {
                    if(updatesEnabled) {
                        ((TrimmedEditTextPreference) bandChannel).setText("PC Only");
                        bandChannel.setSummary(((TrimmedEditTextPreference)bandChannel).getText());
                    }
                    bandChannel.setEnabled(false);
                }
                ListPreference list = (ListPreference) preference;
                int index = list.findIndexOfValue((String) newValue);
                // The client type summary is set after the band channel so both show the new
                // choice.
                preference.setSummary(list.getEntries()[index]);
            } else if (key.equals("prefDefaultStatus")) {
                ListPreference list = (ListPreference) preference;
                int index = list.findIndexOfValue((String) newValue);
                preference.setSummary(list.getEntries()[index]);
            } else if (key.equals("prefCharacterSet")) {
                ListPreference list = (ListPreference) preference;
                int index = list.findIndexOfValue((String) newValue);
                preference.setSummary(list.getEntries()[index]);
            } else if (key.equals("prefPassword")) {
                // A new char array is filled with '\0', and each one is replaced by '*', so "ABCD"
                // shows as "****".
                String stars = new String(new char[newValue.toString().length()]);
                preference.setSummary(stars.replace('\0', '*'));
            } else if (key.equals("prefServerHost")) {
                // An invalid host only triggers a warning toast; it is still stored and shown,
                // since updateFRNPreference stays true.
                String addr = newValue.toString();
                if (!isValidServerAddress(addr)) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.toast_warn_message_invalid_serveraddr), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(newValue.toString());
                } else {
                    preference.setSummary(newValue.toString());
                }
            } else if (key.equals("prefCallsign")) {
                // A blank callsign gets a toast and the default summary text, but it is still
                // stored.
                if(newValue.toString().trim().length() == 0) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.mandatory_fields_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(R.string.prefCallsign_summary);
                }
                else preference.setSummary(newValue.toString());
            } else if (key.equals("prefName")) {
                // Same handling as the callsign: a blank name warns yet is stored.
                if(newValue.toString().trim().length() == 0) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.mandatory_fields_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(R.string.prefName_summary);
                }
                else preference.setSummary(newValue.toString());
            } else if (key.equals("prefEmail")) {
                // A blank email restores the default summary. A malformed one shows the entered
                // text; both still return true and are stored.
                if(newValue.toString().trim().length() == 0) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.mandatory_fields_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(R.string.prefEmail_summary);
                }
                else if (!isValidEmail(newValue.toString())) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.toast_warn_message_invalid_emailaddr), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(newValue.toString());
                } else {
                    preference.setSummary(newValue.toString());
                }
            } else if (key.equals("prefCity")) {
                // The text is trimmed only for the checks. An empty or invalid city sets
                // updateFRNPreference false, so the framework discards the edit.
                String city = newValue.toString().trim();
                if (city.length() == 0) {
                    Toast toast = Toast.makeText(getContext(),  getResources().getString(R.string.mandatory_fields_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(newValue.toString());
                    updateFRNPreference = false;
                } else if (!isValidCity(city)) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.toast_warn_message_invalid_city), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(newValue.toString());
                    updateFRNPreference = false;
                } else {
                    preference.setSummary(newValue.toString());
                }
            } else if (key.equals("prefLocation")) {
                // Location uses the city pattern too but a different warning text, and is likewise
                // rejected when empty or invalid.
                String location = newValue.toString().trim();

                if (location.length() == 0) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.mandatory_fields_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(newValue.toString());
                    updateFRNPreference = false;
                } else if (!isValidCity(location)) {
                    Toast toast = Toast.makeText(getContext(), getResources().getString(R.string.toast_warn_message_invalid_citypart), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    preference.setSummary(newValue.toString());
                    updateFRNPreference = false;
                } else {
                    preference.setSummary(newValue.toString());
                }
            }
            else if (key.equals("prefTimeOutTimer")) {
                // Prefixes the chosen entry with the timeout summary text.
                ListPreference list = (ListPreference) preference;
                int i = list.findIndexOfValue((String) newValue);
                preference.setSummary(getResources().getString(R.string.prefTimeOutTimer_summary) + " " + list.getEntries()[i]);
            }
            else if (key.equals("prefSysmanServer")) {
                // Prefixes the chosen entry with the server summary text.
                ListPreference list = (ListPreference) preference;
                int i = list.findIndexOfValue((String) newValue);
                preference.setSummary(getResources().getString(R.string.prefSysmanServer_summary) + " " + list.getEntries()[i]);
            } else if (!newValue.toString().isEmpty()) {
                // Any other key with a non-empty value shows the value itself.
                preference.setSummary(newValue.toString());
            } else {
                // fall back to the "<key>_summary" string resource for empty values
                int identifier = getResources().getIdentifier(key + "_summary", "string", getContext().getPackageName());
                if (identifier > 0) {
                    preference.setSummary(getString(identifier));
                } else {
                    preference.setSummary(newValue.toString());
                }
            }
            // True lets the framework persist the new value.
            return updateFRNPreference;
        }
    }

    /**
     * Runs the blocking socket exchange off the main thread, where Android rejects network calls.
     * As an inner class it reaches the activity's requestPassword and runOnUiThread.
     */
    public class PasswordRequestThread extends Thread {
        @Override
        public void run() {
            final String result = requestPassword();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The toast must be shown on the UI thread, hence the hop through
                    // runOnUiThread.
                    Toast.makeText(GRNClientPreferencesActivity.this, result, Toast.LENGTH_LONG).show();
                }
            });
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The home arrow in the action bar also lands here through onOptionsItemSelected.
        Log.d("PreferencesActivity", "back: ");
    }


    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The fragment fills the activity's content view directly, so the activity needs no layout
        // file.
        transaction.replace(android.R.id.content, new PreferencesFragment());
        transaction.commit();

        // keep the screen on while the preferences are shown
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(layoutParams);

        // activate back arrow
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The launcher icon replaces the default up arrow.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_grnclient_preferences, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        switch (id) {
            case R.id.menu_password: {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Stored values are checked, not editor contents, so a callsign, name and email
                // must already be saved. When one is missing, the request is refused with a toast.
                if(prefs.getString("prefCallsign", "").equals("")
                 || prefs.getString("prefName","").equals("")
                 || prefs.getString("prefEmail","").equals("")) {
                    // Show Toast for missing mandatory values
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.mandatory_fields_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return false;
                }
                // Maps the stored server code to a display name for the dialog text. Unknown codes
                // show "??".
                String serverName = "";
                String server = prefs.getString("prefSysmanServer", "DE");
                if("DE".equals(server)) {
                    serverName = getResources().getString(R.string.array_frnsystem_de);
                }
                else if("EU".equals(server)) {
                    serverName = getResources().getString(R.string.array_frnsystem_eu);
                }
                else if("RU".equals(server)) {
                    serverName = getResources().getString(R.string.array_frnsystem_ru);
                }
                else {
                    serverName = "??";
                }
                // Prepare dialog to confirm the request
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setTitle(getResources().getString(R.string.passwordDialog_title));
                alertDialogBuilder.setMessage(getResources().getString(R.string.passwordDialog_text) + " " + serverName + ". " + getResources().getString(R.string.passwordDialog_question));
                alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The request thread starts only after the user confirms.
                        new PasswordRequestThread().start();
                    }

                });
                // A null listener means No just closes the dialog.
                alertDialogBuilder.setNegativeButton(android.R.string.no, null);
                alertDialogBuilder.show();
                return true;
            }
            case R.id.menu_ptt:
                // Opens the push-to-talk key picker.
                showPttDialog();
                return true;
            case android.R.id.home:
                // react on the home button activity yourself
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    // Values used for keyEvent handling in showPttDialog
    public int keyCode;
    /**
     * A value of -1 in any of the three fields means no key is recorded. showPttDialog reloads
     * them from shared preferences each time it opens, so a pick left unsaved is dropped.
     */
    public int scanCode;
    public int deviceId;

    /**
     * Shows the saved key, lets a key press replace it in the fields, and writes the fields to
     * shared preferences on OK. The neutral button clears them at once without closing the dialog.
     */
    public final void showPttDialog() {
        // create dialog for ptt key press
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View pttDialogLayout = layoutInflater.inflate(R.layout.ptt_dialog, (ViewGroup) findViewById(R.id.ptt_layout));
        final TextView pttEventText = pttDialogLayout.findViewById(R.id.appPttEventCode);
        TextView pttMessage = pttDialogLayout.findViewById(R.id.pttMessage);
        pttMessage.setText((getResources().getString(R.string.pttDialog_message)));

        // create dialog to present the ptt key code to the user
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Missing entries load as -1 and show as "undef" below.
        keyCode = prefs.getInt("PrefKeyCode", -1);
        scanCode = prefs.getInt("PrefScanCode", -1);
        deviceId = prefs.getInt("PrefDeviceId", -1);
        // Each of the three values shows as "undef" when it is -1.
        pttEventText.setText((keyCode == -1 ? "undef" : keyCode) + " " +  (scanCode == -1 ? "undef" : scanCode) + " " + (deviceId == -1 ? "undef" : deviceId));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(pttDialogLayout);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setTitle(getResources().getString(R.string.pttDialog_title));

        // Record the pressed key; headset hook, media play and volume keys are rejected
        dialogBuilder.setOnKeyListener( new DialogInterface.OnKeyListener() {
            @Override
            public boolean  onKey (DialogInterface dialog, int keyCode, KeyEvent keyEvent){
                Log.d("PreferencesActivity", "########################## onPttDialog - keyEvent:" + keyEvent.toString());
                // Headset hook, media play and both volume keys get a warning toast and leave the
                // recorded values unchanged.
                if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_HEADSETHOOK || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
                    Toast.makeText(GRNClientPreferencesActivity.this, getResources().getString(R.string.toast_warn_message_invalid_ptt), Toast.LENGTH_SHORT).show();
                }
                else {
                    // Any other key overwrites all three fields and the shown text. The listener
                    // sees both the down and the up event, which record the same values.
                    GRNClientPreferencesActivity.this.keyCode = keyEvent.getKeyCode();
                    GRNClientPreferencesActivity.this.scanCode = keyEvent.getScanCode();
                    GRNClientPreferencesActivity.this.deviceId = keyEvent.getDeviceId();
                    pttEventText.setText(GRNClientPreferencesActivity.this.keyCode + " " +  GRNClientPreferencesActivity.this.scanCode + " " + GRNClientPreferencesActivity.this.deviceId);
                }
                // Returning false leaves the event to the dialog's own handling, so Back can still
                // cancel it.
                return false;
            }

        });

        // Save the key code if ok-button was pressed
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int i) {
                // The negative button is routed here too but saves nothing. The neutral button's
                // handling is replaced after show() below.
                if(i == DialogInterface.BUTTON_POSITIVE) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("PrefKeyCode", GRNClientPreferencesActivity.this.keyCode);
                    editor.putInt("PrefScanCode", GRNClientPreferencesActivity.this.scanCode);
                    editor.putInt("PrefDeviceId", GRNClientPreferencesActivity.this.deviceId);
                    // apply() writes to memory at once and to disk in the background.
                    editor.apply();

                    Log.d("PreferencesActivity", "Save PTT-KeyEvent.");
                }
            }
        };

        dialogBuilder.setPositiveButton(getResources().getString(R.string.pttDialog_btn_ok), listener);
        dialogBuilder.setNegativeButton(getResources().getString(R.string.pttDialog_btn_cancel), listener);
        dialogBuilder.setNeutralButton(getResources().getString(R.string.pttDialog_btn_renew),listener);
        AlertDialog dialog = dialogBuilder.show();

        // getButton works only after show(), which is why this follows it. Setting the view's own
        // click listener replaces the dialog's handler, so pressing the button no longer dismisses
        // the dialog.
        final Button neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        neutralButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The cleared key is saved immediately, without waiting for OK.
                GRNClientPreferencesActivity.this.keyCode = -1;
                GRNClientPreferencesActivity.this.scanCode = -1;
                GRNClientPreferencesActivity.this.deviceId = -1;
                pttEventText.setText((GRNClientPreferencesActivity.this.keyCode == -1 ? "undef" : GRNClientPreferencesActivity.this.keyCode) + " " +  (GRNClientPreferencesActivity.this.scanCode == -1 ? "undef" : GRNClientPreferencesActivity.this.scanCode) + " " + (GRNClientPreferencesActivity.this.deviceId == -1 ? "undef" : GRNClientPreferencesActivity.this.deviceId));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GRNClientPreferencesActivity.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("PrefKeyCode", GRNClientPreferencesActivity.this.keyCode);
                editor.putInt("PrefScanCode", GRNClientPreferencesActivity.this.scanCode);
                editor.putInt("PrefDeviceId", GRNClientPreferencesActivity.this.deviceId);
                editor.apply();
                Log.d("PreferencesActivity", "Clear PTT-KeyEvent.");
            }
        });
    }

    /**
     * Blocking call made on PasswordRequestThread. It picks the host from the stored server code
     * and builds the profile map from stored settings. It sends one request line encoded in the
     * chosen character set, reads one reply line and turns it into a message for the user. Any
     * network failure leaves result null, which shows as "ERROR: null".
     */
    public String requestPassword() {
        String result = null;

        // Load preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String serverName = prefs.getString("prefSysmanServer","DE");
        String serverAddr;

        // "RU" has its own host. Any other code is lower-cased into the end of a fixed host name,
        // so "EU" gives a host ending in ".eu", which the reply handling below relies on.
        if(serverName.equals("RU")) {
            serverAddr = "sysman.lpd-net.ru";
        }
        else {
            serverAddr = "sysman.caldetor." + serverName.toLowerCase();
        }

        FRNMap userInfo = new FRNMap();

        // Prepare callsign
        userInfo.put("ON", String.format("%s, %s", prefs.getString("prefCallsign", ""), prefs.getString("prefName","")));
        // Add user email
        userInfo.put("EA",prefs.getString("prefEmail",""));
        // Band channel is always sent as PC Only
        userInfo.put("BC", "PC Only");
        // Set the location
        userInfo.put("CT", String.format("%s - %s", prefs.getString("prefCity", ""), prefs.getString("prefLocation","")));
        // Set the country
        userInfo.put("NN",  prefs.getString("prefNation",""));
        // Set user description >> description and version
        PackageManager packageManager = getPackageManager();
        // Get GRNClient version, used in FRN System Manager connection
        PackageInfo packageInfo = null;
        try {
            // If the lookup fails, packageInfo stays null when the description is built.
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PreferencesActivity", e.getClass().getName() + ": " + e.getMessage(), e);
        }
        // The version tag comes first and the whole text is cut to 50 characters. With a
        // 12-character prefix, only the first 38 characters of the description remain.
        String userDescription = "[gCLNT " + packageInfo.versionName + "] " + prefs.getString("prefDescription", "GRNClient for Android");
        if(userDescription.length()>50) userDescription = userDescription.substring(0,50);
        userInfo.put("DS", userDescription);

        // try-with-resources closes the socket on every path. An unresolvable host throws
        // UnknownHostException, caught below.
        try (Socket sysManagerSocket = new Socket(serverAddr,10025)) {
            BufferedReader br = new BufferedReader(new InputStreamReader(sysManagerSocket.getInputStream()));
            DataOutputStream dos = new DataOutputStream(sysManagerSocket.getOutputStream());
            // The six keys are serialized in this fixed order behind "IG:", and the line ends with
            // CRLF.
            String request = "IG:" + userInfo.serializeKeys("ON","EA","BC","DS","NN","CT") + "\r\n";
            // getBytes with a charset name throws UnsupportedEncodingException, an IOException,
            // for an unknown name; it is caught below.
            dos.write(request.getBytes(prefs.getString("prefCharacterSet", "cp1252")));
            dos.flush();
            // Only the first reply line is read. End of stream is turned into an IOException so
            // that result stays null.
            result = br.readLine();
            if(result == null) {
                throw new IOException("unexpected EOS");
            }
            sysManagerSocket.close();
        } catch (UnknownHostException e) {
            // Failures are only logged, so result stays null and ends up as an error message.
            Log.e("PreferencesActivity", e.getClass().getName() + ": " + e.getMessage(), e);
        } catch (IOException e) {
            Log.e("PreferencesActivity", e.getClass().getName() + ": " + e.getMessage(), e);
        }

        // "OK" picks a success text by host suffix, and "NU" its own text. Anything else,
        // including null, becomes "ERROR: " followed by the reply.
        if("OK".equals(result)) {
            if(serverAddr.endsWith(".eu")) {
                result = getResources().getString(R.string.reqPwd_res_ok_eu);
            }
            else if(serverAddr.endsWith(".ru")) {
                result = getResources().getString(R.string.reqPwd_res_ok_ru);
            }
            else {
                result = getResources().getString(R.string.reqPwd_res_ok);
            }
        }
        else if("NU".equals(result)) {
            result = getResources().getString(R.string.reqPwd_res_nu);
        }
        else {
            result = "ERROR: " + result;
        }
        Log.d("PreferencesActivity", "Password request returned: " + result);
        return result;
    }
}
