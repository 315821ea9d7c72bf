package app.factory;

import androidx.fragment.app.Fragment;

import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;

/**
 * The app's contest factory, registered with ComponentHolder.registerContestFactory. ContestFragment2
 * asks it first for a fragment of its own for a contest.
 */
public interface ContestFactory {

    /**
     * Options for the given contest type.
     */
    Options createOptions(String contestType);

    /**
     * A fragment for the contest, or null to keep the built-in one.
     */
    Fragment createFragment(BelsatroContestData contest);

    /**
     * Drawables of a contest type. Setters return this so calls can be chained.
     */
    class Options {
        private int iconRes;
        private int badgeRes;

        public Options setIconRes(int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public Options setBadgeRes(int badgeRes) {
            this.badgeRes = badgeRes;
            return this;
        }

        public int getIconRes() {
            return iconRes;
        }

        public int getBadgeRes() {
            return badgeRes;
        }
    }
}
