/*
 * Stateful line parser: lines are fed in order, and fields build up for the current package until
 * the next "Package [" header or an explicit flush. Flushing emits a Pkg and resets the state.
 * Lines before the first header are ignored, and callers must flush after the last line or the
 * final package is never emitted.
 */
package com.b3.integrity.deep

import com.b3.integrity.deep.ForensicAnalyzer.Pkg
import com.b3.integrity.deep.ForensicAnalyzer.UserState

/**
 * Parser for `dumpsys package packages`. Same on live shell and
 * bugreport so both produce exactly the same [Pkg]s.
 */
class PackageDumpParser(private val emit: (Pkg) -> Unit) {
    private var name: String? = null
    private var system = false
    private var installer: String? = null
    private val users = HashMap<Int, UserState>()

    fun feed(line: String) {
        when {
            // substring(11) skips "  Package [". For example, "  Package [com.x] (ab):" gives
            // com.x.
            line.startsWith("  Package [") -> { flush(); name = line.substring(11).substringBefore(']') }
            name == null -> {}
            // The spaces around SYSTEM require a whole flag, as in "flags=[ SYSTEM HAS_CODE ]".
            line.startsWith("    flags=[") -> system = line.contains(" SYSTEM ")
            line.startsWith("    installerPackageName=") ->
                installer = line.substringAfter('=').trim().let { if (it == "null" || it.isEmpty()) null else it }
            line.startsWith("    User ") -> USER.find(line)?.let {
                // A later line for the same user id overwrites the earlier state.
                users[it.groupValues[1].toInt()] = UserState(
                    it.groupValues[2] == "true",
                    it.groupValues[3] == "true",
                )
            }
        }
    }

    fun flush() {
        // The map is copied because users is cleared on the next line.
        name?.let { emit(Pkg(it, system, installer, HashMap(users))) }
        name = null; system = false; installer = null; users.clear()
    }

    private companion object {
        /**
         * Needs exactly four spaces of indent. For example, "    User 0: ceDataInode=5
         * installed=true hidden=false" gives 0, true, false.
         */
        val USER = Regex("""^ {4}User (\d+): .*?installed=(true|false) hidden=(true|false)""")
    }
}
