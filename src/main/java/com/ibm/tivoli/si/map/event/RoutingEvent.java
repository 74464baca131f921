package com.ibm.tivoli.si.map.event;

/**
 * The outcome of a routing request, with its directions or leg when done.
 */
public class RoutingEvent<T> {
	public enum Type {
		DONE, FAILED
	}

	private Type type;
	private T data;

	public RoutingEvent(Type type, T data) {
		this.type = type;
		this.data = data;
	}

	public T getData() {
		return data;
	}
}
