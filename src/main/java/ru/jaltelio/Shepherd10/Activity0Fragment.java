/*
 * A support-library fragment that inflates R.layout.fragment_0 as its view and clears a view-cache
 * map when that view is destroyed.
 */
package ru.jaltelio.Shepherd10;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;

import ru.jaltelio.Shepherd20.R;

public final class Activity0Fragment extends android.support.v4.app.Fragment {
  private HashMap viewCache;

  public void clearViewCache() {
    if (viewCache != null) {
      viewCache.clear();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Passing false leaves attaching the view to the fragment manager; passing true would add it
    // to the container twice.
    return inflater.inflate(R.layout.fragment_0, container, false);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    clearViewCache();
  }
}
