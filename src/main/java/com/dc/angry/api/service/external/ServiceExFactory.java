package com.dc.angry.api.service.external;

/**
 * Implemented by the error-factory enums of the external services (LoginExFactory, PayExFactory,
 * ...): each constant has its code and builds its exception through one of the create forms.
 */
public interface ServiceExFactory<E extends ServiceEx> {

    /**
     * @param cause      what went wrong underneath, or null
     * @param pluginCode the detail code, or null
     * @param info       the text that came with it, or null
     */
    E create(Throwable cause, Integer pluginCode, String info);

    default E create() {
        return create(null, null, null);
    }

    default E create(Integer pluginCode) {
        return create(null, pluginCode, null);
    }

    /**
     * Wraps cause; a ServiceEx cause passes its code on as the plugin code and its info as the
     * info, anything else its message.
     */
    default E create(Throwable cause) {
        if (cause instanceof ServiceEx) {
            ServiceEx ex = (ServiceEx) cause;
            return create(cause, ex.getCode(), ex.getInfo());
        }
        return create(cause, null, cause == null ? null : cause.getMessage());
    }
}
