/*
 * Models one field of an article layout as a Realm object that can nest further fields through
 * subfields. A field can also carry optional image, video, ad, style, navigation, contest,
 * participant, follow, web and slide data. Two parsers build it from JSON: readFieldData and
 * readDataArray produce a plain in-memory tree without Realm, while readSingleField and
 * parseSFields store each nested part in a given Realm as they go and leave the field itself for
 * the caller to copy, as parseSingleField does. Both parsers start with a Gson pass for the simple
 * fields and then read each nested key through the class that owns that type. Public getters and
 * setters go through the realmGet$/realmSet$ accessors, so a managed proxy can supply database
 * values.
 */
package com.belsatro.sdk.db.realm.model.article;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroFollowData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestData;
import com.belsatro.sdk.db.realm.model.contest.BelsatroContestParticipant;
import com.belsatro.sdk.service.image.ImageRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.google.gson.annotations.Expose;

import app.log.Logger2;

import app.media2.ImageSize;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_article_ArticleFieldDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.helper.ImageChooserUtil;

public class ArticleFieldData extends RealmObject implements ImageIdentifierInterface,com_belsatro_sdk_db_realm_model_article_ArticleFieldDataRealmProxyInterface {

    /**
     * Log tag, used when custom_data holds text that is not valid JSON.
     */
    private static final String TAG = "ArticleFieldData";

    @Expose
    private String type;

    /**
     * Filled from a web_data key. On the Realm path it stays unset when the reader returns null.
     */
    private BelsatroWebContent web_data;

    /**
     * Parsed by Gson straight into SlidesData, with no dedicated reader.
     */
    private SlidesData slides_data;

    /**
     * Image data of the field.
     */
    private BelsatroImageData image;

    @Expose
    private String field_id;

    @Expose
    private boolean full_screen;

    /**
     * Whether the field is scrollable.
     */
    @Expose
    private boolean scrollable;

    @Expose
    private String text;

    /**
     * Child fields of the same type, so a field tree can nest as deep as the JSON does. Each child
     * goes through the same reader as its parent.
     */
    private RealmList<ArticleFieldData> subfields;

    /**
     * Video data in field.
     */
    private BelsatroVideoData video;

    /**
     * Custom JSON data for field, stored as a string.
     */
    @Expose(serialize = false,deserialize = false)
    private String custom_data;

    /**
     * Embedded ad data.
     */
    private BelsatroAdData ad;

    /**
     * Article field style.
     */
    private BelsatroStyle style;

    /**
     * Optional navigation data.
     */
    private BelsatroNavigationData navigation;

    /**
     * Both parsers read this with the fixed argument "data_type_static", and the Realm path merges
     * it by primary key.
     */
    private  BelsatroContestData contest;


    /**
     * Set only when the reader returns a participant, so a null result keeps whatever the Gson
     * pass left.
     */
    private BelsatroContestParticipant participant;

    /**
     * On the Realm path every participant is merged by primary key before this list is built.
     */
    private RealmList<BelsatroContestParticipant> participants;

    /**
     * On the Realm path this is stored with copyToRealm, so each parse adds a new follow row.
     */
    private BelsatroFollowData follow;

    /**
     * No parser or public method here touches this value; only the realm accessors read and write
     * it.
     */
    private Date internalUpdateTime;

    //public constructor for realm
    public ArticleFieldData()
    {
        // Only a managed instance built by Realm is a RealmObjectProxy that needs its object
        // context bound; new ArticleFieldData() skips this step.
        if(this instanceof RealmObjectProxy)
        {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Runs readSingleField on each element in order, so the nested parts are stored in realm but
     * the returned fields are not; the caller copies them, as the subfields case does. Every
     * element must be a JSON object, or getAsJsonObject throws. An empty array gives an empty
     * list. The list holds no nulls, because readSingleField returns null only for a null object.
     */
    public static List<ArticleFieldData> parseSFields(Realm realm, JsonArray jsonArray)
    {
        List<ArticleFieldData> list=new ArrayList<>();
        for(JsonElement json:jsonArray)
        {
            ArticleFieldData data=ArticleFieldData.readSingleField(realm,json.getAsJsonObject());

            list.add(data);

        }

        return list;
    }


    /**
     * Reads one field from the stream and copies it into realm with copyToRealm, so the caller
     * gets a managed object and must be inside a write transaction. A null from the reader is
     * passed through without copying.
     */
    public static ArticleFieldData parseSingleField(Realm realm, com.google.gson.stream.JsonReader source)
    {
        ArticleFieldData data=ArticleFieldData.readSingleField(realm,source);
        if(data!=null)
        {
            data=realm.copyToRealm(data);
        }
        return data;
    }

    /**
     * Realm-free counterpart of parseSFields that builds plain objects, none of which are copied
     * into a database. Each element must be a JSON object. An empty array yields an empty list.
     */
    public static List<ArticleFieldData> readDataArray(JsonArray array) {

        List<ArticleFieldData> internalDatas=new ArrayList<>();


        for(JsonElement element : array)
        {
            JsonObject json=element.getAsJsonObject();
            internalDatas.add(readFieldData(json));
        }

        return internalDatas;
    }

    /**
     * Handles the same keys as readSingleField(Realm, JsonObject), but every nested reader is its
     * realm-free readData variant and nothing is copied, so the result and all its children stay
     * unmanaged. Null input returns null; any other input yields a non-null field.
     */
    private static ArticleFieldData readFieldData(JsonObject json) {

        if(json==null)
        {
            return null;
        }


        Gson parser= BelsatroRealm.getExposeGsonParser();
        ArticleFieldData fieldData= parser.fromJson(json,ArticleFieldData.class);
        // Gson has already filled the @Expose fields, and this loop overwrites the nested objects
        // from their own keys. Unknown keys are ignored. Each handled value must be the right JSON
        // kind, or getAsJsonObject/getAsJsonArray throws IllegalStateException.
        for(Map.Entry<String,JsonElement> entry:json.entrySet())
        {
            switch (entry.getKey())
            {
                case "ad":
                    BelsatroAdData adData=BelsatroAdData.readData(entry.getValue().getAsJsonObject());
                    fieldData.setAd(adData);
                    break;
                case "custom_data":
                    // Stored as the compact JSON text of the object, because a Realm field cannot
                    // hold a JsonObject; getCustom_data parses it back.
                    fieldData.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;
                case "follow":
                    BelsatroFollowData data=BelsatroFollowData.readData(entry.getValue().getAsJsonObject());
                    fieldData.setFollow(data);
                    break;
                case "image":
                    BelsatroImageData imageData=BelsatroImageData.readData(entry.getValue().getAsJsonObject());

                    fieldData.setImage(imageData);
                    break;
                case "navigation":
                    BelsatroNavigationData navigationData=BelsatroNavigationData.readData(entry.getValue().getAsJsonObject());
                    fieldData.setNavigation(navigationData);
                    break;
                case "participant":
                    BelsatroContestParticipant participant=BelsatroContestParticipant.readData(entry.getValue().getAsJsonObject());
                    if(participant!=null)
                    {
                        fieldData.setParticipant(participant);
                    }
                    break;
                case "participants":
                    RealmList<BelsatroContestParticipant> participantsList=new RealmList<>();
                    participantsList.addAll(BelsatroContestParticipant.readDataArray(entry.getValue().getAsJsonArray()));
                    fieldData.setParticipants(participantsList);
                    break;
                case "contest":
                    BelsatroContestData contestData=BelsatroContestData.readData(entry.getValue().getAsJsonObject(), "data_type_static" );
                    fieldData.setContest(contestData);
                    break;
                case "style":
                    BelsatroStyle style=BelsatroStyle.readData(entry.getValue().getAsJsonObject());
                    fieldData.setStyle(style);
                    break;
                case "subfields":
                    RealmList<ArticleFieldData> dataRealmList=new RealmList<>();
                    // Recursion: each subfield goes through readDataArray and so through
                    // readFieldData again.
                    dataRealmList.addAll(ArticleFieldData.readDataArray(entry.getValue().getAsJsonArray()));
                    fieldData.setSubfields(dataRealmList);
                    break;
                case "slides_data":
                    SlidesData slidesData=parser.fromJson(entry.getValue(),SlidesData.class);
                    fieldData.setSlides_data(slidesData);
                    break;
                case "video":
                    BelsatroVideoData videoData=BelsatroVideoData.readData(entry.getValue().getAsJsonObject());

                    fieldData.setVideo(videoData);
                    break;
                case "web_data":
                    BelsatroWebContent webContent=BelsatroWebContent.readData(entry.getValue().getAsJsonObject());
                    fieldData.setWeb_data(webContent);
                    break;
            }
        }

        return fieldData;
    }


    /**
     * Reads one whole JSON object from the stream through BelsatroUtil.api() and delegates. Unlike
     * parseSingleField, it copies only the nested parts, not the field itself.
     */
    public static ArticleFieldData readSingleField(Realm realm,com.google.gson.stream.JsonReader source)
    {
        JsonObject jsonObject = BelsatroUtil.api().readJsonObject(source);

        return readSingleField(realm,jsonObject);
    }

    public BelsatroAdData getAd() {
        return realmGet$ad();
    }

    public BelsatroContestData getContest() {
        return realmGet$contest();
    }

    /**
     * Parses the stored text into a new JSONObject on each call, so edits to the result are not
     * saved back. Returns null when nothing is stored or when the text is not valid JSON; the
     * second case is logged.
     */
    public JSONObject getCustom_data() {
        try {

            if(realmGet$custom_data()==null)
            {
                return null;
            }

            return new JSONObject(realmGet$custom_data());
        } catch (JSONException e) {
            Logger2.logInfo(TAG, "Unable to make custom data JSON");
            return null;
        }
    }

    public String getField_id() {
        return realmGet$field_id();
    }

    public BelsatroFollowData getFollow() {
        return realmGet$follow();
    }
    @Override
    public BelsatroImageData getImage() {
        return realmGet$image();
    }

    /**
     * Both overloads pass this field, as its ImageIdentifierInterface, to ImageChooserUtil; the
     * second overload also passes the size to fit.
     */
    @Override
    public ImageRequest getImageChooser() {
        return ImageChooserUtil.getImageChooser2(this);
    }

    @Override
    public ImageRequest getImageChooser(ImageSize fitSize) {
        return ImageChooserUtil.getImageChooserWithCallback(this, fitSize);
    }

    /**
     * Null-safe shortcut to the image id: a field without image data returns null instead of
     * throwing.
     */
    @Override
    public String getImage_id() {

        if(realmGet$image()==null)
        {
            return null;
        }

        return realmGet$image().getImage_id();
    }

    public BelsatroNavigationData getNavigation() {
        return realmGet$navigation();
    }

    public BelsatroContestParticipant getParticipant() {
        return realmGet$participant();
    }

    public RealmList<BelsatroContestParticipant> getParticipants() {
        return realmGet$participants();
    }

    public SlidesData getSlides_data() {
        return realmGet$slides_data();
    }

    public BelsatroStyle getStyle() {
        return realmGet$style();
    }

    public RealmList<ArticleFieldData> getSubfields() {
        return realmGet$subfields();
    }

    public String getText() {
        return realmGet$text();
    }

    public String getType() {
        return realmGet$type();
    }

    public BelsatroVideoData getVideo() {
        return realmGet$video();
    }

    public BelsatroWebContent getWeb_data() {
        return realmGet$web_data();
    }

    public boolean isFull_screen() {
        return realmGet$full_screen();
    }

    public boolean isScrollable() {
        return realmGet$scrollable();
    }

    public void setAd(BelsatroAdData ad) {
        realmSet$ad(ad);
    }

    public void setContest(BelsatroContestData contest) {
        realmSet$contest(contest);
    }

    public void setCustom_data(String custom_data) {
        realmSet$custom_data(custom_data);
    }

    public void setField_id(String field_id) {
        realmSet$field_id(field_id);
    }

    public void setFollow(BelsatroFollowData follow) {
        realmSet$follow(follow);
    }

    public void setFull_screen(boolean full_screen) {
        realmSet$full_screen(full_screen);
    }

    public void setImage(BelsatroImageData image) {
        realmSet$image(image);
    }

    public void setNavigation(BelsatroNavigationData navigation) {
        realmSet$navigation(navigation);
    }

    public void setParticipant(BelsatroContestParticipant participant) {
        realmSet$participant(participant);
    }

    public void setParticipants(RealmList<BelsatroContestParticipant> participants) {
        realmSet$participants(participants);
    }

    public void setScrollable(boolean scrollable) {
        realmSet$scrollable(scrollable);
    }

    public void setSlides_data(SlidesData slides_data) {
        realmSet$slides_data(slides_data);
    }

    public void setStyle(BelsatroStyle style) {
        realmSet$style(style);
    }

    public void setSubfields(RealmList<ArticleFieldData> subfields) {
        realmSet$subfields(subfields);
    }

    public void setText(String text) {
        realmSet$text(text);
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    public void setVideo(BelsatroVideoData video) {
        realmSet$video(video);
    }

    public void setWeb_data(BelsatroWebContent web_data) {
        realmSet$web_data(web_data);
    }

    /**
     * Realm path: each nested part is read by its realm-aware reader and then stored in realm, so
     * the call must run inside a write transaction. The returned field itself stays unmanaged
     * until the caller copies it. Null input returns null.
     */
    public static ArticleFieldData readSingleField(Realm realm,JsonObject json) {

        if(json==null)
        {
            return null;
        }


        Gson parser= BelsatroRealm.getExposeGsonParser();
        ArticleFieldData fieldData= parser.fromJson(json,ArticleFieldData.class);
        for(Map.Entry<String,JsonElement> entry:json.entrySet())
        {
            switch (entry.getKey())
            {
                case "ad":
                    BelsatroAdData adData=BelsatroAdData.readAdData(realm,entry.getValue().getAsJsonObject());
                    if(adData!=null)
                    {
                        // copyToRealmOrUpdate merges by primary key, so a repeated ad, image,
                        // participant, contest, video or web content updates its row instead of
                        // adding a second one.
                        adData=realm.copyToRealmOrUpdate(adData);
                    }
                    fieldData.setAd(adData);
                    break;
                case "custom_data":
                    fieldData.setCustom_data(entry.getValue().getAsJsonObject().toString());
                    break;
                case "follow":
                    BelsatroFollowData data=BelsatroFollowData.readFollow(realm,entry.getValue().getAsJsonObject());
                    if(data!=null)
                    {
                        // copyToRealm inserts a new row, so follow, navigation and style rows are
                        // added again on every parse of the same JSON.
                        data=realm.copyToRealm(data);
                    }
                    fieldData.setFollow(data);
                    break;
                case "image":
                    BelsatroImageData imageData=BelsatroImageData.readSingleImage(realm,entry.getValue().getAsJsonObject());
                    if(imageData!=null)
                    {
                        imageData=realm.copyToRealmOrUpdate(imageData);
                    }
                    fieldData.setImage(imageData);
                    break;
                case "navigation":
                    BelsatroNavigationData navigationData=BelsatroNavigationData.readNavigation(realm,entry.getValue().getAsJsonObject());
                    if(navigationData!=null)
                    {
                        navigationData=realm.copyToRealm(navigationData);
                    }
                    fieldData.setNavigation(navigationData);
                    break;
                case "participant":
                    BelsatroContestParticipant participant=BelsatroContestParticipant.readSingleContestParticipant(realm,entry.getValue().getAsJsonObject());
                    if(participant!=null)
                    {
                        participant=realm.copyToRealmOrUpdate(participant);
                        // Set only inside the null check, so a missing participant keeps whatever
                        // the Gson pass left instead of clearing it.
                        fieldData.setParticipant(participant);
                    }
                    break;
                case "participants":
                    RealmList<BelsatroContestParticipant> participantsList=new RealmList<>();
                    // readContestParticipants returns the parsed participants, and
                    // copyToRealmOrUpdate merges the whole batch and returns the managed objects
                    // that fill the list.
                    participantsList.addAll(realm.copyToRealmOrUpdate(BelsatroContestParticipant.readContestParticipants(realm,entry.getValue().getAsJsonArray())));
                    fieldData.setParticipants(participantsList);
                    break;
                case "contest":
                    BelsatroContestData contestData=BelsatroContestData.readSingleContest(realm,entry.getValue().getAsJsonObject(), "data_type_static" );
                    if(contestData!=null)
                    {
                        contestData=realm.copyToRealmOrUpdate(contestData);
                    }
                    fieldData.setContest(contestData);
                    break;
                case "style":
                    BelsatroStyle style=BelsatroStyle.readStyle(realm,entry.getValue().getAsJsonObject());
                    if(style!=null)
                    {
                        style=realm.copyToRealm(style);
                    }
                    fieldData.setStyle(style);

                    break;
                case "subfields":
                    RealmList<ArticleFieldData> dataRealmList=new RealmList<>();
                    // Recursion: parseSFields stores each child's nested parts, then copyToRealm
                    // stores the children themselves. For a field with two subfields that each
                    // hold an image, the two images are merged first, then the two subfield rows
                    // are inserted and placed in this list.
                    dataRealmList.addAll(realm.copyToRealm(ArticleFieldData.parseSFields(realm,entry.getValue().getAsJsonArray())));
                    fieldData.setSubfields(dataRealmList);
                    break;
                case "slides_data":
                    SlidesData slidesData=parser.fromJson(entry.getValue(),SlidesData.class);
                    // Gson builds SlidesData from the value, and copyToRealm then stores it.
                    slidesData=realm.copyToRealm(slidesData);
                    fieldData.setSlides_data(slidesData);
                    break;
                case "video":
                    BelsatroVideoData videoData=BelsatroVideoData.readSingleVideo(realm,entry.getValue().getAsJsonObject());
                    if(videoData!=null)
                    {
                        videoData=realm.copyToRealmOrUpdate(videoData);
                    }
                    fieldData.setVideo(videoData);
                    break;
                case "web_data":
                    BelsatroWebContent webData=BelsatroWebContent.readWebContent(realm,entry.getValue().getAsJsonObject());
                    if(webData!=null)
                    {
                        // Set only when the reader returns content, so a null result leaves
                        // web_data as the Gson pass left it.
                        webData=realm.copyToRealmOrUpdate(webData);
                        fieldData.setWeb_data(webData);
                    }
                    break;
            }
        }

        return fieldData;
    }

    /**
     * Backing accessors required by the proxy interface. They hold data only while the object is
     * unmanaged; a managed proxy overrides them to use the database.
     */
    @Override
    public BelsatroAdData realmGet$ad() {
        return ad;
    }

    @Override
    public BelsatroContestData realmGet$contest() {
        return contest;
    }

    @Override
    public String realmGet$custom_data() {
        return custom_data;
    }

    @Override
    public String realmGet$field_id() {
        return field_id;
    }

    @Override
    public BelsatroFollowData realmGet$follow() {
        return follow;
    }

    @Override
    public boolean realmGet$full_screen() {
        return full_screen;
    }

    @Override
    public BelsatroImageData realmGet$image() {
        return image;
    }

    @Override
    public Date realmGet$internalUpdateTime() {
        return internalUpdateTime;
    }

    @Override
    public BelsatroNavigationData realmGet$navigation() {
        return navigation;
    }

    @Override
    public BelsatroContestParticipant realmGet$participant() {
        return participant;
    }

    /**
     * Returns a raw RealmList; getParticipants hands it out as the typed list.
     */
    @Override
    public RealmList realmGet$participants() {
        return participants;
    }

    @Override
    public boolean realmGet$scrollable() {
        return scrollable;
    }

    @Override
    public SlidesData realmGet$slides_data() {
        return slides_data;
    }

    @Override
    public BelsatroStyle realmGet$style() {
        return style;
    }

    @Override
    public RealmList realmGet$subfields() {
        return subfields;
    }

    @Override
    public String realmGet$text() {
        return text;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public BelsatroVideoData realmGet$video() {
        return video;
    }

    @Override
    public BelsatroWebContent realmGet$web_data() {
        return web_data;
    }

    @Override
    public void realmSet$ad(BelsatroAdData ad) {
        this.ad = ad;
    }

    @Override
    public void realmSet$contest(BelsatroContestData contest) {
        this.contest = contest;
    }

    @Override
    public void realmSet$custom_data(String custom_data) {
        this.custom_data = custom_data;
    }

    @Override
    public void realmSet$field_id(String field_id) {
        this.field_id = field_id;
    }

    @Override
    public void realmSet$follow(BelsatroFollowData follow) {
        this.follow = follow;
    }

    @Override
    public void realmSet$full_screen(boolean full_screen) {
        this.full_screen = full_screen;
    }

    @Override
    public void realmSet$image(BelsatroImageData image) {
        this.image = image;
    }

    @Override
    public void realmSet$internalUpdateTime(Date internalUpdateTime) {
        this.internalUpdateTime = internalUpdateTime;
    }

    @Override
    public void realmSet$navigation(BelsatroNavigationData navigation) {
        this.navigation = navigation;
    }

    @Override
    public void realmSet$participant(BelsatroContestParticipant participant) {
        this.participant = participant;
    }

    @Override
    public void realmSet$participants(RealmList participants) {
        this.participants = participants;
    }

    @Override
    public void realmSet$scrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    @Override
    public void realmSet$slides_data(SlidesData slides_data) {
        this.slides_data = slides_data;
    }

    @Override
    public void realmSet$style(BelsatroStyle style) {
        this.style = style;
    }

    @Override
    public void realmSet$subfields(RealmList subfields) {
        this.subfields = subfields;
    }

    @Override
    public void realmSet$text(String text) {
        this.text = text;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    @Override
    public void realmSet$video(BelsatroVideoData video) {
        this.video = video;
    }

    @Override
    public void realmSet$web_data(BelsatroWebContent web_data) {
        this.web_data = web_data;
    }


    /**
     * String constants grouped so they can be referred to by name. The private constructor at the
     * end keeps the holder from being instantiated.
     */
    public static final class ArticleTypes
    {
        public static final String IMAGE = "image";
        public static final String TEXT = "text";
        public static final String BUTTON = "button";
        public static final String AD = "ad";
        public static final String VERTICAL_STACK = "vertical_stack";
        public static final String VERTICAL_STACK_SCROLLABLE = "vertical_stack_scrollable";
        public static final String HORIZONTAL_STACK = "horizontal_stack";
        public static final String HORIZONTAL_STACK_SCROLLABLE = "horizontal_stack_scrollable";
        public static final String VIDEO = "video";
        /**
         * These two values use hyphens where the others use underscores, so any string comparison
         * must match the exact text.
         */
        public static final String CONTEST_INLINE = "contest-inline";
        public static final String CONTEST_THUMBNAIL = "contest-thumbnail";
        public static final String WEB = "web";
        public static final String FOLLOW = "follow";
        public static final String PARTICIPANT = "participant";
        public static final String RELATIVE_STACK = "relative_stack";
        public static final String SLIDES_STACK = "slides_stack";

        private ArticleTypes()
        {

        }
    }
}
