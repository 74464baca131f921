package com.ibm.tivoli.si.map;

import com.ibm.tivoli.si.map.event.RoutingEvent;

/**
 * Told when routing is done or has failed.
 */
public interface RoutingListener<T> {
	void onRouting(RoutingEvent<T> event);
}
