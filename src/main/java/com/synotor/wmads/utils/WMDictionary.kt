/*
 * Keeps values by key, null keys included, in one HashMap.
 */
package com.synotor.wmads.utils

import java.util.HashMap

/**
 * Map of values by key, in the style of NSDictionary; keys may be null.
 */
class WMDictionary {

    private val _objects = HashMap<Any?, Any>()

    /**
     * Values are never null, so a null result always means the key is absent.
     */
    fun getObjectforKey(key: Any?): Any? {
        return _objects[key]
    }
    fun addObjectForKey(value: Any, key: Any?) {
        _objects[key] = value
    }
    fun removeKey(key: Any?) {
        _objects.remove(key)
    }
}
