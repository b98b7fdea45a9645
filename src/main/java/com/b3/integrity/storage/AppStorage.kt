package com.b3.integrity.storage

/** One installed app's space on the internal volume, as Android's storage stats report it. */
data class AppStorage(
    val pkg: String,
    val label: String,
    val appBytes: Long,
    val dataBytes: Long,
    val cacheBytes: Long,
) {
    val totalBytes get() = appBytes + dataBytes
}
