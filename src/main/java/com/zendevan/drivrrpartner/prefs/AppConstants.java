/*
 * Holds shared string defaults: a finish action name and language "en".
 */
package com.zendevan.drivrrpartner.prefs;

public class AppConstants {

    public static class Defaults {
        public static String finishAction = "finish";

        public static String defaultLanguage = "en";
    }


}
