/*
 * Checks once a second whether the app is in the background and calls onBackgroundTimeout after
 * more than 120000 ms there. Subclasses supply onBackgroundTimeout and wakeup. The constructor
 * only builds the timer; start must be called to register the lifecycle hooks and begin ticking.
 */
package com.dc.angry.gateway.monitor;

import android.os.CountDownTimer;
import android.os.SystemClock;

import com.dc.angry.api.interfaces.IAndroidLifeCycle;
import com.dc.angry.api.service.ServiceFinderProxy;
import com.dc.angry.api.service.internal.IAndroidService;

abstract public class KeepAliveTimer {

    private IAndroidService mAndroidService;

    private CountDownTimer timer;

    private long lastActiveTime = SystemClock.elapsedRealtime();

    public KeepAliveTimer() {

        timer = createTimer();
    }

    private CountDownTimer createTimer() {
    // With a Long.MAX_VALUE duration and a 1000 ms interval it ticks indefinitely, and onFinish
    // rebuilds and restarts it anyway.
    return new CountDownTimer(Long.MAX_VALUE, 1000L) {
      @Override
      public void onTick(long millisUntilFinished) {

        if (getAndroidService().isAppInBackgroundNow()) {

          if (SystemClock.elapsedRealtime() - lastActiveTime > 120000L) {
            onBackgroundTimeout();
            // Resetting here repeats the timeout while the app stays in the background. For
            // example, after a stop at 0 s it fires on the first tick past 120 s, then past 240 s.
            lastActiveTime = SystemClock.elapsedRealtime();
          }
        }
      }

      @Override
      public void onFinish() {
        timer = createTimer();
        timer.start();
      }
    };
    }

    public void start() {

        getAndroidService().getLifeCycle().register(IAndroidLifeCycle.Type.OnStart, this::onStartEvent);

        getAndroidService().getLifeCycle().register(IAndroidLifeCycle.Type.OnStop, this::onStopEvent);

        timer.start();
    }

    private void onStartEvent(Object[] ps) {
        wakeup();
    }

    private void onStopEvent(Object[] o) {
        // Marks entry to the background so the 120000 ms count starts there.
        lastActiveTime = SystemClock.elapsedRealtime();
    }

    private IAndroidService getAndroidService() {
        if (mAndroidService == null) {
            mAndroidService = ServiceFinderProxy.findService(IAndroidService.class);
        }
        return mAndroidService;
    }

    public abstract void onBackgroundTimeout();

    public abstract void wakeup();
}
