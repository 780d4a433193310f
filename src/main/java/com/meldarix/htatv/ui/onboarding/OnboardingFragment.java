/*
 * Renders one onboarding page whose picture and background colour are looked up by name from its
 * page index. newInstance stores the index in the fragment arguments, so it survives recreation,
 * and it is read back once the view is inflated.
 */
package com.meldarix.htatv.ui.onboarding;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.meldarix.htatv.R;

public class OnboardingFragment extends Fragment {

    public static final String TAG = "OnboardingFragment";
    private static final String ARG_POSITION = TAG + ".ARG_CHANNEL_TYPE";


    /**
     * Get a new instance of the {@link OnboardingFragment} for the given page position.
     */
    public static Fragment newInstance(int position) {
        Fragment fragment = new OnboardingFragment();

        Bundle arguments = new Bundle();
        arguments.putInt(ARG_POSITION, position);
        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.onboarding_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context cxt = view.getContext();
        Resources res = cxt.getResources();
        // Page indices start at 0 but resource names start at 1, so page 0 uses onboarding_page1
        // and onboarding_background1.
        int position = getArguments().getInt(ARG_POSITION) + 1;
        // getIdentifier returns 0 when no resource has that name, so each page needs a matching
        // drawable and colour resource.
        int pictureId = res.getIdentifier("onboarding_page" + position, "drawable", cxt.getPackageName());
        int backgroundColourId = res.getIdentifier("onboarding_background" + position, "color", cxt.getPackageName());

        ImageView image = view.findViewById(R.id.image);
        image.setImageResource(pictureId);
        image.setBackgroundResource(backgroundColourId);
    }
}
