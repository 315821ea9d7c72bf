/*
 * Holds an article's ad setup in a mutable Builder: an on/off flag plus header, middle, sidebar
 * and footer ad slots. Every setter stores its argument, null included, and returns the same
 * Builder, so settings can be chained in one expression. The flag stays false until it is set.
 */
package app.factory;

import com.belsatro.sdk.db.realm.model.article.BelsatroAdData;

public interface ArticleAds {
    class Builder {
        private boolean enabled;
        private BelsatroAdData headerAd;
        private BelsatroAdData middleAd;
        private BelsatroAdData sidebarAd;
        private BelsatroAdData footerAd;

        public BelsatroAdData getHeaderAd() {
            return headerAd;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public Builder setEnabled(boolean value) {
            enabled = value;
            return this;
        }

        public Builder setFooterAd(BelsatroAdData ad) {
            footerAd = ad;
            return this;
        }

        public Builder setSidebarAd(BelsatroAdData ad) {
            sidebarAd = ad;
            return this;
        }

        public Builder setMiddleAd(BelsatroAdData ad) {
            middleAd = ad;
            return this;
        }

        public Builder setHeaderAd(BelsatroAdData ad) {
            headerAd = ad;
            return this;
        }
    }
}
