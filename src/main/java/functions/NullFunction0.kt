package functions

import callback.Callback
import kotlin.jvm.internal.Lambda

/**
 * 始终返回 null 的无参回调。
 */
object NullFunction0 : Lambda<Any?>(0), Callback {
    /**
     * This is a single shared instance, and it yields null on every call.
     */
    override fun invoke(): Any? = null
}
