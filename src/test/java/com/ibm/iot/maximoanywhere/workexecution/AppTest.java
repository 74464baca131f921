/*
 * Robolectric checks of the app's wiring. The launcher loads every plug-in and the start page, the
 * foreground service posts a notification, and the file provider serves a file from the app's
 * files directory through a content URI.
 */
package com.ibm.iot.maximoanywhere.workexecution;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.ibm.tivoli.si.plugin.FileProvider;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.apache.cordova.AppDriver;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void theLauncherStartsCordovaWithEveryPlugin() {
        AppDriver app = new AppDriver();
        // Each name must resolve to a loaded plug-in. The name is the assertion message, so a
        // failure names the missing one.
        for (String plugin : new String[] {"CodeScannerPlugin", "DeviceEnvPlugin", "DeviceKeyBoardPlugin", "DeviceOrientationPlugin",
                "DisplayManagerPlugin", "EmailPlugin", "MapPlugin", "OfflineLogoutPlugin"}) {
            assertNotNull(plugin, app.webView().pluginManager.getPlugin(plugin));
        }
        assertEquals("file:///android_asset/www/index.html", app.webView().getUrl());
        // The number after the plug-in name counts calls through this driver, 1 then 2, whichever
        // plug-in is called.
        assertEquals(List.of("DeviceEnvPlugin1 OK \"medium\""), app.call("DeviceEnvPlugin", "SCREENLAYOUT_SIZE", "[]"));
        assertEquals(List.of("OfflineLogoutPlugin2 OK \"OK\""), app.call("OfflineLogoutPlugin", "logout", "[]"));
        app.close();
    }

    @Test
    public void theForegroundServiceRunsInTheForeground() {
        // startCommand(0, 1) passes no flags and start id 1. After it, the service must have
        // posted a foreground notification and not stopped it.
        Service service = Robolectric.buildService(ForegroundService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void theFileProviderServesAppFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The provider is created with the info the package manager holds for it, so it runs under
        // its declared authority.
        ProviderInfo declared = context.getPackageManager().getProviderInfo(new ComponentName(context, FileProvider.class), 0);
        Robolectric.buildContentProvider(FileProvider.class).create(declared);
        File file = new File(context.getFilesDir(), "report.txt");
        Files.write(file.toPath(), "WO 1001 done".getBytes(StandardCharsets.UTF_8));

        // The authority given here is the one the provider is expected to be declared under, and
        // the URI must use the content scheme.
        Uri uri = FileProvider.getUriForFile(context, "com.ibm.iot.maximoanywhere.workexecution.fileprovider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("WO 1001 done".getBytes(StandardCharsets.UTF_8), in.readAllBytes());
        }
    }
}
