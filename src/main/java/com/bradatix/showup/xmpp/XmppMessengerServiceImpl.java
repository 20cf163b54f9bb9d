/*
 * Runs the app's XMPP session as a service: it logs in with Smack, listens for normal-type
 * messages, and turns each JSON body into a concrete XmppMessageJson subclass chosen by its "type"
 * field. processPacket wraps the parsed object in an android.os.Message whose what code comes from
 * that object, and sends it to getMessenger(). The do... overrides carry out the work for each
 * message kind against content providers: queueing update records and starting
 * EventProducerConsumerModel, storing received chat and raising unread counts, and saving the
 * notification badge. Outgoing chat is written to a local row first, then sent through
 * ChatroomHandler, with the row's status moving between sending, sent and fail. Login state is
 * shared through ShowUpApplication and broadcasts, and a dropped connection starts a new login.
 */
package com.bradatix.showup.xmpp;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.bradatix.showup.ShowUpApplication;
import com.bradatix.showup.sections.EventSectionsChild;
import com.bradatix.showup.sections.event.EventProducerConsumerModel;
import com.bradatix.showup.sections.event.viewevent.SetUpdatedAtHelper;
import com.bradatix.showup.xmpp.ChatroomHandler.Action;
import com.bradatix.showup.xmpp.XmppChatItemBuilder.ChatStatus;
import com.bradatix.showup.xmpp.XmppDemoProvider.ChatMessageProvider;
import com.bradatix.showup.xmpp.XmppDemoProvider.EventInfoProvider.EventInfo;
import com.bradatix.showup.xmpp.XmppDemoProvider.UpdateWaitingProvider;
import com.bradatix.showup.xmpp.XmppDemoProvider.XmppLogProvider;
import com.bradatix.showup.xmpp.XmppMessageJson.ChatroomMessageJson;
import com.bradatix.showup.xmpp.XmppMessageJson.NotificationMessageJson;
import com.bradatix.showup.xmpp.XmppMessageJson.PeopleMessageJson;
import com.bradatix.showup.xmpp.XmppMessageJson.SignalingMessageJson;
import com.zensis.Logger;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

public class XmppMessengerServiceImpl extends XmppMessengerServiceBase implements PacketListener {
    Logger logger = Logger.getLogger(XmppMessengerServiceImpl.class);
    /**
     * Set only by doHandleXmppLogin, which replaces it with a new connection on every login;
     * doHandleXmppLogout disconnects whichever connection was stored last.
     */
    public XMPPConnection xmppConnection;
    /**
     * Built in onCreate with the custom deserializer, so processPacket can only parse bodies after
     * onCreate has run.
     */
    private Gson gson;
    /**
     * Broadcast action sent by both close callbacks in xmppConnectionListnener, just before the
     * app is switched offline and a new login is started.
     */
    public static final String XMPP_DISCONNECT = "com.bradatix.showup.xmppdisconnect";
    SetUpdatedAtHelper helper;

    /**
     * Static handle to the most recently constructed instance. It stays null until the constructor
     * runs, and a later construction replaces it.
     */
    public static XmppMessengerServiceImpl _self = null;

    /**
     * Returns the singleton instance
     */
    public static XmppMessengerServiceImpl getInstance() {
        // Can return null if no instance has been constructed yet.
        return _self;
    }

    public XmppMessengerServiceImpl() {
        Log.v("KazafDebug", "XmppMessengerServiceImpl construct");
        // Publishing this in the constructor makes getInstance usable before onCreate has run, but
        // gson and helper are still null at that point.
        _self = this;
    }

	/*
     * Overrides
	 */

    @Override
    public void onCreate() {
        super.onCreate();
        // helper is used by doReceiveChatroomMessage to refresh the event's updated-at value, so
        // it must exist before any chat message is handled.
        helper = new SetUpdatedAtHelper(this);

        //Initialize the custom Gson json parser
        GsonBuilder gsonBuilder = new GsonBuilder();
        // registerTypeAdapter binds only to the exact XmppMessageJson type, so the deserializer's
        // own context.deserialize calls on subclasses use Gson's default reflection rather than
        // coming back into the deserializer.
        gsonBuilder.registerTypeAdapter(XmppMessageJson.class, new XmppMessageDeserializer());

        gson = gsonBuilder.create();

    }

    @Override
    public void processPacket(Packet packet) {
        // The cast holds because the listener is registered with a MessageTypeFilter for normal
        // messages, so only Message packets reach here.
        Message message = (Message) packet;
        // Messages without a body, such as bodiless stanzas, are ignored silently.
        if (message.getBody() != null) {
            String body = message.getBody();

            try {
                XmppMessageJson msgJson = gson.fromJson(body, XmppMessageJson.class);

                // The concrete message class supplies the what code, and the parsed object travels
                // as obj, so handling depends on the message kind. A body of an unknown type (it
                // parses to null) or one that is not a JSON object is dropped.
                if (msgJson != null) {
                    getMessenger().send(
                            android.os.Message.obtain(null, msgJson.getMsgIdToBeSendOnHandling(), msgJson));
                }

            } catch (RemoteException | JsonParseException e) {
                // A parse failure or a failed send to the messenger drops only this message; the
                // connection and listener stay active.
                logger.d("processPacket msgJson error");
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void doHandleXmppLogin(XmppLoginConfig obj) {

    	Log.v("KazafDebug", "start XmppLogin");
        try {
            // Smack's reply timeout is in milliseconds, so connect and login wait up to ten
            // seconds for each server reply before failing into the catch block.
            SmackConfiguration.setPacketReplyTimeout(10000);
            ConnectionConfiguration config = new ConnectionConfiguration(
                    obj.host, obj.port, obj.service_name);
            // SASL authentication and TLS are enabled. Built-in reconnection is off, so recovery
            // after a drop relies on the close callbacks calling performLogin.
            config.setSASLAuthenticationEnabled(true);
            config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
            config.setDebuggerEnabled(true);
            config.setReconnectionAllowed(false);
            xmppConnection = new XMPPConnection(config);
            xmppConnection.connect();

            // A new connection is normally unauthenticated here; the resource is fixed to "showup"
            // for this account.
            if (!xmppConnection.isAuthenticated()) {
                xmppConnection
                        .login(obj.username, obj.password,"showup");
            }

            // Only stanzas of type normal reach processPacket; chat, groupchat and other types are
            // filtered out by Smack.
            PacketFilter filter = new MessageTypeFilter(Message.Type.normal);
            xmppConnection.addPacketListener(this,filter);


            // The listener is added only after login succeeds, so a failure during connect or
            // login goes through the catch block instead of the close callbacks.
            xmppConnection.addConnectionListener(xmppConnectionListnener);
            //disconnect

            //on connected
            logger.v("Xmpp logined");
            Log.v("KazafDebug","Xmpp logined");
            insertXmppLog("XMPPLoginSuccess");

            // The success path sets the shared logged-in flag, switches the app online and commits
            // the login before broadcasting, so receivers of loginsuccess see the updated state.
            ShowUpApplication.bXMPPServerLogined = true;
            ShowUpApplication.getInstance().turnToOnlineState();
            ShowUpApplication.getInstance().commitLogin();

            Intent callbackintent = new Intent("com.bradatix.showup.loginsuccess");
            sendBroadcast(callbackintent);

        } catch (Exception ee) {
            logger.v("XmppLogin fail");
            Log.v("KazafDebug","XmppLogin fail");

            insertXmppLog("XMPPLoginFail");
            ShowUpApplication.getInstance().turnToOfflineState();
            ShowUpApplication.getInstance().commitLogin();

            Intent callbackintent = new Intent("com.bradatix.showup.loginfail");
            sendBroadcast(callbackintent);

            ee.printStackTrace();
        }
    }

    /**
     * Appends one row to the XMPP log provider. created_at is text in the pattern
     * hours:minutes:seconds day/month/year, not a numeric timestamp, so sorting it as a string
     * does not give time order.
     */
    private void insertXmppLog(String msg) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd/MM/yyyy");
        String currentDateandTime = sdf.format(new Date());
        ContentValues values = new ContentValues();
        values.put("message", msg);
        values.put("created_at", currentDateandTime);
        this.getContentResolver().insert(XmppLogProvider.XmppLog.CONTENT_URI, values);

    }

    @Override
    protected void doHandleXmppLogout() {
        // Acts on the connection created by the latest doHandleXmppLogin call.
        xmppConnection.disconnect();
    }

    /**
     * The three reconnection callbacks do nothing because reconnection is turned off in the
     * connection configuration. Both close callbacks log, broadcast XMPP_DISCONNECT, go offline
     * and call performLogin, so a normal close and an error close both lead to a new login.
     */
    public ConnectionListener xmppConnectionListnener = new ConnectionListener() {
        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectionFailed(Exception e) {

        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void connectionClosedOnError(Exception ex) {
            Log.v("KazafDebug", "xmpp disconnected on error: "+ex.getMessage());

            // The exception text is stored in the log row so the disconnect cause can be seen in
            // the XMPP log provider.
            insertXmppLog("XMPPDisconnectedOnError: "+ex.getMessage());

            Intent intent = new Intent();
            intent.setAction(XMPP_DISCONNECT);
            sendBroadcast(intent);
            ShowUpApplication.getInstance().turnToOfflineState();
            ShowUpApplication.getInstance().performLogin();

        }

        @Override
        public void connectionClosed() {
            Log.v("KazafDebug", "xmpp disconnected");
            insertXmppLog("XMPPDisconnected");

            Intent intent = new Intent();
            intent.setAction(XMPP_DISCONNECT);
            sendBroadcast(intent);
            ShowUpApplication.getInstance().turnToOfflineState();
            ShowUpApplication.getInstance().performLogin();
        }
    };

    @Override
    protected void doUpdateEventInfo(SignalingMessageJson signalMessage) throws Exception {
        logger.d("doUpdateEventInfo:"+signalMessage.toString());
        updateProducer(signalMessage);
    }

    @Override
    protected void doUpdateEventPeople(SignalingMessageJson signalMessage)
            throws Exception {
        updateProducer(signalMessage);
    }

    @Override
    protected void doUpdateEventPoll(SignalingMessageJson signalMessage)
            throws Exception {
        updateProducer(signalMessage);
    }

    /**
     * Keeps one UpdateWaiting row per (event_id, part) pair holding the latest signal time in
     * whole seconds, then always starts EventProducerConsumerModel for the event, even when the
     * row was not changed.
     */
    private void updateProducer(SignalingMessageJson signalMessage){
        logger.d("updateProducer");
        Cursor c = getContentResolver().query(UpdateWaitingProvider.UpdateWaiting.CONTENT_URI,
                new String[] {"time"},
                String.format("%s = ? and %s = ?", "event_id", "part"),
                new String[]{signalMessage.event_id, signalMessage.section},null);

        logger.v("updateProducer getCount: "+c.getCount());
        // Seconds since the epoch, kept as a decimal string because the "time" column is read back
        // with getString and parsed as an int.
        String currentTimestamp = ""+System.currentTimeMillis()/1000;
        int _currentTimestamp;
        int _oldTimestamp;
        logger.v("current timestamp: "+currentTimestamp);
        ContentValues values = new ContentValues();
        values.put("event_id", signalMessage.event_id);
        values.put("part", signalMessage.section);
        values.put("time", currentTimestamp);
        // With no existing row for this event and section, a new row is inserted carrying the
        // current time.
        if(c.getCount() == 0){
            getContentResolver().insert(UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, values);
            logger.v("updateProducer insert!");
        }else{
            String oldTimestamp = null;
            // If several rows match, the last one the cursor returns is used as the old time.
            while (c.moveToNext()) {
                oldTimestamp = c.getString(0);
            }
            _currentTimestamp = Integer.parseInt(currentTimestamp);
            _oldTimestamp = Integer.parseInt(oldTimestamp);
            logger.v("updateProducer _currentTimestamp:"+_currentTimestamp);
            logger.v("updateProducer _oldTimestamp:"+_oldTimestamp);
            // The row is rewritten only when the time has moved on. For example, a stored time of
            // 100 with a current time of 160 leads to an update; a second signal within the same
            // second, 160 against 160, leaves the row unchanged.
            if(_currentTimestamp>_oldTimestamp){
                getContentResolver().update(UpdateWaitingProvider.UpdateWaiting.CONTENT_URI, values,
                        String.format("%s = ? and %s = ?", "event_id", "part"),
                        new String[]{signalMessage.event_id, signalMessage.section});
                logger.v("updateProducer update!");
            }else{
                logger.v("updateProducer noneed update!");
            }
        }
        // The cursor is closed before the service is started, on every path.
        c.close();
        final Intent eventproducerService = new Intent();
        eventproducerService.setClass(this, EventProducerConsumerModel.class);
        final HashMap<String, String> updatedAtForNewEvents = new HashMap<String, String>();
        // The map holds just this event, with the literal string "null" as its value, and is
        // passed under the key updatedAtForNewEvents.
        updatedAtForNewEvents.put(signalMessage.event_id, "null");
        if (updatedAtForNewEvents.size() > 0) {
            eventproducerService.putExtra("updatedAtForNewEvents", updatedAtForNewEvents);
        }
        startService(eventproducerService);
    }

    @Override
    protected void doSendChatroomMessage(PeopleMessageJson chatMessage) throws Exception {

        Gson gson = new Gson();
        // This JSON snapshot of the outgoing request is stored in the row's json column both at
        // insert time and again on a successful new send.
        String chatMessageJSON = gson.toJson(chatMessage);

        // These fields feed ChatroomHandler; new messages fill them from the request, and resend
        // fills them from the stored row.
        ChatroomHandler.Action _action = null;
        String _event_id = null;
        String _body = null;
        String _latitude = null;
        String _longitude = null;

        Uri uri = null;
        // A new message is inserted with status sending before any network work, so the chat list
        // shows it at once. For images, body is written as both thumbnail and image until the
        // server's URLs replace them on success.
        if(chatMessage.action == Action.text || chatMessage.action == Action.image||chatMessage.action == Action.location ){

            ContentValues values = new ContentValues();
            values.put("event_id", chatMessage.event_id);
            values.put("created_at", Double.valueOf(chatMessage.created_at));
            values.put("message_id", chatMessage.message_id);
            values.put("fromppl", chatMessage.from.display_name);
            values.put("fbid", chatMessage.from.facebook_id);
            values.put("json", chatMessageJSON);
            values.put("body", chatMessage.body);
            values.put("lat", chatMessage.latitude);
            values.put("lon", chatMessage.longitude);
            values.put("thumbnail",
                    chatMessage.action == Action.image ? chatMessage.body : "");
            values.put("image",
                    chatMessage.action == Action.image ? chatMessage.body : "");
            values.put("status", ChatStatus.sending.toString());
            values.put("action", chatMessage.action.toString());
            values.put("type", "chat");

            // The returned row URI is kept so later fail or sent updates target exactly this
            // inserted row.
            uri = getContentResolver().insert(ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon().appendPath(chatMessage.event_id).build(), values);
            getContentResolver().notifyChange(ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon().appendPath(chatMessage.event_id).build(), null);

            _action = chatMessage.action;
            _event_id = chatMessage.event_id;
            _body = chatMessage.body;
            _latitude = chatMessage.latitude;
            _longitude = chatMessage.longitude;

        }else if(chatMessage.action == Action.resend){

            ContentValues resendvalues = new ContentValues();
            resendvalues.put("status", ChatStatus.sending.toString());
            // A resend marks the existing row as sending, found by its current message_id, then
            // re-reads it to rebuild the action, event, body and coordinates.
            getContentResolver().update(ChatMessageProvider.ChatMessage.CONTENT_URI, resendvalues, String.format("%s = ?", "message_id"), new String[]{chatMessage.message_id});

            Cursor c = getContentResolver().query(ChatMessageProvider.ChatMessage.CONTENT_URI,
                    null,
                    String.format("%s = ?", "message_id"),
                    new String[]{chatMessage.message_id},
                    null);

            // Assumes the row for this message_id still exists; the cursor is read at its first
            // row.
            c.moveToFirst();

            _action = (Action.valueOf(c.getString(c.getColumnIndex("action"))));
            _event_id = (c.getString(c.getColumnIndex("event_id")));
            _body = (c.getString(c.getColumnIndex("body")));
            _latitude = (c.getString(c.getColumnIndex("lat")));
            _longitude = (c.getString(c.getColumnIndex("lon")));

        }else if(chatMessage.action == Action.delete){
            // Only the local copy is deleted; this branch returns before any network call.
            getContentResolver().delete(ChatMessageProvider.ChatMessage.CONTENT_URI,String.format("%s = ?", "message_id"), new String[]{chatMessage.message_id});
            return;
        }


        ChatroomHandler.ChatroomResult result;

        // While bLogining is set the message is not sent at all and is marked fail at once: new
        // messages by their row URI, resends by message_id.
        if (ShowUpApplication.getInstance().bLogining) {
            logger.v("doSendChatroomMessage Chatroom send msg fail");
            Log.v("KazafDebug", "Logining dont send msg");
            ContentValues failvalues = new ContentValues();
            failvalues.put("status", ChatStatus.fail.toString());
            if (chatMessage.action == Action.text
                    || chatMessage.action == Action.image
                    || chatMessage.action == Action.location) {
                getContentResolver()
                        .update(uri, failvalues, null, null);
            }else if(chatMessage.action == Action.resend){
                getContentResolver().update(ChatMessageProvider.ChatMessage.CONTENT_URI, failvalues, String.format("%s = ?", "message_id"), new String[]{chatMessage.message_id});
            }


        }else{
            try{
                ChatroomHandler chatroomHandler = new ChatroomHandler.Builder(this)
                        .setAction(_action)
                        .setEventID(_event_id)
                        .setBody(_body)
                        .setLat(_latitude)
                        .setLong(_longitude)
                        .build();

                // prepare carries out the request and returns the server result;
                // handleResponseStatus receives the response code before the status check.
                result = chatroomHandler.prepare(this);
                chatroomHandler.handleResponseStatus(result.control.code);

                // Any status other than "Success", or any exception from building or preparing,
                // leads to the same fail marking as the logging-in case, and the method returns.
                if (!result.control.getStatus().equals("Success")) {
                    throw new Exception("Chatroom send msg fail");
                }

            }catch (Exception e){
                logger.v("doSendChatroomMessage Chatroom send msg fail");
                ContentValues failvalues = new ContentValues();
                failvalues.put("status", ChatStatus.fail.toString());
                if (chatMessage.action == Action.text
                        || chatMessage.action == Action.image
                        || chatMessage.action == Action.location) {
                    getContentResolver()
                            .update(uri, failvalues, null, null);
                }else if(chatMessage.action == Action.resend){
                    getContentResolver().update(ChatMessageProvider.ChatMessage.CONTENT_URI, failvalues, String.format("%s = ?", "message_id"), new String[]{chatMessage.message_id});
                }
                return;
            }


            ContentValues updatedvalues;
            if (chatMessage.action == Action.text
                    || chatMessage.action == Action.image
                    || chatMessage.action == Action.location) {
                // On success the row takes the server's event_id, created_at, message_id and
                // sender, so the local message_id is replaced by the server's value.
                updatedvalues = new ContentValues();
                updatedvalues.put("event_id", result.message.event_id);
                updatedvalues.put("created_at", Double.valueOf(result.message.created_at));
                updatedvalues.put("message_id", result.message.message_id);
                updatedvalues.put("fromppl", result.message.from.display_name);
                updatedvalues.put("fbid", result.message.from.facebook_id);
                updatedvalues.put("status", ChatStatus.sent.toString());
                updatedvalues.put("json", chatMessageJSON);

                updatedvalues.put("body", chatMessage.body);
                updatedvalues.put("lat", chatMessage.latitude);
                updatedvalues.put("lon", chatMessage.longitude);
                updatedvalues.put("action", chatMessage.action.toString());
                updatedvalues.put("thumbnail",
                        chatMessage.action == Action.image ? result.message.thumbnail_url : "");
                updatedvalues.put("image",
                        chatMessage.action == Action.image ? result.message.image_url : "");

                getContentResolver()
                        .update(uri, updatedvalues, null, null);

            }else if(chatMessage.action == Action.resend){
                // For a resend the row keeps its body, coordinates and json, and only
                // server-assigned fields and status change. The thumbnail and image choice uses
                // the stored action, since the request's own action is resend.
                updatedvalues = new ContentValues();
                updatedvalues.put("event_id", result.message.event_id);
                updatedvalues.put("created_at", Double.valueOf(result.message.created_at));
                updatedvalues.put("message_id", result.message.message_id);
                updatedvalues.put("fromppl", result.message.from.display_name);
                updatedvalues.put("fbid", result.message.from.facebook_id);
                updatedvalues.put("status", ChatStatus.sent.toString());
                updatedvalues.put("thumbnail",
                        _action == Action.image ? result.message.thumbnail_url : "");
                updatedvalues.put("image",
                        _action == Action.image ? result.message.image_url : "");
                updatedvalues.put("action", _action.toString());


                // The row is still found by the old message_id from the request, because this same
                // update is what changes message_id to the server's value.
                getContentResolver().update(ChatMessageProvider.ChatMessage.CONTENT_URI, updatedvalues, String.format("%s = ?", "message_id"), new String[]{chatMessage.message_id});

            }


        }
    }

    @Override
    protected void doReceiveChatroomMessage(ChatroomMessageJson chatMessage) throws Exception {

        // Refreshes the event's updated-at value through SetUpdatedAtHelper before anything else
        // for this message.
        helper.updateUpdatedAt(chatMessage.event_id);

        PeopleMessageJson _peopleMessageJson = (PeopleMessageJson) chatMessage;

        Gson gson = new Gson();
        String chatMessageJSON = gson.toJson(chatMessage);

        Cursor tmp = this.getContentResolver().query(EventInfo.CONTENT_URI, null,"event_id = ?", new String[] {_peopleMessageJson.event_id}, null);
        ContentValues unread_value=new ContentValues();

        if(tmp.getCount()>0){
            tmp.moveToFirst();
            // Read-then-write increment: a stored count of 3 becomes 4.
            unread_value.put("unread_count",
                    tmp.getInt(tmp.getColumnIndex("unread_count")) + 1);
            this.getContentResolver().update(
                    EventInfo.CONTENT_URI,
                    unread_value,
                    String.format("%s = ?", "event_id"),
                    new String[]{_peopleMessageJson.event_id});

            Intent callbackintent = new Intent("UnreadCountUpdated");
            Bundle bundle = new Bundle();
            bundle.putString("event_id", _peopleMessageJson.event_id);
            callbackintent.putExtras(bundle);
            sendBroadcast(callbackintent);
        }
        tmp.close();

        ContentValues values = new ContentValues();
        values.put("event_id", _peopleMessageJson.event_id);
        values.put("created_at", Double.valueOf(_peopleMessageJson.created_at));
        values.put("message_id", _peopleMessageJson.message_id);
        values.put("fromppl", _peopleMessageJson.from.display_name);
        values.put("fbid", _peopleMessageJson.from.facebook_id);
        values.put("json", chatMessageJSON);
        // Missing optional fields are stored as empty strings instead of nulls, and status is
        // empty because received messages have no send state.
        values.put("body", _peopleMessageJson.body==null?"":_peopleMessageJson.body);
        values.put("lat", _peopleMessageJson.latitude==null?"":_peopleMessageJson.latitude);
        values.put("lon", _peopleMessageJson.longitude==null?"":_peopleMessageJson.longitude);
        values.put("thumbnail",
                _peopleMessageJson.thumbnail_url==null?"":_peopleMessageJson.thumbnail_url);
        values.put("image",
                _peopleMessageJson.image_url==null?"":_peopleMessageJson.image_url);
        values.put("action", _peopleMessageJson.action.toString());
        values.put("type", _peopleMessageJson.type);
        values.put("status","");


        // The insert and the change notice both use the per-event URI, so observers of that
        // event's chat list are told about the new row.
        this.getContentResolver().insert(ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon().appendPath(_peopleMessageJson.event_id).build(), values);
        getContentResolver().notifyChange(ChatMessageProvider.ChatMessage.CONTENT_URI.buildUpon().appendPath(_peopleMessageJson.event_id).build(), null);

    }

    @Override
    protected void doNotificationMessage(
            NotificationMessageJson signalMessage) throws Exception {
        logger.d("doNotificationMessage no:"+signalMessage.badge);
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(this);
        Editor editor = sp.edit();
        // The badge is stored as text and is also sent in a Notification_Update broadcast.
        editor.putString("notify_badge", signalMessage.badge+"");
        // commit writes synchronously, so a receiver that reads notify_badge after the broadcast
        // already sees the new value.
        editor.commit();
        Intent callbackintent = new Intent(EventSectionsChild.Notification_Update);
        Bundle bundle = new Bundle();
        bundle.putString("badge", ""+signalMessage.badge);
        callbackintent.putExtras(bundle);
        sendBroadcast(callbackintent);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        Log.v("KazafDebug", "XMPP Service destroy"+this);


    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.v("KazafDebug", "XMPP Service onBind"+this);
        // The binder comes from the base class unchanged; these lifecycle overrides only add log
        // lines.
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        Log.v("KazafDebug", "XMPP Service onRebind"+this);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.v("KazafDebug", "XMPP Service onUnbind");
        return super.onUnbind(intent);
    }

    /**
     * Picks the concrete message class from the "type" field of the JSON body.
     */
    private class XmppMessageDeserializer
            implements JsonDeserializer<XmppMessageJson> {
        @Override
        public XmppMessageJson deserialize(JsonElement json, Type typeOfT,
                                           JsonDeserializationContext context)
                throws JsonParseException {

            // Requires the body to be a JSON object with a string "type" field. The mapping is
            // chat to PeopleMessageJson, system to ChatroomMessageJson, update to
            // SignalingMessageJson, and notification_badge to NotificationMessageJson.
            JsonObject jsonObj = json.getAsJsonObject();

            final String type = jsonObj.get("type").getAsString();

            if(type.equals("chat")){
                return context.deserialize(jsonObj,
                        PeopleMessageJson.class);
            }else if(type.equals("system")){
                return context.deserialize(jsonObj,
                        ChatroomMessageJson.class);
            }else if(type.equals("update")){
                return context.deserialize(jsonObj,
                        SignalingMessageJson.class);
            }else if(type.equals("notification_badge")){
                return context.deserialize(jsonObj,
                        NotificationMessageJson.class);
            }else{
                // Any other type yields null rather than an exception, so processPacket skips the
                // message without sending anything to the messenger.
                return null;
            }


        }
    }



}
