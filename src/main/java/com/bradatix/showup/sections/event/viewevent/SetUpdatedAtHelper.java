/*
 * Writes the updated_at column of the local event info row matching an event_id, through the
 * content resolver of the given context.
 */
package com.bradatix.showup.sections.event.viewevent;

import android.content.ContentValues;
import android.content.Context;

import com.bradatix.showup.xmpp.XmppDemoProvider;

import java.util.Calendar;
import java.util.Date;

public class SetUpdatedAtHelper {
    Context mContext;
    public SetUpdatedAtHelper(Context c){
        this.mContext = c;
    }
    public void updateUpdatedAt(String event_id){
        // Stores the current time as a long count of milliseconds since the epoch.
        Calendar c = Calendar.getInstance();
        Date date = c.getTime();
        ContentValues values = new ContentValues();
        values.put("updated_at", date.getTime() );
        mContext.getContentResolver().update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, values,
                String.format("%s = ?", "event_id"), new String[] { event_id });
    }

    /**
     * Stores the given value as a string exactly as passed, with no conversion.
     */
    public void updateUpdatedAt(String event_id, String updated_at){
        ContentValues values = new ContentValues();
        values.put("updated_at", updated_at );
        mContext.getContentResolver().update(XmppDemoProvider.EventInfoProvider.EventInfo.CONTENT_URI, values,
                String.format("%s = ?", "event_id"), new String[] { event_id });
    }
}
