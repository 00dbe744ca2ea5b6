/*
 * Inflates the credit information layout and passes each of its three text views through
 * InputUtils.setupTextView before handing the root view to the fragment framework.
 */
package com.zalrebex.bipmeapp.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrebex.bipmeapp.R;
import com.zalrebex.bipmeapp.screens.BaseScreenFragment;
import com.zalrebex.bipmeapp.utils.InputUtils;

public class AboutCreditFragment extends BaseScreenFragment {
    TextView creditText;
    TextView aboutZangiOutText;
    TextView aboutCallbackText;

    /**
     * The screen type is set at construction, before any view exists, so it is already in place
     * when onCreateView runs.
     */
    public AboutCreditFragment() {
        super();
        setScreenType(ScreenType.ABOUT_CREDIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.about_credit_layout, container, false);
        creditText = rootView.findViewById(R.id.about_credit_text);
        aboutZangiOutText = rootView.findViewById(R.id.about_zangi_out_text);
        aboutCallbackText = rootView.findViewById(R.id.about_callback_text);
        InputUtils.setupTextView(creditText);
        InputUtils.setupTextView(aboutZangiOutText);
        InputUtils.setupTextView(aboutCallbackText);
        return rootView;
    }
}
