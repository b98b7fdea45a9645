/*
 * Read-only lookup tables for spotting rooting, hooking, debugging and traffic-capture tools.
 * Package names and process names map to a display name for the tool, and several names can share
 * one. The other lists hold SELinux label fragments, file paths and system property prefixes.
 * processTool is the one piece of logic: it resolves a process name against the processes table,
 * with a fallback rule for Frida.
 */
package com.b3.integrity.checks.threats

/**
 * Signatures of well-known rooting/instrumentation/spying tools.
 */
object ToolSignatures {

    /** Distinct rooting/hooking/instrumentation tools by package name. */
    val packages: Map<String, String> = mapOf(
        "com.topjohnwu.magisk" to "Magisk",
        "io.github.huskydg.magisk" to "Magisk Delta",
        "io.github.vvb2060.magisk" to "Magisk Alpha",
        "me.weishu.kernelsu" to "KernelSU",
        "me.bmax.apatch" to "APatch",
        "eu.chainfire.supersu" to "SuperSU",
        "com.koushikdutta.superuser" to "Superuser",
        "com.noshufou.android.su" to "Superuser",
        "com.thirdparty.superuser" to "Superuser",
        "com.kingroot.kinguser" to "KingRoot",
        "com.kingo.root" to "KingoRoot",
        "de.robv.android.xposed.installer" to "Xposed",
        "org.meowcat.edxposed.manager" to "EdXposed",
        "org.lsposed.manager" to "LSPosed",
        "io.va.exposed" to "VirtualXposed",
        "com.saurik.substrate" to "Cydia Substrate",
        "com.devadvance.rootcloak" to "RootCloak",
        "com.formyhm.hideroot" to "Hide Root",
        "com.chelpus.lackypatch" to "Lucky Patcher",
        "catch_.me_.if_.you_.can_" to "Game Guardian",
    )

    /** Rooting/root-hiding processes (matched against running process names). */
    val processes: Map<String, String> = mapOf(
        "su" to "su",
        "daemonsu" to "SuperSU",
        "magiskd" to "Magisk",
        "magisk" to "Magisk",
        "zygiskd" to "Zygisk",
        "ksud" to "KernelSU",
        "apd" to "APatch",
        "lspd" to "LSPosed",
        "frida-server" to "Frida",
        "frida-helper-32" to "Frida",
        "frida-helper-64" to "Frida",
        "gdbserver" to "gdbserver",
        "lldb-server" to "lldb-server",
        "tcpdump" to "tcpdump",
        "strace" to "strace",
    )

    /** SELinux context labels used by Magisk/root-hiding. */
    val selinuxLabels: List<String> = listOf(":magisk:", ":su:", ":ksu:", ":supersu:")

    /** Well-known su binary locations. */
    val files: List<String> = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su",
        "/system/sbin/su", "/vendor/bin/su", "/system/bin/.ext/su",
        "/system/usr/we-need-root/su", "/data/local/su", "/data/local/bin/su",
        "/data/local/xbin/su", "/cache/su", "/system/xbin/daemonsu",
        "/system/xbin/busybox", "/system/app/Superuser.apk",
        "/data/adb/magisk", "/data/adb/ksu", "/data/adb/ap", "/data/adb/modules",
        "/data/local/tmp/frida-server", "/data/local/tmp/re.frida.server",
    )

    /** System properties indicating a hooked/rooted build. */
    val propPrefixes: List<String> = listOf(
        "persist.magisk", "ro.magisk", "init.svc.magisk", "init.svc.ksud",
        "init.svc.frida",
    )

    /**
     * An exact key in processes wins, so "frida-helper-64" gives "Frida" from the table and "su"
     * gives "su". Any other name that starts with "frida", such as "frida-agent", falls back to
     * "Frida". Every other unlisted name, such as "magisk64" or the empty string, gives null,
     * because only the "frida" prefix is checked. Matching is case-sensitive, so "Frida-server"
     * also gives null.
     */
    fun processTool(name: String): String? =
        processes[name] ?: if (name.startsWith("frida")) "Frida" else null
}
