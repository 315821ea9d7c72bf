/*
 * Runs the screen where a signed-in user edits their stored profile, sets consents, logs out or
 * deletes the account. In onCreateView the views are wired, the image listener is registered and a
 * Firebase connection may open. updateContent then loads app data into bindAppData, which sets
 * field visibility, style, consent views and navigation items, and finally reads the stored
 * profile asynchronously into the inputs. Saving reads the inputs on the main thread, writes
 * profile and consents in one Realm transaction, then sends a ProfileUpdateRequest, syncs consents
 * and leaves. Deletion chains re-authentication, a forced token refresh, optional Firebase data
 * removal and a DeleteUserRequest, sharing appProfile, imageId and deleteEnabled along the way.
 */
package app.profile;

import com.belsatro.sdk.R;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StyleRes;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import util.ProfileConstants;
import util.StringUtils;

import com.belsatro.sdk.activity.content.BaseContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.app.StudioProfilePhase;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentData;
import com.belsatro.sdk.db.realm.model.consent.BelsatroConsentInterface;
import com.belsatro.sdk.db.realm.model.consent.BelsatroSubConsentData;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.analytics.BelsatroAnalytic;
import com.belsatro.sdk.service.firebase.UserMyProfileFirebaseConnection;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.location.CitySearchView;
import com.belsatro.sdk.util.view.article.BelsatroArticleView;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.belsatro.sdk.util.view.navigation.NavigationButtonConfig;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;

import app.callbacks.ResultListener;
import app.firebase.FirebaseCallback;
import app.picker.GenderPickerAdapter;
import app.picker.SpinnerViewHolder;
import app.picker.YearPickerAdapter;
import app.analytics.Defaults;
import app.consent.ConsentView;
import app.content.BelsatroContentClickListener;
import app.core.BelsatroSettings;
import app.request.AbstractCallbackCommand;
import app.resources2.CacheHelpers;
import app.ui2.ActivityResultListener;
import app.ui2.BaseActivity;
import app.web.request.DeleteUserRequest;
import app.web.request.ProfileUpdateRequest;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ProfileFragment extends BaseContentFragment implements ActivityResultListener {
    /**
     * Request code for the re-authentication screen. The listener registration in
     * onDeleteAccountClick, the check in onResult3 and the removal in onDestroy all use it, so the
     * three must stay the same value.
     */
    private static final int REQUEST_RE_AUTH = 476;
    /**
     * Request code that routes picked-image results to profileListener through the image listener
     * registry. createImagePickListener and the add and remove calls in onCreateView and
     * onDestroyView all use it.
     */
    private static final int REQUEST_SELECT_IMAGE = 6005;

    private View backgroundView;
    private TextView titleView;
    private CardView profileImageCard;
    private BelsatroModifiableImageView profileImageView;
    private Button actionButton;
    private TextView descriptionView;
    private CardView nameCard;
    private EditText nameInput;
    private CardView genderCard;
    private EditText genderOtherInput;
    private Spinner genderSpinner;
    private ImageView genderIcon;
    private CardView ageCard;
    private Spinner ageSpinner;
    private CardView cityCard;
    private CitySearchView citySearch;
    private EditText emailInput;

    private Button saveButton;
    private ProgressBar progressBar;

    private BelsatroArticleView articleView;
    private ImageButton poweredByButton;

    private GenderPickerAdapter genderAdapter;
    private YearPickerAdapter ageAdapter;
    private TextView userIdView;

    private StudioAppProfile appProfile;
    /**
     * Id of the image currently shown. It is set from the stored profile in bindProfile or by
     * showProfileImage. It is read when saving (looked up in Realm), when tracking the "image"
     * field and when message 54 is compared against it.
     */
    private String imageId;
    /**
     * Holds the consent views that bindAppData builds. saveConsents walks its children and records
     * only those that are ConsentView instances.
     */
    private ViewGroup consentContainer;

    /**
     * Starts from the app resource flag. bindAppData may replace it with the custom data's
     * "is_delete_enabled" before addNavigationItems reads it, so that order decides whether the
     * delete item appears.
     */
    private boolean deleteEnabled = BelsatroSettings.getResourceBoolean(R.bool.profile_delete_enabled);

    /**
     * Receives results for REQUEST_SELECT_IMAGE. Only onFailed acts: it hands the id it receives
     * to applyImageId, which stores it in imageId and shows that image.
     */
    private final ResultListener profileListener = new ResultListener() {
        @Override
        public void onItemsSelected(String[] items) {
            // nop
        }

        @Override
        public void onOpen() {
            // nop
        }

        @Override
        public void onFailed(String imageId) {
            applyImageId(imageId);
        }

        @Override
        public void onClose() {
            // nop
        }

        @Override
        public void onRetry() {
            // nop
        }
    };
    /**
     * Set in connectFirebase only when the cached theme callback has a non-empty key. While it is
     * null, deleteFirebaseUser skips the Firebase data step and goes straight to the server
     * request.
     */
    private UserMyProfileFirebaseConnection firebaseConnection;

    /**
     * Runs after the save transaction commits. Loading is left on here and is cleared later by
     * onProfileUpdateResult. The update request is queued before goBack, so leaving the screen
     * does not stop it.
     */
    private void onSaveSuccess() {
        sendProfileUpdate();
        // The consents saved with the profile go to the backend and out as events, as sign-up does.
        BelsatroSettings.getConsentSettings().syncConsents();
        trackEditFields();
        BelsatroUtil.text().hideKeyboard(saveButton);
        goBack();
    }

    /**
     * Ends the loading state so the inputs and save button can be used again. The throwable is not
     * read.
     */
    private void onSaveError(final Throwable throwable) {
        setLoading(false);
    }

    /**
     * Status callback of the ProfileUpdateRequest sent by sendProfileUpdate. The success flag is
     * ignored, and only the loading state is reset.
     */
    private void onProfileUpdateResult(final boolean success) {
        setLoading(false);
    }

    /**
     * Applies the remote app configuration. It stops early when there is no data, no studio
     * profile or no profile phase. In the last case the card visibility is already set, but style,
     * consents, navigation items and the profile load are skipped.
     */
    private void bindAppData(final BelsatroAppData data) {
        if (data == null) return;
        appProfile = data.getStudio_app_profile();
        if (appProfile == null) return;
        // The image card shows only when both the resource flag and the server flag are true.
        // onCreateView applied the resource flag alone until this runs.
        final boolean photoEnabled = BelsatroSettings.getResourceBoolean(R.bool.profile_image_enabled) && appProfile.isIs_profile_image_enabled();
        profileImageCard.setVisibility(photoEnabled ? View.VISIBLE : View.GONE);
        nameCard.setVisibility(appProfile.isIs_name_enabled() ? View.VISIBLE : View.GONE);
        genderCard.setVisibility(appProfile.isIs_gender_enabled() ? View.VISIBLE : View.GONE);
        ageCard.setVisibility(appProfile.isIs_age_enabled() ? View.VISIBLE : View.GONE);
        cityCard.setVisibility(appProfile.isIs_city_enabled() ? View.VISIBLE : View.GONE);
        final StudioProfilePhase profile = appProfile.getProfile();
        if (profile == null) return;

        // Gray is the fallback when the style or its primary color is missing or empty. Otherwise
        // the hex value is converted to a color int.
        int actionColor = Color.GRAY;
        if (profile.getStyle() != null && !TextUtils.isEmpty(profile.getStyle().getPrimary_color()))
            actionColor = BelsatroUtil.color().hexToColor(profile.getStyle().getPrimary_color());
        BelsatroUtil.view(actionButton).setupRippleBackground(
                0,
                actionColor, actionColor, 1
        );

        applyStyle(profile.getStyle());

        // Details
        titleView.setText(profile.getTitle());
        // The html call replaces the plain text set on the line above and makes any links in the
        // title clickable.
        BelsatroUtil.text(titleView).html(profile.getTitle()).makeLinksClickable();
        BelsatroUtil.text(descriptionView).makeLinksClickable().html(profile.getDescription());
        BelsatroUtil.text(saveButton).html(BelsatroSettings.getResourceString(R.string.save_profile));
        // The powered-by button shows only when the phase asks for it. With an empty link the
        // button is visible, but its click listener is cleared.
        if (profile.getIs_powered_by_belsatro()) {
            if (!TextUtils.isEmpty(profile.getPowered_by_belsatro_link())) {
                poweredByButton.setOnClickListener(
                        new BelsatroContentClickListener()
                                .setContentType("web")
                                .setUrl(profile.getPowered_by_belsatro_link())
                                .setOpenInBrowser(true)
                );
            } else {
                poweredByButton.setOnClickListener(null);
            }
            poweredByButton.setVisibility(View.VISIBLE);
        } else {
            poweredByButton.setVisibility(View.GONE);
        }
        // Black is the email text color unless the style gives a non-empty text color.
        int textColor = Color.BLACK;
        articleView.setArticleData(profile.getArticle());
        if (profile.getStyle() != null && !TextUtils.isEmpty(profile.getStyle().getText_color()))
            textColor = BelsatroUtil.color().hexToColor(profile.getStyle().getText_color());
        emailInput.setTextColor(textColor);

        JSONObject customData = data.getCustom_data();
        if (customData != null) {
            // optBoolean returns the current value when the key is absent, so the resource flag
            // survives a custom data object that lacks "is_delete_enabled".
            deleteEnabled = customData.optBoolean("is_delete_enabled", deleteEnabled);
        }

        if (data.getConsent() != null) {
            final BelsatroConsentData registerConsentData = data.getConsent().getRegisterConsent();
            // Clearing first keeps repeated app-data deliveries from stacking duplicate consent
            // views, which saveConsents would otherwise record twice. When the register consent is
            // null, the container ends up empty and its visibility is left as it was.
            consentContainer.removeAllViews();
            if (registerConsentData != null) {
                consentContainer.setVisibility(View.VISIBLE);

                View consentView;
                // Main consent
                consentView = createConsentView(registerConsentData);
                consentContainer.addView(consentView);
                // Sub consents
                for (BelsatroSubConsentData sub : registerConsentData.getSubConsents()) {
                    consentView = createConsentView(sub);
                    consentContainer.addView(consentView);
                }
            }
        } else {
            consentContainer.setVisibility(View.GONE);
        }

        // Runs after deleteEnabled has been updated from custom data, because the delete item
        // depends on it.
        addNavigationItems(data);

        // Profile data
        loadProfileAsync();
    }

    /**
     * Runs inside a Realm read. copyFromRealm returns an unmanaged copy that bindProfile can use
     * after the read ends. When no profile exists for the current user id, it returns null.
     */
    private static BelsatroMyProfile loadMyProfile(final Realm realm) {
        final BelsatroMyProfile profile = BelsatroMyProfile.getMyProfile(realm, BelsatroSettings.getDataStore().getUserId());
        return profile != null ? realm.copyFromRealm(profile) : profile;
    }

    /**
     * Fills the inputs from the stored profile, and does nothing when there is none. If the
     * profile has no image, imageId keeps its previous value and that id (or the placeholder for
     * null) is shown.
     */
    private void bindProfile(final BelsatroMyProfile profile) {
        if (profile == null) return;
        final BelsatroImageData image = profile.getImage();
        if (image != null)
            imageId = image.getImage_id();
        BelsatroUtil.image().getImageChooserForId(imageId).setPlaceholder(R.drawable.profile_image_placeholder).into(profileImageView);
        nameInput.setText(profile.getFullName());

        // The stored gender string is mapped to the enum, and the spinner moves to that enum's
        // adapter position.
        final ProfileConstants.Gender gender = ProfileConstants.Gender.fromValue(profile.getGender());
        genderSpinner.setSelection(genderAdapter.getPosition(gender));

        // Only the year of the birthday is used. For example, a stored 1990-05-12 selects the 1990
        // entry. A null birthday selects the position the adapter gives for null, which is the
        // placeholder entry set up in onCreateView.
        final Date birthDay = profile.getBirthDay();
        if (birthDay != null) {
            final Calendar calendar = Calendar.getInstance();
            calendar.setTime(birthDay);
            final int year = calendar.get(Calendar.YEAR);
            ageSpinner.setSelection(ageAdapter.getPosition(year));
        } else {
            ageSpinner.setSelection(ageAdapter.getPosition(null));
        }

        final BelsatroCityData city = profile.getCityData();
        // A null city leaves the search view as it is.
        if (city != null)
            citySearch.setSelectedCity(city);

        emailInput.setEnabled(true);
        // Email comes from the profile, or from the Firebase account when the stored one is empty.
        bindEmail(profile);
        userIdView.setText(profile.getUserID());
    }

    /**
     * Opens the profile Firebase connection, using the key of the cached theme callback as the
     * list id. The connection is bound to the view lifecycle owner. onUserConnectionReady runs
     * once it is ready.
     */
    private void connectFirebase() {
        final FirebaseCallback firebaseCallback = BelsatroSettings.getCache().getTheme();
        if (firebaseCallback != null) {
            final String firebaseListId = firebaseCallback.getKey();
            if (!StringUtils.isNullOrEmpty(firebaseListId)) {
                firebaseConnection = UserMyProfileFirebaseConnection.create(firebaseListId);
                firebaseConnection.setListener(
                        this::onUserConnectionReady
                );
                firebaseConnection.startConnection2(getViewLifecycleOwner());
            }
        }
    }

    /**
     * Each consent view is tagged with the "profile" UI location before its data is set, and it is
     * returned for the caller to add to the container.
     */
    private View createConsentView(final BelsatroConsentInterface data) {
        final ConsentView cv = new ConsentView(consentContainer.getContext());
        cv.setUiLocation("profile");
        cv.setConsent(data);
        return cv;
    }

    /**
     * Starts account deletion. onReauthRequired also calls it with a null view when the server
     * reports a credential that is too old, which restarts the re-auth loop.
     */
    private void onDeleteAccountClick(final View v) {
        final BaseActivity activity = getBelsatroActivity();
        if (activity == null) {
            return;
        }
        // The listener is registered before the re-auth screen starts so its result reaches
        // onResult3. The onDestroy override removes it again.
        activity.setActivityResultListener(REQUEST_RE_AUTH, this);
        // The re-auth link is turned into an intent. When no intent can be built, an error toast
        // shows and loading is never started.
        final BelsatroContentClickListener clickListener = BelsatroContentClickListener.fromLink("belsatro://re-auth");
        final Intent intent = clickListener.buildIntent(activity, false);
        if (intent != null) {
            // Loading is left on while the user re-authenticates. Every result other than
            // RESULT_OK restores content in onResult3.
            startLoadingPhase2();
            // The result comes back through onResult3 because of the listener registered above.
            ActivityCompat.startActivityForResult(activity, intent, REQUEST_RE_AUTH, null);
        } else {
            Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Logs out of the local data store and of Firebase, then closes the host. No server request is
     * made.
     */
    private void onLogoutClick(View v) {
        BelsatroSettings.getDataStore().logout();
        FirebaseAuth.getInstance().signOut();
        logVerbose("Logout");
        finishHost();
    }

    /**
     * The request id makes the picked image arrive at profileListener, which was registered with
     * the same id.
     */
    private View.OnClickListener createImagePickListener() {
        return new BelsatroContentClickListener()
                .setSelectImageRequestId(REQUEST_SELECT_IMAGE)
                .setAllowEmpty(true);
    }

    /**
     * Reads every input on the main thread into final locals before the asynchronous transaction,
     * which uses only those values. It does nothing until bindAppData has set appProfile.
     */
    private void onSaveClick(final View v) {
        if (appProfile == null) return;
        setLoading(true);
        final String email = emailInput.getText().toString();
        final String name = nameInput.getText().toString();
        final int genderPosition = genderSpinner.getSelectedItemPosition();
        final String gender;
        // A valid position yields the enum value, with NO_GENDER_SELECTED standing in for a null
        // item. Any other position, such as the spinner's -1 when nothing is selected, gives null,
        // and saveProfile then leaves the stored gender unchanged.
        if (genderPosition >= 0 && genderPosition < genderAdapter.getCount())
            gender = ((ProfileConstants.Gender) Defaults.firstNonNull((ProfileConstants.Gender) genderAdapter.getItem(genderPosition),
                    ProfileConstants.Gender.NO_GENDER_SELECTED)).value;
        else
            gender = null;
        // Only the year is taken from the spinner. Calendar starts at the current moment, so
        // picking 1990 on a day in March stores that March day in 1990 at the current time. The
        // placeholder or an invalid position gives null, which clears the birthday when age is
        // enabled.
        final Date birthDay;
        final int agePosition = ageSpinner.getSelectedItemPosition();
        if (agePosition >= 0 && agePosition < ageAdapter.getCount()) {
            final Integer value = (Integer) ageAdapter.getItem(agePosition);
            if (value != null) {
                final Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, value);
                birthDay = calendar.getTime();
            } else {
                birthDay = null;
            }
        } else {
            birthDay = null;
        }
        final BelsatroCityData city = citySearch.getSelectedCity();
        // Typed text with no chosen city puts an error on the field, but the save still goes ahead
        // and stores no city.
        if (city == null && !TextUtils.isEmpty(citySearch.getAutoCompleteText().getText().toString())) {
            citySearch.getAutoCompleteText().setError(BelsatroSettings.getResourceString(R.string.error));
        }
        // saveProfile runs inside the transaction. On commit onSaveSuccess follows, and on failure
        // onSaveError.
        BelsatroRealmHelper.transaction(
                realm -> { saveProfile(email, name, gender, birthDay, city, realm); }
        ).onSuccess(
                this::onSaveSuccess
        ).onError(
                this::onSaveError
        ).runTransactionAsync();
    }

    /**
     * The shared text is the share_user_id string, a newline, then the user id as shown in
     * userIdView.
     */
    private void onShareClick(final View v) {
        final String sharing = String.format("%s\n%s", BelsatroSettings.getResourceString(R.string.share_user_id), userIdView.getText().toString());
        BelsatroContentClickListener.fromLink("belsatro://share/")
                .setShareText(sharing)
                .openContent();
    }

    /**
     * Marks the profile as edited before queuing the update request. The request's status goes to
     * onProfileUpdateResult, which ends loading.
     */
    private void sendProfileUpdate() {
        BelsatroSettings.getDataStore().markProfileEdited();
        final AbstractCallbackCommand command = new ProfileUpdateRequest();
        command.setStatusListener(this::onProfileUpdateResult);
        dataManager.execute(command);
    }

    /**
     * Runs on the save transaction's realm, so the recorded consents commit or roll back together
     * with the profile. Each ConsentView child gives its consent data and whether it is checked.
     */
    private void saveConsents(final Realm realm) {
        final ViewGroup root = consentContainer;
        for (int i = 0; i < root.getChildCount(); i++) {
            final View v = root.getChildAt(i);
            if (v instanceof ConsentView) {
                final ConsentView cv = (ConsentView) v;
                final BelsatroConsentInterface consent = cv.getConsentData();
                final boolean isConsent = cv.isConsentGiven();
                BelsatroSettings.getConsentSettings().recordConsent(consent, isConsent, false, realm);
                logVerbose("saveConsent() Consent[%s] isConsent[%s]", consent.getTitle(), isConsent);
            }
        }
    }

    /**
     * Toggles the inputs and the save button together. While loading, the button's text is stashed
     * under R.id.saved_text and blanked so the progress bar shows instead. A second true call
     * finds empty text and leaves the stash alone, so the original label is still restored.
     */
    private void setLoading(final boolean isLoading) {
        actionButton.setEnabled(!isLoading);
        nameInput.setEnabled(!isLoading);
        genderSpinner.setEnabled(!isLoading);
        ageSpinner.setEnabled(!isLoading);
        emailInput.setEnabled(!isLoading);

        saveButton.setEnabled(!isLoading);
        if (isLoading) {
            final CharSequence saveText = saveButton.getText();
            if (!TextUtils.isEmpty(saveText))
                saveButton.setTag(R.id.saved_text, saveText.toString());
            saveButton.setText("");
        } else {
            final Object tag = saveButton.getTag(R.id.saved_text);
            if (tag != null)
                saveButton.setText(tag.toString());
        }

        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater's context builds both picker adapters and sets the city text appearance.
        final Context context = inflater.getContext();
        // Image results for REQUEST_SELECT_IMAGE come to profileListener. The onDestroyView override removes
        // this registration, so the two must stay paired.
        BelsatroSettings.getImageListeners().addListener(REQUEST_SELECT_IMAGE, profileListener);
        rootView = inflater.inflate(R.layout.fragment_profile, container, false);
        consentContainer = findViewById2(R.id.consent_container);
        backgroundView = findViewById2(R.id.background);
        titleView = findViewById2(R.id.title);
        profileImageCard = findViewById2(R.id.profile_image_card);
        // Initial visibility uses the resource flag alone. bindAppData later also requires the
        // server flag.
        profileImageCard.setVisibility(BelsatroSettings.getResourceBoolean(R.bool.profile_image_enabled) ? View.VISIBLE : View.GONE);
        profileImageView = findViewById2(R.id.profile_image);
        actionButton = findViewById2(R.id.change_image_button);
        descriptionView = findViewById2(R.id.description);
        nameCard = findViewById2(R.id.name_card);
        nameInput = findViewById2(R.id.name_input);
        genderCard = findViewById2(R.id.gender_card);
        genderOtherInput = findViewById2(R.id.gender_other_input);
        genderSpinner = findViewById2(R.id.gender_spinner);
        genderIcon = findViewById2(R.id.gender_icon);
        ageCard = findViewById2(R.id.age_card);
        ageSpinner = findViewById2(R.id.age_spinner);
        cityCard = findViewById2(R.id.city_card);
        citySearch = findViewById2(R.id.city_search);
        emailInput = findViewById2(R.id.email_input);
        saveButton = findViewById2(R.id.save_button);
        progressBar = findViewById2(R.id.progress_bar);
        articleView = findViewById2(R.id.article);
        poweredByButton = findViewById2(R.id.powered_by_button);

        // Opens the image picker for the profile image
        actionButton.setOnClickListener(
                createImagePickListener()
        );

        final ImageView nameIcon = findViewById2(R.id.name_icon);
        final EditText ageInput = findViewById2(R.id.age_input);
        final ImageView ageIcon = findViewById2(R.id.age_icon);
        final ImageView cityIcon = findViewById2(R.id.city_icon);
        final ImageView emailIcon = findViewById2(R.id.email_icon);
        nameInput.addTextChangedListener(new TextTintWatcher(nameIcon));

        // Thumbnails are turned off and nested scrolling of the article's list is disabled.
        articleView.setThumbnails(false);
        articleView.setRecyclerNestedScrollingEnabled(false);

        genderAdapter = new GenderPickerAdapter(context);
        genderAdapter.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        genderAdapter.setColors(Color.BLACK, Color.BLACK);
        genderAdapter.setShowPlaceholder(false);
        // After the base tint handling, choosing the no-gender item clears the label shown in the
        // spinner, shows the free-text gender field and tints the gender icon with the inactive
        // color.
        genderSpinner.setOnItemSelectedListener(
                new SpinnerTintListener(genderOtherInput, genderIcon) {
                    @Override
                    public void onItemSelected(AdapterView parent, View view, int position, long id) {
                        super.onItemSelected(parent, view, position, id);
                        ProfileConstants.Gender gender = (ProfileConstants.Gender) genderAdapter.getItem(position);
                        if (gender == ProfileConstants.Gender.NO_GENDER_SELECTED) {
                            if (view != null) {
                                SpinnerViewHolder viewHolder = (SpinnerViewHolder) view.getTag();
                                if (viewHolder != null) {
                                    viewHolder.getLabel().setText("");
                                }
                            }
                            genderOtherInput.setVisibility(View.VISIBLE);
                            genderIcon.setImageTintList(ColorStateList.valueOf(BelsatroSettings.getContext().getResources().getColor(R.color.inactive_tint)));
                        }
                    }
                }
        );
        genderSpinner.setAdapter(genderAdapter);

        // The gender spinner starts at the no-gender item until bindProfile selects the stored
        // value.
        genderSpinner.setSelection(
                genderAdapter.getPosition(
                        ProfileConstants.Gender.NO_GENDER_SELECTED
                )
        );

        ageAdapter = new YearPickerAdapter(context);
        ageAdapter.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        ageAdapter.setColors(Color.BLACK, Color.BLACK);
        // The year picker shows a placeholder, which the null position selects on the next lines.
        ageAdapter.setShowPlaceholder(true);
        ageSpinner.setOnItemSelectedListener(
                new SpinnerTintListener(ageInput, ageIcon)
        );
        ageSpinner.setAdapter(ageAdapter);
        ageSpinner.setSelection(ageAdapter.getPosition(null));

        @StyleRes int autoCompleteStyle = R.style.city_text_appearance;

        citySearch.getAutoCompleteText().setTextAppearance(context, autoCompleteStyle);
        citySearch.getAutoCompleteText().setHint(R.string.city_hint);
        citySearch.getAutoCompleteText().addTextChangedListener(
                new TextTintWatcher(cityIcon)
        );

        emailInput.addTextChangedListener(
                new TextTintWatcher(emailIcon)
        );

        saveButton.setOnClickListener(this::onSaveClick);

        userIdView = findViewById2(R.id.user_id);
        // The user id row is shown only when the resource flag enables it. The id text itself is
        // set in bindProfile.
        findViewById2(R.id.user_id_container).setVisibility(
                BelsatroSettings.getResourceBoolean(R.bool.profile_user_id_enabled) ? View.VISIBLE : View.GONE
        );

        final ImageButton shareButton = findViewById2(R.id.share_button);
        shareButton.setOnClickListener(this::onShareClick);

        // The Firebase connection starts here, when the view is created, before the view-created
        // notice and the screen-open analytics event.
        connectFirebase();
        notifyViewCreated();
        trackScreenOpen();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Removes the re-auth result listener that onDeleteAccountClick registered.
        final BaseActivity activity = getBelsatroActivity();
        if (activity != null) {
            activity.removeActivityResultListener(REQUEST_RE_AUTH);
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Undoes the image listener registration made in onCreateView.
        BelsatroSettings.getImageListeners().removeListener(REQUEST_SELECT_IMAGE, profileListener);
        super.onDestroyView();
    }

    /**
     * Loads the app data for the default app key. Every delivery from the loader goes through
     * bindAppData.
     */
    @Override
    protected void updateContent(BelsatroScreenActivity activity, Bundle content) {
        CacheHelpers.appLoader(BelsatroSettings.getResourceString(R.string.default_app_key))
                .setDataListener(data -> bindAppData((BelsatroAppData) data))
                .refresh();
    }

    /**
     * Continues deletion only for a successful re-auth result. getIdToken(true) forces a fresh
     * token. With no current Firebase user, deletion goes on with a null token.
     */
    @Override
    public void onResult3(int requestCode, int resultCode, Intent intent) {
        logVerbose("onHandleActivityResult: request[%s] result[%s]", requestCode, resultCode);
        if (requestCode == REQUEST_RE_AUTH && resultCode == Activity.RESULT_OK) {
            final FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (firebaseUser != null) {
                firebaseUser.getIdToken(true).addOnCompleteListener(
                        task -> this.onTokenFetched(firebaseUser, task)
                );
            } else {
                deleteFirebaseUser(null);
            }
        } else {
            // Any other request or result code ends the loading phase that onDeleteAccountClick
            // started.
            startContentPhase2();
        }
    }

    /**
     * Called when the Firebase profile connection reports ready. It repeats the view-created
     * notice.
     */
    private void onUserConnectionReady() {
        logVerbose("userConnectionUpdate ready");
        notifyViewCreated();
    }

    /**
     * On success the fresh token is passed on to deletion. On failure an error toast shows when
     * the fragment is still attached to an activity.
     */
    private void onTokenFetched(final FirebaseUser firebaseUser, final Task<GetTokenResult> task) {
        if (task.isSuccessful()) {
            final String token = task.getResult().getToken();
            logVerbose("FirebaseUser[%s] token received", firebaseUser.getUid());
            deleteFirebaseUser(token);
        } else {
            logDebugThrowable(task.getException(), "Error getting firebase user token");
            final FragmentActivity activity = getActivity();
            if (activity != null)
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes the Firebase user data first when a connection exists. The server request follows in
     * both cases.
     */
    private void deleteFirebaseUser(final String token) {
        if (firebaseConnection != null)
            firebaseConnection.deleteUserData(
                    result -> onFirebaseDeleted(token, (Boolean) result)
            );
        else
            startDeletionRequest(token);
    }

    /**
     * The Firebase result is only logged. The server deletion runs whether it succeeded or not.
     */
    private void onFirebaseDeleted(final String token, final Boolean didSucceed) {
        logWarn("User firebase data deletion result: %s", didSucceed);
        startDeletionRequest(token);
    }

    /**
     * The request's error listener may restart re-auth, and its status listener completes the flow
     * in onDeletionFinished.
     */
    private void startDeletionRequest(final String token) {
        final DeleteUserRequest request = new DeleteUserRequest(token);
        request
                .setErrorListener((errorCode) -> onReauthRequired(request, errorCode))
                .setStatusListener(this::onDeletionFinished);
        dataManager.execute(request);
    }

    /**
     * Restarts re-authentication only when the request reports a credential that is too old. Other
     * error codes do nothing here.
     */
    private void onReauthRequired(final DeleteUserRequest request, final int errorCode) {
        if (request.isCredentialTooOld()) {
            onDeleteAccountClick(null);
        }
    }

    /**
     * On success the user is logged out locally and from Firebase. Either way content is restored,
     * ending the loading phase.
     */
    private void onDeletionFinished(final boolean didSucceed) {
        if (didSucceed) {
            BelsatroSettings.getDataStore().logout();
            FirebaseAuth.getInstance().signOut();
        }
        startContentPhase2();
    }

    /**
     * Message code 2 repeats the view-created notice. Code 54 clears the image when its object
     * equals the current imageId. Every message, handled or not, is then passed to the base class.
     */
    @Override
    public boolean handleMessage(final Message msg) {
        switch (msg.what) {
            case 2: {
                notifyViewCreated();
                break;
            }
            case 54: {
                // Clear the shown image when the message refers to the current image
                final Object imageId = msg.obj;
                // The message object is compared to the stored id with equals, and a null object
                // is ignored. applyImageId(null) shows the placeholder and clears imageId.
                if (imageId != null && imageId.equals(this.imageId))
                    applyImageId(null);
                break;
            }
        }
        return super.handleMessage(msg);
    }

    /**
     * Single entry point for changing the shown image. Both the image listener and message
     * handling use it.
     */
    private void applyImageId(final String imageId) {
        showProfileImage(imageId);
    }

    /**
     * Runs inside the save transaction on the managed stored profile, and returns without changes
     * when appProfile or the profile is missing. Email is always written. The other fields are
     * written only when the server enables them, and gender is also skipped when null.
     */
    @SuppressWarnings("UnnecessaryLocalVariable")
    private void saveProfile(final String email,
                             final String name,
                             final String gender,
                             final Date birthDay,
                             final BelsatroCityData city,
                             final Realm realm) {
        if (appProfile == null) return;
        final String userId = BelsatroSettings.getDataStore().getUserId();
        BelsatroMyProfile updatable = BelsatroMyProfile.getMyProfile(realm, userId);
        if (updatable == null) return;
        updatable.setEmail(email);
        if (appProfile.isIs_profile_image_enabled()) {
            // The image record is looked up by the current imageId in the same realm and linked to
            // the profile.
            final BelsatroImageData image = BelsatroImageData.getImage(realm, imageId);
            updatable.setImage(image);
        }
        if (appProfile.isIs_name_enabled())
            updatable.setFullName(name);
        if (gender != null && appProfile.isIs_gender_enabled())
            updatable.setGender(gender);
        if (appProfile.isIs_age_enabled())
            updatable.setBirthDay(birthDay);
        if (appProfile.isIs_city_enabled()) {
            if (city != null) {
                // The city is copied into Realm, inserting it or updating it by primary key, so
                // the managed copy can be linked. A null city clears the stored one.
                final BelsatroCityData copy = realm.copyToRealmOrUpdate(city);
                updatable.setCityData(copy);
            } else {
                updatable.setCityData(null);
            }
        }
        // Consents are recorded in this transaction so they commit together with the profile.
        saveConsents(realm);
        realm.copyToRealmOrUpdate(updatable);
    }

    /**
     * Stores the id and loads it into the image view. A null id shows the placeholder drawable.
     */
    private void showProfileImage(final String imageId) {
        this.imageId = imageId;
        BelsatroUtil.image().getImageChooserForId(imageId).setPlaceholder(R.drawable.profile_image_placeholder).into(profileImageView);
    }

    /**
     * Uses the stored email, or falls back to the Firebase account's email when the stored one is
     * null or empty. The result may still be null.
     */
    private void bindEmail(final BelsatroMyProfile profile) {
        String email = profile.getEmail();
        if (StringUtils.isNullOrEmpty(email)) {
            final FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
            if (user != null)
                email = user.getEmail();
        }
        emailInput.setText(email);
    }

    /**
     * Defaults are a white background and the app's primary resource color. Non-null style hex
     * values override them. The save button gets a contrasting text color, and the progress bar is
     * colored against the background.
     */
    private void applyStyle(final BelsatroStyle style) {
        int backgroundColor = Color.WHITE;
        int primaryColor =
                ContextCompat.getColor(BelsatroSettings.getContext(), R.color.primary);
        if (style != null) {
            if (style.getBackground_color() != null)
                backgroundColor = BelsatroUtil.color().hexToColor(style.getBackground_color());
            if (style.getPrimary_color() != null)
                primaryColor = BelsatroUtil.color().hexToColor(style.getPrimary_color());
        }
        if (backgroundView != null)
            backgroundView.setBackgroundColor(backgroundColor);
        if (saveButton != null) {
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setTextColor(
                    BelsatroUtil.color().getContrastColor(primaryColor)
            );
            BelsatroUtil.view(saveButton).setupRippleBackground(
                    primaryColor,
                    BelsatroUtil.color().getContrastColor(primaryColor),
                    Color.BLACK
            );
        }
        if (progressBar != null) {
            BelsatroUtil.color().setupSpinnerColor(progressBar, backgroundColor);
        }
    }

    /**
     * Adds up to four navigation items in this order: powered by, delete account, logout, start
     * consent.
     */
    private void addNavigationItems(final BelsatroAppData appData) {
        final StudioAppProfile appProfile = this.appProfile;
        final StudioProfilePhase phase = appProfile != null ? appProfile.getProfile() : null;

        // With no phase the default powered-by link resource is used. Otherwise the phase's own
        // link is used.
        if (phase == null || phase.getIs_powered_by_belsatro()) {
            final String defaultUrl = BelsatroSettings.getResourceString(R.string.powered_by_link);
            final String link = phase != null ? phase.getPowered_by_belsatro_link() : defaultUrl;
            addActivityItem(
                    NavigationButtonConfig.create("powered_by_belsatro")
                            .setTitle(BelsatroSettings.getResourceString(R.string.powered_by))
                            .setHideTitle(true)
                            .setImageResource(R.drawable.ic_powered_by)
                            .setIconTint(Color.BLACK)
                            .setClickListener(
                                    new BelsatroContentClickListener()
                                            .setContentType("web")
                                            .setUrl(link)
                                            .setOpenInBrowser(true)
                            )
            );
        }

        // Reads deleteEnabled after bindAppData may have changed it from custom data.
        if (deleteEnabled) {
            addActivityItem(
                    NavigationButtonConfig.create("delete_account")
                            .setTitle(BelsatroSettings.getResourceString(R.string.delete_account))
                            .setHideTitle(true)
                            .setImageResource(R.drawable.ic_delete_account)
                            .setIconTint(Color.BLACK)
                            .setClickListener(
                                    this::onDeleteAccountClick
                            )
            );
        }

        // Logout shows unless a loaded profile turns it off.
        if (appProfile == null || appProfile.isIs_logout_enabled()) {
            addActivityItem(
                    NavigationButtonConfig.create("logout")
                            .setTitle(BelsatroSettings.getResourceString(R.string.logout))
                            .setHideTitle(true)
                            .setImageResource(R.drawable.ic_logout)
                            .setIconTint(Color.BLACK)
                            .setClickListener(
                                    this::onLogoutClick
                            )
            );
        }

        // The start consent item opens the consent link built from that consent's key.
        final ConsentSettingsData consent = appData.getConsent();
        if (consent != null) {
            final BelsatroConsentData startConsent = consent.getStartConsent();
            if (startConsent != null) {
                addActivityItem(
                        NavigationButtonConfig.create("start_consent")
                                .setTitle(startConsent.getTitle())
                                .setHideTitle(true)
                                .setIconTint(Color.BLACK)
                                .setImageResource(R.drawable.ic_consent)
                                .setClickListener(
                                        BelsatroContentClickListener.fromLink(
                                                String.format("belsatro://consent/%s", startConsent.getKey())
                                        )
                                )
                );
            }
        }
    }

    /**
     * Reads the stored profile in a Realm read off the main thread and hands the detached copy to
     * bindProfile.
     */
    private void loadProfileAsync() {
        BelsatroRealmHelper.read(
                ProfileFragment::loadMyProfile
        ).onResult(
                this::bindProfile
        ).runTransactionAsync();
    }

    /**
     * Sends the "profile" analytics event tagged "open" once for each view creation.
     */
    private void trackScreenOpen() {
        BelsatroAnalytic.create("profile")
                .addTags("open")
                .send();
    }

    /**
     * Reports which enabled fields hold a value after a save. With an image and a name only,
     * fields becomes "[image,name]". It does nothing when appProfile is null.
     */
    private void trackEditFields() {
        if (appProfile == null) return;
        List<String> fields = new ArrayList<>();
        if (appProfile.isIs_profile_image_enabled()) {
            if (!TextUtils.isEmpty(imageId))
                fields.add("image");
        }
        if (appProfile.isIs_name_enabled()) {
            if (!TextUtils.isEmpty(nameInput.getText()))
                fields.add("name");
        }
        ProfileConstants.Gender gender = (ProfileConstants.Gender) genderAdapter.getItem(genderSpinner.getSelectedItemPosition());
        if (appProfile.isIs_gender_enabled()) {
            if (gender != null)
                fields.add("gender");
        }
        Integer birthYear = (Integer) ageAdapter.getItem(ageSpinner.getSelectedItemPosition());
        if (appProfile.isIs_age_enabled()) {
            if (birthYear != null)
                fields.add("birthyear");
        }
        BelsatroCityData city = citySearch.getSelectedCity();
        if (appProfile.isIs_city_enabled()) {
            if (city != null)
                fields.add("city");
        }

        BelsatroAnalytic.create("profile")
                .addTags("edit")
                .addString("fields", String.format("[%s]", TextUtils.join(",", fields)))
                .send();
    }
}
