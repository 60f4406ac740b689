/*
 * Shows the preferences from R.xml.preferences: the activity sets its layout, then adds a
 * framework PreferenceFragment into the prefs_content container of that layout.
 */
package ru.jaltelio.Shepherd10;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import java.util.HashMap;

import ru.jaltelio.Shepherd20.R;

public final class PrefActivity extends android.support.v7.app.AppCompatActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.pref_layout);
    // setContentView must run first so the container exists when the committed transaction
    // attaches the fragment; the framework fragment manager is used because PreferenceFragment is
    // a framework fragment.
    getFragmentManager().beginTransaction().add(R.id.prefs_content, new PrefsFragment()).commit();
  }

  public static final class PrefsFragment extends PreferenceFragment {
    private HashMap viewCache;

    public void clearViewCache() {
      if (viewCache != null) {
        viewCache.clear();
      }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onDestroyView() {
      super.onDestroyView();
      clearViewCache();
    }
  }
}
