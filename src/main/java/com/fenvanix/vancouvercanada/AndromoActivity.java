package com.fenvanix.vancouvercanada;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the station screens. onCreate installs the subclass's content view and the action bar
 * (with Up when a parent screen is reachable); after onCreate the subclass gets the action bar's
 * colours through onToolbarSwatchReady, and its ads through onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Finds the screens of getParentClassNamesArray() that Up can go to. */
	public static class NavigationHelper {
		public NavigationHelper() {
		}

		/** True when a parent screen of the activity is declared in the app; navStyle is "material" throughout. */
		public boolean isReachable(AndromoActivity activity, String navStyle) {
			// navStyle plays no part; the parent intent alone decides.
			return parentIntent(activity) != null;
		}

		/**
		 * Returns the first listed class that is not this activity and resolves to an installed
		 * activity. Returns null when none does or the list is null.
		 */
		static Intent parentIntent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				for (String name : names) {
					Intent intent = new Intent().setClassName(activity, name);
					// Skipping the activity's own class keeps Up from relaunching the screen it is
					// leaving.
					if (!name.equals(activity.getClass().getName())
							&& intent.resolveActivity(activity.getPackageManager()) != null) {
						return intent;
					}
				}
			}
			return null;
		}
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** Installs the screen's layout. */
	protected abstract void setContentView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NetworkState.init(this);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (isToolbarEnabled()) {
				// The subclass decides whether Up is shown. onOptionsItemSelected still checks for
				// a parent before acting.
				actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				actionBar.hide();
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The swatch is the action bar's colour; -1 as text colour means "use the toolbar theme".
		TypedArray a = obtainStyledAttributes(new int[] { R.attr.colorPrimary });
		// With the toolbar off, the theme colour is not read and -1 goes to the subclass.
		int swatch = isToolbarEnabled() ? a.getColor(0, -1) : -1;
		a.recycle();
		onToolbarSwatchReady(swatch, -1);
		// The posted call runs on a later turn of the main thread, after creation has finished, so
		// ads load once the screen is up.
		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	/** Called after onCreate with the action bar's colour (-1: none) and its text colour (-1: the toolbar theme's). */
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
	}

	/** Called once the screen is up, for the ads that the subclass loads. */
	public void onDelayedAdLoad() {
	}

	protected void setToolbarTitle(int titleResId) {
		setTitle(titleResId);
	}

	/** Ends the subclass's onCreateOptionsMenu, which has inflated its menu already. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
		// The inflater and flag are not used; the menu goes to the framework's default handling.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent up = NavigationHelper.parentIntent(this);
			if (up != null) {
				// CLEAR_TOP with SINGLE_TOP returns to a running parent instead of stacking a new
				// one. This screen finishes either way.
				startActivity(up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
				finish();
				return true;
			}
		}
		// Other items, and Home with no reachable parent, get the default handling.
		return super.onOptionsItemSelected(item);
	}
}
