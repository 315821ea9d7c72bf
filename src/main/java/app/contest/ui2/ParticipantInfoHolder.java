/*
 * Shows a contest participant's info fields as rows. createFieldHolders inflates one
 * participant_info_field row per field, attaches it to the given parent and binds it through
 * bindField. bindField toggles the icon and title and sets the value text. The returned list keeps
 * the holders in field order.
 */
package app.contest.ui2;

import com.belsatro.sdk.R;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.log.Logger2;
import app.resources2.ResourceIds;

import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.db.realm.model.contest.ParticipantInfoField;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class ParticipantInfoHolder extends RecyclerView.ViewHolder {

    final TextView titleView;
    final TextView valueView;
    final ImageView iconView;

    public ParticipantInfoHolder(View itemView) {
        super(itemView);
        iconView = itemView.findViewById(R.id.info_field_icon);
        titleView = itemView.findViewById(R.id.info_field_title);
        valueView = itemView.findViewById(R.id.info_field_value);
    }

    /**
     * Returns a raw List of ParticipantInfoHolder; a null or empty info_fields list returns an
     * empty list and leaves parent untouched. One holder is appended per iteration, so every field
     * gets a freshly inflated row: three fields add three child views to parent.
     */
    public static List createFieldHolders(BelsatroContestParticipant participant, ViewGroup parent) {
        List holders = new ArrayList<ParticipantInfoHolder>();

        RealmList<ParticipantInfoField> fields = participant.getInfo_fields();
        if (fields != null && !fields.isEmpty()) {
            for (int i = 0; i < fields.size(); i++) {
                ParticipantInfoField field = fields.get(i);
                ParticipantInfoHolder myHolder = null;
                if (i < holders.size()) {
                    myHolder = (ParticipantInfoHolder) holders.get(i);
                }

                if (myHolder == null) {
                    // Inflating with attachToRoot false returns the row itself rather than parent,
                    // so the holder wraps the row and addView attaches it exactly once.
                    myHolder = new ParticipantInfoHolder(
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.participant_info_field, parent, false)
                    );
                    parent.addView(myHolder.itemView);
                }
                myHolder.bindField(field);

                holders.add(myHolder);
            }
        }
        return holders;
    }

    /**
     * A null field leaves the row's previous contents as they were. The icon shows only when it is
     * present and flagged is_icon. The title is hidden when null or empty, while the value text is
     * set unconditionally.
     */
    public void bindField(ParticipantInfoField field) {
        if (field == null) {
            return;
        }
        BelsatroImageData icon = field.getIcon();
        boolean hasIcon = icon != null && icon.is_icon();
        iconView.setVisibility(hasIcon ? View.VISIBLE : View.GONE);
        if (hasIcon) {
            field.getIcon().getImageChooser().loadInto(iconView);
        }

        titleView.setVisibility(!TextUtils.isEmpty(field.getTitle()) ? View.VISIBLE : View.GONE);
        titleView.setText(field.getTitle());
        valueView.setText(field.getValue());
        Logger2.logDebug("infoText", "infoFieldHolder updated");
    }


}
