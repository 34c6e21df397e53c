/*
 * Entry screen of the SDK demo. The user picks data or symbol communication, which shows that
 * type's send and receive buttons, and each button opens the matching demo fragment through
 * MainActivity.startFragment. Enabled states are read from the shared mAppsPermissions once, when
 * the view is created. Views are bound first, then their enabled states are set, then the
 * listeners are attached.
 */
package com.ralleren.app.views.fragments.SdkDemo;

import static com.ralleren.app.utils.RallerenAppDemo.mAppsPermissions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.ralleren.app.R;
import com.ralleren.app.utils.AppsPermissions;
import com.ralleren.app.views.activities.MainActivity;

/**
 * This fragment is used to select the communication type (DATA or SYMBOL) and communication direction (Send or Receive).
 */
public class DemoMainFragment extends Fragment {
    private View rootView;

    private RadioGroup communicationTypeGroup;
    private LinearLayout dataDirectionLayout;
    private LinearLayout symbolDirectionLayout;
    private RelativeLayout dataSendButton;
    private RelativeLayout dataReceiveButton;
    private RelativeLayout symbolSendButton;
    private RelativeLayout symbolReceiveButton;

    private void updateCommunicationTypes()
    {
        // The child index is taken from the CommunicationType ordinal, so the radio group's child
        // order in the layout must follow that enum's order.
        communicationTypeGroup.getChildAt(AppsPermissions.CommunicationType.DATA.ordinal()).setEnabled(mAppsPermissions.isDataPermitted());
        communicationTypeGroup.getChildAt(AppsPermissions.CommunicationType.SYMBOL.ordinal()).setEnabled(mAppsPermissions.isSymbolPermitted());
    }

    private void setupClickListeners()
    {
        //Communication type
        communicationTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only one direction layout is visible at a time. The other is set GONE so it
                // takes no space. An unmatched id leaves both layouts unchanged.
                switch(checkedId)
                {
                    case R.id.rbData:
                    {
                        symbolDirectionLayout.setVisibility(View.GONE);
                        dataDirectionLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                    case R.id.rbSymbol:
                    {
                        dataDirectionLayout.setVisibility(View.GONE);
                        symbolDirectionLayout.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }
        });

        dataSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new fragment is created on each click. The cast requires the host activity to
                // be MainActivity; any other host throws ClassCastException.
                DemoDataSendFragment dataSendFragment = new DemoDataSendFragment();
                ((MainActivity) getActivity()).startFragment(dataSendFragment, "DemoDataSendFragment");
            }
        });

        dataReceiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DemoDataReceiveFragment dataReceiveFragment = new DemoDataReceiveFragment();
                ((MainActivity) getActivity()).startFragment(dataReceiveFragment, "DemoDataReceiveFragment");
            }
        });



        symbolSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DemoSymbolSendFragment symbolSendFragment = new DemoSymbolSendFragment();
                ((MainActivity) getActivity()).startFragment(symbolSendFragment, "DemoSymbolSendFragment");
            }
        });

        symbolReceiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DemoSymbolReceiveFragment symbolReceiveFragment = new DemoSymbolReceiveFragment();
                ((MainActivity) getActivity()).startFragment(symbolReceiveFragment, "DemoSymbolReceiveFragment");
            }
        });
    }

    private void updateButtonEnabledStates()
    {
        // A disabled layout does not deliver clicks to the listeners set in setupClickListeners,
        // so a direction without permission cannot be opened.
        dataSendButton.setEnabled(mAppsPermissions.isDataSendPermitted());
        dataReceiveButton.setEnabled(mAppsPermissions.isDataReceivePermitted());

        symbolSendButton.setEnabled(mAppsPermissions.isSymbolSendPermitted());
        symbolReceiveButton.setEnabled(mAppsPermissions.isSymbolReceivePermitted());
    }


    private void refreshEnabledStates()
    {
        updateCommunicationTypes();
        updateButtonEnabledStates();
    }


    private void bindViews()
    {
        communicationTypeGroup = (RadioGroup) rootView.findViewById(R.id.rgComunnicationType);
        dataDirectionLayout = (LinearLayout) rootView.findViewById(R.id.llDataComunnicationDirectionBtn);
        symbolDirectionLayout = (LinearLayout) rootView.findViewById(R.id.llSymbolComunnicationDirectionBtn);
        dataSendButton = (RelativeLayout) rootView.findViewById(R.id.btnDataSend);
        dataReceiveButton = (RelativeLayout) rootView.findViewById(R.id.btnDataReceive);
        symbolSendButton  = (RelativeLayout) rootView.findViewById(R.id.btnSymbolSend);
        symbolReceiveButton = (RelativeLayout) rootView.findViewById(R.id.btnSymbolReceive);
    }

    private void setupView() {
        // ADJUST_RESIZE makes the window resize when the soft keyboard shows. It is set on the
        // whole activity window, so it stays in effect after this fragment is replaced.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // bindViews must come first, because both later steps use the bound fields.
        bindViews();
        refreshEnabledStates();
        setupClickListeners();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Unlike the receive screen, this one changes no SDK state; it only shows permissions and
        // opens the matching screen.
        rootView = inflater.inflate(R.layout.fragment_demo_main, container, false);
        setupView();
        return rootView;
    }
}
