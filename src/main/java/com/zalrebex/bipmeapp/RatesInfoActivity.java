package com.zalrebex.bipmeapp;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;

import com.zalrebex.bipmeapp.screens.settings.RatesFragment;

public class RatesInfoActivity extends AbstractZangiActivity {
	private final String TAG = RatesInfoActivity.class.getCanonicalName();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(R.layout.rate_info_activity);

        // The commit allows state loss so it can't throw after state is saved. The pending
        // transaction is then executed at once, so the rates fragment is attached before onCreate
        // returns. A recreated screen keeps its restored fragment.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            RatesFragment ratesFragment = new RatesFragment();
            ft.add(R.id.main_layout_general, ratesFragment);
            ft.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }
    
    @Override
	public boolean processKeyDown(int keyCode, KeyEvent event) {
		// Returns true only for the back key, which closes the screen; every other key is reported
		// as not handled.
		boolean rtn = false;
		
		if (keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			rtn = true;
		}
		
		return rtn;
	}
}
