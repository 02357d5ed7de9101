package com.obtetra.accmobile.library;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import com.obtetra.accmobile.library.data.gids.ServerGid;
import com.obtetra.accmobile.library.webservice.Gateway;
import com.obtetra.accmobile.library.webservice.Server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


/**
 * The host's part of running the app under Robolectric: starts the activities the app asks for (from the launcher on),
 * keeps their back stack and life cycle, hands results back, runs the main looper, and saves screenshots.
 * It can also start the stand-in gateway on a free loopback port.
 */
public class AppHost
{
    private static class Entry
    {
        ActivityController<? extends Activity> controller;
        int requestCode;
        Intent intent;
        /** 2 resumed, 1 paused, 0 stopped */
        int state = 2;
        Entry(ActivityController<? extends Activity> controller, int requestCode, Intent intent) { this.controller = controller; this.requestCode = requestCode; this.intent = intent; }
        void pause() { if (state == 2) controller.pause(); state = Math.min(state, 1); }
        void stop() { pause(); if (state == 1) controller.stop(); state = 0; }
        void resume() { if (state == 0) controller.restart(); if (state < 2) controller.resume(); state = 2; }
    }

    private final List<Entry> stack = new ArrayList<>();
    /** Intents for activities outside the app (choosers, other apps), in the order started. */
    public final List<Intent> external = new ArrayList<>();
    public int port;
    /** The stand-in gateway's data file. */
    public String dataFile = "stubs/gateway/gateway.json";
    private Process gatewayProcess;
    private BufferedReader gatewayOut;
    private Writer gatewayIn;

    /** Starts the stand-in gateway (stubs/gateway) in its own JVM with dataFile on a free loopback port, or again on its last one. */
    public int startGateway(boolean https, String digestUser, String digestPassword) throws Exception
    {
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                "-cp", "target/gateway-classes", "stubgateway.GatewayStandIn", Integer.toString(port), dataFile, https ? "--https" : "--http"));
        if (digestUser != null) command.addAll(Arrays.asList("--digest", digestUser, digestPassword));
        gatewayProcess = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        gatewayOut = new BufferedReader(new InputStreamReader(gatewayProcess.getInputStream(), StandardCharsets.UTF_8));
        gatewayIn = new OutputStreamWriter(gatewayProcess.getOutputStream(), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile(":(\\d+)").matcher(gatewayOut.readLine());
        if (!m.find()) throw new IllegalStateException("the stand-in gateway did not start");
        gatewayOut.readLine();
        port = Integer.parseInt(m.group(1));
        return port;
    }

    /**
     * Sends one control line to the stand-in gateway and returns its answer lines: "alarm ID", "camera ID away|back",
     * "server ID away|back", "savedview ID remove", "audio CAMID", "requests N", "posted N", "push" (each "token clientType
     * [types]"), "sessions" (each "sessionId clientId").
     */
    public List<String> gateway(String line) throws Exception
    {
        gatewayIn.write(line + "\n");
        gatewayIn.flush();
        List<String> answer = new ArrayList<>();
        for (String l = gatewayOut.readLine(); l != null && !l.equals("."); l = gatewayOut.readLine()) answer.add(l);
        return answer;
    }

    /**
     * A gateway on the stand-in, stored and logged in to every server the way AddGatewayFragment and EditServerFragment do
     * it, waiting until every server is connected and has its cameras. For jobs that need it only as their start.
     */
    public Gateway connect() throws Exception
    {
        if (port == 0) startGateway(true, null, null);
        Gateway gateway = new Gateway();
        gateway.setIpAddress("localhost");
        gateway.setPortNumber(Integer.toString(port));
        gateway.setUsername("operator");
        gateway.setPassword("");
        MainController.getConnectionManager().setGatewayStatus(gateway, Gateway.GatewayStatus_t.unknown);
        MainController.getConnectionManager().connectToGateway(gateway);
        waitUntil("gateway connected", () -> gateway.getStatus() == Gateway.GatewayStatus_t.connected, 20000);
        MainController.getSettings().addGateway(gateway);
        waitUntil("servers listed", () -> MainController.getSystemCatalog().getServersForGateway(gateway.getGid()).size() == 2, 20000);
        ArrayList<ServerGid> gids = new ArrayList<>();
        for (Server server : MainController.getSystemCatalog().getServersForGateway(gateway.getGid()))
        {
            boolean north = server.getGid().getBaseIdString().equals("srv-north");
            MainController.getConnectionManager().setServerCredential(server.getGid(), north ? "admin" : "operator", north ? "north-admin" : "south-pass");
            gids.add(server.getGid());
        }
        MainController.getConnectionManager().forceConnectToServers(gids);
        waitUntil("servers connected with cameras", () -> {
            for (Server server : MainController.getSystemCatalog().getServersForGateway(gateway.getGid()))
            {
                if (server.getStatus() != Server.ServerStatus_t.connected || MainController.getSystemCatalog().getCamerasForServer(server.getGid()).isEmpty()) return false;
            }
            return true;
        }, 30000);
        return gateway;
    }

    public Application app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher entry, as the home screen does. */
    public Activity launch()
    {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        start(intent, -1);
        idle();
        return top();
    }

    public Activity top()
    {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> cls)
    {
        Activity a = top();
        return cls.isInstance(a) ? (T) a : null;
    }

    public boolean has(Class<? extends Activity> cls)
    {
        for (Entry e : stack) if (cls.isInstance(e.controller.get())) return true;
        return false;
    }

    private void start(Intent intent, int requestCode)
    {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app().getPackageName()))
        {
            external.add(intent);
            return;
        }
        Class<? extends Activity> cls;
        try
        {
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        }
        catch (ClassNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
        {
            for (int i = stack.size() - 1; i >= 0; i--)
            {
                if (stack.get(i).controller.get().getClass() == cls)
                {
                    while (stack.size() > i + 1) remove(stack.size() - 1);
                    Entry e = stack.get(i);
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
                    {
                        e.pause();
                        e.controller.newIntent(intent);
                        e.resume();
                        return;
                    }
                    remove(i);
                    break;
                }
            }
        }
        Entry previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null) previous.pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.add(new Entry(controller, requestCode, intent));
        controller.setup();
        if (previous != null && !controller.get().getWindow().isFloating()) previous.stop();
    }

    private void remove(int index)
    {
        Entry e = stack.remove(index);
        Activity a = e.controller.get();
        if (!a.isFinishing()) a.finish();
        e.stop();
        e.controller.destroy();
        if (index == stack.size() && !stack.isEmpty() && e.requestCode >= 0)
        {
            ShadowActivity child = shadowOf(a);
            Entry parent = stack.get(stack.size() - 1);
            shadowOf(parent.controller.get()).receiveResult(e.intent, child.getResultCode(), child.getResultIntent());
        }
    }

    /** Runs what is due on the main looper, then the starts and finishes the app asked for. */
    public void idle()
    {
        for (int round = 0; round < 20; round++)
        {
            ShadowLooper.idleMainLooper();
            Object instrumentation = Shadow.extract(android.app.ActivityThread.currentActivityThread().getInstrumentation());
            List<ShadowActivity.IntentForResult> started = ReflectionHelpers.getField(instrumentation, "startedActivitiesForResults");
            List<ShadowActivity.IntentForResult> pending = new ArrayList<>(started);
            started.clear();
            List<Intent> plain = ReflectionHelpers.getField(instrumentation, "startedActivities");
            plain.clear();
            boolean changed = !pending.isEmpty();
            for (ShadowActivity.IntentForResult r : pending) start(r.intent, r.requestCode);
            for (int i = stack.size() - 1; i >= 0; i--)
            {
                if (stack.get(i).controller.get().isFinishing())
                {
                    boolean wasTop = i == stack.size() - 1;
                    remove(i);
                    if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).resume();
                    changed = true;
                }
            }
            if (!changed) return;
        }
    }

    /** Runs the main looper, letting its clock follow, until the condition holds; fails after timeoutMs. */
    public void waitUntil(String what, BooleanSupplier condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + 3 * timeoutMs; // room for a loaded machine
        long last = System.currentTimeMillis();
        while (true)
        {
            idle();
            if (condition.getAsBoolean()) return;
            long now = System.currentTimeMillis();
            if (now > end) fail("timed out waiting for " + what + " (top: " + top() + ")");
            // the looper's clock keeps up with the real one on a loaded machine, in steps short enough for animations
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(250, Math.max(30, now - last))));
            last = now;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Lets the app run for about the given time. */
    public void run(long ms)
    {
        long end = System.currentTimeMillis() + ms;
        waitUntil("time", () -> System.currentTimeMillis() > end, ms + 60000);
    }

    /** Presses Back on the top screen. */
    public void back()
    {
        Activity a = top();
        // Robolectric's Activity.onBackPressed only finishes; the platform's first pops the fragment back stack.
        boolean platformBack = false;
        try { platformBack = a.getClass().getMethod("onBackPressed").getDeclaringClass() == Activity.class; } catch (NoSuchMethodException e) { /* public in Activity */ }
        if (!platformBack || !a.getFragmentManager().popBackStackImmediate()) a.onBackPressed();
        idle();
    }

    /** Draws the top screen's window into target/screens/NAME.png (real pixels under NATIVE graphics). */
    public File screenshot(String name) throws Exception
    {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file))
        {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Leaves every screen (each is stopped and destroyed); the app's process lives on. */
    public void leave()
    {
        while (!stack.isEmpty()) remove(stack.size() - 1);
    }

    /** Leaves every screen and stops the gateway. */
    public void close()
    {
        leave();
        if (gatewayProcess != null) gatewayProcess.destroy();
    }
}
