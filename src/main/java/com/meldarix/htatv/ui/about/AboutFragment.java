/*
 * About screen: inflates its layout, wires three buttons to open external web pages and a share
 * button to StoreHelper.share.
 */
package com.meldarix.htatv.ui.about;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.meldarix.htatv.R;
import com.meldarix.htatv.utils.store.StoreHelper;

public class AboutFragment extends Fragment {

  private static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";

  public static Fragment newInstance() {
    return new AboutFragment();
  }

  @Override
  public View onCreateView(
      @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.about, container, false);
  }

  /**
   * Wiring waits until the view exists, because findViewById needs the inflated layout.
   */
  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    addLink(view, R.id.about_facebook, "https://www.facebook.com/ExampleOperator/");
    addLink(view, R.id.about_youtube, "https://www.youtube.com/channel/EXAMPLE_CHANNEL_ID/feed");
    addLink(view, R.id.about_website, "https://www.tv-provider.example/");
    view.findViewById(R.id.about_share).setOnClickListener(v -> StoreHelper.share(v.getContext()));
  }

  /**
   * The click sends an ACTION_VIEW intent with the captured URL, so it opens in whichever app
   * handles that link. Every id passed here must exist in the about layout.
   */
  private void addLink(View view, int id, String link) {
    view.findViewById(id)
        .setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link))));
  }
}
