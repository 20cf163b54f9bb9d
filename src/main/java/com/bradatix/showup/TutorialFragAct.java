/*
 * Runs the first-launch tutorial, gated by an IMEI check when the environment enables it. A device
 * whose isFriend preference is already true skips the check; a successful check stores isFriend
 * and continues, and any failure closes the activity. initializeView starts LoginAct and finishes
 * when an fbID is stored, then fills a six-page pager in which pages 0 to 4 show screenshots with
 * captions and page 5 offers sign-in. Page changes move the navigation dots and start or clear the
 * icon animation on the shared page-5 fragment.
 */
package com.bradatix.showup;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradatix.showup.framework.AppDataFeedHandler;
import com.bradatix.showup.login.IMEICheckHandler;
import com.bradatix.showup.login.IMEICheckResponse;
import com.bradatix.showup.login.LoginAct;

import roboguice.activity.RoboFragmentActivity;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

@ContentView(R.layout.tutorial_frag_act)
public class TutorialFragAct extends RoboFragmentActivity implements ViewPager.OnPageChangeListener {
	@InjectView(R.id.tutorialViewPager) ViewPager mViewPager;
	@InjectView(R.id.navigationDots) NavigationDots mDotLayout;
	/**
	 * The single instance the adapter returns for page 5, so onPageSelected can reach it directly.
	 */
	TutorialFrag loginFrag;
	TutorialAdapter mAdapter;
	/**
	 * Set when the pager is sent straight to the last page, and cleared by the page-5 fragment
	 * once it has played the icon animation in onCreateView.
	 */
	boolean shouldShowIcon = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, because the injected content view is set there and
		// window features cannot be requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (ApplicationEnvironment.getInstance().isIMEICheckEnabled()) {
			SharedPreferences sharedPreferencesSettings = PreferenceManager.getDefaultSharedPreferences(TutorialFragAct.this);
			boolean isFriend = sharedPreferencesSettings.getBoolean("isFriend", false);
			if (isFriend) {
				initializeView();
			} else {
				checkIMEI();
			} 
		} else {
			initializeView();
		}
	}
	
	private void initializeView() {
		// A stored fbID hands over to LoginAct and finishes, although the pager setup below still
		// runs on this instance.
		String fbID= PreferenceManager.getDefaultSharedPreferences(this).getString("fbID", null);
		if(fbID!=null){	
			Intent intent = new Intent(TutorialFragAct.this, LoginAct.class);
			startActivity(intent);
			finish();
		}
		// The 6 matches the adapter's page count.
		mDotLayout.initialize(TutorialFragAct.this, 6, 0, 24);
		mAdapter = new TutorialAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(TutorialFragAct.this);
		loginFrag = new TutorialFrag(5);
		// When setCurrentItem(5) fires onPageSelected, the page-5 view may not exist yet, so
		// appear would find no icon. The flag makes onCreateView play the animation instead.
		if (getIntent().hasExtra("jumpToLoginFrag") && getIntent().getBooleanExtra("jumpToLoginFrag", false)) {
			shouldShowIcon=true;
			mViewPager.setCurrentItem(5);
		}
	}
	
	/**
	 * Every outcome other than success ends the activity, including an exception while building
	 * the handler, so this path shows the tutorial only to a device that the check accepts.
	 */
	private void checkIMEI() {
		try {
			IMEICheckHandler.Builder mIMEICheckHandler = new IMEICheckHandler.Builder(this);
		    IMEICheckHandler handler = mIMEICheckHandler.build();
		    handler.setResponseListener(new AppDataFeedHandler.ResponseListener<IMEICheckResponse>() {
				
				@Override
				public void onQueryResultSuccess(IMEICheckResponse obj) {
					// Stored before the view is built so that later launches skip the check;
					// clearApplicationData in ShowUpApplication keeps this flag.
					PreferenceManager.getDefaultSharedPreferences(TutorialFragAct.this).edit().putBoolean("isFriend", true).commit();
					initializeView();
				}
				
				@Override
				public void onRetrieveResultFailed(Exception e) {
					TutorialFragAct.this.finish();
				}
				
				@Override
				public void onQuitEvent() {
					TutorialFragAct.this.finish();
				}
				
				@Override
				public void onQueryResultFailed(int resultCode, String message) {
					TutorialFragAct.this.finish();
					
				}
			}).prepareAsync(this);
		} catch (Exception e) {
			e.printStackTrace();
			Log.v("TutorialFragAct", e.toString());
			TutorialFragAct.this.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	/**
	 * Keeps the dots in step and drives the page-5 icon. Landing on page 5 slides the icon up, and
	 * moving to page 4 clears it so it animates again on the next visit.
	 */
	@Override
	public void onPageSelected(int position) {
		mDotLayout.setCurrentDot(position);
		if (position==4) {
			loginFrag.disappear();
		} else if (position == 5) {
			loginFrag.appear();
		}
	}
	
	
	public class TutorialAdapter extends FragmentStatePagerAdapter{

		public TutorialAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public android.support.v4.app.Fragment getItem(int index) {
			// Index 5 always returns the shared loginFrag. Other indices get a new fragment, since
			// FragmentStatePagerAdapter discards pages that scroll out of range.
			if (index == 5)
				return loginFrag;
			else
				return new TutorialFrag(index);
		}

		@Override
		public int getCount() {
			return 6;
		}
		@Override
	    public int getItemPosition(Object object) {
	        // POSITION_NONE marks every page as changed, so a data-set change makes the pager drop
	        // and recreate all of its fragments.
	        return POSITION_NONE;
	    }
		
	}
	
	
	
	public static class TutorialFrag extends Fragment{
		int pageNumber;
		/**
		 * The three arrays are indexed by pageNumber for pages 0 to 4, and the same index picks
		 * the screenshot, small label and large label for one page.
		 */
		int[] screenShotArray = {R.drawable.tut_photo_01, R.drawable.tut_photo_02,
				                 R.drawable.tut_photo_03, R.drawable.tut_photo_04,
				                 R.drawable.tut_photo_05};
		int[] smallLabelStringIds = {R.string.get_started, R.string.connect_facebook,
				                     R.string.ask_questions_tut, R.string.conclude_ideas, 
				                     R.string.report_location};
		int[] largeLabelStringIds = {R.string.create_an_event, R.string.invite_your_friends,
				                     R.string.collect_ideas, R.string.make_decision,
				                     R.string.Showup};
		ImageView showupIcon;
		
		/**
		 * The fragment manager re-creates a saved page with the empty constructor and hands it back
		 * its arguments, which carry the page number.
		 */
		public TutorialFrag() {
		}
		
		public TutorialFrag(int pageNumber) {
			this.pageNumber = pageNumber;
			Bundle args = new Bundle();
			args.putInt("pageNumber", pageNumber);
			setArguments(args);
		}
		
		@Override
		public android.view.View onCreateView(android.view.LayoutInflater inflater,
				android.view.ViewGroup container, Bundle savedInstanceState) {
			View v;
			// Read from the arguments rather than the field, because a page rebuilt through the
			// empty constructor has only its arguments to tell it which page it is.
			pageNumber = getArguments().getInt("pageNumber");
			// Page 5 uses its own layout. The arrays hold five entries, so only indices 0 to 4 may
			// reach the else branch.
			if (pageNumber==5) {
				v = inflater.inflate(R.layout.tutorial_login_frag, container, false);
				showupIcon = (ImageView) v.findViewById(R.id.showupIcon);
				Button infoButton = (Button) v.findViewById(R.id.infoButton);
				infoButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Shows the terms page in a dialog without a title. Wide viewport plus
						// overview mode zoom the page out to fit its width.
						WebView web = new WebView(getActivity());
			            WebSettings settings = web.getSettings();
			    		settings.setUseWideViewPort(true);
			    		settings.setLoadWithOverviewMode(true);
			            web.loadUrl("http://www.app-site.example/terms_privacy/index.php?type=android");
			            Dialog dialog = new Dialog(getActivity());
			            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			            dialog.setContentView(web);
			            dialog.show();	
					}
				});
				RelativeLayout loginView = (RelativeLayout) v.findViewById(R.id.signInView);
				// Moves on to LoginAct and finishes the tutorial, so pressing back does not return
				// here.
				loginView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), LoginAct.class);
						startActivity(intent);
						getActivity().finish();
					}
				});
				// The cast ties this page to TutorialFragAct as its host.
				TutorialFragAct act = (TutorialFragAct) getActivity();
				// Consumes the one-time request from initializeView, now that showupIcon exists.
				if (act.shouldShowIcon) {
					appear();
					act.shouldShowIcon=false;
				}
			} else {
				v = inflater.inflate(R.layout.tutorial_frag, container, false);
				ImageView screenShot = (ImageView) v.findViewById(R.id.screenShot); 
				screenShot.setImageDrawable(getResources().getDrawable(screenShotArray[pageNumber]));
				TextView tv1 = (TextView) v.findViewById(R.id.tv1Tutorial);
				tv1.setText(getResources().getString(smallLabelStringIds[pageNumber]));
				TextView tv2 = (TextView) v.findViewById(R.id.tv2Tutorial);
				tv2.setText(getResources().getString(largeLabelStringIds[pageNumber]));
			}
			return v;	
		}
		
		public void appear() {
			// Does nothing before onCreateView has found the icon, or on any page other than 5.
			if (pageNumber == 5 && showupIcon != null) {
				// Slides the icon up by 15% of its own height over 1000 ms, for example 30 px for
				// a 200 px icon. Fill-after holds it there, and clearing first makes each call
				// restart the slide from the bottom.
				TranslateAnimation translate = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
						                                              Animation.RELATIVE_TO_SELF, 0,
						                                              Animation.RELATIVE_TO_SELF, 0,
						                                              Animation.RELATIVE_TO_SELF, -0.15f);
				translate.setDuration(1000);
				translate.reset();
				translate.setFillAfter(true);
				showupIcon.clearAnimation();
				showupIcon.startAnimation(translate);
			}
		}
		
		public void disappear() {
			if (pageNumber == 5 && showupIcon != null) {
				// Clearing the fill-after animation puts the icon back at its laid-out position.
				showupIcon.clearAnimation();
			}
		}
	}
}
