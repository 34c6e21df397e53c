/*
 * Offers six room buttons that each transmit one fixed symbol, from 15 for the living room to 20
 * for the bathroom; these are the same values IpsReceiveFragment turns into icon positions.
 * Tapping an unselected button highlights it, clears the previous highlight and sends its symbol
 * with RallerenSDK.FOREVER. Tapping the selected button again restores its background and stops
 * sending. selectedButton records the single highlighted button, so at most one is selected at a
 * time. Sending stops in onPause, and onDestroy also clears every registered symbol detector.
 */
package com.ralleren.app.views.fragments.IPS;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.ralleren.app.R;
import com.ralleren.sdk.RallerenSDK;

public class IpsSendFragment extends Fragment {

    private View rootView;

    /**
     * Static, so these references are shared by all instances of the class; findViews reassigns
     * the buttons each time a view is created.
     */
    private static RelativeLayout livingRoomButton;
    private static RelativeLayout kitchenButton;
    private static RelativeLayout closetButton;
    private static RelativeLayout bathroomButton;
    private static RelativeLayout officeButton;
    private static RelativeLayout bedroomButton;
    /**
     * The one highlighted button, or null when nothing is selected; each listener compares against
     * it by reference.
     */
    private static RelativeLayout selectedButton;
    private static Drawable normalBackground;
    private static Drawable pressedBackground;

    private LinearLayout volumeLayout;

    /**
     * These must stay in step with the cases in IpsReceiveFragment's detector, which places the
     * icon for symbols 15 to 20.
     */
    private int livingRoomSymbol = 15;
    private int kitchenSymbol = 16;
    private int officeSymbol = 17;
    private int closetSymbol = 18;
    private int bedroomSymbol = 19;
    private int bathroomSymbol = 20;

    /**
     * Passed to every send; both handlers ignore the result, so a failed send leaves the button
     * highlighted.
     */
    private final RallerenSDK.SendSymbolCallback sendCallback = new RallerenSDK.SendSymbolCallback() {
        @Override
        public void onSuccess(int symbol) {
        }

        @Override
        public void onFailure(int symbol) {

        }
    };

    /**
     * Called from onDestroy. clearSymbolDetectors takes no detector argument, so it is not limited
     * to detectors from this screen.
     */
    private void reset() {
        // Remove all symbol detectors
        RallerenSDK.clearSymbolDetectors();

        // Stop symbol sender
        RallerenSDK.stopSending();
    }

    private void findViews() {
        livingRoomButton = (RelativeLayout) rootView.findViewById(R.id.buttonLivingRoom);

        kitchenButton = (RelativeLayout) rootView.findViewById(R.id.buttonKitchen);

        closetButton = (RelativeLayout) rootView.findViewById(R.id.buttonCloset);

        bathroomButton = (RelativeLayout) rootView.findViewById(R.id.buttonBathroom);

        officeButton = (RelativeLayout) rootView.findViewById(R.id.buttonOffice);

        bedroomButton = (RelativeLayout) rootView.findViewById(R.id.buttonBedroom);

        TextView volumeText = (TextView) rootView.findViewById(R.id.tvVolume);

        SeekBar volumeSeekBar = (SeekBar) rootView.findViewById(R.id.sbVolume);

        volumeLayout = (LinearLayout) rootView.findViewById(R.id.llVolume);

        // The volume row stays hidden; nothing on this screen shows it again.
        volumeLayout.setVisibility(View.INVISIBLE);

        //button backgrounds for normal and selected state
        normalBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.toggle_dark_demo_button, null);
        pressedBackground = ResourcesCompat.getDrawable(getResources(), R.drawable.toggle_dark_demo_pressed_button, null);
    }

    private void setClickListeners() {
        livingRoomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if selected

                if (selectedButton == livingRoomButton) {
                    // A second tap on the selected button unhighlights it, stops sending and
                    // clears the selection, so the next tap starts fresh.
                    selectedButton.setBackground(normalBackground);
                    //stop sending
                    RallerenSDK.stopSending();

                    selectedButton = null;
                } else {
                    // When switching rooms, only the previous button needs its background reset;
                    // on the first selection it is null.
                    if (selectedButton != null)
                        selectedButton.setBackground(normalBackground);

                    selectedButton = livingRoomButton;
                    selectedButton.setBackground(pressedBackground);

                    //start sending
                    RallerenSDK.stopSending();
                    // stopSending comes first so only the new symbol goes out; FOREVER keeps it
                    // going until another tap, onPause or onDestroy stops it.
                    RallerenSDK.send(livingRoomSymbol, sendCallback, RallerenSDK.FOREVER);
                }
            }
        });

        // The remaining five listeners repeat the living-room logic with their own button and
        // symbol, so a change to one must be copied to all six.
        bathroomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if selected

                if (selectedButton == bathroomButton) {
                    selectedButton.setBackground(normalBackground);
                    //stop sending
                    RallerenSDK.stopSending();

                    selectedButton = null;
                } else {
                    if (selectedButton != null)
                        selectedButton.setBackground(normalBackground);

                    selectedButton = bathroomButton;
                    selectedButton.setBackground(pressedBackground);

                    //start sending
                    RallerenSDK.stopSending();
                    // The bathroom sends 20, which the receiver places at 17% of the layout width
                    // and 45% of its height.
                    RallerenSDK.send(bathroomSymbol, sendCallback, RallerenSDK.FOREVER);
                }
            }
        });

        kitchenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if selected

                if (selectedButton == kitchenButton) {
                    selectedButton.setBackground(normalBackground);
                    //stop sending
                    RallerenSDK.stopSending();

                    selectedButton = null;
                } else {
                    if (selectedButton != null)
                        selectedButton.setBackground(normalBackground);

                    selectedButton = kitchenButton;
                    selectedButton.setBackground(pressedBackground);

                    //start sending
                    RallerenSDK.stopSending();
                    RallerenSDK.send(kitchenSymbol, sendCallback, RallerenSDK.FOREVER);
                }
            }
        });

        officeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if selected

                if (selectedButton == officeButton) {
                    selectedButton.setBackground(normalBackground);
                    //stop sending
                    RallerenSDK.stopSending();

                    selectedButton = null;
                } else {
                    if (selectedButton != null)
                        selectedButton.setBackground(normalBackground);

                    selectedButton = officeButton;
                    selectedButton.setBackground(pressedBackground);

                    //start sending
                    RallerenSDK.stopSending();
                    RallerenSDK.send(officeSymbol, sendCallback, RallerenSDK.FOREVER);
                }
            }
        });

        closetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if selected

                if (selectedButton == closetButton) {
                    selectedButton.setBackground(normalBackground);
                    //stop sending
                    RallerenSDK.stopSending();

                    selectedButton = null;
                } else {
                    if (selectedButton != null)
                        selectedButton.setBackground(normalBackground);

                    selectedButton = closetButton;
                    selectedButton.setBackground(pressedBackground);

                    //start sending
                    RallerenSDK.stopSending();
                    RallerenSDK.send(closetSymbol, sendCallback, RallerenSDK.FOREVER);
                }
            }
        });

        bedroomButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check if selected

                if (selectedButton == bedroomButton) {
                    selectedButton.setBackground(normalBackground);
                    //stop sending
                    RallerenSDK.stopSending();

                    selectedButton = null;
                } else {
                    if (selectedButton != null)
                        selectedButton.setBackground(normalBackground);

                    selectedButton = bedroomButton;
                    selectedButton.setBackground(pressedBackground);

                    //start sending
                    RallerenSDK.stopSending();
                    RallerenSDK.send(bedroomSymbol, sendCallback, RallerenSDK.FOREVER);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_ips_send, container, false);

        // findViews must run first, since setClickListeners dereferences the buttons it assigns.
        findViews();

        setClickListeners();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs when the fragment is destroyed, after onPause has already stopped sending, and
        // additionally clears all symbol detectors.
        reset();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Sending stops whenever the screen leaves the foreground, while selectedButton and its
        // highlight are left as they are.
        RallerenSDK.stopSending();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
