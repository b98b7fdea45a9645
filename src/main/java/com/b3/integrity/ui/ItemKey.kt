/*
 * Turns a per-item key function into an index-based key lookup over items.
 */
package com.b3.integrity.ui

import com.b3.integrity.storage.AppStorage

internal class ItemKey(
    private val key: (AppStorage) -> Any,
    private val items: List<AppStorage>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
