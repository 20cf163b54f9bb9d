/*
 * Shows the About screen, whose layout is injected by RoboGuice. onCreate applies the app theme,
 * sets up the action bar with an up button, and fills in the installed version name. It then wires
 * three taps: terms of use opens TermOfUseActivity, send feedback opens a mailto link, and the app
 * icon opens the website. The up button is handled in onOptionsItemSelected, which finishes the
 * activity.
 */
package com.bradatix.showup.sections;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.github.rtyley.android.sherlock.roboguice.activity.RoboSherlockActivity;
import com.bradatix.showup.R;

import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * About Child Activity
 * 
 */
@ContentView(R.layout.about)
public class AboutSectionsChild extends RoboSherlockActivity {
    @InjectView(R.id.aboutAppIcon)
    ImageView ivAppIcon;
    
    @InjectView(R.id.versionNo)
    TextView tvVersionNo;
    
    @InjectView(R.id.feedback)
    TextView tvFeedback;
    
    @InjectView(R.id.bTermOfUse) 
    Button bTermOfUse;
    
    @InjectView(R.id.bSendFeedback) 
    Button bSendFeedback;
  
    @Override
    public void onCreate(final Bundle savedInstanceState) {
      // The theme must be applied before super.onCreate, because that call inflates the injected
      // content view with whatever theme is active.
      setTheme(R.style.ShowUpStyle);
      super.onCreate(savedInstanceState);
      getSupportActionBar().setDisplayShowHomeEnabled(false);
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      getSupportActionBar().setHomeButtonEnabled(true);
      getSupportActionBar().setTitle(R.string.About);
      // Set the version no
      try {
        // Reads versionName from this app's own package info; if the lookup throws, the text view
        // keeps its layout default.
        tvVersionNo.setText("Version " + this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
      
      bTermOfUse.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          Intent i = new Intent(AboutSectionsChild.this, TermOfUseActivity.class);
          startActivity(i);
        }
      });
      
      bSendFeedback.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // A mailto URI with ACTION_VIEW lets the user's mail app open a draft with the subject
          // filled in.
          String url = "mailto:feedback@app.example?subject=Feedback/Question re: Showup";
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);
          
        }
      });
      
      ivAppIcon.setClickable(true);
      ivAppIcon.setOnClickListener(new View.OnClickListener() {
    
        @Override
        public void onClick(View v) {
          String url = "http://www.app.example";
          Intent i = new Intent(Intent.ACTION_VIEW);
          i.setData(Uri.parse(url));
          startActivity(i);
        }
    
      });
    }
    
    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns false for every item, including home after finish(), so the event is never
        // reported as consumed.
        return false;
    }
}
