/*
 * Upgrades a stored Realm database in place by editing class and field definitions through
 * DynamicRealm's schema, not through model classes. Realm calls migrate with the old and new
 * version numbers. Only the old number chooses where the chain of steps starts; the new number is
 * only logged. Each step creates classes, adds, renames or drops fields, or deletes whole classes.
 * Later steps link to classes that earlier steps or the existing schema provide, so the steps must
 * stay in ascending order. One reused variable and a few named locals carry a just-built class
 * into the link fields that follow it.
 */
package com.belsatro.sdk.db.realm;

import app.log.Logger2;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

/**
 * Has no instance state beyond the static log tag, and migrate uses only locals, so one instance
 * can serve any number of migrate calls.
 */
class BelsatroSdkRealmMigration implements RealmMigration {

    private final static String TAG = "BelsatroSdkRealmMigration";

    @Override
    public void migrate(final DynamicRealm realm, long oldVersion, long newVersion) {
        Logger2.logDebug(TAG, "RealmMigration from[%d] to[%d]", oldVersion, newVersion);

        final RealmSchema schema = realm.getSchema();
        // Scratch holder for the class a step has just built or fetched. Each step assigns it
        // before reading it, so no value passes from one step to the next.
        RealmObjectSchema objectSchema;

        // Cases fall through so an older version runs every later step too; unknown versions do nothing
        switch ((int) oldVersion) {
            // Builds or completes BelsatroUpdatePolicy, then moves BelsatroAppData to the
            // update_policy field and adds the subscription purchase fields. The old updatePolicy
            // field is removed rather than renamed, so any values in it are not carried over.
            case 95:
                //create object for update policy
                RealmObjectSchema updatePolicy = schema.get("BelsatroUpdatePolicy");
                // Each field is checked on its own, so a BelsatroUpdatePolicy class that already
                // has only some of these fields gets just the missing ones. Calling addField with
                // a name that already exists would throw.
                if (updatePolicy == null) {
                    // The BelsatroArticleData schema must already exist; the "article" link is
                    // typed by it.
                    RealmObjectSchema articleData = schema.get("BelsatroArticleData");

                    updatePolicy = schema.create("BelsatroUpdatePolicy")
                            .addField("title", String.class)
                            .addField("policy", String.class)
                            .addRealmObjectField("article", articleData);
                } else {
                    if (!updatePolicy.hasField("title")) {
                        updatePolicy.addField("title", String.class);
                    }
                    if (!updatePolicy.hasField("policy")) {
                        updatePolicy.addField("policy", String.class);
                    }
                    if (!updatePolicy.hasField("article")) {
                        RealmObjectSchema articleData = schema.get("BelsatroArticleData");
                        updatePolicy.addRealmObjectField("article", articleData);
                    }
                }

                //remove existing dup field data
                RealmObjectSchema appData = schema.get("BelsatroAppData");
                // BelsatroAppData must already exist here, because get returns null for a class
                // that is not in the schema.
                if (appData.hasField("updatePolicy")) {
                    appData.removeField("updatePolicy");
                }

                //change data naming
                if (!appData.hasField("update_policy")) {
                    // This uses the BelsatroUpdatePolicy schema from whichever branch ran above,
                    // whether it was just created or already existed.
                    appData.addRealmObjectField("update_policy", updatePolicy);
                }

                // A Date field is nullable, so existing shop rows read
                // internalMyPurchaseUpdateTime as null until it is written.
                schema.get("BelsatroShop")
                        .addField("internalMyPurchaseUpdateTime", Date.class);

                // BelsatroSubscriptionData has to be created before MyShopPurchase can link to it
                // below.
                objectSchema = schema.create("BelsatroSubscriptionData")
                        .addField("sub_months", int.class)
                        .addField("start_datetime", Date.class)
                        .addField("expiry_datetime", Date.class)
                        .addField("sub_grace_end", Date.class)
                        .addField("is_auto_renew", boolean.class)
                        .addField("has_sub_access", boolean.class);

                schema.get("MyShopPurchase")
                        .addField("payment_platform", String.class)
                        .addField("android_order_id", String.class)
                        .addField("purchase_token", String.class)
                        .addRealmObjectField("subscription", objectSchema);

            // A run that starts at 95 adds android_order_id in step 95 and drops it again here, so
            // that field never survives into the final schema.
            case 97:
                schema.get("MyShopPurchase").removeField("android_order_id");
            // Drops contest, reaction, auth, sync and share fields from several classes. Removing
            // a field discards whatever data it held.
            case 98:
                schema.get("ContestEarnables")
                        .removeField("earn_by_video")
                        .removeField("earn_by_facebook_share");
                schema.get("BelsatroContestData")
                        .removeField("my_silvers")
                        .removeField("choicesConfig")
                        .removeField("response_config")
                        .removeField("offlineRatingGiven")
                        .removeField("isSynced")
                        .removeField("countries")
                        .removeField("frame")
                        .removeField("featured_priority")
                        .removeField("silver_vote_config");
                schema.get("MyVotes").removeField("silver_count");
                schema.get("BelsatroContestParticipant")
                        .removeField("brand")
                        .removeField("user")
                        .removeField("calculatedAverageVoteCount")
                        .removeField("data");
                schema.get("BelsatroArticleData")
                        .removeField("reactions");
                schema.get("BelsatroArticleData")
                        .removeField("recommendationKey")
                        .removeField("recommendationValue");
                schema.get("BelsatroArticleData")
                        .removeField("share_link")
                        .removeField("brand_id");
                schema.get("MyVotes")
                        .removeField("my_choices");
                schema.get("BelsatroShopPackage")
                        .removeField("free_purchase_condition");
                schema.get("BelsatroMyProfile")
                        .removeField("auths")
                        .removeField("isSynced");
                schema.get("BelsatroImageData")
                        .removeField("synced");
                //Delete contest collection
                schema.remove("MySilvers");
                schema.remove("SilverVoteConfig");
                schema.remove("ChoicesConfig");
                schema.remove("ContestEarnables");
                schema.remove("ResponseConfig");
                schema.remove("BasicBelsatroContest");
                schema.remove("ChoiceData");
                schema.remove("ParticipantArInfo");
                schema.remove("TagData");
                schema.remove("ShopPackageCondition");
                schema.remove("ShopPackageConditionShare");
                schema.remove("BelsatroReactionData");
                schema.remove("ReactionItem");
                schema.remove("BelsatroAuth");
                schema.remove("EarnByVideo");
                schema.remove("EarnFacebook");

            // renameField keeps the stored values under the new snake_case names. The three
            // removed icon and color fields lose their data.
            case 99:
                //rating
                schema.get("RatingConfig")
                        .renameField("maxVotes", "max_votes_per_participant")
                        .renameField("maxRating", "max_rating")
                        .renameField("subRatings", "subrating_configs")
                        .removeField("icon_filled")
                        .removeField("icon_hollow")
                        .removeField("color");

            case 100:
                // This requires BelsatroRectangle to already exist in the schema.
                schema.get("BelsatroStyle")
                        .addRealmObjectField("corner_radiuses", schema.get("BelsatroRectangle"));
            case 101:
                // voteId is GivenVote's primary key, so each stored vote must have a distinct id.
                // No class in this migration links to GivenVote.
                objectSchema = schema.create("GivenVote")
                        .addField("voteId", String.class)
                        .addField("type", int.class)
                        .addField("contestKey", String.class)
                        .addField("participantKey", String.class)
                        .addField("timestamp", Date.class)
                        .addPrimaryKey("voteId");

                // RenewFreeVote is created before BelsatroContestData gets its link to it.
                objectSchema = schema.create("RenewFreeVote")
                        .addField("cooldown", int.class)
                        .addField("days_between", int.class)
                        .addField("time", Date.class);
                // Links the RenewFreeVote class that was just created and still held in
                // objectSchema. Existing contests start with a null renew_free_vote.
                schema.get("BelsatroContestData")
                        .addRealmObjectField("renew_free_vote", objectSchema);
            case 102:
                // Needs BelsatroStyle to exist whatever version the run starts from, because step
                // 100 also relies on it and neither step creates it.
                schema.get("BelsatroArticleData")
                        .addRealmObjectField("thumbnail_style", schema.get("BelsatroStyle"));

            case 103:
                // A primitive boolean field is required, so existing navigation rows read false
                // until they are written.
                schema.get("BelsatroNavigationData")
                        .addField("is_toolbar_hidden", boolean.class);
            case 104:
                schema.get("BelsatroContestData")
                        .addField("custom_data", String.class);

            case 105:
                // This is also a required boolean, so existing profiles read is_logout_enabled as
                // false.
                schema.get("StudioAppProfile")
                        .addField("is_logout_enabled", boolean.class);

            case 106:
                // image and icon both link to the same BelsatroImageData class.
                objectSchema = schema.create("BelsatroShareSettings")
                        .addField("web_url", String.class)
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addRealmObjectField("image", schema.get("BelsatroImageData"))
                        .addRealmObjectField("icon", schema.get("BelsatroImageData"))
                        .addField("share_button_text", String.class)
                        .addField("android_app_id", String.class)
                        .addField("ios_app_id", String.class)
                        .addField("ios_store_id", String.class)
                        .addField("dynamic_link_host", String.class)
                        .addField("analytics_source", String.class)
                        .addField("analytics_medium", String.class)
                        .addField("analytics_campaign", String.class);

                // This links the BelsatroShareSettings schema created just above.
                schema.get("BelsatroAppData")
                        .addRealmObjectField("share_settings", objectSchema);

            case 107:
                // A nullable Date, so existing feed rows start with firebaseDataUpdate as null.
                schema.get("BelsatroFeedData")
                        .addField("firebaseDataUpdate", Date.class);

            case 108:
                schema.get("ArticleFieldData")
                        .addField("custom_data", String.class);

            case 109:
                // The sups list on BelsatroMyProfile needs this class first. It also links to
                // TopicData, which must already exist.
                objectSchema = schema.create("BelsatroSUPData")
                        .addField("key", String.class)
                        .addField("user_id", String.class)
                        .addField("feed_key", String.class)
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addField("articleKey", String.class)
                        .addRealmObjectField("topic", schema.get("TopicData"))
                        .addPrimaryKey("key");

                // addRealmListField makes a to-many list rather than a single link, and existing
                // profiles start with an empty sups list.
                schema.get("BelsatroMyProfile")
                        .addRealmListField("sups", objectSchema);

            case 110:
                // subscriptionData links to BelsatroSubscriptionData, which step 95 creates.
                // orderID is the primary key.
                schema.create("BelsatroPurchaseData")
                        .addField("orderID", String.class)
                        .addField("status", String.class)
                        .addField("type", String.class)
                        .addField("purchaseToken", String.class)
                        .addField("belsatroPurchaseKey", String.class)
                        .addField("paymentPlatform", String.class)
                        .addField("playID", String.class)
                        .addField("packageKey", String.class)
                        .addField("shopKey", String.class)
                        .addField("contestKey", String.class)
                        .addField("participantKey", String.class)
                        .addField("voteCount", int.class)
                        .addField("price", long.class)
                        .addField("created", Date.class)
                        .addField("purchasedTime", Date.class)
                        .addField("acknowledgedTime", Date.class)
                        .addField("serverUpdatedTime", Date.class)
                        .addField("internalUpdateTime", Date.class)
                        .addRealmObjectField("subscriptionData", schema.get("BelsatroSubscriptionData"))
                        .addPrimaryKey("orderID");

            case 111:
                // The same BelsatroStyle schema is linked from both the contest and the
                // participant classes.
                objectSchema = schema.get("BelsatroStyle");
                schema.get("BelsatroContestData").addRealmObjectField("style", objectSchema);
                schema.get("BelsatroContestParticipant").addRealmObjectField("style", objectSchema);

            case 112:
                // Fetched with get and null-checked rather than assumed present, unlike most steps
                // here.
                objectSchema = schema.get("BelsatroPurchaseData");
                // This is a no-op when BelsatroPurchaseData is absent or already has currency, so
                // it can run more than once without throwing.
                if (objectSchema != null && !objectSchema.hasField("currency")) {
                    objectSchema.addField("currency", String.class);
                }

            // 113 and 114 share one step, so both versions end up creating BelsatroCampaignData.
            case 113:
            case 114:
                // campaignKey is the primary key. No class in this migration links to
                // BelsatroCampaignData, so campaigns stand alone and are found by key.
                schema.create("BelsatroCampaignData")
                        .addField("campaignKey", String.class)
                        .addField("title", String.class)
                        .addField("link", String.class)
                        .addField("articleKey", String.class)
                        .addField("isAuthRequired", boolean.class)
                        .addField("myCode", String.class)
                        .addField("start", Date.class)
                        .addField("end", Date.class)
                        .addField("internalUpdateTime", Date.class)
                        .addPrimaryKey("campaignKey");

            // Removing the whole class discards all of its rows. This step changes no fields in
            // other classes.
            case 120:
                //remove legacy class
                schema.remove("BelsatroAnalyticsData");

            case 121:
                // Strips four fields from image data before the new classes in this step begin
                // linking to it.
                objectSchema = schema.get("BelsatroImageData");
                objectSchema.removeField("tags")
                        .removeField("isRecommended")
                        .removeField("user")
                        .removeField("brand");

                // imageData repeats the lookup held in objectSchema. The named local keeps that
                // schema usable after objectSchema is reassigned for the new classes below.
                RealmObjectSchema imageData = schema.get("BelsatroImageData");
                RealmObjectSchema navigationSchema = schema.get("BelsatroNavigationData");
                RealmObjectSchema styleSchema = schema.get("BelsatroStyle");

                // A plain value class with no primary key. In this migration only
                // BelsatroConventionData's days list links to it.
                objectSchema = schema.create("BelsatroConventionDayData")
                        .addField("id", String.class)
                        .addField("title", String.class)
                        .addField("topText", String.class)
                        .addField("bottomText", String.class)
                        .addField("start", Date.class)
                        .addField("end", Date.class);

                // key is the primary key. No class in this migration links to
                // BelsatroFavouriteData.
                objectSchema = schema.create("BelsatroFavouriteData")
                        .addField("key", String.class)
                        .addField("type", String.class)
                        .addField("created", Date.class)
                        .addPrimaryKey("key");

                // BelsatroSearchHelp must exist before the searchHelps lists on
                // BelsatroTimeSlotData and BelsatroConventionData.
                objectSchema = schema.create("BelsatroSearchHelp")
                        .addField("term", String.class)
                        .addRealmObjectField("icon", imageData);

                // Venue rows have no primary key. Their image, navigation and style links share
                // the class schemas fetched at the top of this step.
                objectSchema = schema.create("BelsatroVenueData")
                        .addField("id", String.class)
                        .addField("articleKey", String.class)
                        .addRealmObjectField("image", imageData)
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addRealmObjectField("navigation", navigationSchema)
                        .addRealmObjectField("style", styleSchema);

                // A time slot refers to its convention, venue and day by key strings
                // (conventionKey, venueID, dayId), not by links. Only searchHelps is a real list
                // link.
                objectSchema = schema.create("BelsatroTimeSlotData")
                        .addField("key", String.class)
                        .addField("conventionKey", String.class)
                        .addField("venueID", String.class)
                        .addField("articleKey", String.class)
                        .addField("start", Date.class)
                        .addField("end", Date.class)
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addField("timeText", String.class)
                        .addRealmObjectField("image", imageData)
                        .addRealmObjectField("navigation", navigationSchema)
                        .addRealmObjectField("style", styleSchema)
                        .addField("dayId", String.class)
                        .addRealmListField("searchHelps", schema.get("BelsatroSearchHelp"))
                        .addField("updated", Date.class)
                        .addPrimaryKey("key");

                // The venues, days and searchHelps lists need BelsatroVenueData,
                // BelsatroConventionDayData and BelsatroSearchHelp, all created above.
                objectSchema = schema.create("BelsatroConventionData")
                        .addField("key", String.class)
                        .addField("title", String.class)
                        .addRealmObjectField("image", imageData)
                        .addField("start", Date.class)
                        .addField("end", Date.class)
                        .addRealmListField("venues", schema.get("BelsatroVenueData"))
                        .addRealmListField("days", schema.get("BelsatroConventionDayData"))
                        .addRealmListField("searchHelps", schema.get("BelsatroSearchHelp"))
                        .addField("updated", Date.class)
                        .addField("internalUpdateTime", Date.class)
                        .addPrimaryKey("key");

            // This adds to BelsatroConventionData, which step 121 creates.
            case 126:
                // BelsatroCustomData has a single string field and no key, and it exists here only
                // as the target of the convention's customData link.
                RealmObjectSchema customData = schema.create("BelsatroCustomData")
                        .addField("customData", String.class);

                // This links the BelsatroCustomData class created just above.
                schema.get("BelsatroConventionData").addRealmObjectField("customData", customData);

            case 127:
                // Needs BelsatroPurchaseData, which step 110 creates. Unlike step 112, this
                // addField is not guarded, so the class must exist and must not already have
                // offerToken.
                schema.get("BelsatroPurchaseData")
                        .addField("offerToken", String.class);

            case 128:
                // These are reassigned, not redeclared. The locals from step 121 share the
                // switch's scope, but they are unassigned when the switch jumps straight to case
                // 128.
                styleSchema = schema.get("BelsatroStyle");
                imageData = schema.get("BelsatroImageData");

                //terms
                RealmObjectSchema consentButtonData = schema.create("ConsentButton")
                        .addField("text", String.class)
                        .addRealmObjectField("style", schema.get("BelsatroStyle"))
                ;

                // This must exist before BelsatroConsentData declares its subConsents list. key is
                // the primary key, set through FieldAttribute.
                RealmObjectSchema subConsent = schema.create("BelsatroSubConsentData")
                        .addField("key", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addField("version", int.class)
                        .addField("consentType", String.class)
                        .addField("isMandatory", boolean.class)
                        .addField("isDefaultSelected", boolean.class)
                        .addField("requirementFor", String.class)
                        .addRealmObjectField("image", imageData)
                        .addRealmObjectField("style", styleSchema)
                ;

                // The four button links all point to the ConsentButton class, so each consent can
                // hold up to four separate button objects, each with its own text and style.
                RealmObjectSchema consentData = schema.create("BelsatroConsentData")
                        .addField("key", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addField("version", int.class)
                        .addField("link", String.class)
                        .addField("primaryConsentTitle", String.class)
                        .addField("legitimateInterestTitle", String.class)
                        .addField("isMandatory", boolean.class)
                        .addField("isDefaultSelected", boolean.class)
                        .addField("consentType", String.class)
                        .addField("requirementFor", String.class)
                        .addField("articleKey", String.class)
                        .addField("created", Date.class)
                        .addField("updated", Date.class)
                        .addRealmObjectField("image", imageData)
                        .addRealmObjectField("yesButton", consentButtonData)
                        .addRealmObjectField("noButton", consentButtonData)
                        .addRealmObjectField("moreButton", consentButtonData)
                        .addRealmObjectField("confirmButton", consentButtonData)
                        .addRealmObjectField("style", styleSchema)
                        .addRealmListField("subConsents", subConsent)
                ;

                // All four consent links point to BelsatroConsentData.
                RealmObjectSchema appConsentData = schema.create("ConsentSettingsData")
                        .addField("key", String.class, FieldAttribute.PRIMARY_KEY)
                        .addRealmObjectField("startConsent", consentData)
                        .addRealmObjectField("registerConsent", consentData)
                        .addRealmObjectField("surveyConsent", consentData)
                        .addRealmObjectField("contestConsent", consentData)
                ;

                // appData is declared in step 95, so a run that starts at 128 skips that
                // assignment and the schema has to be fetched again before use.
                appData = schema.get("BelsatroAppData");
                appData.addRealmObjectField("consent", appConsentData);

                // Keyed by consentKey and not linked from any class here, so each user consent
                // record is found by its key alone.
                schema.create("BelsatroUserConsentData")
                        .addField("consentKey", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("type", String.class)
                        .addField("version", int.class)
                        .addField("isAcceptAll", boolean.class)
                        .addField("consentType", String.class)
                        .addField("isConsent", boolean.class)
                        .addField("requirementFor", String.class);

            case 130:
                // ContestConfig and RatingConfig must already exist. The added booleans are
                // required, so existing rows read them as false.
                RealmObjectSchema contestConfig = schema.get("ContestConfig");
                contestConfig.addField("is_grid_hidden", boolean.class);

                RealmObjectSchema ratingConfig = schema.get("RatingConfig");
                ratingConfig.addField("is_submit_button", boolean.class)
                        .addField("is_all_ratings_required", boolean.class);

            case 131:
                // This is the last step, and every matched start version falls through to it.
                // Existing votes read previousUniqueVoterCount as 0 and isVoted as false.
                RealmObjectSchema myVote = schema.get("MyVotes");
                myVote.addField("previousUniqueVoterCount", long.class)
                        .addField("isVoted", boolean.class);
        }
    }
}
