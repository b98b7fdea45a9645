package com.b3.integrity.core

/** Identifies a guide to surface on a finding. */
enum class Guide {
    /** Suspicious app / stalkerware on the device. */
    STALKERWARE,

    /** Signs a specific person may be deliberately targeting the user. */
    TARGETED,

    /** Rooting / hooking / instrumentation tooling present on the device. */
    ROOT_TOOLS,
}
