package com.melnedex.pbdsmguiyw;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. {@link #onCreate(Bundle)} sets the screen's content through the
 * {@link #setContentView()} hook and makes the layout's {@code R.id.toolbar} the action bar, with an
 * Up button when {@link #isParentReachable()}; Up returns to the parent screen named in
 * {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
			}
		}
	}

	/**
	 * Tells the screen its toolbar colours once its views exist. No palette is taken from an image
	 * here, so both are -1: "take the colours from the toolbar theme".
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	/** Sets the screen's content view; called once from {@link #onCreate(Bundle)}. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int resId) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(resId);
		} else {
			setTitle(resId);
		}
	}

	/**
	 * The end of every screen's {@code onCreateOptionsMenu(Menu)}, once it has filled the menu.
	 *
	 * @param allowActivityOverrides always false; the base adds no items of its own
	 * @return true, so the menu is shown
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean allowActivityOverrides) {
		return true;
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** The class names of the screens this one may return to with Up. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/**
	 * Called once the toolbar's colours are known; -1 stands for "take it from the toolbar theme".
	 */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
	}

	/** Up starts the parent screen, bringing an open one back to the top, and closes this one. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String parent = ParentChecker.findParent(this);
			if (parent != null) {
				startActivity(new Intent().setClassName(this, parent)
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Decides whether a screen has a parent screen to go Up to. */
	public static class ParentChecker {

		/**
		 * True when a class named in the screen's {@link AndromoActivity#getParentClassNamesArray()}
		 * exists and is not the screen's own class.
		 *
		 * @param key the navigation style; every screen passes "material"
		 */
		public boolean isReachable(Activity activity, String key) {
			return findParent(activity) != null;
		}

		/** The first parent class name of the screen that exists and is not its own, or null. */
		static String findParent(Activity activity) {
			if (!(activity instanceof AndromoActivity)) {
				return null;
			}
			String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
			for (String name : names == null ? new String[0] : names) {
				if (name.equals(activity.getClass().getName())) {
					continue;
				}
				try {
					Class.forName(name, false, activity.getClassLoader());
					return name;
				} catch (ClassNotFoundException e) {
					// not in this build; try the next name
				}
			}
			return null;
		}
	}
}
