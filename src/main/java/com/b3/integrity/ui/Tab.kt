/*
 * Enumerates the four Tab values; ordinal order follows declaration order.
 */
package com.b3.integrity.ui

internal enum class Tab { SCAN, DEEP, EXPOSURE, STORAGE }
