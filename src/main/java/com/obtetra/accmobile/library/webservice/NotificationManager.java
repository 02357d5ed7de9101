package com.obtetra.accmobile.library.webservice;

import android.util.Log;

import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.common.ACCVersion;
import com.obtetra.accmobile.library.data.gids.GatewayGid;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class NotificationManager
{
    private static final int mk_serviceTimeInterval = 5000; // Interval to check for new Gateways.
    private static final int mk_longPollingTimeoutMs = 10000; // Max time to wait for a new notification to come in from Gateway.
    private static final int mk_longPollingRetryWait = 5000;  // Time to wait after an error occurs to try again.
    private static final int mk_threadTerminationWait = 60; // Time to wait for Polling threads to terminate during a service stoppage in seconds.
    private static final ACCVersion mk_minNotificationSupport = new ACCVersion("5.4"); // Minimum version to use notifications (long polling)
    private static String mk_logTag = "NotificationManager";

    private Timer m_serviceTimer;
    private ExecutorService m_pollingPool = null;
    private Object m_gatewayHostLock = new Object();
    private Set<GatewayGid> m_gatewayHosts = new HashSet<GatewayGid>();


    public NotificationManager(){
        startServiceTimer();
    }

    public void startServiceTimer() {

        if(m_serviceTimer != null) {
            stopServiceTimer();
        }

        m_pollingPool = Executors.newFixedThreadPool(10);
        m_serviceTimer = new Timer(true); // Run as daemon thread.

        m_serviceTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Log.v(mk_logTag,"Servicing notification manager...");

                synchronized (m_gatewayHostLock) {
                    if (MainController.getInstance().getApplicationContext() != null) {
                        Set<GatewayGid> hosts = new HashSet<GatewayGid>();

                        for (Gateway g : MainController.getSettings().getGateways()) {
                            if (g.getVersion() != null && !g.getVersion().isLesserThan(mk_minNotificationSupport)) {
                                hosts.add(g.getGid());

                                // Execute a host queue if we haven't for this slot yet.
                                if (!m_gatewayHosts.contains(g.getGid())) {
                                    m_pollingPool.execute(new GatewayRunnable(g));
                                }
                            }
                        }
                        m_gatewayHosts = hosts;
                    }
                }
            }
        }, mk_serviceTimeInterval, mk_serviceTimeInterval);

    }

    public void stopServiceTimer() {

        if(m_serviceTimer != null){
            m_serviceTimer.cancel();
            m_serviceTimer.purge();
            m_serviceTimer = null;
        }

        synchronized (m_gatewayHostLock) {
            // Untrack every gateway, so no poll is queued again on this pool and a restart polls them anew.
            m_gatewayHosts.clear();
        }

        if(m_pollingPool != null) {
            m_pollingPool.shutdown(); // Disable new tasks from being submitted.
            try {
                // Wait a while for existing tasks to terminate
                if (!m_pollingPool.awaitTermination(mk_threadTerminationWait, TimeUnit.SECONDS)) {
                    m_pollingPool.shutdownNow(); // Cancel currently executing tasks
                    // Wait a while for tasks to respond to being cancelled
                    if (!m_pollingPool.awaitTermination(mk_threadTerminationWait, TimeUnit.SECONDS))
                        Log.e(mk_logTag, "Failed to purge or terminal all pending gateway long polling tasks");
                }
            } catch (InterruptedException ie) {
                // (Re-)Cancel if current thread also interrupted
                m_pollingPool.shutdownNow();
                // Preserve interrupt status
                Thread.currentThread().interrupt();
            }
            m_pollingPool = null;
        }
    }

    public void processNotification(Gateway gw, JSONObject json){
        Log.i(mk_logTag,"Processing Notification for gateway:"+gw.getName());

        if (MainController.getSettings().getGateways().contains(gw)) {
            MainController.getConnectionManager().processNotification(gw.getGid(), json);
            MainController.getSystemCatalog().processNotification(gw.getGid(), json);
        } else {
            Log.w(mk_logTag, "Incoming notification for gateway that no longer exists. gw=" + gw.getName());
        }

        synchronized (m_gatewayHostLock) {
            // Keep polling while the gateway is still tracked.
            if (m_gatewayHosts.contains(gw.getGid())) {
                m_pollingPool.execute(new GatewayRunnable(gw));
            }
        }
    }

    public void handleGatewayConnectionError(Gateway gw, Throwable e){
        Log.w(mk_logTag, "Handle Gateway Connection Error: " + e.getLocalizedMessage());
        synchronized (m_gatewayHostLock) {
            // Keep polling while the gateway is still tracked.
            if (m_gatewayHosts.contains(gw.getGid())) {
                m_pollingPool.execute(new GatewayRunnable(gw));
            }
        }
    }


    private class GatewayRunnable implements Runnable {
        private Gateway m_gateway;

        public GatewayRunnable(Gateway g) {
            m_gateway = g;
        }

        @Override
        public void run() {
            Log.d(mk_logTag,"Running long polling request for gateway:"+m_gateway.getName());
            ArrayList<Network.NotificationTypes_t> notificationTypes = new ArrayList<Network.NotificationTypes_t>();
            notificationTypes.add(Network.NotificationTypes_t.alarms);
            notificationTypes.add(Network.NotificationTypes_t.servers);
            notificationTypes.add(Network.NotificationTypes_t.cameras);
            notificationTypes.add(Network.NotificationTypes_t.savedviews);

            try {
                boolean success = MainController.getNetwork().pollForUpdates(m_gateway, mk_longPollingTimeoutMs, notificationTypes);
                if(!success){ // Retry in 5 seconds.
                    sleepAndRetry();
                }
            } catch (Exception e) { // Retry in 5 seconds
                sleepAndRetry();
            }
        }

        private void sleepAndRetry(){
            try {
                Thread.sleep(mk_longPollingRetryWait);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            synchronized (m_gatewayHostLock) {
                // Retry only while the gateway is still tracked.
                if (m_gatewayHosts.contains(m_gateway.getGid())) {
                    m_pollingPool.execute(new GatewayRunnable(m_gateway));
                }
            }
        }
    }
}
