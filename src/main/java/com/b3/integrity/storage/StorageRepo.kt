package com.b3.integrity.storage

import android.app.AppOpsManager
import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Process
import android.os.storage.StorageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.Locale

/** Reads the internal volume and the per-app sizes, and clears this app's own cache. */
object StorageRepo {

    fun volume(context: Context): VolumeInfo {
        val stats = context.getSystemService(StorageStatsManager::class.java)
        return VolumeInfo(
            stats.getTotalBytes(StorageManager.UUID_DEFAULT),
            stats.getFreeBytes(StorageManager.UUID_DEFAULT),
        )
    }

    /** Other apps' sizes are only readable with usage access, which the user grants in settings. */
    @Suppress("DEPRECATION")
    fun hasUsageAccess(context: Context): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java)
        return ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName) ==
            AppOpsManager.MODE_ALLOWED
    }

    /** Every installed app with its sizes, largest first; apps whose stats cannot be read are left out. */
    fun apps(context: Context): List<AppStorage> {
        val pm = context.packageManager
        val stats = context.getSystemService(StorageStatsManager::class.java)
        return pm.getInstalledApplications(0).mapNotNull { info ->
            runCatching {
                val s = stats.queryStatsForPackage(StorageManager.UUID_DEFAULT, info.packageName, Process.myUserHandle())
                AppStorage(info.packageName, pm.getApplicationLabel(info).toString(), s.appBytes, s.dataBytes, s.cacheBytes)
            }.getOrNull()
        }.sortedByDescending { it.totalBytes }
    }

    /** Deletes everything in this app's cache folders and returns the bytes freed. */
    suspend fun clearOwnCache(context: Context): Long = withContext(Dispatchers.IO) {
        listOfNotNull(context.cacheDir, context.externalCacheDir).sumOf { dir ->
            dir.listFiles().orEmpty().sumOf { f -> sizeOf(f).also { f.deleteRecursively() } }
        }
    }

    private fun sizeOf(f: File): Long = f.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /** 1024-based units with one decimal above bytes, e.g. 1536 → "1.5 KB". */
    fun formatBytes(bytes: Long): String {
        if (bytes < 1024) return "$bytes B"
        var value = bytes.toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit])
    }

    private val UNITS = listOf("B", "KB", "MB", "GB", "TB")
}
