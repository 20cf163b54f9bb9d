/*
 * Turns a string-group name and a usage into a string resource name, looks that resource up by
 * name at runtime, and formats it with the given arguments. For example, group "chat_msg" with
 * Chatroom becomes CHAT_MSG_REQUEST_FORMAT_CHATROOM.
 */
package com.bradatix.showup;

import android.content.Context;

public class LocalizedStringUtil {
    public static enum Usage {
    	Chatroom,
    	PushNotification,
    	InAppPush,
    	PopupNotification,
    	People
    }
    
    
    public static String getLocalizedString(Context context, String stringGroup, Usage usage, String... args) throws Exception {
	    
		String postfix = null;
		switch(usage) {
		case Chatroom:
			postfix = "_REQUEST_FORMAT_CHATROOM";
			break;
		case PushNotification:
		case People:
			postfix = "";
			break;
		case InAppPush:
		    postfix = "_INAPP";
            break;
		case PopupNotification:
			postfix = "_REQUEST_FORMAT_GLOBAL";
			break;
		}
		
		String formatName = String.format("%s%s", stringGroup, postfix); 
	
		// The name is upper-cased before the lookup, and getIdentifier returns 0 when no string
		// has that name, which becomes the exception below.
		int resid = context.getResources().getIdentifier(formatName.toUpperCase(), "string", context.getPackageName());
		if(resid == 0) {
			throw new Exception("Unsupported localized string: " + formatName);
		}		
	    return String.format(context.getString(resid), args);
	}
}
