package com.obtetra.accmobile.library.common;

import android.os.Handler;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a simple interface for executing a task at regular intervals.
 */
public class TaskService {

    public static final String mk_logTag = TaskService.class.getSimpleName();

    /**
     * Default interval in milliseconds, 10 seconds.
     */
    private static int k_defaultServiceInterval = 10000;

    private ExecutorService m_executor;
    private boolean m_bIsServicing = false;
    protected String m_serviceName = "";
    private Handler m_handler;

    protected int m_serviceInterval;

    private Runnable m_serviceRunnable;
    protected Runnable m_currentRunnable;

    public TaskService(ExecutorService executor){
        m_executor = executor;

        commonInit();
    }

    public TaskService(){
        m_executor = Executors.newSingleThreadExecutor();

        commonInit();
    }

    protected void commonInit(){
        // The Handler binds to the Looper of the constructing thread, so construct on a thread
        // that has one.
        m_handler = new Handler();
        m_serviceInterval = k_defaultServiceInterval;

        m_serviceRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d( mk_logTag +"_"+m_serviceName ,"Checking runnable queue.....");
                executeServiceTask();
            }
        };
    }

    public void startServiceTask(){

        if(!m_bIsServicing) {
            // An executor shut down by stopServiceTask takes no tasks, so a restart gets a new one.
            if (m_executor != null && m_executor.isShutdown())
                m_executor = Executors.newSingleThreadExecutor();
            m_bIsServicing = true;
            // A zero delay makes the first cycle run on the next pass of the Handler's looper.
            sleepExecution(0); // Bootstrap service
            Log.d(mk_logTag +"_"+m_serviceName ,"ServiceTask Started");
        }
    }

    public void stopServiceTask(){

        if(m_bIsServicing) {
            // The pending cycle is dropped, so nothing is submitted to the executor after this.
            m_handler.removeCallbacks(m_serviceRunnable);
            // shutdown lets tasks already submitted finish but accepts no new ones.
            if (m_executor != null)
                m_executor.shutdown();

            m_bIsServicing = false;

            Log.d(mk_logTag +"_"+m_serviceName ,"ServiceTask Stopped");
        }
    }

    protected void executeServiceTask() {
            // Drops any pending callback so only one cycle stays queued after the repost below.
            m_handler.removeCallbacks(m_serviceRunnable); // Clear call back from the queue before running another cycle in executor.

        // m_currentRunnable must be set before starting; execute rejects null.
        if (m_executor != null)
            m_executor.execute( m_currentRunnable );

        // The next cycle is timed from this post, not from when the task finishes.
        sleepExecution(m_serviceInterval);
    }

    public boolean isServiceRunning(){
        return m_bIsServicing;
    }

    private void sleepExecution(int interval){
        m_handler.postDelayed(m_serviceRunnable, interval);
    }
}
