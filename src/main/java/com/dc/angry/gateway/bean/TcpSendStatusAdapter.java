package com.dc.angry.gateway.bean;

import com.vilyever.socketclient.DcTcpClient;

/**
 * A send-status listener that does nothing; override what you need.
 */
public class TcpSendStatusAdapter implements DcTcpClient.SendStatusListener {

    @Override
    public void onSendBegin() {
    }

    @Override
    public void onSendEnd() {
    }

    @Override
    public void onSendCancel() {
    }
}
