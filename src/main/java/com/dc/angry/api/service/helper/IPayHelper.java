/*
 * Declares the payment helper registered at path helper/pay. Order creation and the two order
 * checks each return an ITask of String, and two hooks map a Throwable raised while creating or
 * checking an order to another Throwable. PayCenterException carries a numeric code and a message.
 */
package com.dc.angry.api.service.helper;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.base.apt.ano.ServiceDefine;
import com.dc.angry.base.ex.IBusinessException;
import com.dc.angry.base.task.ITask;

@ServiceDefine(path = "helper/pay")
public interface IPayHelper {


    /**
     * The message is kept in msg and read through getInfo. It is not passed to RuntimeException,
     * so getMessage() returns null.
     */
    class PayCenterException extends RuntimeException implements IBusinessException {

        private Integer code;
        private String msg;

        public PayCenterException(Integer code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public Integer getCode() {
            return code;
        }

        public String getInfo() {
            return msg;
        }
    }


    /**
     * An interface constant, so it is implicitly public static final.
     */
    String unExistOrderId = "-1";

    ITask<String> createOrder(IPayService.NativeProductInfo productInfo, IPayService.Role role, JSONObject extra, String token);

    ITask<String> checkOldSDKOrder(String token, String sdkUid, String orderId);

    ITask<String> checkConsumeTypeOrder(String token, String sdkUid, String extra, boolean isPay, String orderId);

    Throwable convertErrorForCreateOrder(Throwable ex);

    Throwable convertErrorForCheckOrder(Throwable ex);
}
