// Stands in for the host's SiteManager: the configured sites.
package info.magnolia.module.site;

import java.util.List;
import java.util.Locale;

public interface SiteManager {

    List<Site> getSites();

    record Site(boolean enabled, I18n i18n) {

        public boolean isEnabled() {
            return enabled;
        }

        public I18n getI18n() {
            return i18n;
        }
    }

    record I18n(Locale defaultLocale, Locale fallbackLocale, List<Locale> locales) {

        public Locale getDefaultLocale() {
            return defaultLocale;
        }

        public Locale getFallbackLocale() {
            return fallbackLocale;
        }

        public List<Locale> getLocales() {
            return locales;
        }
    }
}
