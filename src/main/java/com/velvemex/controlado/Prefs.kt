/*
 * Every read and write opens the same private SharedPreferences file by name. Writes use apply,
 * which returns before the data reaches disk.
 */
package com.velvemex.controlado

import android.content.Context
import android.content.SharedPreferences

/**
 * Armazena localmente o codigo de pareamento e o
 * ultimo estado conhecido do lockdown (sobrevive a reinicializacao do app).
 */
object Prefs {
    private const val FILE = "unlocktask_controlado"
    private const val KEY_CODE = "pairing_code"
    private const val KEY_BLOCKED = "last_blocked"
    private const val KEY_PACKAGES = "last_packages"

    fun pairingCode(context: Context): String? =
        prefs(context).getString(KEY_CODE, null)

    fun savePairingCode(context: Context, code: String) {
        prefs(context).edit().putString(KEY_CODE, code).apply()
    }

    fun saveLastState(context: Context, blocked: Boolean, packages: List<String>) {
        // The package list is stored as a set, so duplicates collapse and order is lost:
        // ["a","a","b"] is saved as two entries.
        prefs(context).edit()
            .putBoolean(KEY_BLOCKED, blocked)
            .putStringSet(KEY_PACKAGES, packages.toSet())
            .apply()
    }

    /**
     * Reads false, meaning not blocked, until saveLastState has run once.
     */
    fun lastBlocked(context: Context): Boolean =
        prefs(context).getBoolean(KEY_BLOCKED, false)

    /**
     * Gives an empty list when nothing was saved; the order may differ from the saved list.
     */
    fun lastPackages(context: Context): List<String> =
        prefs(context).getStringSet(KEY_PACKAGES, emptySet())?.toList() ?: emptyList()

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
