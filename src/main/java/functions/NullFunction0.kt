package functions

/**
 * 始终返回 null 的无参回调。
 */
object NullFunction0 : () -> Any? {
    /**
     * This is a single shared instance, and it yields null on every call.
     */
    override fun invoke(): Any? = null
}
