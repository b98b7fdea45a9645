package com.b3.integrity.ui

// Default content type for list items: every item gets none.
internal object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so null items are accepted too.
     */
    override fun invoke(item: Any?): Any? = null
}
