package com.cynelia.fartsoundsprank;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/** Base of the soundboard screens: lays out the screen and its action bar. */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Tells whether a screen has a parent screen to go up to. */
	public static class NavigationHelper {

		/** True when the screen names a parent class; style is the navigation style the screen asks for. */
		public boolean isReachable(AndromoActivity activity, String style) {
			return activity.getParentClassNamesArray().length > 0;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && !isToolbarEnabled()) {
			actionBar.hide();
		}
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/** The screens end their onCreateOptionsMenu(Menu) here; all of them pass false. */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Hook for a screen to load its banner; ads are a stand-in (AdManager), so the base never calls it. */
	public void onDelayedAdLoad() {
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called by onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

	protected abstract boolean isParentReachable();

	protected abstract boolean isDetailActivity();

	public abstract String[] getParentClassNamesArray();
}
