/*
 * Runs one of three jobs chosen by type: 0 invokes target as a callback, 1 sweeps a
 * RealConnectionPool and anything else pings an HTTP/2 connection. Results follow NamedTask's
 * contract: -1 stops, 0 reruns at once, and a positive value is a delay in nanoseconds. The
 * secondary constructor builds the pool-sweep variant.
 */
package tasks

import okhttp3.internal.closeQuietly
import okhttp3.internal.connection.RealConnection
import okhttp3.internal.connection.RealConnectionPool
import okhttp3.internal.http2.Http2Connection
import java.io.IOException

/**
 * 按类型执行的任务：回调、连接池清理或发送 ping
 */
internal class PoolTask(
    name: String,
    val target: Any,
    val type: Int
) : NamedTask(name, daemon = true) {

    constructor(pool: RealConnectionPool, name: String) : this(name, pool, 1)  // 清理空闲连接

    override fun execute(): Long {
        return when (type) {
            0 -> { (target as () -> Unit).invoke(); -1L }  // RUN
            1 -> {
                val pool = target as RealConnectionPool
                val now = System.nanoTime()
                var idleCount = 0
                var longestIdle = Long.MIN_VALUE
                var longestIdleConnection: RealConnection? = null
                var inUseCount = 0
                // Each connection is locked while counted, so its allocations and idle time are
                // read together; only idle ones can become the eviction candidate.
                for (connection in pool.connections) {
                    synchronized(connection) {
                        if (pool.allocationCount(connection, now) > 0) {
                            inUseCount++
                        } else {
                            idleCount++
                            val idleDuration = now - connection.idleAtNanos
                            if (idleDuration > longestIdle) {
                                longestIdleConnection = connection
                                longestIdle = idleDuration
                            }
                        }
                    }
                }
                // Example: keepAlive 5 min, longest idle 2 min, idle count within max → rerun in 3
                // min, when that connection expires; only in-use connections → wait the full
                // keepAlive; none at all → -1.
                var delay = pool.keepAliveNanos
                if (longestIdle < delay && idleCount <= pool.maxIdleConnections) {
                    if (idleCount > 0) {
                        delay -= longestIdle
                    } else if (inUseCount <= 0) {
                        delay = -1L
                    }
                    delay
                } else {
                    // 关闭空闲最久的连接，随后立即再次执行
                    val connection = longestIdleConnection!!
                    synchronized(connection) {
                        // If the chosen connection gained a call, or its idle timestamp moved
                        // since the scan, it is kept open and 0 forces a fresh scan.
                        if (connection.calls.isNotEmpty()) return 0L
                        if (connection.idleAtNanos + longestIdle != now) return 0L
                        // Marking and removal happen under the lock so no caller can take the
                        // connection; its socket is closed afterwards, outside the lock.
                        connection.noNewExchanges = true
                        pool.connections.remove(connection)
                    }
                    connection.socket().closeQuietly()
                    if (pool.connections.isEmpty()) {
                        pool.scheduler.cancelAll()
                    }
                    0L
                }
            }
            else -> {  // PING
                val connection = target as Http2Connection
                try {
                    // A failed ping write closes the connection with the IOException as cause;
                    // either way this task does not repeat.
                    connection.writer.ping(2, 0, false)
                } catch (e: IOException) {
                    connection.close(2, 2, e)
                }
                -1L
            }
        }
    }
}
