/*
 * Adds no members to WLForegroundService, so all of its behavior is inherited unchanged.
 */
package com.ibm.iot.maximoanywhere.workexecution;

import com.worklight.androidgap.WLForegroundService;

public class ForegroundService extends WLForegroundService {

}
