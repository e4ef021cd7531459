/*
 * Keeps small app state in one private SharedPreferences file: a token and name pair, a skip-setup
 * flag, a rolling log, a one-shot pending JSON entry, a forward-only recording timestamp and an
 * asked flag. Every write uses apply, so it persists in the background.
 */
package com.lanmevio.callerid

import android.content.Context
import android.content.SharedPreferences

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import org.json.JSONObject

object Store {
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("callerid", Context.MODE_PRIVATE)

    fun token(c: Context): String? = prefs(c).getString("token", null)
    fun name(c: Context): String? = prefs(c).getString("name", null)
    fun save(c: Context, token: String, name: String) =
        prefs(c).edit().putString("token", token).putString("name", name).apply()
    /**
     * Leaves the log, pending entry, rec_since and asked flag in place.
     */
    fun clear(c: Context) =
        prefs(c).edit().remove("token").remove("name").remove("skip").apply()

    fun skipSetup(c: Context): Boolean = prefs(c).getBoolean("skip", false)
    fun setSkipSetup(c: Context, v: Boolean) = prefs(c).edit().putBoolean("skip", v).apply()

    @Synchronized
    fun log(c: Context, msg: String) {
        val prev = prefs(c).getString("log", "") ?: ""
        // Keeps nine non-blank lines plus the new one, so the log holds at most ten;
        // synchronization stops two callers from rebuilding from the same old text and losing a
        // line.
        val lines = prev.lines().filter { it.isNotBlank() }.takeLast(9)
        val stamp = SimpleDateFormat("dd MMM HH:mm:ss", Locale.US).format(Date())
        prefs(c).edit().putString("log", (lines + "$stamp  $msg").joinToString("\n")).apply()
    }

    fun logText(c: Context): String = prefs(c).getString("log", "") ?: ""

    fun setPendingEnd(c: Context, json: String) =
        prefs(c).edit().putString("pend", json).apply()

    // One-shot: returns the pending entry (and clears it) if it is younger than 15 minutes.
    fun takePendingEnd(c: Context): String? {
        val p = prefs(c)
        val j = p.getString("pend", null) ?: return null
        p.edit().remove("pend").apply()
        // A missing or unparsable "at" becomes 0 and reads as expired, so the entry is dropped
        // either way.
        val at = try { JSONObject(j).optLong("at", 0) } catch (e: Exception) { 0L }
        if (System.currentTimeMillis() - at >= 15 * 60_000L) return null
        return j
    }

    // Newest recording timestamp handled so far; only ever moves forward.
    fun recSince(c: Context): Long = prefs(c).getLong("rec_since", 0)
    fun setRecSince(c: Context, v: Long) {
        // A value equal to or below the stored one is ignored.
        if (v > recSince(c)) prefs(c).edit().putLong("rec_since", v).apply()
    }

    // Whether the extra prompt has already been asked.
    fun askedExtra(c: Context): Boolean = prefs(c).getBoolean("asked_x", false)
    fun setAskedExtra(c: Context) = prefs(c).edit().putBoolean("asked_x", true).apply()
}
