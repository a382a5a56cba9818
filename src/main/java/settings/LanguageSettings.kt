/*
 * Only reads the language; whatever string is stored under the key is returned as is, with no
 * check against a list of languages.
 */
package settings

import android.content.Context

/**
 * The language that the app is set to: its code (en, es or fr) in the SharedPreferences "settings"
 * under "language", or null when none is stored.
 */
class LanguageSettings(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    fun getLanguage(): String? {
        return preferences.getString("language", null)
    }
}
