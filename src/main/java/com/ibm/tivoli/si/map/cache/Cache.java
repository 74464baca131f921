/*
 * Keeps items mapped to the time they were last added and evicts them in two ways. A size limit
 * drops the oldest entry on add, and a java.util.Timer periodically runs recycle, which removes
 * entries older than the expiration (10 minutes by default). recycle removes entries through
 * registered listeners, any of which can veto the removal. When scheduling is on, the timer stops
 * itself once recycle leaves the cache empty, and add restarts it for the next first item. add,
 * remove, recycle and the size and contains queries synchronize on the instance because recycle
 * runs on the timer's own thread.
 */
package com.ibm.tivoli.si.map.cache;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Cache<T> {

	public enum TimeUnit {
		/**
		 * The Calendar field is used to add the expiration to an entry's time, and the
		 * milliseconds are used for the timer period.
		 */
		MINUTE(Calendar.MINUTE, 60 * 1000),
		HOUR(Calendar.HOUR, 60 * 60 * 1000);
		
		private int calendarField;
		private long milliseconds;
		
		private TimeUnit(int calendarField, long milliseconds) {
			this.calendarField = calendarField;
			this.milliseconds = milliseconds;
		}
		
		public int getUnit() {
			return this.calendarField;
		}
		
		public long getMilliseconds() {
			return this.milliseconds;
		}
	}
	
	private static final String TAG = "Cache";
	
	private Timer timer;
	private List<CacheRemoveListener> removalListeners = new ArrayList<CacheRemoveListener>();
	
	private boolean schedule = false;
	/**
	 * Zero means there is no size limit.
	 */
	private int maximumSize = 0;
	
	private Map<T, Date> cache = new HashMap<T, Date>();
	/**
	 * Counted in timeUnit; it sets both how old an entry may get and how often the timer runs.
	 */
	private int expiration = 10;
	private TimeUnit timeUnit = TimeUnit.MINUTE;
	
	public Cache(boolean recycle) {
		super();
		this.schedule = recycle;
		if (schedule) setTimer();
	}
	
	public Cache(boolean recycle, int maximumSize) {
		this.schedule = recycle;
		this.maximumSize = maximumSize;
		if (schedule) setTimer();
	}
	
	public Cache(boolean recycle, int maximumSize, int expiration, TimeUnit unit) {
		this(recycle, maximumSize);
		setExpirationTime(expiration, unit);
	}
	
	public void addRemoveListener(CacheRemoveListener<?> listener) {
		removalListeners.add(listener);
	}
	
	public void removeRemoveListener(CacheRemoveListener<?> listener) {
		removalListeners.remove(listener);
	}
	
	private synchronized void setTimer() {
		if (timer == null) timer = new Timer();
		// The first run is immediate (delay 0), then it repeats every expiration × unit, so 10
		// MINUTE gives 600000 ms. A period of zero or less makes scheduleAtFixedRate throw
		// IllegalArgumentException.
		timer.scheduleAtFixedRate( 
				new TimerTask() {
					@Override
					public synchronized void run() {
						recycle();
					} }, 0, expiration * timeUnit.getMilliseconds());
	}

	private synchronized void removeTimer() {
		if (timer != null) {
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	public void setExpirationTime(int expiration, TimeUnit unit) {
		// The fields are set before the restart so that the new timer picks up the new period.
		this.expiration = expiration;
		this.timeUnit = unit;
		// a running timer recycles at the new period
		if (timer != null) {
			removeTimer();
			setTimer();
		}
	}
	
	public void setSchedule(boolean recycle) {
		// no need if it is already the same
		if (this.schedule == recycle) return;
		this.schedule = recycle;
		if (schedule) setTimer();
		else removeTimer();
	}
	
	public boolean getSchedule() {
		return this.schedule;
	}
	
	public synchronized int getSize() {
		return cache.size();
	}
	
	public synchronized boolean contains(T item) {
		return cache.containsKey(item);
	}
	
	public void update(T item) {
		add(item);
	}
	
	public synchronized void add(T item) {
		// if this is the first item then
		// and we're configured to remove then start timer
		if (cache.isEmpty() && schedule)
			if (timer == null) setTimer();
		// Adding an item that is already present replaces its time, so the size does not grow; the
		// match uses the item's equals and hashCode.
		cache.put(item, new Date());
		
		// if we have a limit and we're over it 
		// remove the oldest item
		if (maximumSize > 0 && getSize() > maximumSize) {
			// With a maximum of 3, adding a fourth distinct item evicts the one with the oldest
			// time. This eviction goes straight to the map, so listeners are not asked.
			removeOldestEntry();
			Log.d(TAG, "Cache limit of " + maximumSize + " exceeded, removing the oldest entry");
		}
	}
	
	private void removeOldestEntry() {	
		// Starting one second ahead means every stored time compares as older; among equal times,
		// the first one met in iteration is taken.
		Calendar oneSecLater = Calendar.getInstance();
		oneSecLater.setTime(new Date());
		oneSecLater.add(Calendar.SECOND, 1);
		
		Date oldestDate = oneSecLater.getTime();
		T oldestValue = null;
		
		for (Map.Entry<T, Date> entry : cache.entrySet()) {
			if (entry.getValue().compareTo(oldestDate) < 0)
			{
				oldestDate = entry.getValue();
				oldestValue = entry.getKey();
			}
		}
		
		cache.remove(oldestValue);
	}
	 
	public synchronized boolean remove(T item) {
		// Starts true and is combined with &=, so a single false vetoes the removal, yet every
		// listener is still called. With no listeners, the item is always removed.
		boolean removed = true;
		for (CacheRemoveListener listener : removalListeners) {
			removed &= listener.onCacheRemove(item);
		}
		if (removed) {
			cache.remove(item);
		}
		return removed;
	}
	
	public synchronized void recycle() {
		Date now = new Date();
		
		// remove() takes items out of the map, so a copy is walked
		for (Map.Entry<T, Date> entry : new HashMap<T, Date>(cache).entrySet()) {
			Date time = entry.getValue();
			Calendar expireCal = Calendar.getInstance();
			expireCal.setTime(time);
			// An entry added at time t with 10 MINUTE expires at t + 10 minutes and is removed by
			// the first recycle run after that.
			expireCal.add(timeUnit.getUnit(), expiration);
			Date expires = expireCal.getTime();
			
			// remove() takes the item out when every listener agrees
			if (expires.compareTo(now) < 0) {
				remove(entry.getKey());
			}
		}
		
		// Entries that were vetoed keep the cache non-empty and so keep the timer running.
		if (cache.isEmpty()) {
			removeTimer();
		}
	}
	
	public String toString() {
		return "Cache entry { " + " maximumSize: " + maximumSize + " schedule: " + schedule 
				+ " expiration: " + expiration + " timeUnit: " + timeUnit.toString() + " currentSize: " + cache.size();
	}

	public void destroy() {
		try {
			// Calls finalize directly: it stops the timer and clears all entries and listeners.
			finalize();
		} catch (Throwable t) {
			Log.e(TAG, t.getMessage());
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		removeTimer();
		cache.clear();
		removalListeners.clear();	
	}
}
