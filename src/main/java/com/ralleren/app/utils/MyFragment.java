package com.ralleren.app.utils;

import androidx.fragment.app.Fragment;

import com.ralleren.app.views.activities.MainActivity;

/**
 * A screen shown in MainActivity that can open another screen in its place.
 */
public class MyFragment extends Fragment {

    /**
     * Opens the fragment through MainActivity.startFragment, tagged with its class's simple name.
     */
    public void goToFragment(Fragment fragment) {
        ((MainActivity) getActivity()).startFragment(fragment, fragment.getClass().getSimpleName());
    }
}
