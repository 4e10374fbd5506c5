// Stand-in for the Google Analytics v4 class com.google.android.gms.analytics.HitBuilders,
// written for this project (not the vendor's code). Builders that return a new map of hit
// parameters ("&t" is the hit type).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds hit maps with only these three builders and their few setters; the library's builders
 * also share generic setters such as set(name, value) and custom dimensions, and its EventBuilder
 * also has setValue.
 */
public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {

        private String category;
        private String action;
        private String label;

        public EventBuilder setCategory(String category) {
            this.category = category;
            return this;
        }

        public EventBuilder setAction(String action) {
            this.action = action;
            return this;
        }

        public EventBuilder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "event");
            putIfSet(hit, "&ec", category);
            putIfSet(hit, "&ea", action);
            putIfSet(hit, "&el", label);
            return hit;
        }
    }

    public static class ExceptionBuilder {

        private String description;
        private boolean fatal;

        public ExceptionBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            this.fatal = fatal;
            return this;
        }

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "exception");
            putIfSet(hit, "&exd", description);
            hit.put("&exf", fatal ? "1" : "0");
            return hit;
        }
    }

    private static void putIfSet(Map<String, String> hit, String key, String value) {
        if (value != null) {
            hit.put(key, value);
        }
    }
}
