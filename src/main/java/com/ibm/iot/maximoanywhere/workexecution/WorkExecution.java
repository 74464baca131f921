package com.ibm.iot.maximoanywhere.workexecution;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The launcher activity: Cordova with the plug-ins of config.xml, showing its start page.
 */
public class WorkExecution extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
