/*
 * Supplies ViewModelProvider with NavigatorViewModel instances that share the given repository.
 */
package com.raltefen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class NavigatorViewModelFactory(
    private val repository: NavigatorRepository
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom accepts NavigatorViewModel or a supertype such as ViewModel; any other
        // class is rejected.
        if (!modelClass.isAssignableFrom(NavigatorViewModel::class.java)) {
            throw IllegalArgumentException("Unsupported ViewModel: ${modelClass.name}")
        }
        return modelClass.cast(NavigatorViewModel(repository))
    }
}
