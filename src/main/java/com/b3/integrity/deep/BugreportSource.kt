/*
 * Works out whether the stream is a zip archive or plain text, then streams each bugreport text
 * through parse one line at a time. parse passes every line to analyzer.text. It also tracks the
 * current section from "------ ... ------" headers and "DUMP OF SERVICE" markers, and routes
 * property, process, package and settings lines to the matching analyzer calls. Package lines
 * build up in a PackageDumpParser, which is flushed whenever a package section ends and again at
 * end of input.
 */
package com.b3.integrity.deep

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.util.zip.ZipInputStream

/**
 * Reads raw `bugreport*.zip` (or the inner `bugreport-*.txt`) and feeds the
 * [ForensicAnalyzer]. Does not keep the bytes.
 *
 * The dump is processed line by line as a stream.
 */
object BugreportSource {

    /**
     * @return whether at least one section was read. `false` if there was
     * nothing recognizable
     */
    fun analyze(
        input: InputStream,
        analyzer: ForensicAnalyzer,
        progress: (linesRead: Long) -> Unit,
    ): Boolean {
        val buffered = BufferedInputStream(input, 64 * 1024)
        // Marking before peeking lets reset rewind over the two magic bytes, so the zip reader or
        // text reader still sees the whole stream.
        buffered.mark(2)
        // Zip archives start with "PK"
        val isZip = run {
            val b0 = buffered.read()
            val b1 = buffered.read()
            b0 == 0x50 && b1 == 0x4B
        }
        buffered.reset()
        return if (isZip) {
            var any = false
            ZipInputStream(buffered).use { zip ->
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Entries are matched by bare file name, whatever folder they sit in. Every
                    // matching text entry is parsed, and the result is true if any of them had a
                    // section header.
                    val name = entry.name.substringAfterLast('/')
                    if (entry.isDirectory) continue
                    if (name.startsWith("bugreport-") && name.endsWith(".txt")) {
                        // ISO-8859-1 maps each byte to one char, so bytes that are not valid UTF-8
                        // cannot make decoding fail.
                        if (parse(zip.bufferedReader(Charsets.ISO_8859_1), analyzer, progress)) any = true
                    }
                }
            }
            any
        } else {
            parse(buffered.bufferedReader(Charsets.ISO_8859_1), analyzer, progress)
        }
    }

    private enum class Section { OTHER, PROPS, PROCESSES, PACKAGES, SETTINGS }

    private fun parse(
        reader: BufferedReader,
        analyzer: ForensicAnalyzer,
        progress: (Long) -> Unit,
    ): Boolean {
        var section = Section.OTHER
        var any = false
        var lines = 0L
        val pkg = PackageDumpParser(analyzer::pkg)

        while (true) {
            val line = reader.readLine() ?: break
            lines++
            if (lines % 20_000 == 0L) progress(lines)

            analyzer.text(line)

            if (line.startsWith("------ ") && line.endsWith(" ------")) {
                // Flushing before the section changes emits the package being built, so it is not
                // merged with later lines.
                if (section == Section.PACKAGES) pkg.flush()
                // Lines containing "was the duration of" leave the current section unchanged, but
                // they still count as a recognized header for the return value.
                section = if (line.contains("was the duration of")) section
                else when {
                    line.startsWith("------ SYSTEM PROPERTIES") -> Section.PROPS
                    line.startsWith("------ PROCESSES AND THREADS") -> Section.PROCESSES
                    else -> Section.OTHER
                }
                any = true
                continue
            }
            if (line.startsWith("DUMP OF SERVICE ")) {
                if (section == Section.PACKAGES) pkg.flush()
                // For example, "DUMP OF SERVICE package:" becomes "package", which selects
                // PACKAGES.
                val svc = line.removePrefix("DUMP OF SERVICE ").removeSuffix(":")
                section = when (svc) {
                    "package" -> Section.PACKAGES
                    "settings" -> Section.SETTINGS
                    else -> Section.OTHER
                }
                continue
            }

            when (section) {
                Section.PROPS -> PROP.find(line)?.let {
                    analyzer.prop(it.groupValues[1], it.groupValues[2])
                }
                Section.PROCESSES -> process(line, analyzer)
                Section.PACKAGES -> pkg.feed(line)
                // Only rows starting with "_id:" are parsed as setting entries.
                Section.SETTINGS -> if (line.startsWith("_id:")) {
                    SETTING.find(line)?.let { analyzer.setting(it.groupValues[1], it.groupValues[2]) }
                }
                Section.OTHER -> {}
            }
        }
        // The final flush emits the last package when the input ends inside a package section.
        pkg.flush()
        progress(lines)
        return any
    }

    private val WHITESPACE = Regex("\\s+")

    private fun process(line: String, analyzer: ForensicAnalyzer) {
        if (!line.startsWith("u:")) return
        // A limit of 17 keeps the 17th field whole, spaces included. Rows are only reported when
        // their third and fourth fields are equal, passing user, last field and label.
        val f = line.trim().split(WHITESPACE, limit = 17)
        if (f.size >= 17 && f[2] == f[3]) analyzer.process(f[1], f[16].trim(), f[0])
    }

    /**
     * For example, "[ro.debuggable]: [0]" yields key ro.debuggable and value 0. An empty value
     * like "[]" is allowed.
     */
    private val PROP = Regex("""^\[([^\]]+)]: \[(.*)]$""")

    // " name:KEY pkg:PKG value:VALUE"; an optional trailing ` default:...`
    // is cut off the value.
    private val SETTING = Regex(""" name:(\S+) pkg:\S* value:(.*?)(?: default:.*)?$""")
}
