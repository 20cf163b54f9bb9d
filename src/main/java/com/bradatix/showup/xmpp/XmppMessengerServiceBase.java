/*
 * A bound service that sends every client request through a single background thread. Clients
 * bind, get the binder of one Messenger, and send Messages whose what is a request code.
 * MessengerWorker handles these one at a time on that thread: it calls the abstract do* hooks a
 * subclass implements, then pings the registered client Messengers with response codes. All
 * registration state lives in the worker and is touched only on that thread, so it needs no
 * locking. onCreate starts the thread that onDestroy stops.
 */
package com.bradatix.showup.xmpp;

import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import com.zensis.Logger;

import java.util.HashMap;

import roboguice.service.RoboService;

public abstract class XmppMessengerServiceBase extends RoboService {

   Logger logger = Logger.getLogger(XmppMessengerServiceBase.class);
   /*
    * Keyword for communications between User Inferface and XmppService
    */

   private Looper mWorkerLooper;
   /**
    * Wraps the worker handler; its binder is what onBind returns to every client.
    */
   private Messenger mMessenger;

   /**
    * Request, register and response codes used as Message.what values. handleMessage switches on
    * many of them, so those values must stay distinct.
    */
   public static final int REQUEST_XMPP_LOGIN_FROM_APP = 789567;

   static final int REGISTER_CHATROOM_FROM_APP = 97885;
   static final int UNREGISTER_CHATROOM_FROM_APP = 6789645;

   static final int REQUEST_CHATROOM_MESSAGE_SEND_FROM_APP = 237860;
   public static final int REQUEST_XMPP_LOGOUT_FROM_APP = 689564;
   /**
    * The FROM_XMPP codes are the values the payloads in XmppMessageJson return from
    * getMsgIdToBeSendOnHandling.
    */
   static final int REQUEST_CHATROOM_MESSAGE_RECEIVED_FROM_XMPP = 7863245;
   static final int REQUEST_EVENT_INFO_UPDATED_FROM_XMPP = 789457;
   static final int REQUEST_EVENT_POLL_UPDATED_FROM_XMPP = 7869658;
   static final int REQUEST_EVENT_PEOPLE_UPDATED_FROM_XMPP = 3253426;
   public static final int RESPONSE_XMPP_LOGIN_SUCCESS = 7895686;
   static final int REGISTER_EVENT_UPDATE_FROM_APP = 679342;
   static final int UNREGISTER_EVENT_UPDATE_FROM_APP = 5694234;
   public static final int RESPONSE_XMPP_RUNTIME_EXCEPTION = 567856;
   static final int RESPONSE_EVENT_UPDATE_RUNTIME_EXCEPTION = 678945;
   static final int RESPONSE_CHATROOM_RUNTIME_EXCEPTION = 2734346;
   static final int RESPONSE_EVENTLIST_RUNTIME_EXCEPTION = 789563;
   static final int REQUEST_NOTIFICATION_UPDATED_FROM_XMPP = 364856;
   static final int RESPONSE_NOTIFICATION_UPDATED_TO_APP = 302475;
   static final int RESPONSE_EVENT_INFO_UPDATED_TO_APP = 1789457;
   static final int RESPONSE_EVENT_POLL_UPDATED_TO_APP = 17869658;
   static final int RESPONSE_EVENT_PEOPLE_UPDATED_TO_APP = 13253426;
   static final int RESPONSE_CHATROOM_LOG_UPDATED_TO_APP = 567823;

   // eventlist refreshing task and listener
   static final int REGISTER_EVENTLIST_UPDATE_FROM_APP = 346114;
   static final int UNREGISTER_EVENTLIST_UPDATE_FROM_APP = 2123876;
   static final int RESPONSE_EVENTLIST_UPDATED_TO_APP = 234546;

   @Override
   public void onCreate() {
      super.onCreate();

      // All message handling runs in order on this one background-priority thread, so a slow hook
      // delays every later request.
      HandlerThread workerThread = new HandlerThread("XmppWorker",
            Process.THREAD_PRIORITY_BACKGROUND);
      workerThread.start();

      mWorkerLooper = workerThread.getLooper();
      // Binding the handler to the worker looper queues incoming messages onto the worker thread,
      // not onto the main thread.
      mMessenger = new Messenger(new MessengerWorker(mWorkerLooper));

   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Ends the worker thread that onCreate started.
      mWorkerLooper.quit();
   }

   protected Messenger getMessenger() {
      return mMessenger;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return mMessenger.getBinder();
   }

   /**
    * Each hook runs on the worker thread. Exceptions from hooks that declare Exception are caught
    * by their case in handleMessage.
    */
   protected abstract void doSendChatroomMessage(XmppMessageJson.PeopleMessageJson msgJson) throws Exception;

   protected abstract void doHandleXmppLogout();

   protected abstract void doReceiveChatroomMessage(XmppMessageJson.ChatroomMessageJson msgJson)
         throws Exception;

   protected abstract void doNotificationMessage(
         XmppMessageJson.NotificationMessageJson msgJson) throws Exception;

   protected abstract void doUpdateEventInfo(XmppMessageJson.SignalingMessageJson msgJson)
         throws Exception;

   protected abstract void doUpdateEventPoll(XmppMessageJson.SignalingMessageJson msgJson)
         throws Exception;

   protected abstract void doUpdateEventPeople(XmppMessageJson.SignalingMessageJson msgJson)
         throws Exception;

   protected abstract void doHandleXmppLogin(XmppLoginConfig config);

   /**
    * Holds every client registration and dispatches each request code to its hook.
    */
   class MessengerWorker extends Handler {

      public MessengerWorker(Looper looper) {
         super(looper);
      }

      /**
       * Chat registration always uses the fixed key "ChatMessenger", so at most one chat client
       * exists and a new registration replaces the old one.
       */
      HashMap<String, Messenger> mEventChatMessengers = new HashMap<String, Messenger>();
      /**
       * Keyed by event id string; each event has at most one detail client.
       */
      HashMap<String, Messenger> mEventDetailMessengers = new HashMap<String, Messenger>();

      // Client(s) of interest from UI
      Messenger mEventListMessenger = null;

      @Override
      public void handleMessage(Message msg) {

         // This outer catch covers only RemoteException from sends to clients; such a failure is
         // printed and the rest of that case is skipped.
         try {

            switch (msg.what) {

               case REQUEST_XMPP_LOGIN_FROM_APP: {
                  // msg.obj must be an XmppLoginConfig, or the cast throws.
                  doHandleXmppLogin((XmppLoginConfig) msg.obj);
                  break;
               }

               case REGISTER_CHATROOM_FROM_APP: {
                  // The client's replyTo Messenger becomes the chat client that later receives
                  // log-updated and error pings.
                  mEventChatMessengers.put("ChatMessenger", msg.replyTo);
                  break;
               }

               // Removes whichever chat client is registered, no matter who sends the request.
               case UNREGISTER_CHATROOM_FROM_APP: {
                  mEventChatMessengers.remove("ChatMessenger");
                  break;

               }

               case REGISTER_EVENT_UPDATE_FROM_APP: {
                  // msg.obj must not be null. Its toString is the key, and unregistering needs an
                  // obj with the same string. Updates go to the client whose key is their event_id.
                  mEventDetailMessengers.put(msg.obj.toString(), msg.replyTo);
                  break;
               }

               case UNREGISTER_EVENT_UPDATE_FROM_APP: {
                  mEventDetailMessengers.remove(msg.obj.toString());
                  break;
               }

               case REQUEST_CHATROOM_MESSAGE_SEND_FROM_APP: {

                  // msg.obj must be a PeopleMessageJson, or the cast throws.
                  XmppMessageJson.PeopleMessageJson peopleMessageJson = (XmppMessageJson.PeopleMessageJson) msg.obj;
                  logger.v("Alex debug:" + peopleMessageJson);
                  try {
                     // On success the registered chat client is told to refresh its log. On
                     // failure the error code goes to the sender's replyTo instead, when one is
                     // set.
                     doSendChatroomMessage(peopleMessageJson);

                     if (mEventChatMessengers.containsKey("ChatMessenger")) {
                        mEventChatMessengers.get("ChatMessenger").send(
                              Message.obtain(null,
                                    RESPONSE_CHATROOM_LOG_UPDATED_TO_APP));
                     }
                  } catch (final Exception e) {
                     e.printStackTrace();
                     if (msg.replyTo != null) {
                        msg.replyTo
                              .send(Message.obtain(null,
                                    RESPONSE_CHATROOM_RUNTIME_EXCEPTION));
                     }
                  }

                  break;
               }

               case REQUEST_CHATROOM_MESSAGE_RECEIVED_FROM_XMPP: {

                  // Handles a chat message received from XMPP. Success and failure are both
                  // reported to the registered chat client, not to msg.replyTo.
                  XmppMessageJson.ChatroomMessageJson chatMessageJson = (XmppMessageJson.ChatroomMessageJson) msg.obj;
                  try {
                     doReceiveChatroomMessage(chatMessageJson);

                     if (mEventChatMessengers.containsKey("ChatMessenger")) {
                        mEventChatMessengers.get("ChatMessenger").send(
                              Message.obtain(null,
                                    RESPONSE_CHATROOM_LOG_UPDATED_TO_APP));
                     }

                  } catch (final Exception e) {
                     e.printStackTrace();
                     if (mEventChatMessengers
                           .containsKey("ChatMessenger")) {
                        mEventChatMessengers
                              .get("ChatMessenger")
                              .send(Message
                                    .obtain(null,
                                          XmppMessengerServiceBase.RESPONSE_CHATROOM_RUNTIME_EXCEPTION));
                     }
                  }

                  break;
               }
               case REQUEST_NOTIFICATION_UPDATED_FROM_XMPP: {
                  XmppMessageJson.NotificationMessageJson notificationJson = (XmppMessageJson.NotificationMessageJson) msg.obj;
                  try {

                     // Notification failures are only printed, and no client is informed.
                     doNotificationMessage(notificationJson);
                  } catch (final Exception e) {
                     e.printStackTrace();
                  }
                  break;
               }

               case REQUEST_EVENT_INFO_UPDATED_FROM_XMPP: {

                  XmppMessageJson.SignalingMessageJson signalMsgJson = (XmppMessageJson.SignalingMessageJson) msg.obj;
                  try {

                     doUpdateEventInfo(signalMsgJson);

                     // A successful info update pings the event list client and the detail client
                     // registered for this event.
                     if (mEventListMessenger != null) {
                        mEventListMessenger.send(Message.obtain(null,
                              RESPONSE_EVENTLIST_UPDATED_TO_APP));
                     }
                     // Example: an info update with event_id "42" reaches the detail client
                     // registered with an obj whose toString is "42"; without such a client, only
                     // the event list client is pinged.
                     if (mEventDetailMessengers.containsKey(signalMsgJson.event_id)) {
                        mEventDetailMessengers.get(signalMsgJson.event_id).send(
                              Message.obtain(null, RESPONSE_EVENT_INFO_UPDATED_TO_APP));
                     }
                  } catch (final Exception e) {
                     e.printStackTrace();
                  }
                  break;
               }

               case REQUEST_EVENT_POLL_UPDATED_FROM_XMPP: {

                  XmppMessageJson.SignalingMessageJson signalMsgJson = (XmppMessageJson.SignalingMessageJson) msg.obj;
                  try {

                     // Poll and people updates ping only the event's detail client, not the event
                     // list client, and failures are only printed.
                     doUpdateEventPoll(signalMsgJson);
                     if (mEventDetailMessengers.containsKey(signalMsgJson.event_id)) {
                        mEventDetailMessengers.get(signalMsgJson.event_id).send(
                              Message.obtain(null, RESPONSE_EVENT_POLL_UPDATED_TO_APP));
                     }
                  } catch (final Exception e) {
                     e.printStackTrace();
                  }
                  break;
               }

               case REQUEST_EVENT_PEOPLE_UPDATED_FROM_XMPP: {

                  XmppMessageJson.SignalingMessageJson signalMsgJson = (XmppMessageJson.SignalingMessageJson) msg.obj;
                  try {

                     doUpdateEventPeople(signalMsgJson);
                     if (mEventDetailMessengers.containsKey(signalMsgJson.event_id)) {
                        mEventDetailMessengers.get(signalMsgJson.event_id).send(
                              Message.obtain(null, RESPONSE_EVENT_PEOPLE_UPDATED_TO_APP));
                     }
                  } catch (final Exception e) {
                     e.printStackTrace();
                  }
                  break;
               }

               case REQUEST_XMPP_LOGOUT_FROM_APP: {
                  // Logout goes straight to the hook, with no client notification here.
                  doHandleXmppLogout();
                  break;
               }

               case REGISTER_EVENTLIST_UPDATE_FROM_APP: {
                  // Only one event list client is kept; a new registration replaces the previous
                  // one, and unregistering clears it whoever sends it.
                  mEventListMessenger = msg.replyTo;
                  break;
               }
               case UNREGISTER_EVENTLIST_UPDATE_FROM_APP: {
                  mEventListMessenger = null;
                  break;
               }

               default:
                  // Unknown codes go to Handler's default handleMessage, which does nothing with
                  // them.
                  super.handleMessage(msg); // unknown message
                  break;
            }
         } catch (RemoteException e) {
            e.printStackTrace();
         }
      }
   }

}
