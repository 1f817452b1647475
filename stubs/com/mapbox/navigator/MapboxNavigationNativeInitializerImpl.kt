// Stand-in for the Mapbox Navigation native initializer (not served): nothing native to load.
package com.mapbox.navigator

import com.mapbox.common.BaseMapboxInitializer

class MapboxNavigationNativeInitializerImpl : BaseMapboxInitializer()
