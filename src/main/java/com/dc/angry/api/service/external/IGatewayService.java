package com.dc.angry.api.service.external;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dc.angry.base.arch.AngryVoid;
import com.dc.angry.base.task.ITask;
import com.dianchu.chaosgateway.MessageProtos;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Requests to the game's gateway server over the TCP link, and the choice of the region whose
 * gateway is used.
 */
public interface IGatewayService {

    /**
     * Sends the request through the current gateway; a null request fails with
     * SG_GATEWAY_PARAM_ERROR.
     */
    ITask<GatewayRespondInfo> distribute(GatewayRequestInfo request);

    /**
     * Sends the request through the gateway of the named region (a one-off link unless it is the
     * current region).
     */
    ITask<GatewayRespondInfo> distributeTo(GatewayRequestInfo request, String regionName);

    /**
     * Names of the regions the gateway's route data offers.
     */
    ITask<List<String>> getRegionList();

    /**
     * Reconnects to the named region; an empty name fails with GATEWAY_PARAM_ERROR.
     */
    ITask<AngryVoid> chooseRegion(String region);

    /**
     * The region in use, or null while none was chosen.
     */
    RegionInfo getCurrentRegion();

    /**
     * One request to the gateway. The body is kept as bytes in data: it is compressed with
     * compressMethod and then encrypted with dataHandleType on its way out.
     */
    class GatewayRequestInfo {
        /** The gateway's service, e.g. "usercenter", "approute". */
        public String servicePath = "";
        /** The path inside the service, sent as the Http-Path header; may stay empty. */
        public String httpPath = "";
        public String method = "";
        public Map<String, String> header = new HashMap<>();
        public byte[] data = new byte[0];
        public MessageProtos.CompressType compressMethod = MessageProtos.CompressType.GZIP;
        public MessageProtos.DataHandleType dataHandleType = MessageProtos.DataHandleType.AES_HANDLE;
        /** A one-way request gets no reply. */
        public boolean isOneWay = false;
        /** Whether the request goes without the user's gateway token. */
        public boolean ignoreGwToken = false;

        public String getBody() {
            return new String(data, StandardCharsets.UTF_8);
        }

        public void setBody(String body) {
            this.data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * The gateway's reply: its body as text. Service replies in JSON carry "code" ("0" for
     * success), "info" and "data".
     */
    class GatewayRespondInfo {
        public String body;

        public GatewayRespondInfo() {
        }

        public GatewayRespondInfo(String body) {
            this.body = body;
        }

        /**
         * The body as a JSON object; empty when there is no body.
         */
        public JSONObject getBodyAsObject() {
            if (body == null || body.isEmpty()) {
                return new JSONObject();
            }
            JSONObject object = JSON.parseObject(body);
            return object == null ? new JSONObject() : object;
        }

        public String getCode() {
            return getBodyAsObject().getString("code");
        }

        public String getInfo() {
            return getBodyAsObject().getString("info");
        }

        /**
         * The body's "data" object; empty when there is none.
         */
        public JSONObject getData() {
            JSONObject data = getBodyAsObject().getJSONObject("data");
            return data == null ? new JSONObject() : data;
        }

        public boolean isSuccess() {
            return "0".equals(getCode());
        }
    }

    /**
     * A region of the route data: its id and name.
     */
    class RegionInfo {
        public int regionId;
        public String regionName;
    }

    /**
     * A gateway error. code is the factory constant's code, except for SG_GATEWAY_CODE_ERROR,
     * whose code is the one it was made with: the gateway server's Gw-Code (204001 center
     * unreachable, 204102 IP banned, 204104 token error, ...) or the SDK's 999 / 913. pluginCode
     * is the detail (905 request timeout, 906 send cancelled, 908 connect already running, 910
     * route error, 911 link dropped, 913 route not fixed, 999 package not initialized).
     */
    class GatewayEx extends ServiceEx {

        public GatewayEx(GatewayExFactory factory, Throwable cause, Integer pluginCode, String info) {
            super(factory.name(), codeOf(factory, pluginCode), pluginCode, info, cause);
        }

        /**
         * SG_GATEWAY_CODE_ERROR stands for the code it was given (a reply's Gw-Code, or the SDK's
         * own 999 / 913); the other kinds for their own code.
         */
        private static int codeOf(GatewayExFactory factory, Integer pluginCode) {
            if (factory == GatewayExFactory.SG_GATEWAY_CODE_ERROR && pluginCode != null) {
                return pluginCode;
            }
            return factory.code;
        }
    }

    /**
     * The gateway's error kinds. SG_ ones come from the link and its requests; the others from the
     * region calls of this service.
     */
    enum GatewayExFactory implements ServiceExFactory<GatewayEx> {
        /** The gateway cannot be reached (the same code the server gives for it). */
        SG_GATEWAY_DISCONNECT(204001),
        SG_GATEWAY_UNKNOWN(204900),
        SG_GATEWAY_PARAM_ERROR(204901),
        SG_GATEWAY_REQUEST_ERROR(204902),
        SG_GATEWAY_CODE_ERROR(204903),
        GATEWAY_DISCONNECT(204001),
        GATEWAY_IP_BANNED(204102),
        GATEWAY_UNKNOWN(204910),
        GATEWAY_PARAM_ERROR(204911),
        GATEWAY_ROUTE_ERROR(204912);

        final int code;

        GatewayExFactory(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        @Override
        public GatewayEx create(Throwable cause, Integer pluginCode, String info) {
            return new GatewayEx(this, cause, pluginCode, info);
        }
    }
}
