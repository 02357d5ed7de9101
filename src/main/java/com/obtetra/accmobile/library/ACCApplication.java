package com.obtetra.accmobile.library;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Application class for the app.
 */
public class ACCApplication extends Application implements Application.ActivityLifecycleCallbacks
{
    /** Holds the single instance of the ACCApplication **/
    private static ACCApplication m_instance;

    /** Holds a counter for the number of activities paused. **/
    private static int m_numberOfActivityPaused = 0;

    /** Holds a counter for the number of activities resumed. **/
    private static int m_numberOfActivityResume = 0;

    /** Holds a counter for the number of activities started. **/
    private static int m_numberOfActivityStarted = 0;

    /** Holds a counter for the number of activities stopped. **/
    private static int m_numberOfActivityStoped = 0;

    /**
     * @see Application#onCreate()
     */
    @Override
    public void onCreate()
    {
        // The framework requires the superclass call before any other setup here.
        super.onCreate();

        // register to be informed of activities starting up
        registerActivityLifecycleCallbacks(this);

        // m_instance is still null while startup runs, so code reached from here must not rely on
        // getInstance().
        MainController.getInstance().startup(this);
        // Needs the context stored by startup, since it reads package info through
        // getApplicationContext().
        MainController.getInstance().startupSettings();

        m_instance = this;
    }

    /**
     * @see Application.ActivityLifecycleCallbacks#onActivityCreated(Activity, Bundle)
     */
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {
        // ignore the create callback
    }

    /**
     * @see Application.ActivityLifecycleCallbacks#onActivityDestroyed(Activity)
     */
    public void onActivityDestroyed(Activity activity)
    {
        // ignore the destroy callback
    }

    /**
     * @see Application.ActivityLifecycleCallbacks#onActivityPaused(Activity)
     */
    public void onActivityPaused(Activity activity)
    {
        // The counters are static and never reset; only the differences between pairs matter.
        m_numberOfActivityPaused++;
    }

    /**
     * @see Application.ActivityLifecycleCallbacks#onActivityResumed(Activity)
     */
    public void onActivityResumed(Activity activity)
    {
        m_numberOfActivityResume++;
    }

    /**
     * @see Application.ActivityLifecycleCallbacks#onActivitySaveInstanceState(Activity, Bundle)
     */
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
        // ignore the instance state callback
    }

    /**
     * @see Application.ActivityLifecycleCallbacks#onActivityStarted(Activity)
     */
    public void onActivityStarted(Activity activity)
    {
        m_numberOfActivityStarted++;
    }

    /**
     * @see Application.ActivityLifecycleCallbacks#onActivityStopped(Activity)
     */
    public void onActivityStopped(Activity activity)
    {
        m_numberOfActivityStoped++;
    }

    /**
     * Returns true if the application is visible.
     *
     * @return true if the application is visible.
     */
    public static boolean isApplicationVisible()
    {
        // Visible while more starts than stops have been seen, for example 3 started and 2 stopped
        // means one activity is still started.
        return (m_numberOfActivityStarted > m_numberOfActivityStoped);
    }

    /**
     * Returns true if the application is running in the foreground.
     *
     * @return true if the application is running in the foreground.
     */
    public static boolean isApplicationInForeground()
    {
        // Same pairing rule for resume and pause; while one activity resumes before another
        // pauses, the count briefly exceeds one.
        return (m_numberOfActivityResume > m_numberOfActivityPaused);
    }

    /**
     * Returns the single instance of the ACCApplication
     *
     * @return the single instance of the ACCApplication
     */
    public static ACCApplication getInstance()
    {
        // Null until onCreate has finished.
        return m_instance;
    }
}
