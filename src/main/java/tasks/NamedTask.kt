/*
 * Base for named tasks whose execute returns the nanosecond delay until the next run, or -1 to
 * stop, for a scheduler to act on.
 */
package tasks

import okhttp3.internal.concurrent.TaskQueue

/**
 * 具名任务基类
 */
abstract class NamedTask(
    val name: String,
    val daemon: Boolean
) {
    /** 所属调度器 */
    internal var scheduler: TaskQueue? = null
    
    internal var nextRunNanos: Long = -1L

    /**
     * 执行任务
     * 
     * @return 下次运行延迟（纳秒），-1 表示不再运行
     */
    abstract fun execute(): Long

    /**
     * 返回任务名称
     */
    override fun toString(): String = name
}
