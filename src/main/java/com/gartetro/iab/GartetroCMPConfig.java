/*
 * Holds the SDK's settings in an object that only its Builder can fill. Each Builder wraps one
 * instance, its setters write straight into it, and build checks the two ids before handing back
 * that same instance. Cache.saveConfig and Cache.readConfig write out and rebuild every field
 * through this API. GartetroCMPInternal.getJsonConfig turns most of the fields into CMP
 * configuration JSON, so a new field needs adding in those places as well.
 */
package com.gartetro.iab;

/**
 * The SDK's settings. Built with {@link #builder()}; siteId and cookiePolicyId are required.
 */
public class GartetroCMPConfig {

    /**
     * Every field keeps its Java default (false or null) unless a Builder setter writes it, and
     * only siteId and cookiePolicyId are checked by build.
     */
    private boolean gdprEnabled;
    private String siteId;
    private String cookiePolicyId;
    private boolean googleAds;
    private String csVersion;
    private boolean forceConsent;
    private String cssContent;
    private String jsonContent;
    private boolean preventDismissWhenLoaded;
    private boolean acceptIfDismissed;
    private boolean applyStyles;
    private boolean skipNoticeWhenOffline;

    /**
     * Private, so instances come only from Builder; with no public setters, a config changes only
     * through the Builder that made it.
     */
    private GartetroCMPConfig() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public boolean isGDPREnabled() {
        return gdprEnabled;
    }

    public String getSiteId() {
        return siteId;
    }

    public String getCookiePolicyId() {
        return cookiePolicyId;
    }

    public boolean isGoogleAds() {
        return googleAds;
    }

    public String getCsVersion() {
        return csVersion;
    }

    public boolean isForceConsent() {
        return forceConsent;
    }

    public String getCssContent() {
        return cssContent;
    }

    public String getJsonContent() {
        return jsonContent;
    }

    public boolean isPreventDismissWhenLoaded() {
        return preventDismissWhenLoaded;
    }

    public boolean isAcceptIfDismissed() {
        return acceptIfDismissed;
    }

    public boolean isApplyStyles() {
        return applyStyles;
    }

    /**
     * Named get rather than is, unlike the other boolean getters; Cache and getJsonConfig call it
     * by this name, so a rename must follow there.
     */
    public boolean getSkipNoticeWhenOffline() {
        return skipNoticeWhenOffline;
    }

    @Override
    public String toString() {
        // cssContent is reported only as whether it is present, while jsonContent is printed in
        // full; a config with CSS set shows cssContent=true rather than the stylesheet.
        return "GartetroCMPConfig{gdprEnabled=" + gdprEnabled + ", siteId=" + siteId
                + ", cookiePolicyId=" + cookiePolicyId + ", googleAds=" + googleAds
                + ", csVersion=" + csVersion + ", forceConsent=" + forceConsent
                + ", preventDismissWhenLoaded=" + preventDismissWhenLoaded
                + ", acceptIfDismissed=" + acceptIfDismissed + ", applyStyles=" + applyStyles
                + ", skipNoticeWhenOffline=" + skipNoticeWhenOffline
                + ", cssContent=" + (cssContent != null) + ", jsonContent=" + jsonContent + "}";
    }

    public static class Builder {
        /**
         * One config per Builder: build returns this instance without copying it, so setter calls
         * on the same Builder after build change the config already returned.
         */
        private final GartetroCMPConfig config = new GartetroCMPConfig();

        public Builder gdprEnabled(boolean gdprEnabled) {
            config.gdprEnabled = gdprEnabled;
            return this;
        }

        public Builder siteId(String siteId) {
            config.siteId = siteId;
            return this;
        }

        public Builder cookiePolicyId(String cookiePolicyId) {
            config.cookiePolicyId = cookiePolicyId;
            return this;
        }

        public Builder googleAds(boolean googleAds) {
            config.googleAds = googleAds;
            return this;
        }

        public Builder csVersion(String csVersion) {
            config.csVersion = csVersion;
            return this;
        }

        public Builder forceConsent(boolean forceConsent) {
            config.forceConsent = forceConsent;
            return this;
        }

        public Builder cssContent(String cssContent) {
            config.cssContent = cssContent;
            return this;
        }

        public Builder jsonContent(String jsonContent) {
            config.jsonContent = jsonContent;
            return this;
        }

        public Builder preventDismissWhenLoaded(boolean preventDismissWhenLoaded) {
            config.preventDismissWhenLoaded = preventDismissWhenLoaded;
            return this;
        }

        public Builder acceptIfDismissed(boolean acceptIfDismissed) {
            config.acceptIfDismissed = acceptIfDismissed;
            return this;
        }

        public Builder applyStyles(boolean applyStyles) {
            config.applyStyles = applyStyles;
            return this;
        }

        public Builder skipNoticeWhenOffline(boolean skipNoticeWhenOffline) {
            config.skipNoticeWhenOffline = skipNoticeWhenOffline;
            return this;
        }

        /**
         * @throws IllegalStateException when siteId or cookiePolicyId is missing or empty.
         */
        public GartetroCMPConfig build() {
            // Empty strings are rejected as well as null. siteId is checked first, so a config
            // lacking both ids reports only "siteId is required".
            if (config.siteId == null || config.siteId.isEmpty()) {
                throw new IllegalStateException("siteId is required");
            }
            if (config.cookiePolicyId == null || config.cookiePolicyId.isEmpty()) {
                throw new IllegalStateException("cookiePolicyId is required");
            }
            return config;
        }
    }
}
