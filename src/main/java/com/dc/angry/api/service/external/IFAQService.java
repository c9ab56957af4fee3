package com.dc.angry.api.service.external;

/**
 * The FAQ window.
 */
public interface IFAQService {

    void showFAQ(FAQInfo info);

    /**
     * staffFlag tells whether the FAQ offers the customer-service chat.
     */
    class FAQInfo extends IStaffService.StaffInfo {
        public String roleName;
        public String staffFlag;
    }
}
