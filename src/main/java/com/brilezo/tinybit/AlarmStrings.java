/*
 * Returns fixed alarm-screen strings in the language stored by LanguageSettings. Each getter on
 * the one shared StringProvider reads the stored language again on every call and compares it with
 * the Language constant names. A null, empty or unknown language falls back to the English text.
 * The AM and PM labels are the same in every branch, so only the dismiss label and permission
 * message change with the language.
 */
package com.brilezo.tinybit;

import android.content.Context;

import settings.LanguageSettings;

public final class AlarmStrings {

    /**
     * The private constructor means this is the only StringProvider, and callers reach every
     * string through it.
     */
    public static final StringProvider instance = new StringProvider();

    /**
     * Each constant's name is the exact stored code that the getters compare against through
     * toString.
     */
    public enum Language {
        en, // English
        es, // Spanish
        fr  // French
    }

    public static final class StringProvider {
        private StringProvider() {}

        public String getPmLabel(Context context) {
            // Reading the setting on each call means a language change shows on the next call
            // without restarting anything.
            CharSequence locale = new LanguageSettings(context).getLanguage();

            if (locale != null && locale.length() > 0) {
                // A stored value of "es" skips the English branch and matches here on the next
                // one, returning "Despedir".
                if (locale.equals(Language.en.toString())) { //English
                    return "PM";
                } else if (locale.equals(Language.es.toString())) { //Spanish
                    return "PM";
                } else if (locale.equals(Language.fr.toString())) { //French
                    return "PM";
                }
            }
            return "PM";
        }

        public String getDismissLabel(Context context) {
            CharSequence locale = new LanguageSettings(context).getLanguage();

            if (locale != null && locale.length() > 0) {
                if (locale.equals(Language.en.toString())) { //English
                    return "Dismiss";
                } else if (locale.equals(Language.es.toString())) { //Spanish
                    return "Despedir";
                } else if (locale.equals(Language.fr.toString())) { //French
                    return "Rejeter";
                }
            }
            // Any other stored code, for example "de", reaches this line and gets the English
            // label.
            return "Dismiss";
        }

        public String getPermissionMessage(Context context) {
            CharSequence locale = new LanguageSettings(context).getLanguage();

            if (locale != null && locale.length() > 0) {
                if (locale.equals(Language.en.toString())) { //English
                    return "Please allow access to Alarm and Reminder permission for set alarm.";
                } else if (locale.equals(Language.es.toString())) { //Spanish
                    return "Permita el acceso al permiso de alarma y recordatorio para configurar la alarma.";
                } else if (locale.equals(Language.fr.toString())) { //French
                    return "Veuillez autoriser l'accès à l'autorisation d'alarme et de rappel pour définir l'alarme.";
                }
            }
            // Same English fallback as the other getters for a missing or unmatched language.
            return "Please allow access to Alarm and Reminder permission for set alarm.";
        }

        /**
         * Like getPmLabel, this returns "AM" whatever language is stored.
         */
        public String getAmLabel(Context context) {
            CharSequence locale = new LanguageSettings(context).getLanguage();

            if (locale != null && locale.length() > 0) {
                if (locale.equals(Language.en.toString())) { //English
                    return "AM";
                } else if (locale.equals(Language.es.toString())) { //Spanish
                    return "AM";
                } else if (locale.equals(Language.fr.toString())) { //French
                    return "AM";
                }
            }
            return "AM";
        }
    }
}
