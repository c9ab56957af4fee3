package com.dc.angry.api.service.external;

import com.dc.angry.base.task.ITask;

/**
 * One way to share (the provider's extra, e.g. "facebook").
 */
public interface IShareService {

    /**
     * Shares and gives the post id; a null info fails with SHARE_PARAM_ERROR.
     */
    ITask<String> share(ShareInfo shareInfo);

    /**
     * shareType "link" shares the URL in shareData; any other type the image file at the path in
     * shareData.
     */
    class ShareInfo {
        public String shareType;
        public String shareData;
    }

    class ShareEx extends ServiceEx {
        public ShareEx(ShareExFactory factory, Throwable cause, Integer pluginCode, String info) {
            super(factory.name(), factory.code, pluginCode, info, cause);
        }
    }

    enum ShareExFactory implements ServiceExFactory<ShareEx> {
        SHARE_UNKNOWN(104000),
        SHARE_PARAM_ERROR(104001),
        SHARE_THIRD_CANCEL(104002),
        SHARE_THIRD_ERROR(104003);

        final int code;

        ShareExFactory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public ShareEx create(Throwable cause, Integer pluginCode, String info) {
            return new ShareEx(this, cause, pluginCode, info);
        }
    }
}
