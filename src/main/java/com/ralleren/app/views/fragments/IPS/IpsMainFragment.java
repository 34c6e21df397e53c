/*
 * Shows a menu of two buttons: the room button opens IpsSendFragment and the visitor button opens
 * IpsReceiveFragment, both through the host MainActivity. When the view is created it binds the
 * buttons, attaches their listeners, and sets the SDK data frequency range to VERY_HIGH and the
 * volume to 0.5.
 */
package com.ralleren.app.views.fragments.IPS;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralleren.app.R;
import com.ralleren.app.views.activities.MainActivity;
import com.ralleren.sdk.RallerenSDK;

public class IpsMainFragment extends Fragment {

    public static final String LOG_TAG = "RallerenIPS";

    private View rootView;

    private RelativeLayout roomButton;
    private RelativeLayout visitorButton;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public IpsMainFragment() {

    }

    private void setClickListeners() {
        // Each tap builds a new fragment instance. The cast requires the host activity to be
        // MainActivity, or it throws ClassCastException. The tag passed along is the fragment's
        // class name.
        roomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IpsSendFragment fragment = new IpsSendFragment();
                ((MainActivity) getActivity()).startFragment(fragment, "IpsSendFragment");
            }
        });

        visitorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IpsReceiveFragment ipsReceiveFragment = new IpsReceiveFragment();
                ((MainActivity) getActivity()).startFragment(ipsReceiveFragment, "IpsReceiveFragment");
            }
        });
    }

    private void findViews() {
        FrameLayout mainFrame = (FrameLayout) rootView.findViewById(R.id.fl_ips_main);

        RelativeLayout ipsMainLayout = (RelativeLayout) rootView.findViewById(R.id.rl_ips_main);

        roomButton = (RelativeLayout) rootView.findViewById(R.id.btnRoom);
        roomButton.setVisibility(View.VISIBLE);

        visitorButton = (RelativeLayout) rootView.findViewById(R.id.btnVisitor);
    }

    /**
     * findViews must run before setClickListeners, which dereferences the buttons that findViews
     * assigns.
     */
    private void setupFragment() {
        findViews();

        setClickListeners();

        RallerenSDK.setDataFrequencyRange(RallerenSDK.DataFrequencyRange.VERY_HIGH);

        RallerenSDK.setVolume(0.5f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_ips_main, container, false);

        setupFragment();

        return rootView;
    }
}
