package com.dc.angry.api.service.helper;

import java.util.List;

/**
 * Access to the monitor events that older SDK versions stored on the device.
 */
public interface IEventDaoHelper {

    /**
     * One stored event; jsonStr is its data as a JSON text.
     */
    class EventInfo {
        public String eventId;
        public String eventName;
        public String jsonStr;
        public String timeStamp;
    }

    List<EventInfo> getAllData();

    /**
     * Removes every stored event.
     */
    void deleteTable();
}
