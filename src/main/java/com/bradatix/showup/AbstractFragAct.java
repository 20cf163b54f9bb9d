/*
 * Keeps a TabHost strip and a ViewPager in step on one tabbed screen. The subclass supplies the
 * tab tags, the indicator views and the fragment classes, and onCreate wires both widgets to them.
 * Tapping a tab moves the pager and calls whatTheFuckINeedToDoForLayoutWhenTap. Swiping the pager
 * selects the matching tab, which fires the same tab listener, so both paths end in one place.
 */
package com.bradatix.showup;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TabHost;

import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockFragmentActivity;

import java.util.ArrayList;

/**
 * Tabbed screen: a TabHost strip over a ViewPager holding one fragment per tab. All tabs' fragments
 * are kept alive at once (each registers with the activity when it resumes). The content view
 * (given by the subclass' @ContentView) holds android:id/tabhost and R.id.pager.
 */
public abstract class AbstractFragAct extends RoboSherlockFragmentActivity {

	protected ArrayList<View> mTabViews = new ArrayList<View>();
	protected TabHost mTabHost;
	protected ViewPager mViewPager;

	/**
	 * Gives one tag per tab. The tab loop and the pager adapter use the same position to index
	 * this array and getContentClasses, so both arrays need the same length.
	 */
	protected abstract String[] getTabspecs();

	protected abstract ArrayList<String> getTabstrings();

	/**
	 * Each class is created by name through Fragment.instantiate, so it needs a public no-argument
	 * constructor.
	 */
	protected abstract Class[] getContentClasses();

	/**
	 * Called once for each tab while onCreate runs, with tabPosition going from 0 upward.
	 */
	protected abstract View prepareTabView(Context context, int tabPosition);

	protected abstract void whatTheFuckINeedToDoForLayoutWhenTap(int position);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();
		mViewPager = (ViewPager) findViewById(R.id.pager);

		final String[] tabspecs = getTabspecs();
		final Class[] classes = getContentClasses();
		mTabViews.clear();
		for (int i = 0; i < tabspecs.length; i++) {
			mTabHost.addTab(mTabHost.newTabSpec(tabspecs[i])
					.setIndicator(prepareTabView(this, i))
					.setContent(new TabHost.TabContentFactory() {
						@Override
						public View createTabContent(String tag) {
							// TabHost needs content for every tab, so each tab gets an empty view
							// of zero size; the real pages live in the ViewPager.
							View v = new View(AbstractFragAct.this);
							v.setMinimumWidth(0);
							v.setMinimumHeight(0);
							return v;
						}
					}));
		}

		// Keeps every page except the current one alive off screen. With 3 classes the limit is 2,
		// and with 1 or 0 classes it stays at the lowest value, 1.
		mViewPager.setOffscreenPageLimit(Math.max(1, classes.length - 1));
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return Fragment.instantiate(AbstractFragAct.this, classes[position].getName());
			}

			@Override
			public int getCount() {
				return classes.length;
			}
		});

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// The index is read from the host rather than from tabId, so it is the same number
				// the pager uses for that page.
				int position = mTabHost.getCurrentTab();
				mViewPager.setCurrentItem(position);
				whatTheFuckINeedToDoForLayoutWhenTap(position);
			}
		});
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// This fires onTabChanged, which sets the pager to the page it already shows and
				// runs the layout hook, so swipes reach the hook as well.
				mTabHost.setCurrentTab(position);
			}
		});
		// The tab listener was attached after tab 0 became current and never saw that selection,
		// so the hook runs once here for it.
		whatTheFuckINeedToDoForLayoutWhenTap(0);
	}
}
