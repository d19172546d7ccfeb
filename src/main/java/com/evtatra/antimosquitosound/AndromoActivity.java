package com.evtatra.antimosquitosound;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar as the action bar, up navigation
 * to a parent screen, and hands the toolbar's colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Sets the screen's layout; called from onCreate before the toolbar is looked up. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	/** @return The screen's parent classes, relative to the package. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called once the toolbar is set up, with its background and text colours. */
	protected abstract void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView();

		final Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
		if (null != toolbar && this.isToolbarEnabled()) {
			this.setSupportActionBar(toolbar);
			final ActionBar actionBar = this.getSupportActionBar();
			if (null != actionBar) {
				final boolean up = this.isParentReachable();
				actionBar.setDisplayHomeAsUpEnabled(up);
				actionBar.setHomeButtonEnabled(up);
			}
		}
	}

	/**
	 * The toolbar's colours are handed over once the screen's onCreate has built its views.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (null != this.findViewById(R.id.toolbar) && this.isToolbarEnabled()) {
			final int themeResId = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
			final int foreground = 0 != themeResId ?
				ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId)) : -1;
			this.onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), foreground);
		}
	}

	/** Shows the given string as the toolbar's title. */
	protected void setToolbarTitle(final int titleResId) {
		final ActionBar actionBar = this.getSupportActionBar();
		if (null != actionBar) {
			actionBar.setTitle(titleResId);
		} else {
			this.setTitle(titleResId);
		}
	}

	/**
	 * Ends the screen's own onCreateOptionsMenu, once it has inflated its items.
	 *
	 * @param inflater The screen's menu inflater.
	 * @param menu The options menu.
	 * @param addCommonItems Whether items shared by every screen are added; this app has none.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called when a delayed ad may be loaded; screens that show ads override it. */
	public void onDelayedAdLoad() {
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (android.R.id.home == item.getItemId() && this.isParentReachable()) {
			this.finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen has a parent to go up to.
	 */
	public static class ParentNavigator {

		/**
		 * @param activity The screen.
		 * @param style The navigation style; every style goes up to a listed parent.
		 * @return True when the screen's parent classes name an activity of this app other than
		 * the screen itself.
		 */
		public boolean isParentReachable(final Activity activity, final String style) {
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			final String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
			final String packageName = activity.getPackageName();
			if (null != parents) {
				for (final String parent : parents) {
					final String className = packageName + "." + parent;
					if (!className.equals(activity.getClass().getName())) {
						try {
							activity.getPackageManager().getActivityInfo(
								new android.content.ComponentName(packageName, className), 0);
							return true;
						} catch (PackageManager.NameNotFoundException e) {
							// Not an activity of this app.
						}
					}
				}
			}
			return false;
		}
	}
}
