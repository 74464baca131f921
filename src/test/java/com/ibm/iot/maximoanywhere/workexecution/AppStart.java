package com.ibm.iot.maximoanywhere.workexecution;

import android.content.Intent;
import android.graphics.BitmapFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;

import org.apache.cordova.AppDriver;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: starts the app and runs a file of calls (-Dcalls=FILE), one a line, printing what the page gets.
 * A line is "&lt;service&gt; &lt;action&gt; &lt;JSON array of args&gt;", or "result &lt;resultCode&gt; &lt;JSON extras&gt;" to answer
 * the last intent that no activity of the app takes; an extra "@file.png" is that picture (beside the calls file) as a
 * Bitmap.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        Path calls = Paths.get(System.getProperty("calls", "examples/device.calls")).toAbsolutePath();
        AppDriver app = new AppDriver();
        for (String line : Files.readAllLines(calls)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] parts = line.trim().split("\\s+", 3);
            String rest = parts.length > 2 ? parts[2] : null;
            Iterable<String> answers = parts[0].equals("result")
                    ? app.result(Integer.parseInt(parts[1]), extras(rest == null ? "{}" : rest, calls.getParent()))
                    : app.call(parts[0], parts[1], rest == null ? "[]" : rest);
            answers.forEach(System.out::println);
        }
        app.close();
    }

    private static Intent extras(String json, Path dir) throws Exception {
        Intent intent = new Intent();
        JSONObject extras = new JSONObject(json);
        for (Iterator<String> keys = extras.keys(); keys.hasNext();) {
            String key = keys.next();
            Object value = extras.get(key);
            if (value instanceof String && ((String) value).startsWith("@")) {
                intent.putExtra(key, BitmapFactory.decodeFile(dir.resolve(((String) value).substring(1)).toString()));
            } else if (value instanceof Integer) {
                intent.putExtra(key, (Integer) value);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, (Boolean) value);
            } else {
                intent.putExtra(key, String.valueOf(value));
            }
        }
        return intent;
    }
}
