package com.bradatix.showup.sections.event.createevent;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.bradatix.showup.sections.event.people.PeoplePicker;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
	@Test
	public void t() {
		CreateEventFragAct act = Robolectric.buildActivity(CreateEventFragAct.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("frags " + act.getSupportFragmentManager().getFragments());
		System.out.println("listeners " + act.mEditFinishListener.keySet() + " menu " + act.mMenu);
		PeoplePicker p = Robolectric.buildActivity(PeoplePicker.class, new Intent(RuntimeEnvironment.getApplication(), PeoplePicker.class).putExtra("FriendList", new ArrayList<String>())).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("child " + p.getLocalActivityManager().getCurrentActivity());
	}
}
