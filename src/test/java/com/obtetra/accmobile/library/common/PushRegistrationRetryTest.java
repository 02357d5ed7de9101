package com.obtetra.accmobile.library.common;

import static com.obtetra.accmobile.library.common.PushRegistrationTest.count;
import static com.obtetra.accmobile.library.common.PushRegistrationTest.nextTaskCycle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtetra.accmobile.library.AppHost;
import com.obtetra.accmobile.library.MainController;
import com.obtetra.accmobile.library.webservice.Gateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A registration the gateway refuses (its session is no longer known there) stays queued and is sent again on each run
 * of the task, until 12 hours after it was queued; one without a session is never sent.
 */
@RunWith(RobolectricTestRunner.class)
public class PushRegistrationRetryTest
{
    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    @Test
    public void refusedRegistrationIsRetriedUntilItTimesOut() throws Exception
    {
        host.connect();
        // requests are queued per host and port: these two stay apart from the connected gateway's ("localhost")
        Gateway noSession = new Gateway();
        noSession.setIpAddress("127.0.0.2");
        noSession.setPortNumber(Integer.toString(host.port));
        MainController.getGCMRegistrationService().registerProvider(new PushProvider(noSession));
        Gateway stale = new Gateway();
        stale.setIpAddress("127.0.0.1");
        stale.setPortNumber(Integer.toString(host.port));
        stale.setSessionId("stale-session"); // queues its registration (Gateway.setSessionId)
        String post = "POST /session/stale-session/push";
        // each queued request starts a run at once, so the first attempt may be sent twice
        host.waitUntil("first attempt", () -> count(host, post) >= 1, 20000);
        host.run(2000);
        long attempts = count(host, post);
        nextTaskCycle(host);
        assertTrue("retried on the next cycle", count(host, post) > attempts);

        // Queued 13 hours ago: the next refusal drops it.
        long before = count(host, post);
        PushProvider old = new PushProvider(stale);
        MainController.getGCMRegistrationService().registerProvider(old);
        old.setInitialRequestTime(old.getInitialRequestTime() - 13 * 3600 * 1000L);
        host.waitUntil("the attempt of the old request", () -> count(host, post) > before, 20000);
        nextTaskCycle(host);
        long dropped = count(host, post);
        nextTaskCycle(host);
        assertEquals(dropped, count(host, post));
        assertEquals(0, count(host, "POST /session/null/push"));
    }
}
