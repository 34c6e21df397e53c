/*
 * Shows a chat screen of six emoticons: tapping one sends its symbol through RallerenSDK, and a
 * detected symbol from 20 to 25 replaces the instructions with the matching emoji image.
 * onCreateView inflates the layout, binds the views and attaches one shared click listener, then
 * sets symbol mode B and the high frequency range. The detector is added in onResume and removed
 * in onPause, so symbols are only handled while the fragment is resumed.
 */
package com.ralleren.app.views.fragments.Chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralleren.app.R;
import com.ralleren.app.utils.MyFragment;
import com.ralleren.sdk.RallerenSDK;

public class EmojieChatFragment extends MyFragment {

    /**
     * Inflated layout; bindViews and every lookup through it depend on onCreateView setting it
     * first.
     */
    private View rootView;

    private ImageView mainImage;

    private TextView instructionsText;
    private TextView receivedText;

    /**
     * Slots 0 to 5 hold ivEmoticon1 to ivEmoticon6; setClickListeners dereferences all six, so
     * each must be found in the layout.
     */
    private ImageView emoticonViews[] = new ImageView[6];

    private void bindViews() {
        mainImage = (ImageView) rootView.findViewById(R.id.ivMain);

        instructionsText = (TextView) rootView.findViewById(R.id.tvInstructions);
        receivedText = (TextView) rootView.findViewById(R.id.tvReceived);

        // Hidden until the first recognised symbol arrives; INVISIBLE still keeps its space in the
        // layout.
        receivedText.setVisibility(View.INVISIBLE);

        emoticonViews[0] = (ImageView) rootView.findViewById(R.id.ivEmoticon1);
        emoticonViews[1] = (ImageView) rootView.findViewById(R.id.ivEmoticon2);
        emoticonViews[2] = (ImageView) rootView.findViewById(R.id.ivEmoticon3);
        emoticonViews[3] = (ImageView) rootView.findViewById(R.id.ivEmoticon4);
        emoticonViews[4] = (ImageView) rootView.findViewById(R.id.ivEmoticon5);
        emoticonViews[5] = (ImageView) rootView.findViewById(R.id.ivEmoticon6);
    }

    private void setupViews() {
        bindViews();

        setClickListeners();
    }

    /**
     * Maps each detected symbol to an image: 20 gives emoji_1, 21 gives emoji_2, and so on up to
     * 25 giving emoji_6. Any other value returns before the GUI changes, so unknown symbols leave
     * the screen as it was.
     */
    RallerenSDK.SymbolDetector symbolDetector = new RallerenSDK.SymbolDetector() {
        @Override
        public void onSymbolDetected(int symbol) {
            int resid;
            switch (symbol) {
                case 20:
                    resid = R.drawable.emoji_1;
                    break;

                case 21:
                    resid = R.drawable.emoji_2;
                    break;

                case 22:
                    resid = R.drawable.emoji_3;
                    break;

                case 23:
                    resid = R.drawable.emoji_4;
                    break;

                case 24:
                    resid = R.drawable.emoji_5;
                    break;

                case 25:
                    resid = R.drawable.emoji_6;
                    break;

                default:
                    return;
            }

            // Update GUI
            instructionsText.setVisibility(View.GONE);
            receivedText.setVisibility(View.VISIBLE);
            mainImage.setVisibility(View.VISIBLE);
            mainImage.setImageResource(resid);
        }
    };

    /**
     * Shared by all six emoticon views, which differ only by tag: each tag must be a String
     * holding a decimal integer, or the cast or Integer.valueOf throws.
     */
    View.OnClickListener emoticonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Get tag. We used it to store symbol data.
            int symbol = Integer.valueOf((String) v.getTag());

            // Send symbol
            RallerenSDK.stopSending();
            // stopSending runs first, so the tapped symbol goes out after any earlier send is
            // stopped; the null callback means no result is reported back here.
            RallerenSDK.send(symbol, null, 1000);
        }
    };

    private void setClickListeners() {
        emoticonViews[0].setOnClickListener(emoticonClickListener);
        emoticonViews[1].setOnClickListener(emoticonClickListener);
        emoticonViews[2].setOnClickListener(emoticonClickListener);
        emoticonViews[3].setOnClickListener(emoticonClickListener);
        emoticonViews[4].setOnClickListener(emoticonClickListener);
        emoticonViews[5].setOnClickListener(emoticonClickListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.fragment_chat, container, false);

        setupViews();


        // Mode B and the high range are set once the views are ready and before onResume registers
        // the detector.
        RallerenSDK.setSymbolMode(RallerenSDK.SymbolMode.B);
        RallerenSDK.setSymbolFrequencyRange(RallerenSDK.SymbolFrequencyRange.HIGH);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        RallerenSDK.removeSymbolDetector(symbolDetector);

    }

    @Override
    public void onResume() {
        super.onResume();

        RallerenSDK.addSymbolDetector(symbolDetector);

    }
}
