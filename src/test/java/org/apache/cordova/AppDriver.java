package org.apache.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import com.ibm.iot.maximoanywhere.workexecution.WorkExecution;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Does Android's and the page's part around the app under Robolectric: starts the launcher activity, passes calls to
 * Cordova's PluginManager as the page's cordova.exec would, starts the app's own activities for the intents they
 * declare and hands their results back, and collects what reaches the page: plug-in results and javascript: URLs.
 */
public class AppDriver {
    private final Deque<Started> activities = new ArrayDeque<>();
    private final CordovaWebView appView;
    private Started foreign;
    private int callbacks;
    private int toasts;

    /** An activity with the request that started it. */
    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Started(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    public AppDriver() {
        synchronized (RecordingWebView.LOADED) {
            RecordingWebView.LOADED.clear();
        }
        ActivityController<WorkExecution> start = Robolectric.buildActivity(WorkExecution.class).setup();
        activities.push(new Started(start, null, -1));
        appView = ((CordovaActivity) start.get()).appView;
        // The page has loaded and its cordova.js switched the bridge on.
        appView.loadUrlTimeout++;
        appView.bridge.getMessageQueue().setBridgeMode(0);
        settle();
        drain();
    }

    public CordovaActivity activity() {
        return (CordovaActivity) activities.getLast().controller.get();
    }

    public CordovaWebView webView() {
        return appView;
    }

    /** Runs one call, lets the app finish its work, and answers what the page got. */
    public List<String> call(String service, String action, String jsonArgs) {
        appView.pluginManager.exec(service, action, service + (++callbacks), jsonArgs);
        settle();
        return drain();
    }

    /** Answers the last intent that no activity of the app takes, as another app would. */
    public List<String> result(int resultCode, Intent data) {
        Started answered = foreign;
        foreign = null;
        deliver(activities.peek().controller.get(), answered.requestCode, resultCode, data);
        settle();
        return drain();
    }

    /** Lets the UI thread, background tasks and started activities finish, a few rounds. */
    public void settle() {
        for (int round = 0; round < 4; round++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(60, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            followActivities();
        }
    }

    private void followActivities() {
        Activity top = activities.peek().controller.get();
        if (top.isFinishing() && activities.size() > 1) {
            Started done = activities.pop();
            ShadowActivity shadow = shadowOf(top);
            done.controller.pause().stop().destroy();
            deliver(activities.peek().controller.get(), done.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            return;
        }
        ShadowActivity.IntentForResult next = shadowOf(top).getNextStartedActivityForResult();
        if (next == null) {
            return;
        }
        ResolveInfo own = top.getPackageManager().resolveActivity(next.intent, 0);
        if (own != null && own.activityInfo.packageName.equals(top.getPackageName())) {
            try {
                Class<? extends Activity> type = Class.forName(own.activityInfo.name).asSubclass(Activity.class);
                activities.push(new Started(Robolectric.buildActivity(type, next.intent).setup(), next.intent, next.requestCode));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        } else {
            foreign = new Started(null, next.intent, next.requestCode);
            synchronized (RecordingWebView.LOADED) {
                RecordingWebView.LOADED.add("intent " + describe(next.intent));
            }
        }
    }

    private static void deliver(Activity to, int requestCode, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(to, requestCode, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The intent's action and extras, nested intents included. */
    public static String describe(Intent intent) {
        JSONObject extras = new JSONObject();
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                try {
                    extras.put(key, value instanceof Intent ? describe((Intent) value)
                            : value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return intent.getAction() + " " + extras;
    }

    /** The plug-in results and URLs sent to the page, and the intents and toast shown, since the last call, one a line. */
    public List<String> drain() {
        List<String> out = new ArrayList<>();
        String packed;
        while ((packed = appView.bridge.getMessageQueue().popAndEncode(false)) != null) {
            int at = 0;
            while (at < packed.length() && packed.charAt(at) != '*') {
                int space = packed.indexOf(' ', at);
                int length = Integer.parseInt(packed.substring(at, space));
                out.add(decode(packed.substring(space + 1, space + 1 + length)));
                at = space + 1 + length;
            }
        }
        synchronized (RecordingWebView.LOADED) {
            for (String url : RecordingWebView.LOADED) {
                out.add(url.startsWith("intent ") ? url : "url " + url);
            }
            RecordingWebView.LOADED.clear();
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.add("toast " + ShadowToast.getTextOfLatestToast());
        }
        return out;
    }

    /** One message of the native-to-JS queue as "callbackId STATUS [keep] payload". */
    private static String decode(String message) {
        if (message.charAt(0) == 'J') {
            return "js " + message.substring(1);
        }
        boolean keep = message.charAt(1) == '1';
        int space = message.indexOf(' ');
        int space2 = message.indexOf(' ', space + 1);
        PluginResult.Status status = PluginResult.Status.values()[Integer.parseInt(message.substring(2, space))];
        String payload = message.substring(space2 + 1);
        switch (payload.isEmpty() ? ' ' : payload.charAt(0)) {
            case 's':
                payload = JSONObject.quote(payload.substring(1));
                break;
            case 'n':
                payload = payload.substring(1);
                break;
            case 't':
                payload = "true";
                break;
            case 'f':
                payload = "false";
                break;
            case 'N':
                payload = "null";
                break;
            default:
        }
        return message.substring(space + 1, space2) + " " + status + (keep ? " keep " : " ") + payload;
    }

    /** Destroys what was started, which disarms Cordova's load timer too. */
    public void close() {
        while (!activities.isEmpty()) {
            activities.pop().controller.pause().stop().destroy();
        }
    }
}
