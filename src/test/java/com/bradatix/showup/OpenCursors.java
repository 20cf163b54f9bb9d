package com.bradatix.showup;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import com.bradatix.showup.sections.event.people.PeopleProvider;
import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;

/** Counts the cursors that the app's two providers have handed out and that nobody has closed yet, for the cursor-leak cases. */
public final class OpenCursors {
	static final Set<Cursor> open = ConcurrentHashMap.newKeySet();

	public static class Events extends XmppDemoProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return track(super.query(uri, projection, selection, selectionArgs, sortOrder));
		}
	}

	public static class People extends PeopleProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return track(super.query(uri, projection, selection, selectionArgs, sortOrder));
		}
	}

	static Cursor track(Cursor c) {
		if (c == null) {
			return null;
		}
		Cursor wrapper = new CursorWrapper(c) {
			@Override
			public void close() {
				open.remove(this);
				super.close();
			}
		};
		open.add(wrapper);
		return wrapper;
	}

	/** Puts the counting providers in place of the app's (same database); call before the code under test runs. */
	public static void install() {
		open.clear();
		Robolectric.setupContentProvider(Events.class, XmppDemoProvider.EventInfoProvider.AUTHORITY);
		Robolectric.setupContentProvider(People.class, PeopleProvider.AUTHORITY);
	}

	/** Cursors handed out and not closed. */
	public static int count() {
		return open.size();
	}
}
