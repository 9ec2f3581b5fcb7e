/*
 * Extends the customer record with logic that turns its stored text into display data: a one-line
 * address, a color and scale for the weight, a category tree and per-screen groups of extra
 * fields. Extra fields are loaded lazily. The first getExtraFieldsFromScreen call runs
 * loadCustomerInfo, which fills the shared screens list through findOrAddScreen and
 * findOrAddScreenLabel, and later calls only sort and search that list. Categories are not cached:
 * parseCategories rebuilds them from the categories string on each call, and getLastCategory calls
 * it. The inner classes hold the parsed data, and the two comparators order screens and labels by
 * their sequence numbers.
 */
package com.brarinix.zoemob.api.db;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Customer with parsed extra fields and categories.
 *
 */
public final class CustomerInfo extends CustomerDto implements Comparable {
    /** Straight-line distance from the device in km, set while a list is filtered; not stored. */
    private Double distance = null;

    public Double getDistance() {
        return distance;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    /**
     * Returns 0 for any argument, so a stable sort that uses this ordering leaves the list in its
     * existing order.
     */
    @Override
    public int compareTo(Object another) {
        return 0;
    }

    /**
     * Builds the address by appending each usable part after a separator. A part is usable when it
     * is non-empty and is not the text "null" in any case, and the separator is left out while the
     * text so far is still empty. Number, complement, area and zip follow a comma, city follows "
     * - " and state follows "/". Example: street "Main St", number "10", no complement, area
     * "Center", zip "12345", city "Town" and state "ST" give "Main St, 10, Center, 12345 -
     * Town/ST". If every part is missing, the result is an empty string, never null.
     */
    public String formatAddress(Context context){
        String address = getAddress();

        if(TextUtils.isEmpty(address) || address.equalsIgnoreCase("null")){
            address = "";
        }

        if(!TextUtils.isEmpty(getAddressNumber()) && !getAddressNumber().equalsIgnoreCase("null")){
            address = (!TextUtils.isEmpty(address) ? address + ", " : "") + getAddressNumber();
        }

        if(!TextUtils.isEmpty(getAddressComp()) && !getAddressComp().equalsIgnoreCase("null")){
            address = (!TextUtils.isEmpty(address) ? address + ", " : "") + getAddressComp();
        }

        if(!TextUtils.isEmpty(getAddressArea()) && !getAddressArea().equalsIgnoreCase("null")){
            address = (!TextUtils.isEmpty(address) ? address + ", " : "") + getAddressArea();
        }

        if(!TextUtils.isEmpty(getAddressZipCode()) && !getAddressZipCode().equalsIgnoreCase("null")){
            address = (!TextUtils.isEmpty(address) ? address + ", " : "") + getAddressZipCode();
        }

        if(!TextUtils.isEmpty(getAddressCity()) && !getAddressCity().equalsIgnoreCase("null")){
            address = (!TextUtils.isEmpty(address) ? address + " - " : "") + getAddressCity();
        }

        if(!TextUtils.isEmpty(getAddressState()) && !getAddressState().equalsIgnoreCase("null")){
            address = (!TextUtils.isEmpty(address) ? address + "/" : "") + getAddressState();
        }

        // The country is only shown when it differs from the device locale's country
        if(!TextUtils.isEmpty(getAddressCountryCode()) && !getAddressCountryCode().equalsIgnoreCase("null")) {
            if (!TextUtils.isEmpty(getAddressCountry()) && !getAddressCountry().equalsIgnoreCase("null")) {
                if (!context.getResources().getConfiguration().locale.getCountry().equalsIgnoreCase(getAddressCountryCode())) {
                    // Name and code are appended together, as in " - Land/XX", and only when both
                    // are usable. The context is dereferenced only on this path, when both values
                    // are usable.
                    address = (!TextUtils.isEmpty(address) ? address + " - " : "") + getAddressCountry() + "/" + getAddressCountryCode();
                }
            }
        }

        return address;
    }

    /**
     * Same as getExtraFieldsFromScreen with manageEmptyFields false, unless an earlier call
     * already parsed with true.
     */
    public List<ScreenLabel> getExtraFields(Context context, String screenTitle){
        return getExtraFieldsFromScreen(context, screenTitle, false);
    }

    /**
     * Returns the panel list of the first screen whose title matches screenTitle, ignoring case.
     * It returns null when no screen matches, and also when the extra-fields text is empty. The
     * list returned is the screen's own list, so any change the caller makes also changes the
     * cached screens.
     */
    public List<ScreenLabel> getExtraFieldsFromScreen(Context context, String screenTitle, boolean manageEmptyFields) {

        // Parsing runs only while screens is null, and loadCustomerInfo always leaves it
        // non-null. So the manageEmptyFields value of the first call decides the result of every
        // later call on this instance.
        if(screens == null){
            loadCustomerInfo(context, manageEmptyFields);
        }

        List<ScreenLabel> ret = null;

        Logger.log("DebugTestes", "Screen (0) - getExtraFieldsFromScreen() " + screenTitle);

        if(screens != null){
            // Sorts the cached list in place by ascending sequence on every call; screens with
            // equal sequences keep their insertion order because Collections.sort is stable.
            Collections.sort(screens, new ScreenComparator());
            for (Screen screen : screens) {

                Logger.log("DebugTestes", "Screen (0): " + screen.getTitle());

                if (screen.getTitle().equalsIgnoreCase(screenTitle)) {
                    ret = screen.getLabels();
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Parses the extraFields JSON array into screens, which hold titled panels, which collect
     * Label entries with their values. An entry is used only when it has tags, fields, valueType
     * and label, has a status equal to "a" in any case, and has this app's key in its tags. Each
     * screen reference in the entry then receives a Label built from the entry's values. screens
     * is set to a new empty list first, so an empty string or a parse failure still leaves it
     * non-null.
     */
    private void loadCustomerInfo(Context context, boolean manageEmptyFields){
        String string = getExtraFields();
        screens = new ArrayList<>();
        if(TextUtils.isEmpty(string)){
            return;
        }

        String screenTag;
        // Chooses one of two tag keys by comparing the app's package name with a fixed value;
        // entries tagged only under the other key are skipped.
        if(context.getPackageName().equalsIgnoreCase("com.renriro")){
            screenTag = "workforce-Android";
        }else{
            screenTag = "lifecare-Android";
        }

        try{
            JSONArray jsonArrayCustomerInfo = new JSONArray(string);
            int fieldsSize = jsonArrayCustomerInfo.length();
            for(int i = 0; i < fieldsSize; i++){
                // A JSONException inside one entry is logged and skips only that entry. Other
                // exceptions, such as a NumberFormatException from the sequence parsing below,
                // reach the outer catch and end the whole loop; screens built up to that point are
                // kept.
                try{
                    JSONObject jsoFields = jsonArrayCustomerInfo.getJSONObject(i);

                    if(jsoFields.has("tags") && jsoFields.has("fields") && jsoFields.has("valueType") && jsoFields.has("label") && jsoFields.has("status")){
                        String status = jsoFields.getString("status");
                        if(!TextUtils.isEmpty(status) && status.equalsIgnoreCase("a")){
                            String field = jsoFields.getString("label");
                            if(!TextUtils.isEmpty(field)){
                                String fieldType = jsoFields.getString("valueType");
                                if(!TextUtils.isEmpty(fieldType)){
                                    JSONObject jsoScreen = jsoFields.getJSONObject("tags");
                                    if(jsoScreen != null){
                                        if(jsoScreen.has(screenTag)) {
                                            JSONArray jsoSubtitles = jsoScreen.getJSONArray(screenTag);
                                            if (jsoSubtitles != null){

                                                JSONArray jsoFieldValues = jsoFields.getJSONArray("fields");
                                                if(jsoFieldValues != null){

                                                    // A missing sequence defaults to "0", so such labels
                                                    // sort before any positive sequence and tie with
                                                    // other zeros.
                                                    String sequence = "0";
                                                    if(jsoFields.has("sequence")){
                                                        sequence = jsoFields.getString("sequence");
                                                    }

                                                    List<ExtraField> extraFields = new ArrayList<>();
                                                    int valuesSize = jsoFieldValues.length();
                                                    boolean dashAsContentValue = false; // set once a non-empty value was found
                                                    if(valuesSize > 0){
                                                        // Each item in fields with a non-empty value becomes
                                                        // an ExtraField that carries the entry's valueType;
                                                        // items with no value key or with an empty value are
                                                        // dropped.
                                                        for(int fields = 0; fields < valuesSize; fields++){
                                                            JSONObject jsoFieldValue = jsoFieldValues.getJSONObject(fields);
                                                            if(jsoFieldValue.has("value")){
                                                                String value = jsoFieldValue.getString("value");
                                                                if(!TextUtils.isEmpty(value)){
                                                                    ExtraField extraField = new ExtraField();
                                                                    extraField.setType(fieldType);
                                                                    extraField.setValue(value);
                                                                    extraFields.add(extraField);
                                                                    dashAsContentValue = true;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // With manageEmptyFields true, an entry whose values
                                                    // are all empty still shows, as a single string
                                                    // field "-". With false, such an entry produces no
                                                    // ExtraField and the size check below skips it.
                                                    if(manageEmptyFields && !dashAsContentValue){
                                                        ExtraField extraField = new ExtraField();
                                                        extraField.setType("string");
                                                        extraField.setValue("-");
                                                        extraFields.add(extraField);
                                                    }

                                                    if(extraFields.size() > 0){
                                                        int subtitlesSize = jsoSubtitles.length();
                                                        // One entry may be tagged for several screens or
                                                        // panels. Each reference gets its own Label object,
                                                        // but all of those Labels share the same extraFields
                                                        // list.
                                                        for(int k = 0; k < subtitlesSize; k++) {
                                                            JSONObject jsonScreens = jsoSubtitles.getJSONObject(k);
                                                            if (jsonScreens.has("screen") && jsonScreens.has("label")) {
                                                                String screenTitle = jsonScreens.getString("screen");
                                                                if (!TextUtils.isEmpty(screenTitle)) {
                                                                    String screenSequence = "0";
                                                                    if(jsonScreens.has("sequence")){
                                                                        screenSequence = jsonScreens.getString("sequence");
                                                                    }

                                                                    // The panel heading comes from panelTitle when that
                                                                    // key is present, and from label otherwise; the has
                                                                    // check above guarantees that label exists.
                                                                    String titleTag = "panelTitle";
                                                                    if (!jsonScreens.has("panelTitle")) {
                                                                        titleTag = "label";
                                                                    }
                                                                    String screenLabelTitle = jsonScreens.getString(titleTag);
                                                                    if (!TextUtils.isEmpty(screenLabelTitle)) {
                                                                        // Integer.valueOf accepts only plain integer text:
                                                                        // "3" parses, but "3.0" or an empty string throws.
                                                                        int iScreenSequence = Integer.valueOf(screenSequence);
                                                                        int iLabelSequence = Integer.valueOf(sequence);
                                                                        // When several entries name the same screen, the
                                                                        // screen keeps the sequence of whichever entry
                                                                        // created it; later entries with another sequence do
                                                                        // not change it.
                                                                        Screen screen = findOrAddScreen(screenTitle, iScreenSequence, screens);

                                                                        List<ScreenLabel> labels = screen.getLabels();
                                                                        ScreenLabel screenLabel = findOrAddScreenLabel(screenLabelTitle, labels);
                                                                        Label parsedLabel = new Label();
                                                                        parsedLabel.setTitle(field);
                                                                        parsedLabel.setFields(extraFields);
                                                                        parsedLabel.setSequence(iLabelSequence);

                                                                        Logger.log("DebugExtraFields", "Screen: " + screenTitle + " - sequence: " + iScreenSequence + " - Label: " + screenLabelTitle + " - sequence: " + iLabelSequence);

                                                                        screenLabel.addLabel(parsedLabel);

                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                } catch (JSONException e){
                    Logger.logException(e);
                    Logger.log(getClass().getName(), "Error to load loadCustomerInfo(" + i + ")");
                }
            }
        }catch (Exception e){
            Logger.logException(e);
            Logger.log(getClass().getName(), "Error to load loadCustomerInfo()");
        }
    }

    /**
     * Returns the panel whose title equals screenLabelTitle ignoring case, and creates and appends
     * one when none matches. Titles that differ only in case therefore share one panel, which
     * keeps the spelling it was created with.
     */
    private ScreenLabel findOrAddScreenLabel(String screenLabelTitle, List<ScreenLabel> labels) {
        ScreenLabel ret = null;
        if(labels.size() <= 0){
            ret = new ScreenLabel();
            ret.setTitle(screenLabelTitle);
            labels.add(ret);
        }else{
            for (ScreenLabel label : labels) {
                if(label.getTitle().equalsIgnoreCase(screenLabelTitle)){
                    ret = label;
                    break;
                }
            }
        }
        if(ret == null){
            ret = new ScreenLabel();
            ret.setTitle(screenLabelTitle);
            labels.add(ret);
        }
        return ret;
    }

    /**
     * Works like findOrAddScreenLabel but for screens. A case-insensitive title match returns the
     * existing Screen unchanged; otherwise a new Screen with this title and sequence is appended
     * to the given list.
     */
    private Screen findOrAddScreen(String screenTitle, int sequence, List<Screen> screens) {
        Screen ret = null;
        if(screens.size() <= 0){
            ret = new Screen();
            ret.setTitle(screenTitle);
            ret.setSequence(sequence);
            screens.add(ret);
        }else{
            for (Screen screen : screens) {
                if(screen.getTitle().equalsIgnoreCase(screenTitle)){
                    ret = screen;
                    break;
                }
            }
        }
        if(ret == null){
            ret = new Screen();
            ret.setTitle(screenTitle);
            ret.setSequence(sequence);
            screens.add(ret);
        }
        return ret;
    }

    /**
     * Parses the categories text again and returns the last category added during key iteration,
     * or null when no category survived parsing; nothing is cached, so each call does a full
     * parse.
     */
    public Category2 getLastCategory(){
        LinkedList<Category2> categories = parseCategories();
        if(categories.size() > 0){
            return categories.get(categories.size() - 1);
        }
        return null;
    }

    /**
     * Reads the categories JSON object, where each value holds a category object and an optional
     * subs array. A category or subcategory is kept only when it has a non-empty status other than
     * "i" in any case; its title, description and id are copied when present. Any exception, such
     * as a value that is not an object, stops the parse and returns the categories gathered so
     * far. An empty string returns an empty list.
     */
    public LinkedList<Category2> parseCategories(){

        LinkedList<Category2> categories = new LinkedList<>();
        String categoriesStr = getCategories();

        if(TextUtils.isEmpty(categoriesStr)){
            return categories;
        }

        try {
            JSONObject jsonObject = new JSONObject(categoriesStr);

            Iterator<String> iterator = jsonObject.keys();
            while(iterator.hasNext()){
                String key = iterator.next();
                JSONObject jso = jsonObject.getJSONObject(key);
                if(jso != null && jso.has("category")){
                    JSONObject jsoCategory = jso.getJSONObject("category");
                    if(jsoCategory.has("status")){
                        String status = jsoCategory.getString("status");
                        if(!TextUtils.isEmpty(status) && !status.equalsIgnoreCase("i")){
                            Category2 category2 = new Category2();

                            category2.setStatus(status);

                            if(jsoCategory.has("title")){
                                category2.setTitle(jsoCategory.getString("title"));
                            }

                            if(jsoCategory.has("description")){
                                category2.setDescription(jsoCategory.getString("description"));
                            }

                            if(jsoCategory.has("zfCustomerCategoryId")){
                                category2.setZfCustomerCategoryId(jsoCategory.getString("zfCustomerCategoryId"));
                            }

                            // When subs is absent, the category is still added, with an empty
                            // subcategory list.
                            if(jso.has("subs")){
                                JSONArray jsoSubs = jso.getJSONArray("subs");
                                // A category whose "subs" array is empty is skipped
                                if(jsoSubs == null || jsoSubs.length() <= 0){
                                    continue;
                                }
                                int subsSize = jsoSubs.length();
                                for(int i = 0; i < subsSize; i++){
                                    JSONObject jsoSubCat = jsoSubs.getJSONObject(i);
                                    if(jsoSubCat.has("status")){
                                        String status2 = jsoSubCat.getString("status");
                                        if(!TextUtils.isEmpty(status2) && !status2.equalsIgnoreCase("i")){
                                            SubCategory subCategory = new SubCategory();

                                            subCategory.setStatus(status2);

                                            if(jsoSubCat.has("title")){
                                                subCategory.setTitle(jsoSubCat.getString("title"));
                                            }

                                            if(jsoSubCat.has("description")){
                                                subCategory.setDescription(jsoSubCat.getString("description"));
                                            }

                                            if(jsoSubCat.has("zfCustomerCategoryId")){
                                                subCategory.setZfCustomerCategoryId(jsoSubCat.getString("zfCustomerCategoryId"));
                                            }

                                            category2.addSubCategory(subCategory);
                                        }
                                    }
                                }
                            }

                            categories.add(category2);
                        }
                    }
                }

            }

        }catch (Exception e) {
            Logger.log(getClass().getSimpleName(), "Error to load categories list from customer");
            Logger.logException(e);
        }

        return categories;
    }

    /**
     * Halves the weight: weight 7 gives 3.5f and weight 0 gives 0f.
     */
    public float getScaledWeight(){
        return getWeight() * 0.5f;
    }

    /**
     * Starts from the same base color as getGreenColor and replaces it for higher bands: weight 8
     * and above takes the first override, and 4 to 7 takes the second. Example: weight 5 fails the
     * >= 8 test and passes >= 4, so it gets the second override; weight 3, or any negative weight,
     * keeps the base color.
     */
    public int getWeightColor(){
        int ret;
        ret = Color.parseColor("#34b610");
        if(getWeight() >= 8){
            ret = Color.parseColor("#e27e25");
        }else if(getWeight() >= 4){
            ret = Color.parseColor("#b9b9b9");
        }
        return ret;
    }

    /**
     * Returns the base color that getWeightColor also uses for weights below 4, parsing it again
     * on each call.
     */
    public static int getGreenColor(){
        int ret;
        ret = Color.parseColor("#34b610");
        return ret;
    }

    /**
     * An inner, non-static class, so an instance can be created only through a CustomerInfo
     * instance, as parseCategories does. The subcategory list starts empty in the constructor and
     * grows only through addSubCategory.
     */
    public class Category2 {
        private String title;
        private String zfCustomerCategoryId;
        private String status;
        private String description;
        private LinkedList<SubCategory> subCategories;

        public Category2(){
            subCategories = new LinkedList<>();
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setZfCustomerCategoryId(String zfCustomerCategoryId) {
            this.zfCustomerCategoryId = zfCustomerCategoryId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public LinkedList<SubCategory> getSubCategories() {
            return subCategories;
        }

        public void addSubCategory(SubCategory subCategory) {
            this.subCategories.add(subCategory);
        }

        /**
         * Prints the subcategory count in every case, and adds each subcategory's own text inside
         * a nested brace block only when at least one exists.
         */
        @Override
        public String toString() {
            String ret = "Category {" +
                    "title='" + title + '\'' +
                    ", zfCustomerCategoryId='" + zfCustomerCategoryId + '\'' +
                    ", status='" + status + '\'' +
                    ", description='" + description + '\'' +
                    ", subCategoryListSize=" + (subCategories != null ? subCategories.size() : 0);

            if(subCategories != null && subCategories.size() > 0){
                ret += ", subCategory(ies) {";
                for (SubCategory subCategory : subCategories) {
                    ret += subCategory.toString();
                }
                ret += "}";
            }

            ret += "}";
            return ret;
        }
    }

    /**
     * Holds one subcategory parsed from a subs item; parseCategories creates one only for items
     * whose status is non-empty and not "i".
     */
    public class SubCategory {
        private String title;
        private String zfCustomerCategoryId;
        private String status;
        private String description;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setZfCustomerCategoryId(String zfCustomerCategoryId) {
            this.zfCustomerCategoryId = zfCustomerCategoryId;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "SubCategory {" +
                    "title='" + title + '\'' +
                    ", zfCustomerCategoryId='" + zfCustomerCategoryId + '\'' +
                    ", status='" + status + '\'' +
                    ", description='" + description + '\'' +
                    '}';
        }
    }

    /**
     * Null until the first extra-fields request, when loadCustomerInfo sets it. It is assigned
     * nowhere else and never reset, so later changes to extraFields do not reach the cached
     * screens on this instance.
     */
    private List<Screen> screens;

    /**
     * Holds one screen title with its panels in insertion order; getExtraFieldsFromScreen uses
     * sequence to order screens.
     */
    public class Screen {
        private String title;
        private int sequence = 0;
        private List<ScreenLabel> labels;

        public Screen(){
            labels = new ArrayList<>();
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        public List<ScreenLabel> getLabels() {
            return labels;
        }

        public int getSequence() {
            return sequence;
        }

        @Override
        public String toString() {
            return "Screen{" +
                    "title='" + title + '\'' +
                    ", sequence=" + sequence +
                    '}';
        }
    }

    /**
     * A titled panel on a screen that collects a Label from every extra-field entry tagged for it.
     */
    public class ScreenLabel {
        private String title;
        private List<Label> labels;

        public ScreenLabel(){
            labels = new ArrayList<>();
        }

        public String getTitle() {
            return title;
        }

        public void addLabel(Label label){
            labels.add(label);
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Sorts the stored list in place by label sequence on each read, so callers always get
         * ascending order; equal sequences keep their insertion order.
         */
        public List<Label> getLabels() {
            Collections.sort(labels, new LabelComparator());
            return labels;
        }

        @Override
        public String toString() {
            return "ScreenLabel{" +
                    "title='" + title + '\'' +
                    '}';
        }
    }

    /**
     * One extra-field entry as shown in a panel: its title, its values and the sequence that
     * orders it within the panel.
     */
    public class Label {
        private String title;
        private List<ExtraField> fields;
        private int sequence = 0;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public List<ExtraField> getFields() {
            return fields;
        }

        public void setFields(List<ExtraField> fields) {
            this.fields = fields;
        }

        public int getSequence() {
            return sequence;
        }

        public void setSequence(int sequence) {
            this.sequence = sequence;
        }

        @Override
        public String toString() {
            return "Label{" +
                    "title='" + title + '\'' +
                    ", sequence=" + sequence +
                    '}';
        }
    }

    /**
     * Orders screens by ascending sequence and returns 0 on ties; it logs on every comparison.
     */
    class ScreenComparator implements Comparator {
        //1 = maior |
        //-1 = menor |
        @Override
        public int compare(Object lhs, Object rhs) {
            int ret = 0;
            Screen s1 = (Screen) lhs;
            Screen s2 = (Screen) rhs;
            Logger.log("ScreenComparator", "ScreenComparator - Entrou aqui");
            Logger.log("ScreenComparator", s2.toString());
            if(s1.getSequence() < s2.getSequence()){
                ret = -1;
            }else if(s1.getSequence() > s2.getSequence()){
                ret = 1;
            }else{
                int seq1 = s1.getSequence();
                int seq2 = s2.getSequence();
            }
            return ret;
        }
    }

    /**
     * Orders labels in the same way: it returns -1, 1 or 0 from direct comparisons rather than
     * subtraction, so large sequence values cannot overflow.
     */
    class LabelComparator implements Comparator {
        //1 = maior |
        //-1 = menor |
        @Override
        public int compare(Object lhs, Object rhs) {
            int ret = 0;
            Label s1 = (Label) lhs;
            Label s2 = (Label) rhs;
            Logger.log("ScreenLabelComparator", "ScreenLabelComparator - Entrou aqui");
            Logger.log("ScreenLabelComparator", s2.toString());
            if(s1.getSequence() < s2.getSequence()){
                ret = -1;
            }else if(s1.getSequence() > s2.getSequence()){
                ret = 1;
            }else{
                int seq1 = s1.getSequence();
                int seq2 = s2.getSequence();
            }
            return ret;
        }
    }

    /**
     * One value of an extra field, paired with its entry's valueType, or with "string" for the "-"
     * placeholder.
     */
    public class ExtraField {
        private String type;
        private String value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
