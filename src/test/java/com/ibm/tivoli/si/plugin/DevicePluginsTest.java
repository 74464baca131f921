/*
 * Robolectric tests that call the app's Cordova plug-ins through AppDriver and compare what the
 * page receives, one "callbackId STATUS [keep] payload" line per result, plus "intent" lines for
 * activities handed to other apps. Each test makes a fresh AppDriver once any @Config qualifiers
 * apply, and close() tears it down. The callback id is the service name plus a counter shared by
 * every call of one driver, so a test's third call gets suffix 3 whichever plug-in it names.
 */
package com.ibm.tivoli.si.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;

import java.util.List;

import org.apache.cordova.AppDriver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class DevicePluginsTest {
    private AppDriver app;

    @After
    public void close() {
        // Pops and destroys every activity the driver started, so the next test starts from a new
        // launcher activity.
        app.close();
    }

    @Test
    @Config(qualifiers = "normal-mdpi")
    public void deviceEnvOnANormalMediumDensityScreen() {
        app = new AppDriver();
        // The "normal" size qualifier is answered as "medium", while density comes back under its
        // qualifier name.
        assertEquals(List.of("DeviceEnvPlugin1 OK \"medium\""), app.call("DeviceEnvPlugin", "SCREENLAYOUT_SIZE", "[]"));
        assertEquals(List.of("DeviceEnvPlugin2 OK \"mdpi\""), app.call("DeviceEnvPlugin", "SCREEN_DENSITY", "[]"));
    }

    @Test
    @Config(qualifiers = "xlarge-xhdpi")
    public void deviceEnvOnAnExtraLargeExtraHighDensityScreen() {
        app = new AppDriver();
        assertEquals(List.of("DeviceEnvPlugin1 OK \"xlarge\""), app.call("DeviceEnvPlugin", "SCREENLAYOUT_SIZE", "[]"));
        assertEquals(List.of("DeviceEnvPlugin2 OK \"xhdpi\""), app.call("DeviceEnvPlugin", "SCREEN_DENSITY", "[]"));
    }

    @Test
    public void keyboardShowsHidesAndAddsANumericField() {
        app = new AppDriver();
        // Taken from the activity so its shadow can report whether the soft keyboard is showing.
        InputMethodManager keyboard = (InputMethodManager) app.activity().getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals(List.of("DeviceKeyBoardPlugin1 OK \"showKeyboard\""), app.call("DeviceKeyBoardPlugin", "show", "[]"));
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(List.of("DeviceKeyBoardPlugin2 OK \"hideKeyboard\""), app.call("DeviceKeyBoardPlugin", "hide", "[]"));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        assertEquals(List.of("DeviceKeyBoardPlugin3 OK \"showKeyboard\""), app.call("DeviceKeyBoardPlugin", "showNumericKeyboardOnAutoFocus", "[]"));
        // The numeric field is looked for as the web view's last child; it must take digits, hold
        // focus and have the keyboard up.
        EditText field = (EditText) app.webView().getChildAt(app.webView().getChildCount() - 1);
        assertEquals(android.text.InputType.TYPE_CLASS_NUMBER, field.getInputType());
        assertTrue(field.hasFocus());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    @Test
    public void orientationNowAndOnEachChange() {
        // Set before the driver starts the activity, so the first answers report portrait.
        RuntimeEnvironment.setQualifiers("port");
        app = new AppDriver();
        // keep means the callback stays open and the plug-in may answer on it again.
        assertEquals(List.of("DeviceOrientationPlugin1 OK keep \"P\""), app.call("DeviceOrientationPlugin", "SCREEN_ORIENTATION", "[]"));
        assertEquals(List.of("DeviceOrientationPlugin2 OK keep \"P\""), app.call("DeviceOrientationPlugin", "SCREEN_ORIENTATION", "[]"));
        RuntimeEnvironment.setQualifiers("land");
        app.activity().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        app.settle();
        // After the switch to landscape and the configuration broadcast, the plug-in pushes "L" on
        // its latest kept callback, id 2, which drain() collects without a new call.
        assertEquals(List.of("DeviceOrientationPlugin2 OK keep \"L\""), app.drain());
    }

    @Test
    public void displayKeptAliveThenRestored() {
        app = new AppDriver();
        assertEquals(List.of("DisplayManagerPlugin1 OK \"keepDisplayAlive\""), app.call("DisplayManagerPlugin", "keepDisplayAlive", "[]"));
        // Masks the window flags: non-zero means FLAG_KEEP_SCREEN_ON is set.
        assertNotEquals(0, app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(List.of("DisplayManagerPlugin2 OK \"restoreSleepConfig\""), app.call("DisplayManagerPlugin", "restoreSleepConfig", "[]"));
        assertEquals(0, app.activity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // An unknown action fails, using the next callback id, 3.
        assertEquals(List.of("DisplayManagerPlugin3 ERROR \"invalid action\""), app.call("DisplayManagerPlugin", "dim", "[]"));
    }

    @Test
    public void emailAvailableWithAMailApp() {
        app = new AppDriver();
        // No activity answers a mailto intent yet, so mail is reported unavailable.
        assertEquals(List.of("EmailPlugin1 OK false"), app.call("EmailPlugin", "isEmailAvailable", "[]"));
        Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "someone@mail.example", null));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.mail.one";
        info.activityInfo.name = "org.mail.one.Compose";
        // Registers one activity of another package for this SENDTO mailto intent, so the next
        // check resolves it.
        shadowOf(app.activity().getPackageManager()).addResolveInfoForIntent(mailto, info);
        assertEquals(List.of("EmailPlugin2 OK true"), app.call("EmailPlugin", "isEmailAvailable", "[]"));
    }

    @Test
    public void sendMailOpensADraftWithRecipientsSubjectAndBody() {
        app = new AppDriver();
        // The chooser goes to another package, so AppDriver lists it as an "intent" line and the
        // callback stays unanswered until result() is called.
        List<String> started = app.call("EmailPlugin", "sendMail",
                "[{\"to\":[\"a@mail.example\"],\"cc\":[\"c@mail.example\"],\"bcc\":[\"b@mail.example\"],\"subject\":\"WO 1001\",\"body\":\"Done\",\"isHtml\":false}]");
        assertEquals(1, started.size());
        String draft = started.get(0);
        assertTrue(draft, draft.startsWith("intent " + Intent.ACTION_CHOOSER));
        for (String part : new String[] {"[a@mail.example]", "[c@mail.example]", "[b@mail.example]", "WO 1001", "Done"}) {
            assertTrue(draft, draft.contains(part));
        }
        // Result code 0 goes through onActivityResult, and the plug-in then answers callback 1
        // with an empty string.
        assertEquals(List.of("EmailPlugin1 OK \"\""), app.result(0, new Intent()));
        // Arguments with only "to" fail to parse.
        assertEquals(List.of("EmailPlugin2 ERROR \"Failed to parse parameters\""), app.call("EmailPlugin", "sendMail", "[{\"to\":[\"a@mail.example\"]}]"));
    }

    @Test
    public void logoutClearsTheCookies() {
        app = new AppDriver();
        // The cookie store is process-wide; setting a cookie first lets the check after logout
        // show it was cleared.
        CookieManager.getInstance().setCookie("https://work.example", "session=1");
        assertTrue(CookieManager.getInstance().hasCookies());
        assertEquals(List.of("OfflineLogoutPlugin1 OK \"OK\""), app.call("OfflineLogoutPlugin", "logout", "[]"));
        assertFalse(CookieManager.getInstance().hasCookies());
    }
}
