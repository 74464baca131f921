/*
 * Value object that ties an external string layer id to an internal numeric id and to a hash code
 * of the layer's resources.
 */
package com.ibm.tivoli.si.map.cache;

public class LayerCacheEntry {
	String externalLayerId;
	long internalLayerId;
	int resourceHashCode;
	
	public LayerCacheEntry(String layerId, long id, int resourceHashCode) {
		this.externalLayerId = layerId;
		this.internalLayerId = id;
		this.resourceHashCode = resourceHashCode;
	}
	
	public String getExternalLayerId() {
		return externalLayerId;
	}
	
	public void setExternalLayerId(String externalLayerId) {
		this.externalLayerId = externalLayerId;
	}
	
	public long getInternalLayerId() {
		return internalLayerId;
	}
	
	public void setInternalLayerId(long internalLayerId) {
		this.internalLayerId = internalLayerId;
	}
	
	public int getResourceHashCode() {
		return resourceHashCode;
	}
	
	public void setResourceHashCode(int resourceHashCode) {
		this.resourceHashCode = resourceHashCode;
	}
	
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o instanceof LayerCacheEntry) == false) return false;
		LayerCacheEntry entry = (LayerCacheEntry)o;
		// All three fields must match; a null externalLayerId on this side throws
		// NullPointerException.
		return (externalLayerId.equals(entry.getExternalLayerId()) && 
				internalLayerId == entry.getInternalLayerId() && 
				resourceHashCode == entry.getResourceHashCode());
	}
	
	@Override
	public int hashCode() {
		// Uses only resourceHashCode, which equal entries always share; entries with the same
		// resources but different ids share a hash yet still differ under equals.
		return resourceHashCode;
	}
	
	@Override
	public String toString() {
		return "LayerCacheEntry { externalLayerId: " + externalLayerId + " internalLayerId: " + internalLayerId + " resourceHashCode: " + resourceHashCode + "}";
	}

}
