/*
 * Submits analytics events: trackEvent builds a tracker from an event's name and id, passes the
 * caller's bundle to trackCommon and submits the result straight away.
 */
package unnamed;

import android.os.Bundle;

import com.transsion.athenacust.AthenaCust;

public class StatTracker {
   public static void trackEvent(TrackEvent trackEvent, Bundle bundle) {
      new AthenaCust(trackEvent.getEventName(), trackEvent.getEventId()).trackCommon(bundle, null).submit();
   }

   /**
    * Each constant pairs an event name with an event id; all constants share the same id, so only
    * the name tells events apart.
    */
   public enum TrackEvent {
      SDK_INIT("c_sdk_init", 10969001),
      SDK_REGISTER("c_sdk_register", 10969001),
      SDK_REQUEST_PERMISSION("c_sdk_perm", 10969001),
      SDK_REQUEST_PRIVACY_POLICY("c_sdk_privacy", 10969001),
      SDK_SYNC_SERVER_DATA("c_sdk_sync_data", 10969001),
      SDK_GET_STATUS("c_sdk_get_status", 10969001),
      SDK_DOWNLOAD_COMP("c_sdk_download_comp", 10969001),
      SDK_GET_LOCK_REASON("c_sdk_lock_reason", 10969001),
      SDK_VERSION("c_sdk_server_version", 10969001),
      SDK_RELEASE("c_sdk_release", 10969001),
      SDK_GET_DEVICE_TAG("c_sdk_get_device_tag", 10969001);

      private final String eventName;
      private final int eventId;

      TrackEvent(String eventName, int eventId) {
         this.eventName = eventName;
         this.eventId = eventId;
      }

      public String getEventName() {
         return eventName;
      }

      public int getEventId() {
         return eventId;
      }
   }
}
