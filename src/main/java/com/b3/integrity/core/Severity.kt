/*
 * Declaration order sets ordinal and compareTo order, so PASS ranks lowest and FAIL ranks highest.
 */
package com.b3.integrity.core

/**
 * Severity level.
 */
enum class Severity {
    PASS,
    INFO,
    WARN,
    FAIL,
}
