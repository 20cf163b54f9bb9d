/*
 * Defines the payloads that travel through the XMPP service's worker. XmppMessageJson carries a
 * type string, EventBasedMessageJson adds the event id, chatroom messages add sender, time, action
 * and message id, and people messages add a body and location. Every concrete payload reports
 * through getMsgIdToBeSendOnHandling which request code of XmppMessengerServiceBase it should be
 * handled as. Signaling payloads choose that code from their section string, while chatroom and
 * notification payloads return a fixed code.
 */
package com.bradatix.showup.xmpp;

import com.bradatix.showup.ResponsePayload;
import com.bradatix.showup.sections.event.people.People;

public abstract class XmppMessageJson extends ResponsePayload {

   public String type;

   public XmppMessageJson(String type) {
      this.type = type;
   }

   public static class ChatroomMessageJson extends
         com.bradatix.showup.xmpp.XmppMessageJson.EventBasedMessageJson {
      People from;
      /**
       * Stored as a double although the constructor takes a long, so the value is widened on
       * assignment.
       */
      double created_at;
      ChatroomHandler.Action action;
      String message_id;
      String image_url;
      String thumbnail_url;

      /**
       * The image and thumbnail URLs are not among the parameters, so they stay null after
       * construction.
       */
      public ChatroomMessageJson(String event_id, String type, People from,
            long created_at, ChatroomHandler.Action action, String message_id) {
         super(event_id, type);
         this.from = from;
         this.created_at = created_at;
         this.action = action;
         this.message_id = message_id;
      }

      @Override
      public String toString() {
         return "ChatroomMessageJson [from=" + from + ", created_at="
               + created_at + ", action=" + action + ", message_id="
               + message_id + ", event_id=" + event_id + ", type=" + type
               + "]";
      }

      @Override
      public int getMsgIdToBeSendOnHandling() {
         return XmppMessengerServiceBase.REQUEST_CHATROOM_MESSAGE_RECEIVED_FROM_XMPP;
      }
   }

   /**
    * Inherits the chatroom code from ChatroomMessageJson; the worker also casts the object of an
    * outgoing chat send request to this type.
    */
   public static class PeopleMessageJson extends ChatroomMessageJson {
      String body;
      /**
       * Latitude and longitude are kept as the strings passed in, with no parsing or range check.
       */
      String latitude;
      String longitude;

      public PeopleMessageJson(String event_id, String type,
            People person, long created_at, ChatroomHandler.Action action, String message_id,
            String body, String latitude, String longitude) {
         super(event_id, type, person, created_at, action, message_id);
         this.body = body;
         this.latitude = latitude;
         this.longitude = longitude;
      }

      @Override
      public String toString() {
         return "PeopleMessageJson [body=" + body + ", from=" + from
               + ", created_at=" + created_at + ", action=" + action
               + ", message_id=" + message_id + ", event_id=" + event_id
               + ", type=" + type + "]";
      }
   }

   public static class NotificationMessageJson extends XmppMessageJson {

      /**
       * The badge count carried by the notification, stored exactly as received.
       */
      public int badge;

      public NotificationMessageJson(String type, int badge) {
         super(type);
         this.badge = badge;
      }

      @Override
      public int getMsgIdToBeSendOnHandling() {
         return XmppMessengerServiceBase.REQUEST_NOTIFICATION_UPDATED_FROM_XMPP;
      }
   }

   public static abstract class EventBasedMessageJson extends XmppMessageJson {

      public String event_id;

      public EventBasedMessageJson(String event_id, String type) {
         super(type);
         this.event_id = event_id;
      }
   }

   public static class SignalingMessageJson extends
         com.bradatix.showup.xmpp.XmppMessageJson.EventBasedMessageJson {

      public String section;

      public SignalingMessageJson(String event_id, String type, String section) {
         super(event_id, type);
         this.section = section;
      }

      @Override
      public String toString() {
         return "SignalingMessageJson [section=" + section + ", event_id="
               + event_id + ", type=" + type + "]";
      }

      /**
       * Example: section "all" or "info" gives REQUEST_EVENT_INFO_UPDATED_FROM_XMPP, "polls" gives
       * the poll code, and "people" gives the people code. Any other section yields -1. section
       * must not be null, since equals is called on it.
       */
      @Override
      public int getMsgIdToBeSendOnHandling() {
         if (section.equals("all") || section.equals("info"))
            return XmppMessengerServiceBase.REQUEST_EVENT_INFO_UPDATED_FROM_XMPP;
         else if (section.equals("polls"))
            return XmppMessengerServiceBase.REQUEST_EVENT_POLL_UPDATED_FROM_XMPP;
         else if (section.equals("people"))
            return XmppMessengerServiceBase.REQUEST_EVENT_PEOPLE_UPDATED_FROM_XMPP;
         else
            return -1;
      }
   }

   /**
    * The returned value is one of the request codes in XmppMessengerServiceBase that handleMessage
    * switches on.
    */
   public abstract int getMsgIdToBeSendOnHandling();
}
