/*
 * Runs the checks one after another and streams ScanEvents: first Started, then Running and
 * Completed for each check, and finally Finished. A check that throws still yields a CheckResult,
 * which carries the error text.
 */
package com.b3.integrity.core

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Sequential scan runner. Runs [checks] against [context] on the IO dispatcher
 * and emits progress via a Flow<ScanEvent>.
 */
class ScanEngine(private val checks: List<Check>) {

    /**
     * The flow is cold, so the checks run only when it is collected, once per collection, on the
     * IO dispatcher.
     */
    fun run(context: Context): Flow<ScanEvent> = flow {
        emit(ScanEvent.Started(total = checks.size))

        checks.forEachIndexed { index, check ->
            emit(ScanEvent.Running(index = index, check = check))

            val result = try {
                val findings = check.run(context)
                CheckResult(
                    id = check.id,
                    title = check.title,
                    category = check.category,
                    explanation = check.explanation,
                    findings = findings,
                )
            } catch (t: Throwable) {
                // Catching Throwable keeps one failing check from ending the scan. The error text
                // is the exception's message, or its class name when the message is null.
                CheckResult(
                    id = check.id,
                    title = check.title,
                    category = check.category,
                    explanation = check.explanation,
                    findings = emptyList(),
                    error = t.message ?: t::class.java.simpleName,
                )
            }

            emit(ScanEvent.Completed(index = index, result = result))
        }

        emit(ScanEvent.Finished)
    }.flowOn(Dispatchers.IO)
}
