// Stand-in for Mapbox Common's initializer (not served): creates each named initializer once; there is no native library to load.
package com.mapbox.common

abstract class BaseMapboxInitializer {
    companion object {
        private val done = HashSet<Class<*>>()

        @JvmStatic fun init(initializer: Class<out BaseMapboxInitializer>) {
            synchronized(done) { if (done.add(initializer)) initializer.getDeclaredConstructor().newInstance() }
        }
    }
}
