/*
 * Builds a PDF report of one accomplished visit and hands it to the PDF creator base activity for
 * rendering. onCreate reads the user and visit ids from the intent extras and loads the app user,
 * the client found through the user's account id, and the visit. It also works out the file name
 * and then starts createPDF. The base class then takes the page header from getHeaderView and the
 * content from getBodyViews. The body is a column of icon-and-text rows for the customer, times,
 * professional, visit type and visit result, followed by visit photos read from the visit payload
 * JSON and the quiz answers read from the visit's quiz JSON. Every setup failure reports result
 * code -3.
 */
package com.renriro.ui.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.renriro.general.DiskUtil;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.tejpratapsingh.pdfcreator.activity.PDFCreatorActivity;
import com.tejpratapsingh.pdfcreator.views.PDFBody;
import com.tejpratapsingh.pdfcreator.views.PDFHeaderView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFHorizontalView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFImageView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFLineSeparatorView;
import com.tejpratapsingh.pdfcreator.views.basic.PDFTextView;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Answer;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Question;
import com.brarinix.zoemob.api.sync.responseObjects.quizzes.Quiz;
import com.zlifecare.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PDFVisitServiceActivity extends PDFCreatorActivity {


    /**
     * Holds the activity itself once onCreate runs; every view, store factory and formatter below
     * is built from it, so it must be set before anything else.
     */
    private Context context;
    /**
     * Shared by the customer fallback in getBodyViews and by the per-quiz parsing in addQuizzes.
     */
    private Gson gson;

    // Date variables
    private DateFormat dateFormat;
    /**
     * Both formatters follow the device's locale and 12/24-hour settings, so the same visit prints
     * differently on different devices.
     */
    private DateFormat timeFormat;

    // Client and User variables
    private Company2 client;
    /**
     * Set together with client and accomplishedVisit in onCreate, and all three are non-null past
     * the abort check there; the header and body builders read them without null checks.
     */
    private PanelAccess appUser;
    // Visit Variables
    private CustomerVisitInfo accomplishedVisit;
    /**
     * Only loaded for non-zf apps; otherwise it stays null and getVisitTypeDescription returns an
     * empty string.
     */
    private List<VisitTypeEntity> visitTypes;
    /**
     * Same rule as visitTypes: null in zf apps, so getVisitResultDescription returns an empty
     * string there.
     */
    private List<VisitResult2> visitResults;


    // Default FileName and Directory
    private String pdfFileName = null;
    /**
     * Built from the client id under a "pdf/" folder once the intent has been validated.
     */
    private String pdfDirectory = null;

    // UI Variables
    private boolean pendingRender = false;
    private float questionHeight = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned first, because the formatters and store factories on the following
        // lines take it as their context.
        context = this;

        // Init time and date formatters
        dateFormat = android.text.format.DateFormat.getDateFormat(context);
        // The time formatter is used next to dateFormat wherever a timestamp is printed as "date -
        // time".
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Init Json
        gson = new GsonBuilder().create();

        // If it's NOT an zfApp, get the visit Types and Results
        if (!ZmApplication.isZfApp(context)) {

            // Get the visit Types and Results
            visitTypes = AccountStoreFactory.create(context).getAll();
            // These lists are read later by the visit type and result lookups in getBodyViews.
            // Loading them here means they are ready before createPDF asks for the body.
            visitResults = ItemStoreFactory.create(context).listAll();
        }

        // Check incoming params
        final Intent intent = getIntent();
        // Each guard below sets result -3 and finishes. The order matters because each step needs
        // the previous one to exist: intent, then extras, then each required key.
        if (intent == null) {

            // If there are no params, exit!
            setResult(-3);
            finish();
        } else {

            // Get the incoming bundle
            final Bundle extras = intent.getExtras();
            if (extras == null) {

                // If no params are found, exit!
                setResult(-3);
                finish();
            } else if (!extras.containsKey("appUserId")) {

                // If user Id is not here, exit!
                setResult(-3);
                finish();
            } else if (!extras.containsKey("accomplishedVisitId")) {

                // If Visit Id is not here, exit!
                setResult(-3);
                finish();
            } else {

                // Extract the Ids from the intent
                Long appUserId = extras.getLong("appUserId", -1L);
                // getLong returns -1 if the key holds no long value, so a wrongly typed extra
                // turns into a lookup of id -1 rather than a crash here.
                Long accomplishedVisitId = extras.getLong("accomplishedVisitId", -1L);

                // With the Ids, get the appUser and the accomplishedVisit
                appUser = AppUserStoreFactory.create(context).getById(appUserId);

                // The client is looked up only when a user was found, because it is keyed by that
                // user's account id.
                client = appUser == null ? null : com.brarinix.zoemob.api.company2.CompanyStoreFactory.create(context).getByForeignId(appUser.getAccountId());


                // The visit is fetched by the id passed in the extras.
                accomplishedVisit = CompanyStoreFactory.create(context).getById(accomplishedVisitId);

                // Abort if either the user, client or visit are null
                if (appUser == null || client == null || accomplishedVisit == null) {
                    // Without this early return, the header and body code would dereference a null
                    // user, client or visit.
                    setResult(-3);
                    finish();
                    return;
                }

                // Get the file name and directory
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH-mm");
                // Defaults to the current time, so a visit with no start time still gets a
                // timestamped file name.
                Date date = new Date();
                // The visit start is stored in seconds and converted to milliseconds only when
                // positive. For example, a start of 0 leaves the date at "now".
                int visitDate = accomplishedVisit.getStartTime();
                if (visitDate > 0) {
                    date.setTime(CommonUtils.secondsToMillis(visitDate));
                }

                // An explicit "pdfFileName" extra wins. Otherwise the name is the visit id plus
                // the start stamp, e.g. visit 42 starting 5 March 2021 at 14:30 gives
                // "42-05-03-2021-14-30".
                pdfFileName = extras.getString("pdfFileName", accomplishedVisit.getAccomplishedVisitId() + "-" + sdf.format(date));
                // The output folder is separated per client id under "pdf/".
                pdfDirectory = DiskUtil.getImageDir("pdf/", String.valueOf(client.getId()), context);
            }
        }

        // Start the render process
        createPDF(pdfFileName, new com.tejpratapsingh.pdfcreator.utils.PDFUtil.PDFUtilListener() {
            // A rendering failure only records result -3; it neither finishes the activity nor
            // logs the exception.
            @Override
            public void pdfGenerationFailure(Exception e) {

                // If there was an exception, flag the failure
                setResult(-3);
            }
            @Override
            public void pdfGenerationSuccess(File file) {
                // On success, a VisitPdfGenerator is constructed with the same visit, user and
                // client used to build the document.
                new VisitPdfGenerator(context, accomplishedVisit, appUser, client);
            }
        });
    }

    @Override
    protected final PDFHeaderView getHeaderView(int startPosition) {

        // The header is built again for every page, so only startPosition varies between pages.
        final PDFHeaderView headerView = new PDFHeaderView(context);

        // Page number
        final PDFTextView pageNumberText = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.SMALL);
        // startPosition is zero-based. For example, the first page (0) prints "Página: 1".
        pageNumberText.setText(String.format(Locale.getDefault(), "Página: %d", startPosition + 1));
        // -1 is MATCH_PARENT, so the page number spans the full width and is centred by the
        // gravity set next.
        pageNumberText.setLayout(new LinearLayout.LayoutParams(-1, -1, 0.0f));
        pageNumberText.getView().setGravity(Gravity.CENTER_HORIZONTAL);
        headerView.addView(pageNumberText);


        // HORIZONTAL:
        // App Logo and Client Name
        final PDFHorizontalView horizontalView = new PDFHorizontalView(context);

        // Open app icon
        final PDFImageView openAppLogo = new PDFImageView(context);
        // The logo has a fixed 25x25 size and weight 0. A 10-unit right margin separates it from
        // the app name.
        final LinearLayout.LayoutParams openAppLogoParams = new LinearLayout.LayoutParams(25, 25, 0f);
        openAppLogo.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
        openAppLogo.setImageResource(R.mipmap.launcher);
        openAppLogoParams.setMargins(0, 0, 10, 0);
        openAppLogo.setLayout(openAppLogoParams);
        horizontalView.addView(openAppLogo);

        // Open app text
        final int openAppColor = Color.DKGRAY;
        final PDFTextView openAppTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.H3);
        SpannableString openAppSpan = new SpannableString(GeneralHelper.getAppName(context));
        openAppSpan.setSpan(new ForegroundColorSpan(openAppColor), 0, openAppSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        openAppTextView.setText(openAppSpan);
        // -2 is WRAP_CONTENT. The app name and the client name both have weight 1, so after the
        // logo they split the remaining width equally, with the client name pushed to the right
        // edge.
        openAppTextView.setLayout(new LinearLayout.LayoutParams(-2, -2, 1f));
        openAppTextView.getView().setGravity(Gravity.CENTER_VERTICAL);
        openAppTextView.getView().setTypeface(openAppTextView.getView().getTypeface(), Typeface.NORMAL);
        horizontalView.addView(openAppTextView);


        // Client name
        final int clientNameColor = Color.DKGRAY;
        final PDFTextView clientNameTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.H3);
        // Relies on client being non-null, which the abort check in onCreate guarantees before
        // rendering starts.
        SpannableString clientNameSpan = new SpannableString(client.getName());
        clientNameSpan.setSpan(new ForegroundColorSpan(clientNameColor), 0, clientNameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        clientNameTextView.setText(clientNameSpan);
        clientNameTextView.setLayout(new LinearLayout.LayoutParams(-2, -2, 1f));
        clientNameTextView.getView().setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        clientNameTextView.getView().setTypeface(clientNameTextView.getView().getTypeface(), Typeface.NORMAL);
        horizontalView.addView(clientNameTextView);

        headerView.addView(horizontalView);


        // Horizontal Rule
        final PDFLineSeparatorView lineSeparatorView = new PDFLineSeparatorView(context).setBackgroundColor(Color.GRAY);
        // A 1-unit-tall full-width gray bar with 10 units above and below separates the header
        // from the page body.
        final LinearLayout.LayoutParams lineSeparatorViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 0.0f);
        lineSeparatorViewParams.setMargins(0, 10, 0, 10);
        lineSeparatorView.setLayout(lineSeparatorViewParams);
        headerView.addView(lineSeparatorView);

        // Return the view
        return headerView;
    }

    @Override
    protected final PDFBody getBodyViews() {
        // Rows are added in the order they print: customer, start, finish, professional, category,
        // type, result, a rule, photos, then quizzes.
        final PDFBody pdfBody = new PDFBody();


        // BULLET 1: CUSTOMER
        final PDFHorizontalView customerHorizontalView = new PDFHorizontalView(context);

        // Customer Icon
        final PDFImageView customerImageView = new PDFImageView(context);
        // Every bullet icon uses a 20x20 box with a 10-unit right margin, so the text of all rows
        // starts 30 units from the left.
        final LinearLayout.LayoutParams customerIconParams = new LinearLayout.LayoutParams(20, 20, 0f);
        customerImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
        customerImageView.setImageBitmap(createIcon(FontAwesome.Icon.faw_briefcase));
        customerIconParams.setMargins(0, 0, 10, 0);
        customerImageView.setLayout(customerIconParams);

        // Customer Name
        final PDFTextView customerTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P);

        // Customer Name
        String customerName = "";
        // The customer is first looked up in the local customer store by the visit's customer
        // foreign id.
        CustomerInfo customerInfo = CustomerStoreFactory.create(context).getByForeignId(accomplishedVisit.getCustomerId());
        // The assignment inside the condition falls back to a customer rebuilt from the visit
        // through Gson when the store has none. If both are null, customerName stays empty, but
        // the row is still added with only its icon.
        if ((customerInfo != null) || ((customerInfo = accomplishedVisit.toCustomer(gson)) != null)) {


            // Customer's Subtitle
            String subtitle = customerInfo.getForeignCode();
            if (!TextUtils.isEmpty(subtitle)) {
                // The subtitle goes before the name, e.g. "<small>(Sub)</small> Name". The tag
                // becomes smaller text when the row text is set.
                customerName = "<small>(" + TextUtils.htmlEncode(subtitle) + ")</small> ";
            }

            // Customer's Name
            customerName = customerName + TextUtils.htmlEncode(String.valueOf(customerInfo.getName()));
        }


        // Because the subtitle and name were HTML-escaped before being wrapped in tags, a name
        // containing "<" or "&" prints literally, and only the "<small>" markup is interpreted.
        customerTextView.setText(new SpannableString(Html.fromHtml(customerName)));
        customerHorizontalView.addView(customerImageView);
        customerHorizontalView.addView(customerTextView);
        pdfBody.addView(customerHorizontalView);




        // BULLET 2: Start Time
        Date startDate = new Date();
        // Start time is stored in seconds since the epoch and printed as locale date plus locale
        // time joined by " - ".
        startDate.setTime(CommonUtils.secondsToMillis(accomplishedVisit.getStartTime()));
        String startTime = dateFormat.format(startDate) + " - " + timeFormat.format(startDate);
        if (!TextUtils.isEmpty(startTime)) {
            final PDFHorizontalView startDateHorizontalView = new PDFHorizontalView(context);

            // Start time Icon
            final PDFImageView startDateImageView = new PDFImageView(context);
            final LinearLayout.LayoutParams startDateIconParams = new LinearLayout.LayoutParams(20, 20, 0f);
            startDateImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
            startDateImageView.setImageBitmap(createIcon(FontAwesome.Icon.faw_arrow_down));
            startDateIconParams.setMargins(0, 0, 10, 0);
            startDateImageView.setLayout(startDateIconParams);

            // Start time Text
            final PDFTextView startDateTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P);
            startDateTextView.setText(startTime);
            startDateHorizontalView.addView(startDateImageView);
            startDateHorizontalView.addView(startDateTextView);
            pdfBody.addView(startDateHorizontalView);
        }


        // BULLET 3: Finish Time

        Date finishDate = new Date();
        String finishTime = null;
        // The finish row appears only for a positive end time. With 0 or less, finishTime stays
        // null, TextUtils.isEmpty is true, and the row is skipped.
        int finishDateInt = accomplishedVisit.getEndTime();
        if (finishDateInt > 0) {
            finishDate.setTime(CommonUtils.secondsToMillis(finishDateInt));
            finishTime = dateFormat.format(finishDate) + " - " + timeFormat.format(finishDate);
        }

        if (!TextUtils.isEmpty(finishTime)) {
            final PDFHorizontalView finishDateHorizontalView = new PDFHorizontalView(context);

            // Finish time Icon
            final PDFImageView finishDateImageView = new PDFImageView(context);
            final LinearLayout.LayoutParams finishDateIconParams = new LinearLayout.LayoutParams(20, 20, 0f);
            finishDateImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
            finishDateImageView.setImageBitmap(createIcon(FontAwesome.Icon.faw_arrow_up));
            finishDateIconParams.setMargins(0, 0, 10, 0);
            finishDateImageView.setLayout(finishDateIconParams);

            // Finish time text
            final PDFTextView finishDateTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P);
            finishDateTextView.setText(finishTime);
            finishDateHorizontalView.addView(finishDateImageView);
            finishDateHorizontalView.addView(finishDateTextView);
            pdfBody.addView(finishDateHorizontalView);
        }



        // BULLET 4: Proff Name
        final PDFHorizontalView visitHorizontalView = new PDFHorizontalView(context);

        // Visit Icon
        final PDFImageView visitImageView = new PDFImageView(context);
        final LinearLayout.LayoutParams visitIconParams = new LinearLayout.LayoutParams(20, 20, 0f);
        visitImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
        visitImageView.setImageBitmap(createIcon(GoogleMaterial.Icon.gmd_person));
        visitIconParams.setMargins(0, 0, 10, 0);
        visitImageView.setLayout(visitIconParams);

        // Proff Name
        String proffName = accomplishedVisit.getProffName();
        // The professional's name row is added unconditionally; a null name just leaves the text
        // empty.
        final PDFTextView visitTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P);
        visitTextView.setText(proffName);
        visitHorizontalView.addView(visitImageView);
        visitHorizontalView.addView(visitTextView);
        pdfBody.addView(visitHorizontalView);




        // BULLET 5: Proff Category
        String proffCategory = getPosition();
        // getPosition returns null outside zf apps, so this row only ever appears in zf apps that
        // have a category set.
        if (!TextUtils.isEmpty(proffCategory)) {
            final PDFHorizontalView positionHorizontalView = new PDFHorizontalView(context);
            final PDFImageView positionImageView = new PDFImageView(context);
            final LinearLayout.LayoutParams positionIconParams = new LinearLayout.LayoutParams(20, 20, 0f);
            positionImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
            positionImageView.setImageBitmap(createIcon(GoogleMaterial.Icon.gmd_work));
            positionIconParams.setMargins(0, 0, 10, 0);
            positionImageView.setLayout(positionIconParams);
            final PDFTextView positionTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P);
            positionTextView.setText(proffCategory);
            positionHorizontalView.addView(positionImageView);
            positionHorizontalView.addView(positionTextView);
            pdfBody.addView(positionHorizontalView);
        }


        // BULLET 6: Visit Type

        // Get the visit Type, be it the custom or the one from the list
        String visitType = null;
        // A custom type text takes precedence over the id-based lookup. For example, custom
        // "Follow-up" prints even when a type id is also set.
        if (!TextUtils.isEmpty(accomplishedVisit.getCustomVisitType())) {
            visitType = accomplishedVisit.getCustomVisitType();
        } else if (!TextUtils.isEmpty(accomplishedVisit.getZfVisitTypeId())) {
            visitType = getVisitTypeDescription(accomplishedVisit.getZfVisitTypeId());
            // An id that matches no loaded type yields an empty description, which is turned into
            // null so the row below is skipped.
            if (TextUtils.isEmpty(visitType)) {
                visitType = null;
            }
        }

        // If we were able to get a visit Type description...
        if (!TextUtils.isEmpty(visitType)) {

            final PDFHorizontalView visitTypeHorizontalView = new PDFHorizontalView(context);


            final PDFImageView visitTypeImageView = new PDFImageView(context);
            final LinearLayout.LayoutParams visitTypeIconParams = new LinearLayout.LayoutParams(20, 20, 0f);
            visitTypeImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
            visitTypeImageView.setImageBitmap(createIcon(FontAwesome.Icon.faw_pen_square));
            visitTypeIconParams.setMargins(0, 0, 10, 0);
            visitTypeImageView.setLayout(visitTypeIconParams);
            final PDFTextView visitTypeTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P);
            visitTypeTextView.setText(visitType);
            visitTypeHorizontalView.addView(visitTypeImageView);
            visitTypeHorizontalView.addView(visitTypeTextView);
            pdfBody.addView(visitTypeHorizontalView);
        }



        // BULLET 7: Visit Result

        // Get the visit result, be it the custom or the one from the list
        String visitResult = null;
        // Same precedence as the visit type: custom result text first, then a description looked
        // up by id.
        if (!TextUtils.isEmpty(accomplishedVisit.getCustomVisitResult())) {
            visitResult = accomplishedVisit.getCustomVisitResult();
        } else if (!TextUtils.isEmpty(accomplishedVisit.getZfVisitResultId())) {
             visitResult = getVisitResultDescription(accomplishedVisit.getZfVisitResultId());

             // A failed lookup becomes an empty string, which the check below treats as no result,
             // so the row is skipped.
             if (TextUtils.isEmpty(visitResult)) {
                 visitResult = "";
             }
        }

        if (!TextUtils.isEmpty(visitResult)) {

            final PDFHorizontalView visitResultHorizontalView = new PDFHorizontalView(context);
            LinearLayout.LayoutParams visitResultHorizontalParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);


            // Visit Result Icon
            final PDFImageView visitResultImageView = new PDFImageView(context);
            // The check icon is 14x14 with left margin 3 and right margin 13: 3 + 14 + 13 = 30,
            // the same offset as the 20-wide icons with a 10 margin, so this row's text lines up
            // with the rows above.
            final LinearLayout.LayoutParams visitResultIconParams = new LinearLayout.LayoutParams(14, 14, 0f);
            visitResultImageView.setImageScale(ImageView.ScaleType.CENTER_INSIDE);
            // This row uses a bundled drawable instead of a generated icon font bitmap.
            visitResultImageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.check_square_solid_darkgray_36dp));
            visitResultIconParams.setMargins(3, 0, 13, 0);
            visitResultImageView.setLayout(visitResultIconParams);
            final PDFTextView visitResultTextView = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P);
            visitResultTextView.setText(visitResult);

            // Set the Top and Bottom margins for the text view
            visitResultHorizontalParams.setMargins(0, 2, 0, 2);
            visitResultHorizontalView.setLayout(visitResultHorizontalParams);

            // Add the views to the main horizontal one and to the body
            visitResultHorizontalView.addView(visitResultImageView);
            visitResultHorizontalView.addView(visitResultTextView);
            pdfBody.addView(visitResultHorizontalView);
        }


        // Horizontal Rule
        final PDFLineSeparatorView lineSeparatorView = new PDFLineSeparatorView(context).setBackgroundColor(Color.GRAY);
        final LinearLayout.LayoutParams lineSeparatorViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 0.0f);
        lineSeparatorViewParams.setMargins(0, 10, 0, 10);
        lineSeparatorView.setLayout(lineSeparatorViewParams);
        pdfBody.addView(lineSeparatorView);


    // LOAD VISIT PHOTOS
        addVisitImages(pdfBody);
    // LOAD QUIZZES
        addQuizzes(pdfBody);



        return pdfBody;
    }


    /**
     * Collects photo paths from three payload sections (arrival, start, finish) and prints each
     * non-empty section as one row of thumbnails. Gray separators are placed only between rows
     * that are actually printed.
     */
    private void addVisitImages(PDFBody pdfBody){

        String payload = accomplishedVisit.getPayload();
        // A visit with no payload adds nothing, not even the heading.
        if(TextUtils.isEmpty(payload)){
            return;
        }

        // Starting from an empty object means an unparsable payload falls through to the length
        // check and returns quietly instead of throwing.
        JSONObject json = new JSONObject();
        try {
            json = new JSONObject(payload);
        }catch (Exception e){
            Logger.log(getClass().getName(), "Error to load payload!");
        }

        if(json.length() <=0 ){
            return;
        }

        Logger.log(getClass().getName(), "createVisitImages()");

        // Each section is read independently; a failure in one section yields an empty list only
        // for that one.
        ArrayList<String> imagesPathArrival = this.loadImagePaths(json, "arrivalPayload");
        ArrayList<String> imagesPathStart = this.loadImagePaths(json, "startPayload");
        ArrayList<String> imagesPathFinish = this.loadImagePaths(json, "finishPayload");

        // Tells whether the previous row was added, so a separator goes before the next one
        boolean divider = false;
        // The "visit photos" heading is added only when at least one section has an existing image
        // file.
        if(imagesPathArrival.size() > 0 || imagesPathStart.size() > 0 || imagesPathFinish.size() > 0){
            this.addHeading(pdfBody, getString(R.string.visit_photos));
        }

        // This single params instance is set on every photo row. Each row is 50 units tall with 10
        // units above and 5 below.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50, 0f);
        linearLayoutParams.setMargins(0, 10, 0, 5);


        if(imagesPathArrival.size() > 0){

            PDFHorizontalView hrzArrival = new PDFHorizontalView(context);
            hrzArrival.setLayout(linearLayoutParams);

           // Each path becomes one thumbnail in this row, in payload order.
           for(String path : imagesPathArrival){
               addImageToRow(hrzArrival, path);
           }
            pdfBody.addView(hrzArrival);
            // divider records that a row has been printed, so the next printed row needs a
            // separator first.
            divider = true;
        }

        if(imagesPathStart.size() > 0){

            if(divider){
                // Only reached when arrival photos were printed, so there is never a separator
                // before the first row.
                addSeparator(pdfBody);
            }

            PDFHorizontalView hrzStart = new PDFHorizontalView(context);
            hrzStart.setLayout(linearLayoutParams);

            for(String path : imagesPathStart){
                addImageToRow(hrzStart, path);
            }

            pdfBody.addView(hrzStart);
            divider = true;
        }else{
            // When start is empty, divider reflects arrival alone. For example, arrival and finish
            // present with start empty still puts one separator between them, and a lone finish
            // row gets none.
            divider = imagesPathArrival.size() > 0;
        }


        if(imagesPathFinish.size() > 0){
            if(divider){
               addSeparator(pdfBody);
            }

            PDFHorizontalView hrzFinished = new PDFHorizontalView(context);
            hrzFinished.setLayout(linearLayoutParams);

            for(String path: imagesPathFinish){
                addImageToRow(hrzFinished, path);

            }
            pdfBody.addView(hrzFinished);

        }


    }

    /**
     * Returns the local paths of attached images for one payload section. The section's value is
     * read as text and parsed again as a JSON object whose "imagesAttached" array holds entries
     * with a "fileName".
     */
    private ArrayList<String> loadImagePaths(JSONObject json, String tag){

        ArrayList<String> images = new ArrayList<>();
        try {
            if(json.has(tag)){
                // Any JSON error here or deeper is caught below. The paths gathered before the
                // error are kept, and the rest of the section is dropped.
                JSONObject jsonImages = new JSONObject(json.getString(tag));

                if(jsonImages.has("imagesAttached")){
                    JSONArray imagesArray = jsonImages.getJSONArray("imagesAttached");
                    if(imagesArray != null && imagesArray.length() > 0){

                        int size = imagesArray.length();
                        for(int i=0;i<size;i++){

                            // Entries without "fileName" are skipped silently.
                            JSONObject img = imagesArray.getJSONObject(i);

                            if(img != null && img.has("fileName")){
                                String imageName = img.getString("fileName");
                                // The kept suffix includes the last "/", e.g. "a/b.jpg" becomes
                                // "/b.jpg". A name with no "/" is kept whole with a "/" put
                                // before it.
                                String suffix = imageName.lastIndexOf("/") >= 0 ? imageName.substring(imageName.lastIndexOf("/")) : "/" + imageName;
                                // Only the file name part is used, so the image is resolved inside
                                // the client's folder no matter what directory the payload
                                // recorded. For example, "x/y/p.jpg" looks up "/p.jpg" there.
                                File imageFile = DiskUtil.getOrCreateFile(context, client.getId() + "", suffix);

                                // Images not present on this device are left out, so a section
                                // whose files are all missing counts as empty.
                                if(imageFile.exists()){
                                    images.add(imageFile.getPath());
                                }

                            }
                        }

                    }
                }
            }
        }catch (Exception e){
            Logger.log(getClass().getName(), "Error load visit images()");
        }

        return images;
    }


    /**
     * Adds one thumbnail to a row. An empty path or a missing file adds nothing.
     */
    private void addImageToRow(PDFHorizontalView horizontalView, String path){

        if(TextUtils.isEmpty(path)){
            return;
        }
        File img = new File(path);
        if(img.exists()){
            try{
                PDFImageView visitImageView = new PDFImageView(context);
                // Thumbnails use a 55x100 box with a 10-unit gap, and CENTER_CROP fills the box by
                // trimming the edges.
                final LinearLayout.LayoutParams visitImageParams = new LinearLayout.LayoutParams(55, 100, 0f);
                visitImageView.setImageScale(ImageView.ScaleType.CENTER_CROP);
                // The bitmap is loaded scaled (140 is passed as the target size) rather than at
                // full resolution.
                visitImageView.setImageBitmap(CommonUtils.loadScaledBitmap(img.getPath(), 140));
                visitImageParams.setMargins(0, 0, 10, 0);
                visitImageView.setLayout(visitImageParams);

                horizontalView.addView(visitImageView);

            }catch (Exception e){
                // A failure to decode or add one image is logged and skipped, so the remaining
                // photos in the row still print.
                Logger.log(getClass().getName(), "Error to add Image on PDF File!");
                Logger.logException(e);
            }
        }

    }


    /**
     * Same 1-unit gray full-width rule with 10-unit margins as the header and body rules; it is
     * used between photo rows and before each quiz.
     */
    private void addSeparator(PDFBody pdfBody){

        final PDFLineSeparatorView lineSeparatorView = new PDFLineSeparatorView(this).setBackgroundColor(Color.GRAY);
        final LinearLayout.LayoutParams lineSeparatorViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1, 0.0f);
        lineSeparatorViewParams.setMargins(0, 10, 0, 10);
        lineSeparatorView.setLayout(lineSeparatorViewParams);
        pdfBody.addView(lineSeparatorView);
    }

    /**
     * Prints every quiz stored on the visit: a separator, the quiz title as a heading, then each
     * question followed by its answers.
     */
    private void addQuizzes(PDFBody pdfBody){

        if(accomplishedVisit == null)
            return;

        try {
            // The visit's quiz text must be a JSON array. Any JSONException here or inside the
            // loop stops all remaining quizzes, while the views already added stay in the body.
            JSONArray quizzes = new JSONArray(accomplishedVisit.getQuizzes());
            if(quizzes.length() <= 0)
                return;

            int size = quizzes.length();
            for(int i=0;i<size;i++){
                JSONObject json = quizzes.getJSONObject(i);
                if(json != null){
                    // Each array element is turned back into text and mapped onto the Quiz type
                    // through Gson.
                    Quiz quiz = gson.fromJson(json.toString(), Quiz.class);

                    addSeparator(pdfBody);
                    addHeading(pdfBody, quiz.getTitle());
                    Logger.log("TesterPDFTitle", "Quiz title: "+quiz.getTitle());


                    List<Question> questions = quiz.getQuestions();
                    // Reset per quiz.
                    questionHeight = 0;
                    for(Question q : questions){
                        // A blank question still prints a "-" placeholder, so its answers are not
                        // left without a heading.
                        String qQuestion = TextUtils.isEmpty(q.getQuestion()) ? "-" : q.getQuestion();


                        // Each question is a full-width H3 line with a fixed height of 50 and a
                        // top margin of 10.
                        LinearLayout.LayoutParams quizParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50, 0f);
                        quizParams.setMargins(0,10,0,0);
                        PDFTextView quizTitle = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.H3);
                        quizTitle.setLayout(quizParams);
                        quizTitle.setText(qQuestion);
                        pdfBody.addView(quizTitle);

                        Logger.log("TesterPDFTitle", "Quiz question: "+qQuestion);

                        List<Answer> answers = q.getAnswers();

                        // Each answer has column A and column B values.
                        if(answers != null && answers.size() >0){

                            int count = 0;
                            for(Answer a : answers){
                                String answerA = a.getColumnAAnswer();
                                String answerB = a.getColumnBAnswer();
                                count++;

                                // Check if we have both answers
                                if (!TextUtils.isEmpty(answerA) && !TextUtils.isEmpty(answerB)) {


                                    // Get the answer types.
                                    String answerTypeA = q.getColumnAAnswerType();
                                    // When both columns have values, the pair is printed only if
                                    // both column types are set and the pair is not a zfList
                                    // combined with a quantity in either order. For example, types
                                    // "zfList" and "quantity" skip the answer.
                                    String answerTypeB = q.getColumnBAnswerType();

                                    // Skip the answer unless both answer types are set
                                    if (!TextUtils.isEmpty(answerTypeA) && !TextUtils.isEmpty(answerTypeB)) {

                                        // If we have both a zfList and quantity pairs, we have a column result
                                        if ((answerTypeA.contains("zfList") && answerTypeB.contains("quantity"))
                                                || (answerTypeA.contains("quantity") && answerTypeB.contains("zfList"))
                                            ) {
                                            // Skips one answer; the remaining answers of the
                                            // question continue.
                                            continue;
                                        }
                                    } else {
                                        // Both values are present but a type is missing, so the
                                        // answer is skipped rather than formatted without a type.
                                        continue;
                                    }
                                }

                                // When column A is empty, a "- " placeholder is printed as plain
                                // string text so column B's value is not shown alone.
                                if (!TextUtils.isEmpty(answerA)){
                                    this.addAnswer(pdfBody, q.getColumnAAnswerType(), answerA);
                                }else {
                                    this.addAnswer(pdfBody, "string", "- ");
                                }

                                // Column B is printed only if it has a value. For example, A="3"
                                // and B="" prints just the formatted "3".
                                if(!TextUtils.isEmpty(answerB)){
                                    this.addAnswer(pdfBody, q.getColumnBAnswerType(), answerB);
                                }
                            }
                        }else{
                            // A question without answers prints " - ", formatted with the column B
                            // type. Date and time types print it as plain text.
                            try {
                                // A null column B type falls back to "string", which prints " - "
                                // unchanged.
                                addAnswer(pdfBody, q.getColumnBAnswerType() != null ? q.getColumnBAnswerType() : "string", " - ");
                            } catch (NumberFormatException e) {
                                addText(pdfBody, " - ");
                            }
                        }

                    }
                }
            }

        } catch (JSONException e) {
            // Logs once for the whole parse failure; the exception detail is not logged.
            Logger.log(getClass().getSimpleName(), "Error to load quizzes from accomplished Visit");

        }



    }


    /**
     * Formats one answer by its type name and adds it as a text line. List, picture, signature and
     * audio types print nothing.
     */
    private void addAnswer(PDFBody pdfBody, String answerType, String answer){

        // These checks use substring matches, so any type name containing "zfList", "picture",
        // "signature" or "audio" is dropped.
        if (answerType.contains("zfList")) {
            return;
        }
        if(answerType.contains("picture") || answerType.contains("signature")){
            return;
        }
        if(answerType.contains("audio")){
            return;
        }

        // A type that parses as a JSON array is treated as an options list: the answer is printed
        // as is, with no boolean or date formatting.
        boolean fromJsonArray = false;

        try {
            Logger.log("TesterVisitService", "type: "+answerType);
            // The parsed array is discarded; the parse only serves as a test. For plain type names
            // the resulting JSONException is expected and is only logged.
            new JSONArray(answerType);
            fromJsonArray = true;

        }catch (JSONException e){
            Logger.log(getClass().getSimpleName(), "Error to get options from type");
            Logger.logException(e);
        }

        // If it wasn't from an Json array, us it directly
        if (!fromJsonArray) {



            // Quotes, brackets and commas are removed before comparing. For example,
            // "\"datetime\"" becomes datetime, and the comparison ignores case.
            String figureOutAnswerType = answerType.replace("\"", "");
            figureOutAnswerType = figureOutAnswerType.replace("[", "");
            figureOutAnswerType = figureOutAnswerType.replace("]", "");
            figureOutAnswerType = figureOutAnswerType.replace(",", "");


            if (figureOutAnswerType.equalsIgnoreCase("boolean")) {


                // Only the exact text "1" counts as yes; any other value, including "true", prints
                // the "no" string.
                answer = answer.equalsIgnoreCase("1") ? getString(R.string.yes) : getString(R.string.no);
                this.addText(pdfBody, answer);
                return;
            } else if (figureOutAnswerType.equalsIgnoreCase("time")) {

                Date answerDate = new Date();
                // Time, datetime and date answers must be integer seconds. A non-numeric answer
                // makes Integer.valueOf throw NumberFormatException, which reaches the caller, and
                // only the no-answer path catches it.
                answerDate.setTime(CommonUtils.secondsToMillis(Integer.valueOf(answer)));
                String time = timeFormat.format(answerDate);
                this.addText(pdfBody, time);
                return;

            } else if (figureOutAnswerType.equalsIgnoreCase("datetime")) {
                Date answerDate = new Date();
                answerDate.setTime(CommonUtils.secondsToMillis(Integer.valueOf(answer)));
                String datetime = dateFormat.format(answerDate) + " - " + timeFormat.format(answerDate);
                this.addText(pdfBody, datetime);
                return;

            } else if (figureOutAnswerType.equalsIgnoreCase("date")) {
                Date answerDate = new Date();
                answerDate.setTime(CommonUtils.secondsToMillis(Integer.valueOf(answer)));
                String date = dateFormat.format(answerDate);
                this.addText(pdfBody, date);
                return;
            }
        }

        // If it wasn't any of the previous cases, we just add the text
        this.addText(pdfBody, answer);
    }

    /**
     * Helper function for creating headings (H2).
     * @param pdfBody The PDF Body being inflated.
     * @param text The heading text.
     */
    private void addHeading(PDFBody pdfBody, String text){

        // Headings take the full width and size to their text, unlike answer text, which has a
        // fixed height.
        LinearLayout.LayoutParams quizBodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
        PDFTextView quizBody = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.H2);
        quizBody.setLayout(quizBodyParams);
        quizBody.setText(text);
        pdfBody.addView(quizBody);
    }


    /**
     * Helper function for creating regular text (P).
     * @param pdfBody The PDF Body being inflated.
     * @param text The text.
     */
    private void addText(PDFBody pdfBody, String text){


        // Answer text gets a fixed height of 50 and a 4-unit top gap.
        LinearLayout.LayoutParams quizBodyParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50, 0f);
        quizBodyParams.setMargins(0, 4, 0, 0);
        PDFTextView quizBody = new PDFTextView(context, PDFTextView.PDF_TEXT_SIZE.P);
        quizBody.setLayout(quizBodyParams);
        quizBody.setText(text);
        pdfBody.addView(quizBody);
    }

    /**
     * Helper function for  creating the icon Bitmaps.
     * @param iconIcon The icon to draw.
     * @return The required bitmap.
     */
    private Bitmap createIcon(com.mikepenz.iconics.typeface.IIcon iconIcon) {
        // Icons are drawn at 36dp with 7dp padding in the main card icon color, then laid out in
        // the smaller 20x20 bullet boxes with CENTER_INSIDE.
        return new com.mikepenz.iconics.IconicsDrawable(context).icon(iconIcon).colorRes(R.color.icon_card_main).sizeDp(36).paddingDp(7).toBitmap();
    }


    /**
     * Simple function to return the Proff Category.
     * For appUsers that are not zfApp, this returns null.
     * @return The position/role of the person logging the visit.
     */
    private String getPosition() {

        // If we are NOT an zfApp, then don't even bother
        if (!ZmApplication.isZfApp(context)) {
            // Outside zf apps no category is shown, whatever the visit holds.
            return null;
        }


        // The value we're trying to get from the visit, might be null or empty
        String description = null;

        // get the proffCategory
        if (!TextUtils.isEmpty(accomplishedVisit.getProffCategory())) {
            // An empty category stays null, so the caller's isEmpty check skips the row either
            // way.
            description = accomplishedVisit.getProffCategory();
        }

       return description;
    }


    /**
     * Simple function to find the Visit Type description.
     * @param typeId The visit Type Id (zfList)
     * @return The matching visit Type description, empty string otherwise
     */
    private String getVisitTypeDescription(String typeId) {

        // Variable to be returned
        String typeDesc = "";

        // Check if there are any visit Types
        if (visitTypes != null && visitTypes.size() > 0 &&
                !TextUtils.isEmpty(typeId)) {

            // Loop through all of them
            for (VisitTypeEntity visitType : visitTypes) {
                // Null entries are skipped. The id text is parsed again for every entry, so a
                // non-numeric id fails once per entry, and each failure is logged.
                if (visitType != null) {
                    try {

                        // If the ids match, it's a match!
                        Long tempId = Long.valueOf(typeId);
                        // The loop does not stop at a hit, so if several entries match, the
                        // description of the last one wins.
                        if (visitType.getId() == tempId) {
                            typeDesc = visitType.getResultFullDesc();
                        }

                    } catch (Exception e) {
                        Logger.log(getClass().getSimpleName(), "Error to getVisitTypeDesc()");
                    }
                }
            }
        }

        return typeDesc;
    }


    /**
     * Simple function to find the Visit Result description.
     * @param resultId The visit Result Id (zfList)
     * @return The matching visit Result description, empty string otherwise
     */
    private String getVisitResultDescription(String resultId) {

        // Variable to be returned
        String resultDesc = "";

        // Check if there are any visit Results
        if (visitResults != null && visitResults.size() > 0 &&
                !TextUtils.isEmpty(resultId)) {

            // Loop through all of them
            for (VisitResult2 visitResult : visitResults) {
                if (visitResult != null) {
                    try {

                        // If the ids match, it's a match!
                        Long tempId = Long.valueOf(resultId);
                        // Same scan as the type lookup: the id is parsed per entry, compared with
                        // each result's foreign id, and the last match wins.
                        if (visitResult.getVisitResultForeignId() == tempId) {
                            resultDesc = visitResult.getDesc();
                        }

                    } catch (Exception e) {
                        Logger.log(getClass().getSimpleName(), "Error to getVisitResultDesc()");
                    }
                }
            }
        }

        // Empty when there is no list, no id, no match, or the id is not numeric.
        return resultDesc;
    }

}
