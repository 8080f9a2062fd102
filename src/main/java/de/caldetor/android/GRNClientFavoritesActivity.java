/*
 * Shows an editable list of six favorite entries stored in the default SharedPreferences, each
 * with a server address field keyed fav1Server to fav6Server. The activity only hosts the fragment
 * full-screen, keeps the screen on and makes the up arrow act as back. The fragment loads its
 * screen from the favorites XML and sends edits of saved fav keys and of all six server fields
 * through onPreferenceChange. That method keeps each summary in step with the value and warns with
 * a toast when a server address fails the SERVER_ADDRESS pattern; the value is stored either way.
 */
package de.caldetor.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

import de.caldetor.tritonus.InputPatterns;

public class GRNClientFavoritesActivity extends AppCompatActivity
{

  /**
   * Acts as its own change listener for every bound favorite, so summary updates and server checks
   * share one code path.
   */
  public static class FavoritesFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener
  {
    /**
     * Static hook that the anonymous bind listeners below use to reach the instance method
     * addFilter.
     */
    public static void applyFilter(FavoritesFragment fragment, EditText editText, InputFilter inputFilter) {
      fragment.addFilter(editText, inputFilter);
    }

      /**
       * Appends filter after whatever filters the editor already has instead of replacing them, so
       * filters set earlier keep working; for example, with two existing filters the new one lands
       * at index 2 of a three-element array.
       */
      public final void addFilter(EditText editText, InputFilter filter) {
          InputFilter[] oldFilters = editText.getFilters();
          if (oldFilters != null) {
              InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
              System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
              newFilters[oldFilters.length] = filter;
              editText.setFilters(newFilters);
          } else {
              // Editors that report no filter array get a one-element array holding just the new
              // filter.
              editText.setFilters(new InputFilter[]{filter});
          }
      }

          @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
      // Must run first, because findPreference below returns null for keys that this XML resource
      // does not define.
      setPreferencesFromResource(R.xml.favorites, s);
      // Keys already present in SharedPreferences are bound here and show their stored summary;
      // the server fields of favorites never saved are bound below, so their input is checked too.
      for (String s_ : getPreferenceManager().getSharedPreferences().getAll().keySet()) {
        // A stored key missing from this screen makes findPreference return null, which
        // bindPreference drops through its instanceof check.
        if (s_.startsWith("fav")) {
          bindPreference(findPreference(s_));
        }
      }
      // Every server field gets the listener even when nothing is stored yet, so its first edit is
      // validated; each of fav1Server to fav6Server must exist in the XML, or this line throws a
      // NullPointerException.
      for (int i = 1; i <= 6; i++) {
        findPreference("fav" + i + "Server").setOnPreferenceChangeListener(this);
      }
      // rejects any input that contains whitespace
      final InputFilter filter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          // Only the inserted range start to end is scanned; returning an empty string discards
          // the whole insert, so pasting "a b" adds nothing, while returning null keeps the input
          // as typed.
          for (int i = start; i < end; i++) {
            if (Character.isSpaceChar(source.charAt(i))) {
              return "";
            }
          }
          return null;
        }
      };
      // forces the input to lower case
      final InputFilter lowerCase = new InputFilter.AllCaps() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
          return String.valueOf(source).toLowerCase();
        }
      };
      ((EditTextPreference) findPreference("fav1Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, lowerCase);
        }
      });
      ((EditTextPreference) findPreference("fav1Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, filter);
        }
      });
      ((EditTextPreference) findPreference("fav2Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, lowerCase);
        }
      });
      ((EditTextPreference) findPreference("fav2Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, filter);
        }
      });
      ((EditTextPreference) findPreference("fav3Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, lowerCase);
        }
      });
      ((EditTextPreference) findPreference("fav3Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, filter);
        }
      });
      ((EditTextPreference) findPreference("fav4Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, lowerCase);
        }
      });
      ((EditTextPreference) findPreference("fav4Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, filter);
        }
      });
      ((EditTextPreference) findPreference("fav5Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, lowerCase);
        }
      });
      ((EditTextPreference) findPreference("fav5Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, filter);
        }
      });
      ((EditTextPreference) findPreference("fav6Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, lowerCase);
        }
      });
      ((EditTextPreference) findPreference("fav6Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        @Override
        public void onBindEditText(EditText editText) {
          FavoritesFragment.applyFilter(FavoritesFragment.this,editText, filter);
        }
      });
      ((EditTextPreference) findPreference("fav1Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        public void onBindEditText(EditText editText) {
          // Uses the URI keyboard variant with suggestions off, so the keyboard offers address
          // characters and does not autocorrect host names.
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
      });
      ((EditTextPreference) findPreference("fav2Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        public void onBindEditText(EditText editText) {
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
      });
      ((EditTextPreference) findPreference("fav3Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        public void onBindEditText(EditText editText) {
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
      });
      ((EditTextPreference) findPreference("fav4Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        public void onBindEditText(EditText editText) {
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
      });
      ((EditTextPreference) findPreference("fav5Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        public void onBindEditText(EditText editText) {
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
      });
      ((EditTextPreference) findPreference("fav6Server")).setOnBindEditTextListener(new EditTextPreference.OnBindEditTextListener() {
        public void onBindEditText(EditText editText) {
          editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }
      });
    }

    /**
     * Hooks a saved preference into onPreferenceChange and replays its stored value once, so the
     * summary shows that value right away. Null or non-text preferences are ignored, and an empty
     * stored string is not replayed, so the summary from the XML stays.
     */
    public final void bindPreference(Preference preference)
    {
      if (!(preference instanceof EditTextPreference)) return;
      preference.setOnPreferenceChangeListener(this);
      SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(preference.getContext());
      // Reads from the default SharedPreferences; the empty default makes a missing key behave
      // like an empty one.
      String s = pref.getString(preference.getKey(), "");
      if (!s.isEmpty()) {
        onPreferenceChange(preference, s);
      }
    }

      /**
       * Empty or null counts as valid, so a favorite may leave its server blank; otherwise
       * matches() requires the whole text, not just part of it, to fit SERVER_ADDRESS.
       */
      public final boolean isValidServer(CharSequence sequence) {
          return TextUtils.isEmpty(sequence) || InputPatterns.SERVER_ADDRESS.matcher(sequence).matches();
      }

      /**
       * Always returns true, so the new value is persisted even after the invalid address warning;
       * the check only informs the user.
       */
      @Override
      public boolean onPreferenceChange(Preference preference, Object value) {
          String key = preference.getKey();
          // Any key containing Server takes this branch, for example fav3Server.
          if (key.contains("Server")) {
              // Follows two dependency links: the server field depends on a preference whose own
              // dependency key names a PreferenceCategory, and that category's toString text
              // labels the toast. A server field without such a chain throws here, before any
              // validation.
              String groupName = ((PreferenceCategory) findPreference(findPreference(preference.getDependency()).getDependency())).toString();
              if (!isValidServer(value.toString())) {
                  Toast toastPasswordWarn = Toast.makeText(
                          getContext(),
                          getResources().getString(R.string.toast_warn_message_invalid_serveraddr) + " (" + groupName + ")",
                          Toast.LENGTH_LONG
                  );
                  toastPasswordWarn.setGravity(Gravity.CENTER, 0, 0);
                  toastPasswordWarn.show();
                  // The rejected text is still shown as the summary, matching the value that will
                  // be stored.
                  preference.setSummary(value.toString());
              } else {
                  preference.setSummary(value.toString());
              }
          } else if (value.toString().isEmpty()) {
              // Looks up a string resource named after the key plus _summary in the app package;
              // getIdentifier returns 0 when none exists, and the summary then becomes the empty
              // value.
              int resourceId = getResources().getIdentifier(key + "_summary", "string", getActivity().getPackageName());
              if (resourceId > 0) {
                  preference.setSummary(getString(resourceId));
              } else {
                  preference.setSummary(value.toString());
              }
          }
          return true;
      }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    // A new fragment fills the content area; the values it shows are read from SharedPreferences.
    transaction.replace(android.R.id.content, new FavoritesFragment());
    transaction.commit();

    WindowManager.LayoutParams layout = getWindow().getAttributes();
        // Keeps the display awake while this screen is shown.
        layout.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        getWindow().setAttributes(layout);

    // Shows the up arrow, drawn with the launcher icon, which onOptionsItemSelected treats as
    // back.
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_launcher);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId())
    {
        case android.R.id.home:
            // The up arrow behaves like the back key, returning to the previous screen rather than
            // to a declared parent activity.
            super.onBackPressed();
            return true;

        default:
            return super.onOptionsItemSelected(item);
    }
  }
}
