/*
 * Persists the whole project list as a single JSON string in private SharedPreferences, using Gson
 * to convert it.
 */
package com.evtarel.unityudp.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class StorageService(context: Context) {
    private val gson = Gson()
    private val prefs = context.getSharedPreferences("unity_udp_prefs", Context.MODE_PRIVATE)

    fun loadProjects(): List<ProjectData> {
        val json = prefs.getString("projects", null) ?: return emptyList()
        return try {
            // TypeToken keeps the List element type at runtime so Gson builds ProjectData objects.
            val type = object : TypeToken<List<ProjectData>>() {}.type
            gson.fromJson(json, type) ?: emptyList()
        } catch (e: Exception) {
            // Malformed stored JSON yields an empty list instead of throwing.
            emptyList()
        }
    }

    fun saveProjects(projects: List<ProjectData>) {
        // Each save replaces the whole stored list.
        prefs.edit().putString("projects", gson.toJson(projects)).apply()
    }
}
