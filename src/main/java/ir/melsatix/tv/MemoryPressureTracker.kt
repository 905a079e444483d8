/*
 * Builds a JSON string holding available system memory, the low-memory flag and this process's
 * heap use, tagged with the caller's reason. CrashJournal parses it into each record. Only the
 * reason needs quoting because the other values are numbers or booleans. Any Throwable yields just
 * the reason and the error's class name.
 */
package ir.melsatix.tv

import android.app.ActivityManager
import android.content.Context
import org.json.JSONObject

/** Best-effort memory snapshot as a JSON string. */
object MemoryPressureTracker {
    fun snapshot(context: Context, reason: String): String {
        return try {
            val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val info = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
            // heapUsed is allocated heap minus its free part: 64 MB total with 24 MB free gives 40
            // MB.
            val runtime = Runtime.getRuntime()
            """{"reason":${JSONObject.quote(reason)},"availMem":${info.availMem},"lowMemory":${info.lowMemory},"heapUsed":${runtime.totalMemory() - runtime.freeMemory()},"heapMax":${runtime.maxMemory()}}"""
        } catch (throwable: Throwable) {
            """{"reason":${JSONObject.quote(reason)},"error":"${throwable.javaClass.simpleName}"}"""
        }
    }
}
