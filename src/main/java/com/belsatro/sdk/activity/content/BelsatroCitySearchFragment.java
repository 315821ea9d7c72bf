/*
 * Lets the user pick a city from a search view and saves it to the stored user profile.
 * onCreateView wires up the search view, the OK button and the error text, and updateContent opens
 * the keyboard. onOk reads the selection and writes it to the profile in an asynchronous Realm
 * transaction; on success it requests a profile refresh and goes back. Selecting a city clears the
 * error text, while pressing OK with nothing selected shows a generic error.
 */
package com.belsatro.sdk.activity.content;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.location.CitySearchView;

import app.core.BelsatroSettings;

public class BelsatroCitySearchFragment extends BaseContentFragment {
    private CitySearchView citySearchView;
    private TextView errorText;
    private Button okButton;

    public BelsatroCitySearchFragment() { }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.belsatro_select_location_popup, container, false);

        citySearchView = rootView.findViewById(R.id.select_location_location_select_view);
        // Picking a city only hides an earlier error; the choice itself is read again from the
        // view when OK is pressed.
        citySearchView.setSelectCityListener(item -> onCitySelected(item));

        okButton = rootView.findViewById(R.id.popup_bottom_control_ok);
        okButton.setOnClickListener(leftClickListener);

        errorText = rootView.findViewById(R.id.select_location_error_text);

        notifyViewCreated();

        return rootView;
    }

    @Override
    protected void updateContent(BelsatroScreenActivity screenActivity, Bundle data) {
        // The keyboard call is posted on the search view with a 200 ms delay, so it runs on the UI
        // thread after the pending layout of the new content.
        citySearchView.postDelayed(() -> BelsatroUtil.text().openKeyboard(screenActivity), 200);
    }

    @Override
    public void onOk() {
        super.onOk();
        BelsatroCityData city = citySearchView.getSelectedCity();
        // With no selection nothing is written, and the screen stays open with the error text
        // shown.
        if (city != null) {
            BelsatroRealmHelper.transaction(realm -> {
                BelsatroSettings.getInstance();
                BelsatroMyProfile profile = BelsatroSettings.getDataStore().loadMyProfile(realm);
                if (profile != null) {
                    // The city is written only when its id differs from the profile's current
                    // city. Choosing the same city again throws, so the transaction body ends with
                    // an exception rather than finishing normally. A missing profile is skipped
                    // without an error.
                    if (profile.getCityData() == null || !profile.getCityData().getId().equals(city.getId())) {
                        // The city is copied into Realm first so the profile points at the stored
                        // object, and the profile is marked edited before it is saved.
                        profile.setCityData(realm.copyToRealmOrUpdate(city));
                        BelsatroSettings.getDataStore().markProfileEdited();
                        realm.copyToRealmOrUpdate(profile);
                    } else throw new IllegalStateException("Same city already set");
                }
            }).onSuccess(() -> saveProfileAndGoBack()).runTransactionAsync();
        } else {
            setErrorMessage(BelsatroSettings.getResourceString(R.string.belsatro_generic_error));
        }
    }

    private void saveProfileAndGoBack() {
        BelsatroSettings.getDataStore().requestProfileRefresh();
        goBack();
    }

    private void onCitySelected(BelsatroCityData item) {
        if (item != null) {
            setErrorMessage(null);
        }
    }

    /**
     * A null or empty message both clears and hides the text view; any other message is shown as
     * HTML.
     */
    private void setErrorMessage(String errorMessage) {
        BelsatroUtil.text(errorText).html(errorMessage).setVisibility(TextUtils.isEmpty(errorMessage) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
