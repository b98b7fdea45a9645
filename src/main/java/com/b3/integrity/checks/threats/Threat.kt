/*
 * Holds a threat's name and whether it counts as stalkerware.
 */
package com.b3.integrity.checks.threats

data class Threat(val name: String, val stalkerware: Boolean)
