/*
 * Supplies the activity's ViewModel store as a no-argument function, reading the property again on
 * each call.
 */
package com.raltefen

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

class ViewModelStoreGetter(private val activity: ComponentActivity) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
