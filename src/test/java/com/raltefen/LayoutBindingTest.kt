package com.raltefen

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutBindingTest {

    // Binding classes whose view types (org.webrtc, com.mapbox.maps) are not in the build yet.
    private val notBuilt = setOf<String>()

    @Test
    fun everyLayoutInflatesThroughItsBindingWithTheAppTheme() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_RalteFen))
        for (field in R.layout::class.java.fields) {
            val name = field.name.split('_').joinToString("") { it.replaceFirstChar(Char::uppercase) } + "Binding"
            if (name in notBuilt) continue
            // inflate() throws when the layout lacks a view that the binding requires.
            val binding = Class.forName("com.raltefen.databinding.$name")
                .getMethod("inflate", LayoutInflater::class.java)
                .invoke(null, inflater) as ViewBinding
            assertNotNull(name, binding.root)
        }
    }
}
