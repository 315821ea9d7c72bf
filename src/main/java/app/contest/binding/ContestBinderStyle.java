package app.contest.binding;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;

/**
 * The style handling of a binder that takes nothing from the style.
 */
public final class ContestBinderStyle {

    private ContestBinderStyle() {
    }

    /**
     * Leaves the binder's view as it is: its look comes from the layout and from bind.
     */
    public static void applyStyle(ContestBinder binder, BelsatroStyle style) {
    }
}
