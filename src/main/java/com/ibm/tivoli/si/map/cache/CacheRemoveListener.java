package com.ibm.tivoli.si.map.cache;

/**
 * Asked before an expired item leaves a {@link Cache}.
 */
public interface CacheRemoveListener<T> {
	/**
	 * @return whether the item may be removed
	 */
	boolean onCacheRemove(T item);
}
