package com.b3.integrity.core

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Lightweight English/Lithuanian support.
 *
 * Strings are authored inline as `t(en, lt)`. English is the default
 * and fallback; Lithuanian is opt-in. Observing [lang] in a
 * Composable recomposes on change, so toggling updates the whole UI.
 */
object I18n {
    const val EN = "en"
    const val LT = "lt"

    private const val PREF = "b3_prefs"
    private const val KEY_LANG = "lang"

    private val _lang: MutableState<String> = mutableStateOf(EN)
    val lang: String get() = _lang.value

    /** Read the persisted language. */
    fun init(context: Context) {
        // The stored value may be null, so fall back to English.
        _lang.value = prefs(context).getString(KEY_LANG, EN) ?: EN
    }

    /**
     * The value is not validated. Anything other than LT still renders English through t.
     */
    fun set(context: Context, value: String) {
        _lang.value = value
        // Memory is updated first so the UI switches at once, and apply() persists asynchronously.
        prefs(context).edit().putString(KEY_LANG, value).apply()
    }

    /**
     * Any language other than EN toggles to LT.
     */
    fun toggle(context: Context) = set(context, if (lang == EN) LT else EN)

    /** Return the Lithuanian string when LT is active, otherwise English. */
    fun t(en: String, lt: String): String = if (lang == LT) lt else en

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
}

/** Return the Lithuanian string when LT is active, otherwise English. */
fun t(en: String, lt: String): String = I18n.t(en, lt)
