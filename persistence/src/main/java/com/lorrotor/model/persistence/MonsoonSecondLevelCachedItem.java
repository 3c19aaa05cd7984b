/*
 * Holds one cached value with its absolute expiry time in epoch milliseconds; it counts as expired
 * once the clock reaches that time, equality included.
 */
package com.lorrotor.model.persistence;

public class MonsoonSecondLevelCachedItem<T>{
    private final T object;
    private final long expiresAt;
    public MonsoonSecondLevelCachedItem(final T object, final long expiresAt) {
        this.object = object;
        this.expiresAt = expiresAt;
    }
    public T getObject() {
        return object;
    }
    public boolean isExpired() {
        if(expiresAt <= System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
}
