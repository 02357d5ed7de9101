package com.obtetra.accmobile.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtetra.accmobile.library.settings.PreferenceBaseActivity;
import com.obtetra.accmobile.library.video.LiveVideoActivity;
import com.obtetra.accmobile.library.video.PTZHintActivity;
import com.obtetra.accmobile.library.webservice.Camera;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * State kept across a restart. Robolectric gives every test a fresh data directory while statics live on for the whole
 * JVM, the reverse of a real restart. So the first launch saves through the app's own path (the screens' onStop), its
 * data directory is copied aside, and the second launch runs in a new JVM (SecondLaunch, started from here; surefire
 * runs no nested class), which puts the files into its data directory before the app is created (lazy application),
 * then starts from the launcher. The stand-in gateway, owned by this JVM, serves both launches.
 */
@RunWith(RobolectricTestRunner.class)
public class StateKeptAcrossRestartTest
{
    static final String PACKAGE = "com.obtetra.accmobile";
    static final long RECORDED = 1709647629000L;

    private final AppHost host = new AppHost();

    @After
    public void tearDown()
    {
        host.close();
    }

    static Camera camera(String id)
    {
        for (Camera c : MainController.getSystemCatalog().getCameras()) if (c.getGid().getBaseIdString().equals(id)) return c;
        throw new IllegalStateException(id);
    }

    /** The texts the live screen's pages show, and the page the pager is on. */
    static List<String> shownTexts(View view, List<String> texts)
    {
        if (view instanceof TextView && ((TextView) view).length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownTexts(((ViewGroup) view).getChildAt(i), texts);
        return texts;
    }

    static ViewPager pager(LiveVideoActivity live)
    {
        return (ViewPager) ((ViewGroup) live.findViewById(R.id.liveLayout)).getChildAt(0);
    }

    static ListPreference wifiQuality(AppHost host)
    {
        shadowOf(host.top()).clickMenuItem(R.id.settings);
        host.idle();
        PreferenceBaseActivity settings = host.top(PreferenceBaseActivity.class);
        PreferenceFragment general = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.preference_content_fragment_container);
        return (ListPreference) general.findPreference("WifiDisplayQualityPref");
    }

    @Test
    public void stateSavedOnStopIsBackInANewProcessStartedFromTheLauncher() throws Exception
    {
        host.connect();
        LiveVideoActivity live = (LiveVideoActivity) host.launch();
        // As the Cameras list does, two cameras go to the first page; then the user swipes to the next page and adds one.
        live.addCameraToEmptyViewport(camera("cam-lobby-ptz"));
        live.addCameraToEmptyViewport(camera("cam-dock"));
        pager(live).setCurrentItem(1);
        live.addCameraToEmptyViewport(camera("cam-front-door"));
        host.idle();
        // The PTZ hint dismissed, a recorded time picked, Wi-Fi quality set to Low in Settings.
        live.startActivity(new Intent(live, PTZHintActivity.class));
        host.idle();
        host.back();
        MainController.getSettings().setRecordedVideoDateTime(new Date(RECORDED));
        wifiQuality(host).setValue("Low");
        host.back();
        host.leave();

        File saved = Files.createTempDirectory(Paths.get("target"), "restart").toFile();
        Path data = host.app().getDataDir().toPath();
        try (Stream<Path> files = Files.walk(data))
        {
            for (Path p : (Iterable<Path>) files::iterator)
            {
                Path to = saved.toPath().resolve(data.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to);
                else
                {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                    String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
                    for (String secret : new String[] {"admin", "operator", "south-pass"}) assertFalse(p + " holds " + secret, text.contains(secret));
                }
            }
        }
        assertEquals(1, host.gateway("sessions").size());

        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Drestart.saved=" + saved.getAbsolutePath(), "-Drestart.port=" + host.port, "-Drestart.appId=" + MainController.getApplicationId()));
        for (String name : System.getProperties().stringPropertyNames()) if (name.startsWith("robolectric.")) command.add("-D" + name + "=" + System.getProperty(name));
        command.addAll(List.of("org.junit.runner.JUnitCore", SecondLaunch.class.getName()));
        File log = new File("target/restart-second-launch.log");
        Process second = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        assertTrue("second launch timed out", second.waitFor(600, TimeUnit.SECONDS));
        assertEquals(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8), 0, second.exitValue());

        // The new process opened its own session with the same application id as client id.
        List<String> sessions = host.gateway("sessions");
        assertEquals(2, sessions.size());
        for (String s : sessions) assertTrue(s, s.endsWith(" " + MainController.getApplicationId()));
    }

    /** The second launch, in its own JVM: the saved files are put in place, then the app starts from its launcher. */
    @RunWith(RobolectricTestRunner.class)
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public static class SecondLaunch
    {
        private final AppHost host = new AppHost();

        @After
        public void tearDown()
        {
            host.close();
        }

        @Test
        public void relaunch() throws Exception
        {
            Path saved = Paths.get(System.getProperty("restart.saved"));
            Path data = RuntimeEnvironment.getTempDirectory().createIfNotExists(PACKAGE + "-dataDir");
            try (Stream<Path> files = Files.walk(saved))
            {
                for (Path p : (Iterable<Path>) files::iterator)
                {
                    Path to = data.resolve(saved.relativize(p).toString());
                    if (Files.isDirectory(p)) Files.createDirectories(to);
                    else Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            host.port = Integer.getInteger("restart.port");

            // The app is created now, from the files: gateway, servers and cameras are there before any request.
            host.app();
            assertEquals(System.getProperty("restart.appId"), MainController.getApplicationId());
            Gateway gateway = MainController.getSettings().getGateways().get(0);
            assertEquals("localhost:" + host.port + " operator", gateway.getIpAddress() + ":" + gateway.getPortNumber() + " " + gateway.getUsername());
            assertEquals(2, MainController.getSystemCatalog().getServersForGateway(gateway.getGid()).size());
            assertEquals(5, MainController.getSystemCatalog().getCameras().size());
            assertTrue(MainController.getSettings().getDisplayedGesturePtzHint());
            assertEquals(RECORDED, MainController.getSettings().getRecordedVideoDateTime().getTime());

            // The live screen comes back on the second page, with the cameras on their pages.
            LiveVideoActivity live = (LiveVideoActivity) host.launch();
            assertEquals(1, pager(live).getCurrentItem());
            assertEquals(3, pager(live).getAdapter().getCount());
            List<String> texts = shownTexts(pager(live), new ArrayList<>());
            for (String name : new String[] {"Lobby PTZ", "Loading Dock", "Front Door"}) assertTrue(texts.toString(), texts.contains(name));
            assertEquals("Low", wifiQuality(host).getSummary().toString());

            // The restored credentials log in again.
            host.waitUntil("servers logged in", () -> {
                for (Server server : MainController.getSystemCatalog().getServersForGateway(gateway.getGid()))
                {
                    if (server.getStatus() != Server.ServerStatus_t.connected) return false;
                }
                return true;
            }, 60000);
        }
    }
}
