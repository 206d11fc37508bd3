/*
 * Creates view models by handing their Java class to the platform's NewInstanceFactory, which
 * calls the no-argument constructor; the creation extras are not used.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

internal object DefaultViewModelFactory : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(
        modelClass: KClass<T>,
        extras: CreationExtras
    ): T {
        return ViewModelProvider.NewInstanceFactory.instance.create(modelClass.java)
    }
}
