/*
 * Abstract base activity that sets a subclass-chosen layout, declares ad hooks, and offers short
 * helpers for starting activities and showing tips.
 */
package com.alritra.shiguangyouju;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public abstract class BaseActivity extends Activity implements View.OnClickListener{
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A layout id of 0 skips setContentView, leaving the subclass to set its own content.
		if(getLayoutRes()!=0){
			setContentView(getLayoutRes());
		}
	}
	protected abstract int getLayoutRes();
	protected abstract void initAdParams();
	protected abstract void loadAd();
	protected abstract void showAd();
	/**
	 * Starts the target activity without any extras.
	 */
	protected  void startActivity(final Class<? extends Activity> target){
		final Intent myIntent=new Intent(this,target);
		startActivity(myIntent);
	}

	protected void showTip(final String message){
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
}
