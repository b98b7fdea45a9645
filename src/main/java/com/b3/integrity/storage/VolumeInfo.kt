package com.b3.integrity.storage

/** Size of the internal shared volume. */
data class VolumeInfo(val totalBytes: Long, val freeBytes: Long) {
    val usedBytes get() = totalBytes - freeBytes
}
