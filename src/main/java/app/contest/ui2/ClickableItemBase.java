/*
 * Abstract click-handler base; subclasses must implement View.OnClickListener's onClick.
 */
package app.contest.ui2;

import android.view.View;

public abstract class ClickableItemBase implements View.OnClickListener {
}
