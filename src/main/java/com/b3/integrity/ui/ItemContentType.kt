/*
 * Adapts a per-item content type function into an index-based lookup over the given items.
 */
package com.b3.integrity.ui

import com.b3.integrity.storage.AppStorage

internal class ItemContentType(
    private val contentType: (AppStorage) -> Any?,
    private val items: List<AppStorage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
