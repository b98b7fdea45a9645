/*
 * Fixed set of check groups, each carrying its display heading text.
 */
package com.b3.integrity.core

enum class CheckCategory(val title: String) {
    HARDENING("Device Hardening"),
    NETWORK("Connection & Leaks"),
    APPS("Apps & Permissions"),
    THREATS("Spyware & Malware"),
    EXPOSURE("Breaches & Exposure"),
}
