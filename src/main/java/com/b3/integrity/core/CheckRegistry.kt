/*
 * Central list of every check the app runs. Each check is built once, when the object is first
 * used, and the same instances are reused on every later access. byCategory regroups that list for
 * display by each check's category.
 */
package com.b3.integrity.core

import com.b3.integrity.checks.apps.AccessibilityServicesCheck
import com.b3.integrity.checks.apps.DeviceAdminCheck
import com.b3.integrity.checks.apps.InstalledAppsAuditCheck
import com.b3.integrity.checks.hardening.DeveloperOptionsCheck
import com.b3.integrity.checks.hardening.ScreenLockCheck
import com.b3.integrity.checks.hardening.SecurityPatchCheck
import com.b3.integrity.checks.hardening.UserCaCertCheck
import com.b3.integrity.checks.network.ConnectionSecurityCheck
import com.b3.integrity.checks.network.DnsPrivacyCheck
import com.b3.integrity.checks.network.PublicIpCheck
import com.b3.integrity.checks.network.VpnStatusCheck
import com.b3.integrity.checks.threats.KnownSpywareCheck
import com.b3.integrity.checks.threats.RootToolsCheck
import com.b3.integrity.checks.threats.SpywareBehaviourCheck

object CheckRegistry {
    /**
     * The order here is the order seen by anything that iterates all. The grouping in byCategory
     * also keeps this order.
     */
    val all: List<Check> = listOf(
        // Device Hardening
        SecurityPatchCheck(),
        ScreenLockCheck(),
        DeveloperOptionsCheck(),
        UserCaCertCheck(),
        // Connection & Leaks
        ConnectionSecurityCheck(),
        VpnStatusCheck(),
        PublicIpCheck(),
        DnsPrivacyCheck(),
        // Apps & Permissions
        InstalledAppsAuditCheck(),
        AccessibilityServicesCheck(),
        DeviceAdminCheck(),
        // Spyware & Malware
        KnownSpywareCheck(),
        SpywareBehaviourCheck(),
        RootToolsCheck(),
    )

    /**
     * groupBy keeps order: categories appear in the order they are first seen in all, not in enum
     * order, and the checks inside each group keep their list order. A category with no registered
     * check gets no key at all.
     */
    fun byCategory(): Map<CheckCategory, List<Check>> =
        all.groupBy { it.category }
}
