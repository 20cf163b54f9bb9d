/*
 * Offers, once per event id, to join the event through FacebookManager. join checks a flag in the
 * default shared preferences, sets it, then shows an OK/cancel dialog whose OK button triggers the
 * join.
 */
package com.bradatix.showup.sections.event.viewevent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bradatix.showup.R;
import com.bradatix.showup.facebook.FacebookManager;

public class JoinedHelper
{

    public JoinedHelper(Context context) {
        mContext = context;
    }

    Context mContext;

    public void join(final String eventId, final Activity act) {
        SharedPreferences mSharedPreferencesSettings =
                PreferenceManager.getDefaultSharedPreferences(mContext);

        // The key is "joined:" plus the id, e.g. "joined:42". A missing key reads as false, so the
        // first call for an event passes.
        if (!mSharedPreferencesSettings.getBoolean("joined:" + eventId, false)) {
            // Written with commit before the dialog appears, so the prompt does not come back for
            // this id even if the user cancels or dismisses it.
            mSharedPreferencesSettings.edit().putBoolean("joined:" + eventId, true).commit();

            DialogInterface.OnClickListener dialogClickListener =
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    FacebookManager.getIntance().join(eventId, act);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

            // The dialog is built on the passed Activity, while its texts come from mContext
            // resources.
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setMessage(mContext.getResources().getString(R.string.facebook_join_msg))
                    .setPositiveButton(mContext.getResources().getString(R.string.OK), dialogClickListener)
                    .setNegativeButton(mContext.getResources().getString(R.string.cancel), dialogClickListener).show();

        }

    }

}
