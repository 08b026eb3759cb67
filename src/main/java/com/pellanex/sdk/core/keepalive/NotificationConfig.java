/*
 * The notification channel and content shown while the keep-alive foreground service runs. Built
 * with the nested Builder; the channel importance defaults to IMPORTANCE_LOW.
 */
package com.pellanex.sdk.core.keepalive;

import android.app.NotificationManager;

/**
 * Immutable once built: every field is final and set only by the private constructor, so a config
 * can be handed to the service and read from any thread.
 */
public class NotificationConfig {
    private final String channelId;
    private final String channelName;
    private final String title;
    private final String content;
    private final int iconResId;
    private final int importance;

    /**
     * Takes the builder's values at the moment build runs, so setters called on the same builder
     * afterwards do not change a config already built.
     */
    private NotificationConfig(Builder builder) {
        channelId = builder.channelId;
        channelName = builder.channelName;
        title = builder.title;
        content = builder.content;
        iconResId = builder.iconResId;
        importance = builder.importance;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getImportance() {
        return importance;
    }

    public static class Builder {
        private String channelId;
        private String channelName;
        private String title;
        private String content;
        private int iconResId;
        /**
         * Unset fields stay at their defaults: null for the strings and 0 for the icon, since
         * build does no checks.
         */
        private int importance = NotificationManager.IMPORTANCE_LOW;

        /**
         * Each setter returns the same builder so calls chain; calling one twice keeps the last
         * value.
         */
        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        public Builder setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        /**
         * Every call makes a new config, so one builder can produce several configs, each holding
         * the values set up to that point.
         */
        public NotificationConfig build() {
            return new NotificationConfig(this);
        }
    }
}
