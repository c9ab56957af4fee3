/*
 * Turns system connectivity broadcasts into onNetworkConnected or onNetworkDisconnect calls on the
 * gateway inner service. onStart ties the receiver to the app lifecycle: it is registered on the
 * activity at OnCreate and unregistered at OnDestroy, so broadcasts arrive only between those two
 * events. Both services are looked up on first use and cached.
 */
package com.dc.angry.gateway.monitor;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;
import com.dc.angry.api.service.internal.IGatewayInnerService;
import com.dc.angry.utils.common.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private IAndroidService mAndroidService;

    private IGatewayInnerService innerService;

    @SuppressLint("MissingPermission")
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Other actions are ignored. The connection state is read from NetworkUtils.isConnected,
        // not from the intent's extras.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (!NetworkUtils.isConnected()) {
                getInnerService().onNetworkDisconnect();
            } else {
                getInnerService().onNetworkConnected();
            }
        }
    }

    public void onStart() {
        // Only adds lifecycle listeners. The receiver itself is attached when the OnCreate event
        // is dispatched, and nothing is received before that.
        getAndroidService().getLifeCycle().register(IAndroidLifeCycle.Type.OnCreate, this::registerReceiver);
        getAndroidService().getLifeCycle().register(IAndroidLifeCycle.Type.OnDestroy, this::unregisterReceiver);
    }

    private void registerReceiver(Object[] ps) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registers this same instance, so that unregisterReceiver at OnDestroy can detach exactly
        // this receiver from the activity.
        getAndroidService().getActivity().registerReceiver(NetworkChangeReceiver.this, filter);
    }

    private void unregisterReceiver(Object[] ps) {
        getAndroidService().getActivity().unregisterReceiver(NetworkChangeReceiver.this);
    }

    private IAndroidService getAndroidService() {
        if (mAndroidService == null) {
            mAndroidService = ServiceFinderProxy.findService(IAndroidService.class);
        }
        return mAndroidService;
    }

    private IGatewayInnerService getInnerService() {
        if (innerService == null) {
            innerService = ServiceFinderProxy.findService(IGatewayInnerService.class);
        }
        return innerService;
    }
}
