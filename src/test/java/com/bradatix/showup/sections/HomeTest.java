package com.bradatix.showup.sections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.ListView;

import com.bradatix.showup.AppSectionsAct;
import com.bradatix.showup.R;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	Application app = RuntimeEnvironment.getApplication();

	void event(String id, String title, long timeslot) {
		ContentValues v = new ContentValues();
		v.put("event_id", id);
		v.put("title", title);
		v.put("timeslot", String.valueOf(timeslot));
		v.put("sorting", String.valueOf(timeslot));
		v.put("all_day", "false");
		v.put("venue", "");
		v.put("thumbnail_url", "");
		v.put("unread_count", 0);
		v.put("updated_at", String.valueOf(System.currentTimeMillis()));
		app.getContentResolver().insert(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, v);
	}

	@Test
	public void listsEventsWithFilters() {
		long now = System.currentTimeMillis() / 1000;
		event("past-1", "Old picnic", now - 3 * 86400);
		event("up-1", "Next party", now + 3 * 86400);
		AppSectionsAct host = Robolectric.buildActivity(AppSectionsAct.class).setup().visible().get();
		shadowOf(Looper.getMainLooper()).idle();
		EventSectionsChild home = (EventSectionsChild) host.getLocalActivityManager().getActivity("Home");
		ListView list = (ListView) home.findViewById(R.id.eventlist);
		assertEquals(3, list.getAdapter().getCount());
	}
}
