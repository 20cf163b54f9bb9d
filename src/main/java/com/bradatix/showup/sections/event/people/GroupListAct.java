/*
 * Shows the grouplist layout as this activity's content when it is created, and has no other
 * behavior.
 */
package com.bradatix.showup.sections.event.people;

import android.os.Bundle;

import com.bradatix.showup.R;

import roboguice.activity.RoboActivity;

public class GroupListAct extends RoboActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grouplist);
	}
	
}
