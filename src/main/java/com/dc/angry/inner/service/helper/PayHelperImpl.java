/*
 * Builds gateway requests for the payment flow and turns their replies into order ids. createOrder
 * and checkConsumeTypeOrder send JSON bodies to the "thirdpartcenter" service and raise
 * PayCenterException when the reply lacks a usable order id. checkOldSDKOrder instead sends a
 * form-encoded body to "transcenter" and falls back to the product value rather than failing. Each
 * public call builds its request, sends it through gatewayService.distribute and then parses the
 * reply. The two convert methods map PayCenterException and gateway errors from these tasks onto
 * create-specific or check-specific pay errors.
 */
package com.dc.angry.inner.service.helper;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.dc.angry.api.service.external.IAccountService;
import com.dc.angry.api.service.external.IDeviceService;
import com.dc.angry.api.service.external.IGatewayService;
import com.dc.angry.api.service.external.IPayService;
import com.dc.angry.api.service.helper.IErrorMsgHelper;
import com.dc.angry.api.service.helper.IPayHelper;
import com.dc.angry.base.apt.ano.FindService;
import com.dc.angry.base.apt.ano.ServiceProvider;
import com.dc.angry.base.task.ITask;
import com.dc.angry.base.task.Tasker;
import com.dc.angry.utils.common.ConvertUtils;
import com.dc.angry.utils.common.DeviceUtil;

import java.net.URLEncoder;

@ServiceProvider(IPayHelper.class)
public class PayHelperImpl implements IPayHelper {
    @FindService
    IGatewayService gatewayService;
    @FindService
    IDeviceService deviceService;
    @FindService
    IErrorMsgHelper errorMsgHelper;
    @FindService
    IAccountService accountService;

    @Override
    public ITask<String> createOrder(IPayService.NativeProductInfo productInfo, IPayService.Role roleInfo, JSONObject extra, String appOrderId) {
        // The builder takes role before product, the reverse of createOrder's own parameter order.
        return Tasker.just(() -> buildCreateOrderRequest(roleInfo, productInfo, appOrderId, extra))
                .taskMap(gatewayService::distribute)
                .map(PayHelperImpl::parseOrderId)
                .toTask();
    }

    // 构建请求创建订单的网关请求数据
    private IGatewayService.GatewayRequestInfo buildCreateOrderRequest(IPayService.Role role, IPayService.NativeProductInfo productInfo, String appOrderId, JSONObject extra) {
        JSONObject params = new JSONObject();
        // CP内玩家的角色ID
        params.put("role_id", role.roleId);
        // 服务器ID
        params.put("server_id", role.serverId);
        // 商品ID
        params.put("product_id", productInfo.productId);
        // 订单号
        params.put("pay_id", appOrderId);
        // 金额和货币
        params.put("amount",productInfo.configAmount);
        // Amount and currency come from the product's configured values.
        params.put("currency",productInfo.configCurrency);

        // 用设备的唯一ID
        params.put("device_id", deviceService.getDcDeviceId());

        // 用于提供给SDK商承载数据
        JSONObject channelInfo = new JSONObject();
        channelInfo.put("roleName", role.roleName);
        channelInfo.put("goodsName", productInfo.productName);
        // channel is stored as a JSON string nested inside the JSON body, not as an object.
        // "payload" likewise carries extra as a string, or "" when extra is null.
        params.put("channel", channelInfo.toJSONString());

        // 扩展字段
        params.put("payload", extra == null ? "" : extra.toJSONString());
        //附加信息
        params.put("reserve",DeviceUtil.packetDeviceInfo().toString());

        IGatewayService.GatewayRequestInfo request = new IGatewayService.GatewayRequestInfo();
        request.servicePath = "thirdpartcenter";
        request.httpPath = "order/CreateOrder";
        request.setBody(params.toJSONString());
        return request;
    }

    // 从创建订单的响应数据中解析出订单id
    private static String parseOrderId(IGatewayService.GatewayRespondInfo respondInfo) {
        // A success reply without an order_id is also treated as a failure and reaches the throw
        // below.
        if (respondInfo.isSuccess()) {
            String orderIdCSP = respondInfo.getData().getString("order_id");
            if (!TextUtils.isEmpty(orderIdCSP)) {
                return orderIdCSP;
            }
        }

        // The exception carries the reply's code parsed as an int, plus its info;
        // convertErrorForCreateOrder copies both into the pay error.
        throw new PayCenterException(Integer.parseInt(respondInfo.getCode()), respondInfo.getInfo());
    }

    @Override
    public ITask<String> checkConsumeTypeOrder(String cspName, String receipt, String inputOrderId, boolean canIgnoreCheckError, String cspPath) {
        return Tasker.just(() -> buildConsumeCheckRequest(cspName, receipt, cspPath))
                .taskMap(gatewayService::distribute)
                .map(info -> resolveConsumeOrder(canIgnoreCheckError, inputOrderId, info))
                .toTask();
    }

    // 构建消耗型订单验证请求
    private static IGatewayService.GatewayRequestInfo buildConsumeCheckRequest(String cspName, String receipt, String cspPath) {
        JSONObject params = new JSONObject();
        params.put("sign", cspName);
        params.put("receipt", receipt);

        IGatewayService.GatewayRequestInfo request = new IGatewayService.GatewayRequestInfo();
        request.servicePath = "thirdpartcenter";
        // The HTTP path comes from the caller, whereas createOrder uses a fixed one.
        request.httpPath = cspPath;
        request.setBody(params.toJSONString());
        return request;
    }

    // 从消耗型订单验证返回数据中解析订单
    private static String resolveConsumeOrder(boolean canIgnoreCheckError, String inputOrderId, IGatewayService.GatewayRespondInfo respondInfo) {
        // order_id is read before success is checked, so it is looked up on failed replies too.
        String statusOrderId = ConvertUtils.notNull(respondInfo.getData().getString("order_id"));
        // 返回成功时使用服务端订单号,允许忽略验证错误时使用传入的订单号
        if (respondInfo.isSuccess() && !TextUtils.isEmpty(statusOrderId)) {
            return statusOrderId;
        } else if (canIgnoreCheckError) {
            return inputOrderId;
        } else {
            throw new PayCenterException(Integer.parseInt(respondInfo.getCode()),respondInfo.getInfo());
        }
    }

    @Override
    public ITask<String> checkOldSDKOrder(String sign, String receipt, String product) {
        return Tasker.just(() -> buildOldSdkSyncRequest(receipt, sign))
                .taskMap(gatewayService::distribute)
                .map(info -> resolveOldSdkOrder(product, info))
                .toTask();
    }

    // 构建老SDK兼容请求参数
    private static IGatewayService.GatewayRequestInfo buildOldSdkSyncRequest(String receipt, String sign) {
        StringBuilder formBody = new StringBuilder();
        // The body is form-encoded rather than JSON, and single-argument URLEncoder.encode uses
        // the platform default charset. For example, receipt "a b" and sign "x" give
        // "receipt=a+b&sign=x".
        formBody.append("receipt").append("=").append(URLEncoder.encode(receipt));
        formBody.append("&").append("sign").append("=").append(URLEncoder.encode(sign));

        IGatewayService.GatewayRequestInfo request = new IGatewayService.GatewayRequestInfo();
        request.servicePath = "transcenter";
        request.httpPath = "sync";
        request.setBody(formBody.toString());
        return request;
    }

    // 解析老SDK兼容订单
    private static String resolveOldSdkOrder(String product, IGatewayService.GatewayRespondInfo respondInfo) {
        // errCode is read from the raw body and compared with the string "0", unlike the isSuccess
        // check used for the other replies.
        String result = "0".equals(respondInfo.getBodyAsObject().getString("errCode"))
                ? ConvertUtils.notNull(respondInfo.getData().getString("order_id")) : "";
        // A bad reply never throws here. When errCode is not "0" or order_id is empty, the product
        // argument is returned as the result.
        return !TextUtils.isEmpty(result)? result : product;
    }

    @Override
    public Throwable convertErrorForCreateOrder(Throwable throwable) {
        // The original throwable, plus its code and info, goes into the create error.
        if (throwable instanceof PayCenterException) { // 支付中心异常
            PayCenterException errorRet = (PayCenterException) throwable;
            return IPayService.PayExFactory.PAY_CREATE_PCENTER_ERROR.create(throwable, errorRet.getCode(), errorRet.getInfo());
        } else if (throwable instanceof IGatewayService.GatewayEx) { // 网关异常
            IGatewayService.GatewayEx gwError = (IGatewayService.GatewayEx) throwable;
            // 204102, 204001 and 204104 get their own kinds; other gateway codes map to the
            // generic create gateway error.
            switch (gwError.getCode()) {
                case 204102: // IP被封禁
                    return IPayService.PayExFactory.PAY_CREATE_GATEWAY_IP_BANNED.create(gwError);
                case 204001: // 中心不可达
                    return IPayService.PayExFactory.PAY_CREATE_GATEWAY_DISCONNECT.create(gwError);
                case 204104: // Token错误
                    return IPayService.PayExFactory.PAY_CREATE_TOKEN_ERROR.create(gwError);
                default:
                    return IPayService.PayExFactory.PAY_CREATE_GATEWAY_ERROR.create(gwError);
            }
        }

        // Any other throwable is returned unchanged, so callers may receive errors that are not
        // pay errors.
        return throwable;
    }

    /**
     * Same mapping as convertErrorForCreateOrder but with check-specific error kinds; unmatched
     * throwables are likewise returned unchanged.
     */
    @Override
    public Throwable convertErrorForCheckOrder(Throwable throwable) {
        if (throwable instanceof PayCenterException) { // 支付中心
            PayCenterException errorRet = (PayCenterException) throwable;
            return IPayService.PayExFactory.PAY_CHECK_PCENTER_ERROR.create(throwable, errorRet.getCode(), errorRet.getInfo());
        } else if (throwable instanceof IGatewayService.GatewayEx) { // 网关
            IGatewayService.GatewayEx gwError = (IGatewayService.GatewayEx) throwable;
            switch (gwError.getCode()) {
                case 204102: // IP被封禁
                    return IPayService.PayExFactory.PAY_CHECK_GATEWAY_IP_BANNED.create(gwError);
                case 204001: // 中心不可达
                    return IPayService.PayExFactory.PAY_CHECK_GATEWAY_DISCONNECT.create(gwError);
                case 204104: // Token错误
                    return IPayService.PayExFactory.PAY_CHECK_TOKEN_ERROR.create(gwError);
                default:
                    return IPayService.PayExFactory.PAY_CHECK_GATEWAY_ERROR.create(gwError);
            }
        }

        return throwable;
    }
}
