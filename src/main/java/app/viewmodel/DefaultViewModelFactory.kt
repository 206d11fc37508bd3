package app.viewmodel

import androidx.lifecycle.S_2
import androidx.lifecycle.U_2
import app.extras.ViewModelExtras
import kotlin.jvm.internal.h_2
import reflection.CloseableKt
import runtime.Offset

/**
 * Builds the model from the Java class of the requested class, ignoring extras.
 */
internal object DefaultViewModelFactory : U_2 {
    override fun c(
        modelClass: h_2,
        extras: ViewModelExtras
    ): S_2 {
        return Offset.create(CloseableKt.toJavaClass(modelClass))
    }
}
