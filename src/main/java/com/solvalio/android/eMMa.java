/*
 * Public entry point that turns an application context and a session key into a started SDK
 * session. Configuration.Builder reads a default session key from the app's manifest metadata,
 * lets callers override it and the API base URL, and builds a Configuration whose fields are
 * final. Both start methods check that a key exists via checkConfig before calling initSDK.
 * initSDK sets the server keys and the web service URL on the shared instance, and only then hands
 * the context and key to the base class's session start.
 */
package com.solvalio.android;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import io.emma.android.utils.ManifestInfo;

/**
 * Entry point class to integrate eMMa
 */
public class eMMa extends eMMaBaseSDK {

    private static final String EMMA_SESSION_KEY = "io.emma.SESSION_KEY";

    /**
     * Configuration class.
     */
    public static final class Configuration {
        final Context context;
        final String  sessionKey;
        final String  urlBase;

        /**
         * Configuration builder.
         */
        public static final class Builder {
            private Context context;
            private String  sessionKey;
            /**
             * Default API base, used unless urlBase is called before build.
             */
            private String  urlBase    = "https://api.emma.io/ws/";

            /**
             * Builds Configuration.Builder.
             * @param aContext An Application Context.
             */
            public Builder(Context aContext) {
                context = aContext;

                // A null context skips the manifest lookup, leaving sessionKey null unless set
                // later; checkConfig then rejects it.
                if (aContext != null) {
                    Context ctx = aContext.getApplicationContext();
                    Bundle bundle = ManifestInfo.getApplicationMetadata(ctx);

                    if (bundle != null) {
                        sessionKey = bundle.getString(EMMA_SESSION_KEY);
                    }
                }
            }

            /**
             * Sets the session key.
             * @param aSessionKey The session key.
             * @return The Configuration.Builder object.
             */
            public Builder sessionKey(String aSessionKey) {
                sessionKey = aSessionKey;
                return this;
            }

            /**
             * Sets the API url.
             * @param aUrlBase The API url.
             * @return The Configuration.Builder object.
             */
            public Builder urlBase(String aUrlBase) {
                urlBase = aUrlBase;
                return this;
            }

            /**
             * Builds the configuration instance.
             * @return A new Configuration instance.
             */
            public Configuration build() {
                return new Configuration(this);
            }
        }

        private Configuration(Builder builder) {
            context     = builder.context;
            sessionKey  = builder.sessionKey;
            urlBase     = builder.urlBase;
        }
    }

    /**
     * Fails fast with instructions rather than starting a session without a key; only null is
     * rejected, so an empty string passes.
     */
    private static void checkConfig(Configuration.Builder builder) {
        if (builder.sessionKey == null) {
            throw new RuntimeException(
                "EMMA Session Key not defined" +
                "You must provide SESSION KEY in AndroidManifest.xml.\n" +
                "<meta-data\n" +
                "    android:name=\"io.emma.SESSION_KEY\"\n" +
                "    android:value=\"<Your Session Key>\" />"
            );
        }
    }

    /**
     * Starts the eMMa session.
     * This is a simple configuration:
     * - The session key must be in AndroidManifest.xml
     */
    public static void startEMMASession(Application ctx) {

        // Create Builder for configuration
        eMMa.Configuration.Builder builder = new eMMa.Configuration.Builder(ctx);
        // The key here comes only from manifest metadata, so a missing meta-data entry throws at
        // this point.
        checkConfig(builder);

        // Set configuration
        eMMa.Configuration configuration = builder.build();
        initSDK(configuration);
    }

    /**
     * Starts the eMMa session.
     * The session key will be the param that you pass.
     * @param appKey The session key for the app.
     */
    public static void starteMMaSession(Application ctx, String appKey) {

        // Create Builder for configuration
        eMMa.Configuration.Builder builder = new eMMa.Configuration.Builder(ctx).sessionKey(appKey);
        // sessionKey(appKey) overwrites any manifest key, so a null appKey throws here even when
        // the manifest defines a key.
        checkConfig(builder);

        // Set configuration
        initSDK(builder.build());
    }

    /**
     * The order matters: keys and the web service URL are set before the base session start runs,
     * so that start sees the configured base URL.
     */
    private static void initSDK(Configuration configuration) {

        // Set eMMa keys
        eMMa.getInstance().setServerKeys(new eMMaKeys());

        // Base URL to make POST actions
        eMMa.getInstance().setWebServiceURL(configuration.urlBase);

        // The cast holds because both public start methods pass an Application, which the Builder
        // stores as given rather than replacing it with getApplicationContext().
        eMMaBaseSDK.starteMMaSession((Application)configuration.context, configuration.sessionKey);
    }

    /**
     * Sets the API url for the session.
     * @param url The API url.
     */
    public static void setAPIeMMaURL (String url) {
        eMMa.getInstance().setWebServiceURL(url);
    }

    /**
     * Gets the current application's context registered by eMMaBaseSDK.
     * @return The current application's context, null if no context is registered.
     */
    @Nullable
    public static Context getApplicationContext() {
        // Reads the context field inherited from eMMaBaseSDK and returns null while it is unset,
        // instead of throwing.
        return (context != null) ? context.getApplicationContext() : null;
    }
}
