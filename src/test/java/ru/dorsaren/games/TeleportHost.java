package ru.dorsaren.games;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, as Cordova and Android do it in the app: an activity, Cordova's interface,
 * PluginManager built from res/xml/config.xml, a web view that receives plugin results, and the
 * service that the plugin starts and binds. Robolectric's shadows stand in for the phone's devices. The service's tick task is run on the main thread
 * (tick) in place of its Timer thread, so that replies come in a fixed order.
 */
public class TeleportHost {
    public final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    public final Application app = RuntimeEnvironment.getApplication();
    public final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
    public final TeleportService service = Robolectric.buildService(TeleportService.class).create().get();
    /** Every reply, in order: callback id, action, status and message. */
    public final List<String> replies = new ArrayList<>();
    private final Map<String, String> actions = new HashMap<>();
    private final PluginManager pluginManager;
    private TimerTask tickTask;
    private int callbackId = 0;
    private int startId = 0;

    public TeleportHost() {
        // The phone's part: mounted storage and a media player that plays any file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(activity);
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{CordovaWebView.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "sendPluginResult":
                            PluginResult result = (PluginResult) args[0];
                            replies.add(args[1] + " " + actions.get(args[1]) + " "
                                    + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                            return null;
                        case "getPreferences":
                            return new CordovaPreferences();
                        case "getContext":
                            return activity;
                        default:
                            return method.getReturnType() == boolean.class ? false : null;
                    }
                });
        pluginManager = new PluginManager(webView, cordova, parser.getPluginEntries());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TeleportService.class), service.onBind(null));
    }

    public TeleportPlugin plugin() {
        return (TeleportPlugin) pluginManager.getPlugin("TeleportPlugin");
    }

    /** Sends one call as the JavaScript bridge does; returns its last reply, or null. */
    public String call(String action, String argsJson) {
        String id = "TeleportPlugin" + (++callbackId);
        actions.put(id, action);
        int before = replies.size();
        pluginManager.exec("TeleportPlugin", action, id, argsJson);
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (service.tTask != null) {
            tickTask = service.tTask;
            tickTask.cancel();
        }
        return replies.size() > before ? replies.get(replies.size() - 1) : null;
    }

    /** One tick of the service, as its Timer runs it each second. */
    public void tick() {
        if (tickTask != null) tickTask.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the seconds pass, with one tick each. */
    public void waitSeconds(int seconds) throws InterruptedException {
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            tick();
        }
    }

    public void close() {
        if (service.timer != null) service.timer.cancel();
    }
}
