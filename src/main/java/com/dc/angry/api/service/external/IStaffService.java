package com.dc.angry.api.service.external;

/**
 * The customer-service chat.
 */
public interface IStaffService {

    void showStaffWindow(StaffInfo info);

    /**
     * The player the chat is about, and the window's title and language.
     */
    class StaffInfo {
        public String uid;
        public String roleId;
        public String serverId;
        public String vip;
        public String title;
        public String language;
    }
}
