package com.renriro.ui.activities;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.renriro.adapters.SimpleSpinnerAdapter;
import com.renriro.app.ZmActivity;
import com.renriro.general.DiskUtil;
import com.renriro.general.GeneralHelper;
import com.renriro.ui.activities.camera.CameraActivity;
import com.renriro.ui.activities.scan.CaptureLandscapeActivity;
import com.renriro.ui.activities.scan.CapturePortraitActivity;
import com.renriro.ui.dialogs.NumberPickerDialog;
import com.renriro.ui.fragments.dialogs.DatePickerDialogFragment;
import com.renriro.ui.fragments.dialogs.TimePickerDialogFragment;
import com.renriro.ui.widgets.SoundRecordButton;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.squareup.picasso.Picasso;
import com.brarinix.zoemob.api.appusers.AppUserStore;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.ListItem;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Reading2;
import com.brarinix.zoemob.api.permission.PermissionUtils;
import com.brarinix.zoemob.api.engine.PhaseHolder;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.formdao.model.FormQuestion;
import com.brarinix.zoemob.api.readings.ReadingStore;
import com.brarinix.zoemob.api.readings.ReadingStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Open a quiz/form for a user to review, fill and save it.
 */
public class QuizActivity extends ZmActivity {
    /**
     * Last date and time picker fragments opened; each field click creates a fresh fragment and
     * only the newest is kept here.
     */
    private DatePickerDialogFragment datePicker;
    private TimePickerDialogFragment timePicker;
    private LayoutInflater inflater;
    /**
     * Quiz store: onCreate loads the quiz through it by id, and the save listener writes the whole
     * quiz back through it.
     */
    private FormDao quizStore;
    /**
     * File records for captured photos and signatures. Records are inserted with status "w",
     * looked up by s3 key to replace or preview a file, deleted by status on back press, and moved
     * to another status on a standalone save.
     */
    private FileStore photoStore;
    /**
     * Source of the device's last stored reading, whose location and timestamp are stamped on
     * every answer entry built by collectAnswers.
     */
    private ReadingStore trackingStore;
    private Form quiz;
    /**
     * Captured once when the activity is created, and nothing in this class changes it afterwards,
     * so every date and time picker opens at that moment rather than at a value picked earlier.
     */
    private Calendar calendar = Calendar.getInstance();
    /**
     * Static, so one value is shared by every instance of this screen. onCreate sets it from the
     * quiz's start time, where 1 turns it on. When on, appendAnswer marks missing required inputs,
     * collectAnswers returns null at the first one, and the save listener compares answer and
     * requirement counts.
     */
    private static boolean enforceRequired = false;
    /**
     * Static; read from the isStandalone extra. On save it switches the quiz payload to "a" and
     * moves this screen's file records from status "w" to "n".
     */
    private static boolean standalone = false;
    private static int signatureIndex = 0;

    /**
     * EditText that the next scan result fills. A scanner button click sets it to the text field
     * next to that button, and onActivityResult clears it after writing the scanned content.
     */
    private EditText pendingScanText = null;
    private ScrollView scrollView = null;
    /**
     * Long-text field whose AddNoteActivity result (request 3567) is pending; the returned note is
     * written into both its text and its tag.
     */
    private TextView noteView = null;
    /**
     * List row whose picker result (request 4736) is pending. onActivityResult stores the chosen
     * ListItem as this row's tag, shows its text, swaps the buttons and then clears this field.
     */
    private RelativeLayout listItemRow = null;
    /**
     * Portfolio row waiting for the customer picker (request 2); its portfolio text view receives
     * the chosen customer's text and object.
     */
    private RelativeLayout portfolioRow = null;
    /**
     * Icon views of the photo and signature field whose camera, preview or signature screen is
     * open. The click listeners set both the icon and its matching image before launching, and the
     * result handlers use the pair.
     */
    private ImageView photoIcon = null, signatureIcon = null;
    /**
     * Image views paired with the icons above. addPhotoField and addSignatureField give an icon
     * and its image the same tag object, so a path or upload change made through either view is
     * seen by both.
     */
    private ImageView photoView = null, signatureView = null;
    /**
     * Scroll offset saved in onStop and restored in onResume, so coming back from a picker, camera
     * or note screen returns the form to where the user was.
     */
    private int scrollPosition = 0;
    /**
     * Built once in onCreate and shared by every question row and every quantity item row, instead
     * of creating a drawable per row.
     */
    private Drawable questionIcon, deleteIcon;
    private int iconPadding = 0;
    /**
     * Static flag set in onCreate when any question maps to a quantity row; it decides whether the
     * total card is appended after the question cards.
     */
    private static boolean hasQuantity = false;
    /**
     * Quantity question rows in the order they were added. updateTotals sums only rows listed
     * here, and the row remove button also drops a removed row from this list.
     */
    private ArrayList<View> quantityRows = new ArrayList<>();
    /**
     * Item container of the quantity question whose list picker is open. While set, the next
     * request 4736 result is added as an item row here instead of filling a list field.
     */
    private LinearLayout pendingItemsList = null;
    /**
     * Grand total text inside the total card. It stays null when the quiz has no quantity
     * question, and updateTotals then skips writing it.
     */
    private TextView totalView = null;
    /**
     * Holds one CardView per question plus, last, the optional total card; collectAnswers walks
     * its children in this order.
     */
    private LinearLayout contentLayout;
    /**
     * Number format of the device's default locale, used for unit values, subtotals and totals
     * shown on quantity rows.
     */
    private NumberFormat numberFormat;
    private int inputsBgColor = 0;
    /**
     * Red-outline background set by appendAnswer on inputs that fail a required check.
     */
    private Drawable requiredInputBg = null;
    private Drawable spinnerBg = null;
    private Drawable requiredSpinnerBg = null;
    /**
     * Background put on the icon of a photo or signature field when a required image is missing.
     */
    private Drawable requiredPhotoBg = null;
    /**
     * Read from the settings store in onCreate, which closes the screen when it is null. It keys
     * the location lookup and is the last segment of every photo, signature and audio path.
     */
    private String deviceId;
    /**
     * From the quizAppUserId extra, -1 when absent; copied into every answer entry as zfAppUserId
     * and passed to the customer picker.
     */
    private Long appUserId;
    /**
     * From the quizCompanyId extra, -1 when absent; it is the first segment of every file path and
     * names the image directory passed to the camera.
     */
    private Long companyId;
    /**
     * Looked up by appUserId in onCreate; portfolioSelectListener hands its app user id to the
     * customer picker.
     */
    private PanelAccess appUser;
    public Context context;
    /**
     * Same object as context, kept so anonymous listeners can start screens for a result and set
     * this screen's result.
     */
    private QuizActivity activity;
    /**
     * Last toast shown by the save listener; it is cancelled before a new one is shown so repeated
     * taps do not queue messages.
     */
    private Toast toast;
    private boolean changed = false;

    /**
     * Reads the quiz, user, company and standalone flag from the intent extras, and closes with a
     * toast when the quiz or device id is missing or the quiz has no questions. Otherwise it
     * builds one card per active question in list order, followed by a total card when any
     * question maps to a quantity row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        context = this;
        activity = this;

        setContentView(R.layout.quiz_activity);

        // Padding for the add-row icon in addCompButton: 6 dp converted to pixels once here
        // instead of for every row.
        iconPadding = GeneralHelper.dpToPx(6, context);
        // Question mark icon that setQuestionIcon puts in front of every question text.
        questionIcon = new IconicsDrawable(this)
                .icon(FontAwesome.Icon.faw_question_circle)
                .colorRes(R.color.form_icon_question)
                .sizeDp(15);

        // White delete icon for the remove button of each item row added to a quantity question.
        deleteIcon = new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_delete)
                .colorRes(R.color.white)
                .sizeDp(25)
                .paddingDp(6);

        numberFormat = NumberFormat.getInstance(Locale.getDefault());
        inputsBgColor = ContextCompat.getColor(context, R.color.inputs_bg_color);

        requiredInputBg = ContextCompat.getDrawable(context, R.drawable.input_required_bg);
        spinnerBg = ContextCompat.getDrawable(context, R.drawable.bg_spinner_quiz);
        requiredSpinnerBg = ContextCompat.getDrawable(context, R.drawable.bg_spinner_required_quiz);
        requiredPhotoBg = ContextCompat.getDrawable(context, R.drawable.bg_quiz_required_photo_signature);
        // The stores are created before the intent is read because the quiz and the app user are
        // looked up by the ids it carries.
        quizStore = FormDaoFactory.create(this);
        trackingStore = ReadingStoreFactory.create(this);
        photoStore = FileStoreFactory.create(context);

        AppUserStore repo = AppUserStoreFactory.create(context);
        deviceId = SettingsFactory.create(this).getValue("deviceId");

        Intent intent = getIntent();
        if (intent != null) {
            Bundle params = intent.getExtras();
            if (params != null) {
                // Missing extras keep the -1 defaults and a non-standalone form; a -1 quiz id is
                // still looked up, and a null quiz closes the screen below.
                appUserId = params.getLong("quizAppUserId", -1);
                companyId = params.getLong("quizCompanyId", -1);
                standalone = params.getBoolean("isStandalone", false);
                appUser = repo.getById(appUserId);

                long quizId = params.getLong("quizID", -1);
                quiz = quizStore.findById(quizId);
            }
        }

        // Without a quiz there is nothing to build, and without a device id no location lookup or
        // file path can be formed, so the screen closes at once.
        if (quiz == null || deviceId == null) {
            Toast.makeText(this, getString(R.string.quiz_error_to_open), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Both static flags are set here on every creation because they outlive earlier instances
        // of this screen.
        enforceRequired = quiz.getStartTime() == 1;
        hasQuantity = false;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.quiz));
        actionBar.setSubtitle(quiz.getTitle());

        contentLayout = findViewById(R.id.llQuizContent);
        scrollView = findViewById(R.id.svScrollView);

        LinearLayout saveButton = findViewById(R.id.llSaveQuiz);
        saveButton.setOnClickListener(saveClickListener);

        // Questions become cards in list order; rows appended later with the add button stay
        // inside their own card.
        List<FormQuestion> questions = quiz.getItems();
        if (questions.size() > 0) {
            for (FormQuestion q: questions) {
                // Null questions and those whose status is "i" in any case are skipped; the save
                // listener applies the same filter when it counts required answers.
                if (q == null) {
                    continue;
                }

                String status = q.getStatus();
                if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("i")) {
                    continue;
                }

                // Ensure our question type.
                String type = q.getColumnAType();

                // Only questions with a column B can be swapped. When both columns contain
                // "quantity", or neither does, the types stay as they are.
                if (q.hasColumnB()) {
                    String complementaryType = q.getColumnBType();

                    // Detect the type on the complement.
                    if (type.contains("quantity") || complementaryType.contains("quantity")) {
                        if (!type.contains("quantity")) {
                            // Swap the columns so a quantity type is always on column A of the row.
                            q.setColumnBType(type);
                            q.setColumnAType(complementaryType);
                            // Example: column A "zfListId-42" with column B "quantity" becomes A
                            // "quantity" and B "zfListId-42", so type becomes "quantity". The swap
                            // is written into the question object, and every later read of the
                            // columns sees the swapped values.
                            type = complementaryType;
                        }
                    }
                }

                // Maps the column A type to the row code used by addQuestionRow. The first group
                // compares whole names ignoring case; quantity, zfListId, longtext and portfolio
                // match anywhere in the string and are tried in that order, so a type containing
                // both "quantity" and "zfListId" gets code 15. Anything else, such as a JSON array
                // of options, becomes a select row with code 3.
                if (type.equalsIgnoreCase("string")) {
                    addQuestionRow(q, 0, null);
                } else if (type.equalsIgnoreCase("number")) {
                    addQuestionRow(q, 1, null);
                } else if (type.equalsIgnoreCase("boolean")) {
                    addQuestionRow(q, 2, null);
                } else if (type.equalsIgnoreCase("date")) {
                    addQuestionRow(q, 4, null);
                } else if (type.equalsIgnoreCase("time")) {
                    addQuestionRow(q, 5, null);
                } else if (type.equalsIgnoreCase("datetime")) {
                    addQuestionRow(q, 6, null);
                } else if (type.equalsIgnoreCase("qrcode")) {
                    addQuestionRow(q, 7, null);
                } else if (type.equalsIgnoreCase("barcode")) {
                    addQuestionRow(q, 8, null);
                } else if (type.equalsIgnoreCase("picture")) {
                    addQuestionRow(q, 9, null);
                } else if (type.equalsIgnoreCase("signature")) {
                    addQuestionRow(q, 10, null);
                } else if (type.equalsIgnoreCase("audio")) {
                    addQuestionRow(q, 11, null);
                } else if (type.contains("quantity")) {
                    addQuestionRow(q, 15, null);
                    // Remembered so the total card is added once, after all question cards.
                    hasQuantity = true;
                } else if (type.contains("zfListId")) {
                    addQuestionRow(q, 12, null);
                } else if (type.contains("longtext")) {
                    addQuestionRow(q, 13, null);
                } else if (type.contains("portfolio")) {
                    addQuestionRow(q, 14, null);
                } else {
                    addQuestionRow(q, 3, null);
                }
            }

            // The total card is a CardView like the question cards, but its child is a
            // RelativeLayout, which collectAnswers skips because it reads only LinearLayout
            // children.
            if (hasQuantity) {
                CardView css = new CardView(this);
                css.setCardElevation(GeneralHelper.dpToPx(2, context));
                css.setRadius((float) GeneralHelper.dpToPx(4, context));
                css.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
                int paddingCard = GeneralHelper.dpToPx(-8, context);
                css.setContentPadding(GeneralHelper.dpToPx(15, context), paddingCard, GeneralHelper.dpToPx(15, context), paddingCard);

                RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.quiz_question_total, contentLayout, false);
                css.addView(l);
                contentLayout.addView(css);

                // LinearLayout.addView gives the card default layout params, so the margins are
                // set on those params after the card is attached.
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) css.getLayoutParams();
                int margin = GeneralHelper.dpToPx(6, context);
                layoutParams.setMargins(margin, margin, margin, margin);

                // Create total card.
                TextView tvTitle = l.findViewById(R.id.tvTotalTitle);
                String label = getString(R.string.total) + ":";
                tvTitle.setText(label);

                // Kept for updateTotals, which writes the grand total here each time an item or
                // quantity changes.
                totalView = l.findViewById(R.id.tvTotal);
            }
        } else {
            // A quiz with an empty question list cannot be answered, so the screen closes with a
            // message.
            Toast.makeText(this, getString(R.string.quiz_without_questions), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Restores the scroll offset saved in onStop. The jump is posted with a 400 ms delay instead
     * of applied at once, and a saved offset of 0 is not restored.
     */
    @Override
    protected void onResume () {
        super.onResume();

        if (scrollView != null && scrollPosition > 0) {
            // Scroll view to previous position.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    scrollView.setScrollY(scrollPosition);
                }
            }, 400);
        }
    }

    /**
     * Saves the scroll offset whenever the screen goes to the background, for example when a
     * camera, picker or note screen opens on top of it.
     */
    @Override
    protected void onStop () {
        super.onStop();
        if (scrollView != null) {
            scrollPosition = scrollView.getScrollY();
        }
    }

    /**
     * Treats the toolbar home arrow like the back key, so leaving through it also runs the file
     * cleanup in onBackPressed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == null) {
            return true;
        }

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finishes through the default back handling, then asks the file store to delete by status
     * "w", the status this screen gives to every photo and signature record it stores.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        photoStore.deleteByStatus("w");
    }

    /**
     * Add a new question card or append another row to an existing question card.
     *
     * @param q (Form Question): question to insert.
     * @param type (int): question type.
     * @param parent (View): null to create a new question card, or the clicked view to append another row to its card.
     */
    private void addQuestionRow(final FormQuestion q, final int type, View parent) {
        // hasParent is false only for the first row of a new card; addCompButton uses it to give
        // that row the add button and every appended row the remove button.
        boolean hasParent = true;
        LinearLayout root;

        // Question container.
        if (parent == null) {
            // A new question is a vertical LinearLayout inside a CardView appended to
            // contentLayout. collectAnswers relies on this shape, reading each card's first child
            // as the list of the question's rows.
            root = new LinearLayout(this);

            root.setPadding(
                    GeneralHelper.dpToPx(15, context), 0,
                    GeneralHelper.dpToPx(30, context), 0
            );

            root.setOrientation(LinearLayout.VERTICAL);

            CardView css = new CardView(this);
            css.setCardElevation(GeneralHelper.dpToPx(2, context));
            css.setRadius((float) GeneralHelper.dpToPx(4, context));
            css.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            int paddingCard = GeneralHelper.dpToPx(-8, context);
            css.setContentPadding(paddingCard, paddingCard, paddingCard, paddingCard);
            contentLayout.addView(css);

            css.addView(root);

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) css.getLayoutParams();
            int margin = GeneralHelper.dpToPx(6, context);
            layoutParams.setMargins(margin, margin, margin, margin);

            hasParent = false;
        } else {
            // From the clicked add button, three parents up is the card's vertical layout, so the
            // new row joins the rows already in that card.
            root = (LinearLayout) parent.getParent().getParent().getParent();
        }

        LinearLayout l;
        boolean addScan = false, addScanBarCode = false, addSelect = false, addPhoto = false, addSignature = false,
                addDate = false, addTime = false, addAudio = false, addList = false, addLongText = false, addPortfolio = false,
                addQuantity = false;
        // Row code to layout. Codes 7 and 8 share one layout and differ only in the scanner flag,
        // code 6 wires both date and time, code 15 rows are also listed in quantityRows, and any
        // code not listed, including 0 for plain text, uses the text layout.
        switch (type) {
            case 1:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_number_row, root, false);
                break;
            case 2:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_boolean_row, root, false);
                break;
            case 3:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_select_row, root, false);
                addSelect = true;
                break;
            case 4:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_date_row, root, false);
                addDate = true;
                break;
            case 5:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_time_row, root, false);
                addTime = true;
                break;
            case 6:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_datetime_row, root, false);
                addDate = true;
                addTime = true;
                break;
            case 7:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_qrcode_barcode_row, root, false);
                addScan = true;
                break;
            case 8:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_qrcode_barcode_row, root, false);
                addScanBarCode = true;
                break;
            case 9:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_photo_row, root, false);
                addPhoto = true;
                break;
            case 10:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_signature_row, root, false);
                addSignature = true;
                break;
            case 11:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_audio_row, root, false);
                addAudio = true;
                break;
            case 12:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_list_row, root, false);
                addList = true;
                break;
            case 13:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_long_text_row, root, false);
                addLongText = true;
                break;
            case 14:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_portfolio_row, root, false);
                addPortfolio = true;
                break;
            case 15:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_quantity_row, root, false);
                quantityRows.add(l);
                addQuantity = true;
                break;
            default:
                l = (LinearLayout) inflater.inflate(R.layout.quiz_question_text_row, root, false);
                break;
        }

        // Load icon and question.
        setQuestionIcon(l);
        // Rows without a question text view keep the text their layout carries.
        setQuestionText(l, q.getQuestion());

        // Handle complement button.
        if (!q.isMultipleRows()) {
            addCompButton(l, type, q, false, false);
        } else {
            boolean isClear = hasParent;
            addCompButton(l, type, q, true, isClear);
        }

        // Handle scanner.
        if (addScan || addScanBarCode) {
            addBarcodeScanner(l, addScanBarCode);
        }

        // Handle select options.
        if (addSelect) {
            // Select options come from the column A type string itself, parsed as a JSON array by
            // setupSelectOptions.
            setupSelectOptions(l, q.getColumnAType());
        }

        // Handle photo field.
        if (addPhoto) {
            addPhotoField(l, q, false);
        }

        // Handle signature field.
        if (addSignature) {
            addSignatureField(l, q, false);
        }

        // Handle date field.
        if (addDate) {
            addDatePicker(l);
        }

        // Handle time field.
        if (addTime) {
            addTimePicker(l);
        }

        // Handle audio option.
        if (addAudio) {
            addAudioRecorder(l, q, false);
        }

        // Handle list option.
        if (addList) {
            addListPicker(l, q, false);
        }

        if (addPortfolio) {
            addPortfolioPicker(l, false);
        }

        // Handle long text option.
        if (addLongText) {
            addLongTextAnswer(l, q, false);
        }

        // Handle list items option.
        if (addQuantity) {
            setupListItems(l, q);
        }

        // The tag goes on the card's layout, not on the row, so all rows of a card share one set
        // of types and optional flags; appending a row writes the tag again with the same values.
        QuestionTag tag = new QuestionTag();
        tag.setOptional(q.isColumnAOptional());
        tag.setQuestionId(q.getQuestionId());
        tag.setType(q.getColumnAType());

        if (q.hasColumnB()) {

            // Quantity questions get no complement view; their column B list is shown instead as
            // item rows inside the llItems container.
            if (!addQuantity) {
                addComplementRow(l, q);
            }

            tag.setComplementOptional(q.isColumnBOptional());
            tag.setComplementType(q.getColumnBType());
        }

        root.setTag(tag);

        // The row is appended last, so rows appear in the order they were added.
        root.addView(l);
    }

    /**
     * Makes the long-text field open AddNoteActivity with the question and the current text. The
     * result, request 3567, writes the note into both the field's text and its tag, and
     * appendAnswer reads the tag. Column A and complement use different view ids.
     */
    private void addLongTextAnswer(View row, final FormQuestion q, final boolean complement) {
        int resId = !complement ? R.id.tvLongAnswer : R.id.tvLongCompAnswer;
        TextView v = row.findViewById(resId);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Remembered because the note comes back in onActivityResult, which has no other
                // reference to the clicked field.
                noteView = (TextView) v;
                Intent intent = new Intent(context, AddNoteActivity.class);
                intent.putExtra("question", q.getQuestion());
                intent.putExtra("note", noteView.getText());
                activity.startActivityForResult(intent, 3567);
            }
        });
    }

    /**
     * Wires a portfolio field: the text and the briefcase select icon both open the customer
     * picker, and the delete icon clears the field through the listener matching its column.
     */
    private void addPortfolioPicker(View row, final boolean complement) {
        int inputId = (!complement) ? R.id.tvPortfolioItem : R.id.tvPortfolioItemComp;
        TextView inputField = row.findViewById(inputId);
        final ImageView deleteBtn = row.findViewById(R.id.ivIconDeleteItemPortfolio);
        final ImageView selectBtn = row.findViewById(R.id.ivIconSelectItemPortfolio);

        Drawable iconInner = new IconicsDrawable(context)
                .icon(FontAwesome.Icon.faw_briefcase)
                .colorRes(R.color.primary)
                .sizeDp(45)
                .paddingDp(5);

        selectBtn.setImageDrawable(iconInner);

        inputField.setOnClickListener(portfolioSelectListener);
        selectBtn.setOnClickListener(portfolioSelectListener);
        deleteBtn.setOnClickListener((!complement) ? portfolioClearListener : portfolioCompClearListener);
    }

    /**
     * Inflates the column B view into the row's llComplement container and wires it. Types are
     * matched like in onCreate, whole names first and then contains for zfListId, longtext and
     * portfolio, but there is no quantity case; anything unmatched becomes a select whose options
     * are parsed from the column B type.
     */
    private void addComplementRow(LinearLayout parentView, FormQuestion q) {
        if (parentView == null || q == null) {
            return;
        }

        String type = q.getColumnBType();
        LinearLayout complementLayout = parentView.findViewById(R.id.llComplement);

        boolean addScan = false, addScanBarCode = false, addSelect = false, addPhoto = false, addSignature = false,
                addDate = false, addTime = false, addAudio = false, addList = false, addLongText = false, addPortfolio = false;

        View complementContainer = null;

        if (type.equalsIgnoreCase("string")) {
            // Input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_text_comp_row, complementLayout, false);
        } else if (type.equalsIgnoreCase("number")) {
            // Number input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_number_comp_row, complementLayout, false);
        } else if (type.equalsIgnoreCase("boolean")) {
            // Toggle input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_boolean_comp_row, complementLayout, false);
        } else if (type.equalsIgnoreCase("date")) {
            // Date input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_date_comp_row, complementLayout, false);
            addDate = true;
        } else if (type.equalsIgnoreCase("time")) {
            // Time input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_time_comp_row, complementLayout, false);
            addTime = true;
        } else if (type.equalsIgnoreCase("datetime")) {
            // Date and time input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_datetime_comp_row, complementLayout, false);
            addDate = true;
            addTime = true;
        } else if (type.equalsIgnoreCase("qrcode")) {
            // QR Code input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_qrcode_barcode_comp_row, complementLayout, false);
            addScan = true;
        } else if (type.equalsIgnoreCase("barcode")) {
            // Barcode input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_qrcode_barcode_comp_row, complementLayout, false);
            addScanBarCode = true;
        } else if (type.equalsIgnoreCase("picture")) {
            // Photo input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_photo_comp_row, complementLayout, false);
            addPhoto = true;
        } else if (type.equalsIgnoreCase("signature")) {
            // Signature input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_signature_comp_row, complementLayout, false);
            addSignature = true;
        } else if (type.equalsIgnoreCase("audio")) {
            // Audio input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_audio_comp_row, complementLayout, false);
            addAudio = true;
        } else if (type.contains("zfListId")) {
            // List input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_list_comp_row, complementLayout, false);
            addList = true;
        } else if (type.contains("longtext")) {
            // Long text input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_long_text_comp_row, complementLayout, false);
            addLongText = true;
        } else if (type.contains("portfolio")) {
            // Portfolio input view.
            complementContainer = inflater.inflate(R.layout.quiz_question_portfolio_comp_row, complementLayout, false);
            addPortfolio = true;
        } else {
            // Select view.
            complementContainer = inflater.inflate(R.layout.quiz_question_select_comp_row, complementLayout, false);
            addSelect = true;
        }

        // Handle scanner.
        if (addScan || addScanBarCode) {
            addBarcodeScanner(complementContainer, addScanBarCode);
        }

        // Handle select options.
        if (addSelect) {
            setupSelectOptions(complementContainer, q.getColumnBType());
        }

        // Handle date field.
        if (addDate) {
            addDatePicker(complementContainer);
        }

        // Handle time field.
        if (addTime) {
            addTimePicker(complementContainer);
        }

        // Handle photo field.
        if (addPhoto) {
            addPhotoField(complementContainer, q, true);
        }

        // Handle signature field.
        if (addSignature) {
            addSignatureField(complementContainer, q, true);
        }

        // Handle audio option.
        if (addAudio) {
            addAudioRecorder(complementContainer, q, true);
        }

        // Handle list picker.
        if (addList) {
            addListPicker(complementContainer, q, true);
        }

        if (addLongText) {
            addLongTextAnswer(complementContainer, q, true);
        }

        if (addPortfolio) {
            addPortfolioPicker(complementContainer, true);
        }

        // collectAnswers treats a row as having a complement only when llComplement has a child,
        // so adding this view is what makes column B count.
        complementLayout.addView(complementContainer);
    }

    /**
     * Collect all answers from the ui into a JSON array.
     *
     * @return JSONArray
     */
    private JSONArray collectAnswers() {
        // Builds one JSON object per answered row, and one per quantity item. It returns null when
        // there is no location, when the content layout is missing, when a required answer is
        // missing while enforceRequired is on, on an unexpected error, or when nothing was
        // answered.
        JSONArray array = new JSONArray();

        // Load device id location.
        Reading2 reading = trackingStore.getReading(deviceId);

        // Every entry carries the last stored location for this device and that reading's
        // timestamp, not the time the answer was given. A reading without location state yields no
        // location, and then the screen closes without collecting or saving anything.
        Location location = null;
        if (reading != null) {
            if (reading.getReadings() != null) {
                location = reading.getLocation();
            }
        }

        // finish is called here, and the save listener checks isFinishing right after this method
        // to stop before saving anything.
        if (location == null) {
            Toast.makeText(this, getString(R.string.quiz_error_to_send), Toast.LENGTH_LONG).show();
            finish();
            return null;
        }

        if (contentLayout == null) {
            return null;
        }

        try {
            int i = 0;
            // Each child is a CardView holding either a question or the total card; the cast
            // relies on that.
            int childCount = contentLayout.getChildCount();

            // Parse all questions.
            for (i = 0; i < childCount; i ++) {
                boolean answerA;
                boolean hasComplement, answerB;
                QuestionTag tag;
                JSONObject complAnswer;

                try {
                    // A JSONException inside one card is caught below, so the card's remaining
                    // rows are dropped and the loop goes on with the next card.
                    CardView container = (CardView) contentLayout.getChildAt(i);
                    View questionItem = container.getChildAt(0);

                    // Validate if we have a valid element.
                    if (!(questionItem instanceof LinearLayout)) {
                        continue;
                    }

                    LinearLayout questionRow = (LinearLayout) questionItem;

                    int pos = 0;
                    int childQt = questionRow.getChildCount();
                    // One tag per card, shared by all rows of the question.
                    tag = (QuestionTag) questionRow.getTag();

                    // Process all question answers.
                    for (pos = 0; pos < childQt; pos ++) {
                        View qView = questionRow.getChildAt(pos);

                        // Init array entry.
                        complAnswer = new JSONObject();
                        // The base fields are put on every row's entry before it is known whether
                        // the row is answered; entries without any answer are left out below.
                        complAnswer.put("zfQuizQuestionId", tag.getQuestionId());

                        // Add location values.
                        complAnswer.put("lat", location.getLatitude());
                        complAnswer.put("lon", location.getLongitude());
                        complAnswer.put("timestamp", reading.getTimestamp());
                        complAnswer.put("zfAppUserId", appUserId);

                        // Handle complementary answer of the question.
                        LinearLayout a = qView.findViewById(R.id.llComplement);
                        // Column B is read from the complement container only, while column A is
                        // read from the whole row. The two use distinct view ids, so the column A
                        // lookups do not pick up complement views.
                        hasComplement = (a != null && a.getChildCount() > 0);

                        // Add answer A.
                        answerA = appendAnswer(qView, complAnswer, array, tag, false);

                        // Add answer B.
                        if (hasComplement) {
                            answerB = appendAnswer(a, complAnswer, array, tag, true);
                        } else {
                            answerB = false;
                        }

                        // With enforcement on, the first missing required answer ends collection
                        // with null and discards the entries already built; appendAnswer has
                        // already marked the offending field.
                        if (enforceRequired) {
                            // Validate column A.
                            if (!answerA && !tag.isOptional()) {
                                return null;
                            }

                            // Validate column B.
                            if (hasComplement && !answerB && !tag.isComplementOptional()) {
                                return null;
                            }
                        }

                        // Quantity-and-list rows are left out here because appendAnswer already
                        // appended one entry per item. Other rows are kept when either column gave
                        // an answer. Tags without column B hold an empty complement type, so
                        // contains and equals run on an empty string instead of null.
                        if (!(tag.getType().equalsIgnoreCase("quantity") && tag.getComplementType().contains("zfListId")) &&
                                !(tag.getComplementType().equalsIgnoreCase("quantity") && tag.getType().contains("zfListId")) &&
                                ((answerA || answerB))) {

                            Logger.logDebug("TeodoroQuestionTag", "questionTag(out): " + tag.toString() + " - array: " + complAnswer);

                            array.put(complAnswer);
                        }
                    }
                } catch (JSONException ex) {
                    Logger.logDebug(getClass().getName(), "Error to load answer!");
                    Logger.logException(ex);
                }
            }
        } catch (Exception ex) {
            Toast.makeText(this, getString(R.string.quiz_error_to_send), Toast.LENGTH_LONG).show();
            Logger.logException(ex);
            return null;
        }

        // Returning null for an empty result means the save listener counts zero answers both when
        // nothing was filled and when collection was stopped.
        if (array.length() <= 0) {
            return null;
        }

        return array;
    }

    /**
     * Parse the answer for the question tag and append to the JSON array.
     *
     * @param qView (View): question view to parse the answer.
     * @param complAnswer (JSONObject): base array values for the quiz.
     * @param array (JSONArray): array to store all answers.
     * @param tag (QuestionTag): question tag info.
     * @param fromComplement (boolean): set true if we want column B of the tag.
     * @return boolean: true if we got a valid answer for the question.
     * @throws JSONException
     */
    private boolean appendAnswer(View qView, JSONObject complAnswer, JSONArray array,
                                 QuestionTag tag, boolean fromComplement) throws JSONException {

        // Column A and B answers go under different keys of the same entry; questType is the
        // declared type of that column and becomes the answer type, except for selects.
        String ansKey = !fromComplement ? "columnAAnswer" : "columnBAnswer";
        String ansType = !fromComplement ? "columnAAnswerType" : "columnBAnswerType";
        String questType = !fromComplement ? tag.getType() : tag.getComplementType();

        // Process quantity question option.
        LinearLayout ll = qView.findViewById(R.id.llItems);
        // The view checks run in a fixed order and the first input found decides the kind of
        // answer: quantity items, portfolio, list, long text, audio, photo, signature, text or
        // number, scanner, date, time, toggle, then select. A row with none of these returns
        // false.
        if (ll != null) {
            // Contains items from quantity question.
            int j = 0, jQt = ll.getChildCount();
            boolean foundAnswer = false;

            JSONObject item;
            LinearLayout quantityRow;
            ListItem dto;

            for (j = 0; j < jQt; j ++) {
                quantityRow = (LinearLayout) ll.getChildAt(j);
                dto = (ListItem) quantityRow.getTag();

                // Rows without a ListItem tag are skipped and add nothing.
                if (dto == null) {
                    continue;
                }

                item = new JSONObject();
                // Base fields are copied from the row's entry so each item entry stands alone in
                // the array.
                item.put("zfQuizQuestionId", complAnswer.getLong("zfQuizQuestionId"));
                item.put("lat", complAnswer.getDouble("lat"));
                item.put("lon", complAnswer.getDouble("lon"));
                item.put("timestamp", complAnswer.getInt("timestamp"));
                item.put("zfAppUserId", complAnswer.getLong("zfAppUserId"));
                item.put("columnAAnswerType", tag.getComplementType());

                JSONObject complex = new JSONObject();
                complex.put("code", dto.getCode());
                complex.put("description", dto.getDesc());
                complex.put("status", dto.getStatus());
                complex.put("title", dto.getTitle());
                complex.put("value", dto.getValue() + "");
                complex.put("zfListId", dto.getOtherId());
                complex.put("zfListItemId", dto.getForeignId());
                item.put("columnAAnswer", complex);

                // Quantity picked for the item.
                TextView qtd = quantityRow.findViewById(R.id.tvQtd);
                // The tag holds the picked quantity as an Integer; a missing tag is sent as 0.
                Integer iQtd = (Integer) qtd.getTag();

                // Store value.
                item.put("columnBAnswerType", tag.getType());
                item.put("columnBAnswer", (iQtd != null ? iQtd : 0));

                Logger.logDebug("TeodoroQuestionTag", "questionTag(inner): " + tag.toString() + " - array: " + item);

                // Add question array to main array.
                array.put(item);

                foundAnswer = true;
            }

            // True when at least one item was appended. A quantity question with no items counts
            // as unanswered, and no required highlight is set for it here.
            return foundAnswer;
        }

        // Process portfolio option.
        int portfolioId = !fromComplement ? R.id.tvPortfolioItem : R.id.tvPortfolioItemComp;
        TextView resultPortfolio = qView.findViewById(portfolioId);
        if (resultPortfolio != null) {
            CustomerInfo customer = (CustomerInfo) resultPortfolio.getTag();

            // With enforcement on, an empty required portfolio field gets the red background and
            // stops the check here.
            if (customer == null && enforceRequired) {
                // Validate if we have a required field.
                if (!fromComplement) {
                    if (!tag.isOptional()) {
                        resultPortfolio.setBackground(requiredInputBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional()) {
                        resultPortfolio.setBackground(requiredInputBg);
                        return false;
                    }
                }
            }

            // The answer joins the customer's foreign code and name with " - " when there is a
            // code, or is just the name. Example: code "C9" and name "North Store" give "C9 -
            // North Store"; an empty code gives "North Store".
            String response = customer != null ? (!TextUtils.isEmpty(customer.getForeignCode()) ? customer.getForeignCode() : "")
                    + (TextUtils.isEmpty(customer.getForeignCode()) ? customer.getName() : " - " + customer.getName()): null;

            // Validate if we have a value.
            if (TextUtils.isEmpty(response)) {
                return false;
            }

            // Store the answer.
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, response);

            return true;
        }

        // Process list option.
        int listId = !fromComplement ? R.id.tvListItem : R.id.tvListItemComp;
        TextView listResult = qView.findViewById(listId);
        if (listResult != null) {
            // Validate filled field.
            ListItem dto = (ListItem) ((RelativeLayout) listResult.getParent()).getTag();
            if (enforceRequired) {
                if (!fromComplement) {
                    if (!tag.isOptional() && dto == null) {
                        listResult.setBackground(requiredInputBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && dto == null) {
                        listResult.setBackground(requiredInputBg);
                        return false;
                    }
                }
            }

            // Validate if we have a value.
            if (dto == null) {
                return false;
            }

            // The item is sent as a nested object; its value is turned into a string while the
            // list and item ids keep their own types.
            JSONObject complex = new JSONObject();
            complex.put("code", dto.getCode());
            complex.put("description", dto.getDesc());
            complex.put("status", dto.getStatus());
            complex.put("title", dto.getTitle());
            complex.put("value", dto.getValue() + "");
            complex.put("zfListId", dto.getOtherId());
            complex.put("zfListItemId", dto.getForeignId());

            // Store the answer.
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, complex);

            return true;
        }

        // Process long text option.
        int longTextId = !fromComplement ? R.id.tvLongAnswer : R.id.tvLongCompAnswer;
        TextView longResult = qView.findViewById(longTextId);
        if (longResult != null) {
            // The tag, not the shown text, is the answer; it is set only from the AddNoteActivity
            // result.
            String response = (String) longResult.getTag();
            if (enforceRequired) {
                if (!fromComplement) {
                    if (!tag.isOptional() && TextUtils.isEmpty(response)) {
                        longResult.setBackground(requiredInputBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && TextUtils.isEmpty(response)) {
                        longResult.setBackground(requiredInputBg);
                        return false;
                    }
                }
            }

            // Validate if we have a value.
            if (TextUtils.isEmpty(response)) {
                return false;
            }

            // Store the answer.
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, response);

            return true;
        }

        // Process audio option.
        int audioRecorderId = !fromComplement ? R.id.srButton : R.id.srButtonComp;
        SoundRecordButton recorder = qView.findViewById(audioRecorderId);
        if (recorder != null) {
            // A required recorder without a recording is highlighted through
            // setWrapperBackground(true); any later pass that gets past this check clears the
            // highlight.
            if (enforceRequired) {
                if (!fromComplement) {
                    if (!tag.isOptional() && !recorder.hasRecording()) {
                        recorder.setWrapperBackground(true);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && !recorder.hasRecording()) {
                        recorder.setWrapperBackground(true);
                        return false;
                    }
                }
            }

            recorder.setWrapperBackground(false);

            // The answer is the recording's path as the button reports it, not the audio itself.
            String recordPath = recorder.getRecordPath();

            // Validate if we have a value.
            if (TextUtils.isEmpty(recordPath)) {
                return false;
            }

            // Store the answer.
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, recordPath);

            return true;
        }

        // Process photo value.
        int photoId = fromComplement ? R.id.ivPhotoCompAnswer : R.id.ivPhotoAnswer;
        ImageView photo = qView.findViewById(photoId);
        if (photo != null) {
            String data;
            PhotoTag photoTag = (PhotoTag) photo.getTag();
            // An image counts only when its tag says uploaded, which the camera result sets when
            // it carries both an s3 key and a local file path.
            if (enforceRequired && (photoTag == null || !photoTag.isUploaded())) {
                int iconId = fromComplement ? R.id.ivPhotoIconCompAnswer : R.id.ivPhotoIconAnswer;
                // The highlight goes on the icon found in the same RelativeLayout as the image.
                ImageView icon = (ImageView) ((RelativeLayout) photo.getParent()).findViewById(iconId);

                if (!fromComplement) {
                    if (!tag.isOptional() && icon != null) {
                        icon.setBackground(requiredPhotoBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && icon != null) {
                        icon.setBackground(requiredPhotoBg);
                        return false;
                    }
                }
            }

            // The answer is the tag's path, which the camera result replaced with the s3 key it
            // returned.
            data = photoTag.getPath();

            // Validate if we have a value.
            if (TextUtils.isEmpty(data) || !photoTag.isUploaded()) {
                return false;
            }

            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, data);

            return true;
        }

        // Process signature option.
        int signatureId = !fromComplement ? R.id.ivSignatureAnswer : R.id.ivSignatureCompAnswer;
        ImageView sig = qView.findViewById(signatureId);
        if (sig != null) {
            Logger.logDebug("TeodoroComputeQuestion", "ComputeAnswerJSONObject() -  iv signature is not null");
            String sigPath;
            SignatureTag signatureTag = (SignatureTag) sig.getTag();
            // A signature counts only once a request 6330 result with a stored path marked its tag
            // uploaded; the answer is the s3 key from that result.
            if (enforceRequired && (signatureTag == null || !signatureTag.isUploaded())) {
                int iconId = fromComplement ? R.id.ivSignatureIconCompAnswer : R.id.ivSignatureIconAnswer;
                ImageView icon = (ImageView) ((RelativeLayout) sig.getParent()).findViewById(iconId);

                if (!fromComplement) {
                    if (!tag.isOptional() && icon != null && !signatureTag.isUploaded()) {
                        icon.setBackground(requiredPhotoBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && icon != null && !signatureTag.isUploaded()) {
                        icon.setBackground(requiredPhotoBg);
                        return false;
                    }
                }
            }

            sigPath = signatureTag.getPath();

            // Validate if we have a value.
            if (TextUtils.isEmpty(sigPath) || !signatureTag.isUploaded()) {
                return false;
            }

            Logger.logDebug("TeodoroComputeQuestion", "SIGNATURE: " + sigPath);
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, sigPath);
            return true;
        }

        // Process text / number option.
        int etId = !fromComplement ? R.id.etAnswer : R.id.etCompAnswer;
        EditText et = qView.findViewById(etId);
        // Plain text and number rows both end up here because both use the etAnswer or
        // etCompAnswer ids; the text is sent exactly as typed.
        if (et != null && et.getText() != null) {
            if (enforceRequired) {
                if (!fromComplement) {
                    if (!tag.isOptional() && TextUtils.isEmpty(et.getText().toString())) {
                        et.setBackground(requiredInputBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && TextUtils.isEmpty(et.getText().toString())) {
                        et.setBackground(requiredInputBg);
                        return false;
                    }
                }
            }

            String data = et.getText().toString();

            // Validate if we have a value.
            if (TextUtils.isEmpty(data)) {
                return false;
            }

            // Handle answer from edit text.
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, data);

            return true;
        }

        // Process qr code / bar code option.
        etId = !fromComplement ? R.id.etQrCodeBarcodeAnswer : R.id.etQrCodeBarCodeCompAnswer;
        EditText etScan = qView.findViewById(etId);
        // The scanner field holds either the scanned content or text typed by hand, and both are
        // sent as typed.
        if (etScan != null && etScan.getText() != null) {
            if (enforceRequired) {
                if (!fromComplement) {
                    if (!tag.isOptional() && TextUtils.isEmpty(etScan.getText().toString())) {
                        etScan.setBackground(requiredInputBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && TextUtils.isEmpty(etScan.getText().toString())) {
                        etScan.setBackground(requiredInputBg);
                        return false;
                    }
                }
            }

            String data = etScan.getText().toString();

            // Validate if we have a value.
            if (TextUtils.isEmpty(data)) {
                return false;
            }

            // Handle answer from edit text.
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, data);

            return true;
        }

        // Process date option.
        int dateID = !fromComplement ? R.id.tvDateAnswer : R.id.tvDateCompAnswer;
        TextView dateTextView = qView.findViewById(dateID);
        if (dateTextView != null) {
            // The tag holds the picked Calendar. The answer is its time converted by
            // longMillisToSeconds and sent as a string, and a negative result counts as no answer.
            Calendar cal = (Calendar) dateTextView.getTag();
            if (enforceRequired && cal == null) {
                if (!fromComplement) {
                    if (!tag.isOptional()) {
                        dateTextView.setBackground(requiredInputBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional()) {
                        dateTextView.setBackground(requiredInputBg);
                        return false;
                    }
                }
            }

            // Validate if we have a value.
            int timestamp = cal != null ? CommonUtils.longMillisToSeconds(cal.getTimeInMillis()) : -1;
            if (timestamp < 0) {
                return false;
            }

            // Handle date value.
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, timestamp + "");

            return true;
        }

        // Process time option.
        int timeID = !fromComplement ? R.id.tvTimeAnswer : R.id.tvTimeCompAnswer;
        TextView timeTextView = qView.findViewById(timeID);
        if (timeTextView != null) {
            // Same as the date check but on the time field. A datetime row has both fields and
            // returns from the date check first, so only its date field's Calendar is read.
            Calendar cal = (Calendar) timeTextView.getTag();
            if (enforceRequired && cal == null) {
                if (!fromComplement) {
                    if (!tag.isOptional() && cal == null) {
                        timeTextView.setBackground(requiredInputBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && cal == null) {
                        timeTextView.setBackground(requiredInputBg);
                        return false;
                    }
                }
            }

            // Validate if we have a value.
            int timestamp = cal != null ? CommonUtils.longMillisToSeconds(cal.getTimeInMillis()) : -1;
            if (timestamp < 0) {
                return false;
            }

            // Handle time value.
            complAnswer.put(ansType, questType);
            complAnswer.put(ansKey, timestamp + "");

            return true;
        }

        // Process toggle option.
        int toggleID = !fromComplement ? R.id.tsAnswer : R.id.tsCompAnswer;
        ToggleSwitch ts = qView.findViewById(toggleID);
        if (ts != null) {
            // The checked position is the index of the chosen option; null or negative means
            // nothing is chosen.
            Integer selected = ts.getCheckedPosition();
            FrameLayout ll2 = (FrameLayout) ts.getParent();

            if (enforceRequired) {
                if (!fromComplement) {
                    if (!tag.isOptional() && selected == null) {
                        int toggleError = GeneralHelper.dpToPx(4, context);
                        ll2.setPadding(toggleError, toggleError, toggleError, toggleError);
                        ll2.setBackground(requiredInputBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && selected == null) {
                        int toggleError = GeneralHelper.dpToPx(4, context);
                        ll2.setPadding(toggleError, toggleError, toggleError, toggleError);
                        ll2.setBackground(requiredInputBg);
                        return false;
                    }
                }
            }

            // Validate if we have any selected value.
            if (selected == null || selected < 0) {
                return false;
            }

            // Clears a highlight left by an earlier failed check on this toggle.
            ll2.setPadding(0, 0, 0, 0);
            ll2.setBackground(null);

            // Handle answer from toggle.
            complAnswer.put(ansType, questType);
            // The answer is the option index as a number, not the option's label.
            complAnswer.put(ansKey, selected);

            return true;
        }

        // Process select option.
        int spinnerId = !fromComplement ? R.id.spAnswer : R.id.spCompAnswer;
        Spinner spinner = qView.findViewById(spinnerId);
        if (spinner != null) {
            SimpleSpinnerAdapter adapter = (SimpleSpinnerAdapter) spinner.getAdapter();

            // Validate selected value.
            String selected = (String) adapter.getItem(spinner.getSelectedItemPosition());
            if (enforceRequired) {
                if (!fromComplement) {
                    if (!tag.isOptional() && selected.equalsIgnoreCase(getString(R.string.select_an_option))) {
                        spinner.setBackground(requiredSpinnerBg);
                        return false;
                    }
                } else {
                    if (!tag.isComplementOptional() && selected.equalsIgnoreCase(getString(R.string.select_an_option))) {
                        spinner.setBackground(requiredSpinnerBg);
                        return false;
                    }
                }
            }

            // Check if we have a valid value.
            if (selected.equalsIgnoreCase(getString(R.string.select_an_option))) {
                selected = "";
            }

            // Validate if we have a value.
            if (TextUtils.isEmpty(selected)) {
                return false;
            }

            // Handle answer from spinner.
            complAnswer.put(ansType, "multiple");
            complAnswer.put(ansKey, selected);

            return true;
        }

        return false;
    }

    /**
     * Open time picker to fill time fields.
     *
     * @param row: questionRow to add the time picker.
     */
    private void addTimePicker(View row) {
        // Sets a click handler on whichever of the column A and complement time fields the row
        // holds; each click opens a new TimePickerDialogFragment aimed at the clicked view.
        TextView timeTextView = row.findViewById(R.id.tvTimeAnswer);
        TextView timeComplTextView = row.findViewById(R.id.tvTimeCompAnswer);

        if (timeTextView == null && timeComplTextView == null) {
            return;
        }

        if (timeTextView != null) {
            timeTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    timePicker = new TimePickerDialogFragment();

                    Bundle data = new Bundle();
                    // The picker starts at the hour and minute of calendar, the screen's creation
                    // time, not at a time picked earlier for this field.
                    data.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
                    data.putInt("minute", calendar.get(Calendar.MINUTE));

                    timePicker.setArguments(data);
                    timePicker.setTargetView(v);
                    timePicker.show(getSupportFragmentManager(), "timePicker");
                }
            });
        }

        if (timeComplTextView != null) {
            timeComplTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    timePicker = new TimePickerDialogFragment();

                    Bundle data = new Bundle();
                    data.putInt("hour", calendar.get(Calendar.HOUR_OF_DAY));
                    data.putInt("minute", calendar.get(Calendar.MINUTE));

                    timePicker.setArguments(data);
                    timePicker.setTargetView(v);
                    timePicker.show(getSupportFragmentManager(), "timePicker");
                }
            });
        }
    }

    /**
     * Set the questions text.
     *
     * @param parent (LinearLayout): container to add the question text.
     * @param text (String): question text.
     */
    private static void setQuestionText(LinearLayout parent, String text) {
        TextView tv = parent.findViewById(R.id.tvQuestion);
        if (tv != null) {
            tv.setText(text);
        }
    }

    /**
     * Add question icon to question view.
     *
     * @param l (Layout): root layout from the question.
     */
    private void setQuestionIcon(LinearLayout l) {
        // Rows without an icon view are left without the question icon.
        ImageView iconView = l.findViewById(R.id.ivIcon);
        if (iconView != null) {
            iconView.setImageDrawable(questionIcon);
        }
    }

    /**
     * Add or remove complement row button.
     *
     * @param l (Layout): container to add the button.
     * @param position (int): question type used for the new row.
     * @param q (FormQuestion): question info.
     * @param show (boolean): set true if we want to show the button otherwise false.
     * @param remove (boolean): set true if we want a remove button.
     */
    private void addCompButton(final LinearLayout l, final int position, final FormQuestion q, boolean show, final boolean remove) {
        // The button is visible only when show is true, and remove chooses between the add and the
        // remove icon and action.
        FrameLayout button = l.findViewById(R.id.btnAddComp);

        if (button != null) {
            button.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        ImageView iv = l.findViewById(R.id.ivBtnAddComp);
        if (button.getVisibility() == View.VISIBLE) {
            if (remove) {
                // Configure clear button.
                iv.setPadding(0, 0, 0, 0);
                iv.setImageDrawable(new IconicsDrawable(context)
                        .icon(GoogleMaterial.Icon.gmd_remove)
                        .colorRes(R.color.white)
                        .sizeDp(30)
                        .paddingDp(8)
                );
            } else {
                // Configure add button.
                iv.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
                iv.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.baseline_file_copy_white_36));
            }

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The row is two parents up from the button and the card layout three.
                    // Removing the row drops its answer from collectAnswers and its items from
                    // the totals.
                    if (!remove) {
                        // Add question row.
                        addQuestionRow(q, position, v);
                    } else {
                        // Clear row.
                        LinearLayout row = ((LinearLayout) v.getParent().getParent());
                        ((LinearLayout) v.getParent().getParent().getParent()).removeView(row);
                        // Dropping the row from quantityRows keeps updateTotals from summing a row
                        // that is off screen; for other row types the list holds no such row and
                        // the call changes nothing.
                        quantityRows.remove(row);
                        updateTotals();
                    }
                }
            });
        }
    }

    /**
     * Handle all camera/images inputs.
     *
     * @param row (View): row question.
     * @param q (FormQuestion): question entity containing all question info.
     * @param complement (boolean): set true if its a column B field otherwise false.
     */
    private void addPhotoField(View row, final FormQuestion q, boolean complement) {
        // Both column A and complement views are looked up, since the row passed is either a whole
        // question row or a complement view, and only those present are wired.
        ImageView imageView = row.findViewById(R.id.ivPhotoAnswer);
        ImageView imageComplView = row.findViewById(R.id.ivPhotoCompAnswer);

        ImageView iconView = row.findViewById(R.id.ivPhotoIconAnswer);
        ImageView iconComplView = row.findViewById(R.id.ivPhotoIconCompAnswer);

        // Starting path used as the camera's s3 key:
        // companyId/quizPics/serverId/questionId/deviceId. Example: company 7, server id 12,
        // question 40 and device "d1" give "7/quizPics/12/40/d1". A camera result replaces it with
        // the key it returns.
        String filePath = companyId + "/quizPics/" + quiz.getServerId() + "/" + q.getQuestionId() + "/" + deviceId;

        // One tag object is shared by the icon and the image of the field and starts as not
        // uploaded.
        PhotoTag tag = new PhotoTag(filePath, q.getQuestionId(), complement, false);

        if (iconView != null) {
            iconView.setTag(tag);
            // Tapping the icon opens the camera, and tapping the shown photo opens its preview.
            iconView.setOnClickListener(photoListener);
        }

        if (iconComplView != null) {
            iconComplView.setTag(tag);
            iconComplView.setOnClickListener(photoListener);
        }

        if (imageView != null) {
            imageView.setTag(tag);
            imageView.setOnClickListener(photoIconListener);
        }

        if (imageComplView != null) {
            imageComplView.setTag(tag);
            imageComplView.setOnClickListener(photoIconListener);
        }
    }

    /**
     * Handle all signature inputs.
     *
     * @param row (View): row question.
     * @param q (FormQuestion): question entity containing all question info.
     * @param complement (boolean): set true if its a column B field otherwise false.
     */
    private void addSignatureField(View row, FormQuestion q, boolean complement) {
        // Mirrors addPhotoField for signatures: both views of the field share one SignatureTag
        // built from the same path layout.
        ImageView imageSignature = row.findViewById(R.id.ivSignatureAnswer);
        ImageView imageSignatureComp = row.findViewById(R.id.ivSignatureCompAnswer);

        ImageView iconSignature = row.findViewById(R.id.ivSignatureIconAnswer);
        ImageView iconSignatureComp = row.findViewById(R.id.ivSignatureIconCompAnswer);

        String filePath = companyId + "/quizPics/" + quiz.getServerId() + "/" + q.getQuestionId() + "/" + deviceId;

        SignatureTag tag = new SignatureTag(filePath, q.getQuestionId(), complement, false);
        signatureIndex ++;

        if (iconSignature != null) {
            iconSignature.setTag(tag);
            // Icon and image both open the signature screen with the tag's current path as the s3
            // key.
            iconSignature.setOnClickListener(signatureListener);
        }

        if (iconSignatureComp != null) {
            iconSignatureComp.setTag(tag);
            iconSignatureComp.setOnClickListener(signatureListener);
        }

        if (imageSignature != null) {
            imageSignature.setTag(tag);
            imageSignature.setOnClickListener(signatureIconListener);
        }

        if (imageSignatureComp != null) {
            imageSignatureComp.setTag(tag);
            imageSignatureComp.setOnClickListener(signatureIconListener);
        }
    }

    /**
     * List item picker option.
     *
     * @param row (View): container to add the list picker.
     * @param q (FormQuestion): question item.
     * @param complement (bool): set true if its a column B list option otherwise false.
     */
    private void addListPicker(View row, FormQuestion q, boolean complement) {
        // The text field and the select icon both open the picker, and the delete icon gets the
        // clear listener for its column.
        int resId = !complement ? R.id.tvListItem : R.id.tvListItemComp;
        TextView result = row.findViewById(resId);
        final ImageView deleteBtn = row.findViewById(R.id.ivIconDeleteItemList);
        final ImageView selectBtn = row.findViewById(R.id.ivIconSelectItemList);

        result.setOnClickListener(listSelectListener);
        selectBtn.setOnClickListener(listSelectListener);

        if (!complement) {
            deleteBtn.setOnClickListener(listClearListener);
        } else {
            deleteBtn.setOnClickListener(listClearCompListener);
        }

        String type = !complement ? q.getColumnAType() : q.getColumnBType();

        // An empty type hides the row and leaves the views without a list id, so a tap does
        // nothing.
        if (TextUtils.isEmpty(type)) {
            row.setVisibility(View.GONE);
            return;
        }

        Long listId;
        try {
            // The list id is the part after the first dash. Example: "zfListId-42" gives 42. A
            // type without a dash, or with a non-number there, is caught and the views get no id,
            // so listSelectListener ignores taps.
            String [] parts = type.split("-");
            listId = Long.valueOf(parts[1]);
        } catch (Exception ex) {
            return;
        }

        // Both tappable views carry the id because listSelectListener reads it from whichever one
        // was tapped.
        result.setTag(listId);
        selectBtn.setTag(listId);
    }

    /**
     * Barcode / QRCode readers options.
     *
     * @param row (View): layout to add the barcode/qrcode scanner options.
     * @param isBarCode (boolean): set true implements barcode options otherwise qrcode options.
     */
    private void addBarcodeScanner(View row, final boolean isBarCode) {
        // QR and barcode modes differ only in icon, prompt and capture screen: a portrait screen
        // for QR codes and a landscape one for barcodes.
        final ImageView scan = row.findViewById(R.id.ivTakeCode);
        final ImageView scanCompl = row.findViewById(R.id.ivTakeCompCode);

        if (scan == null && scanCompl == null) {
            return;
        }

        // Add barcode icon button to scan barcode.
        Drawable icon;
        if (isBarCode) {
            icon = new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_barcode)
                    .colorRes(R.color.white)
                    .sizeDp(50)
                    .paddingDp(8);

            if (scan != null) {
                scan.setImageDrawable(icon);
            }

            if (scanCompl != null) {
                scanCompl.setImageDrawable(icon);
            }
        } else {
            // Add qrcode button icon option.
            icon = new IconicsDrawable(context)
                    .icon(FontAwesome.Icon.faw_qrcode)
                    .colorRes(R.color.white)
                    .sizeDp(50)
                    .paddingDp(8);

            if (scan != null) {
                scan.setImageDrawable(icon);
            }

            if (scanCompl != null) {
                scanCompl.setImageDrawable(icon);
            }
        }

        if (scan != null) {
            scan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null) {
                        RelativeLayout parent = (RelativeLayout) v.getParent();
                        if (parent != null) {
                            // The text field beside the button is remembered so the scan result,
                            // which arrives in onActivityResult, lands in the right row.
                            pendingScanText = parent.findViewById(R.id.etQrCodeBarcodeAnswer);
                        }
                    }

                    if (!isBarCode) {
                        // IntentIntegrator starts the scan for a result, and onActivityResult
                        // recognizes its reply through parseActivityResult.
                        IntentIntegrator integrator = new IntentIntegrator(activity);
                        integrator.setOrientationLocked(true);
                        integrator.setCaptureActivity(CapturePortraitActivity.class);
                        integrator.setPrompt(getString(R.string.align_code_qr_reader));
                        integrator.initiateScan();
                    } else {
                        IntentIntegrator integrator = new IntentIntegrator(activity);
                        integrator.setOrientationLocked(true);
                        integrator.setCaptureActivity(CaptureLandscapeActivity.class);
                        integrator.setPrompt(getString(R.string.align_bar_code_reader));
                        integrator.initiateScan();
                    }
                }
            });
        }

        if (scanCompl != null) {
            scanCompl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v != null) {
                        RelativeLayout parent = (RelativeLayout) v.getParent();
                        if (parent != null) {
                            pendingScanText = parent.findViewById(R.id.etQrCodeBarCodeCompAnswer);
                        }
                    }

                    if (!isBarCode) {
                        IntentIntegrator integrator = new IntentIntegrator(activity);
                        integrator.setOrientationLocked(true);
                        integrator.setCaptureActivity(CapturePortraitActivity.class);
                        integrator.setPrompt(getString(R.string.align_code_qr_reader));
                        integrator.initiateScan();
                    } else {
                        IntentIntegrator integrator = new IntentIntegrator(activity);
                        integrator.setOrientationLocked(true);
                        integrator.setCaptureActivity(CaptureLandscapeActivity.class);
                        integrator.setPrompt(getString(R.string.align_bar_code_reader));
                        integrator.initiateScan();
                    }
                }
            });
        }
    }

    /**
     * Sound recorder for audio inputs.
     *
     * @param row (Layout): container to hold the audio recorder.
     * @param q (FormQuestion): question info.
     * @param complement (boolean): set true for column B and false for column A inputs.
     */
    private void addAudioRecorder(View row, final FormQuestion q, boolean complement) {
        // Recordings use the same path layout as photos under quizAudios, e.g.
        // "7/quizAudios/12/40/d1"; the button also gets a company audio subfolder and the device
        // id as its user tag.
        String recordPath = companyId + "/quizAudios/" + quiz.getServerId() + "/" + q.getQuestionId() + "/" + deviceId;
        String subDirectory = companyId + "/audio/";

        int buttonId = !complement ? R.id.srButton : R.id.srButtonComp;
        SoundRecordButton recorder = row.findViewById(buttonId);
        recorder.setSubDir(subDirectory);
        recorder.setUserTag(deviceId);
        recorder.setBaseDir(recordPath);
    }

    /**
     * Open date picker when clicking on textview then sets the selected date to field.
     *
     * @param row (View): container to add the date picker.
     */
    private void addDatePicker(View row) {
        // Sets a click handler on whichever of the column A and complement date fields the row
        // holds; each click opens a new DatePickerDialogFragment aimed at the clicked view.
        TextView dateTextView = row.findViewById(R.id.tvDateAnswer);
        TextView dateComplTextView = row.findViewById(R.id.tvDateCompAnswer);

        if (dateTextView == null && dateComplTextView == null) {
            return;
        }

        if (dateTextView != null) {
            dateTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    datePicker = new DatePickerDialogFragment();

                    Bundle date = new Bundle();
                    // The picker starts at the day of calendar, the screen's creation date, not at
                    // a date picked earlier for this field.
                    date.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
                    date.putInt("month", calendar.get(Calendar.MONTH));
                    date.putInt("year", calendar.get(Calendar.YEAR));

                    datePicker.setArguments(date);
                    datePicker.setTargetView(v);
                    datePicker.show(getSupportFragmentManager(), "datePicker");
                }
            });
        }

        if (dateComplTextView != null) {
            dateComplTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    datePicker = new DatePickerDialogFragment();

                    Bundle date = new Bundle();
                    date.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
                    date.putInt("month", calendar.get(Calendar.MONTH));
                    date.putInt("year", calendar.get(Calendar.YEAR));

                    datePicker.setArguments(date);
                    datePicker.setTargetView(v);
                    datePicker.show(getSupportFragmentManager(), "datePicker");
                }
            });
        }
    }

    /**
     * Add select options to column A or column B.
     *
     * @param row (View): container to add the select view.
     * @param options (String): select options (json array stringed).
     */
    private void setupSelectOptions(View row, String options) {
        // Options are a JSON array of strings, always led by the prompt entry. Example:
        // ["Yes","No"] gives prompt, Yes, No. A parse error keeps the prompt plus any options read
        // before the error.
        Spinner spinner = row.findViewById(R.id.spAnswer);
        Spinner spinnerCompl = row.findViewById(R.id.spCompAnswer);

        if (spinner == null && spinnerCompl == null) {
            return;
        }

        // Empty options leave the spinners without an adapter.
        if (TextUtils.isEmpty(options)) {
            return;
        }

        List<String> items = new ArrayList<>();
        items.add(getString(R.string.select_an_option));
        JSONArray array;
        int i = 0, qt = 0;

        try {
            array = new JSONArray(options);

            qt = array.length();
            for (i = 0; i < qt; i ++) {
                items.add(array.getString(i));
            }
        } catch (JSONException ex) {
            Logger.logDebug(getClass().getSimpleName(), "Error to load options from select!");
        }

        if (spinner != null) {
            SimpleSpinnerAdapter adapter = new SimpleSpinnerAdapter(this);
            adapter.setLabels(items);
            // Labels and values are the same strings, so appendAnswer receives the shown option
            // text.
            adapter.setItems(items);

            spinner.setAdapter(adapter);
        }

        if (spinnerCompl != null) {
            SimpleSpinnerAdapter adapter = new SimpleSpinnerAdapter(this);
            adapter.setLabels(items);
            adapter.setItems(items);

            spinnerCompl.setAdapter(adapter);
        }
    }

    /**
     * Handle results from the scanner, customer, note, signature, list and photo screens.
     *
     * @param requestCode (int): scan or other request code.
     * @param resultCode (int): result code returned by the finished activity.
     * @param intent (Intent): returned data.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Scan results are handled first; parseActivityResult returns null for request codes that
        // are not scans, and those go to the default handling and then to the checks below, each
        // keyed by request code.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanResult != null) {
            // Handle scan result.
            String contents = scanResult.getContents();

            // A null content means the scan was cancelled, and the pending field is kept for a
            // later scan.
            if (contents == null) {
                Toast.makeText(this, getString(R.string.canceled_read), Toast.LENGTH_LONG).show();
            } else if (pendingScanText != null) {
                pendingScanText.setText(contents);
                pendingScanText = null;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }

        // Request 2 comes from portfolioSelectListener, which set portfolioRow before launching.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // Load selected customer to the field.
            CustomerInfo customer = com.renriro.ui.activities.CustomersSelectActivity.selectedCustomer;
            if (customer == null) {
                return;
            }

            // The remembered row holds either a column A or a complement portfolio field, so both
            // ids are tried.
            TextView tv = portfolioRow.findViewById(R.id.tvPortfolioItem);
            if (tv == null) {
                tv = portfolioRow.findViewById(R.id.tvPortfolioItemComp);
            }

            String code = !TextUtils.isEmpty(customer.getForeignCode()) ? customer.getForeignCode() + " - " : "";
            String title = code + customer.getName();

            tv.setText(title);
            tv.setTag(customer);

            ImageView buttonDelete = portfolioRow.findViewById(R.id.ivIconDeleteItemPortfolio);
            ImageView buttonSelect = portfolioRow.findViewById(R.id.ivIconSelectItemPortfolio);

            // With the customer shown, the delete icon replaces the select icon, and taps on the
            // text are ignored until the field is cleared, because portfolioSelectListener returns
            // when the tag holds a customer.
            buttonSelect.setVisibility(View.GONE);
            buttonDelete.setVisibility(View.VISIBLE);
        }

        // Request 3567 comes from the long-text click handler; a missing intent or extras leaves
        // the field unchanged.
        if (requestCode == 3567) {
            // Load the note to the field.
            if (requestCode == 0) {
                noteView = null;
                return;
            }

            if (intent == null) {
                return;
            }

            Bundle data = intent.getExtras();
            if (data == null) {
                return;
            }

            // The note is written into both text and tag; appendAnswer reads the tag.
            String note = data.getString("note");
            noteView.setText(note);
            noteView.setTag(note);
            return;
        }

        // Request 6330 comes from openSignature; only result code 1 is handled, and a cancelled
        // screen leaves the field as it was.
        if (requestCode == 6330) {
            // Response for a sign request.
            if (resultCode == RESULT_CANCELED) {
                return;
            } else if (resultCode == 1) {
                if (intent == null) {
                    setSignatureUploaded(signatureIcon, false);
                    setSignatureUploaded(signatureView, false);
                    return;
                }

                Bundle extras = intent.getExtras();
                if (extras == null) {
                    setSignatureUploaded(signatureIcon, false);
                    setSignatureUploaded(signatureView, false);
                    return;
                }

                // s3Key names the stored record and path the local file; without a key the field
                // is only marked not uploaded.
                String s3Path = extras.getString("s3Key", null);
                String path = extras.getString("path", null);

                if (TextUtils.isEmpty(s3Path)) {
                    setSignatureUploaded(signatureIcon, false);
                    setSignatureUploaded(signatureView, false);
                    return;
                }

                // Clear old file.
                FileExtensions file = photoStore.getByS3Key(s3Path);
                if (file != null) {
                    File signature = new File(file.getPath());
                    if (signature.exists()) {
                        signature.delete();
                    }

                    setSignatureUploaded(signatureIcon, false);
                    setSignatureUploaded(signatureView, false);

                    photoStore.deleteById(file.getId());
                }

                // An empty path with a key removes the signature: the field goes back to showing
                // its icon.
                if (TextUtils.isEmpty(path)) {
                    setSignatureUploaded(signatureIcon, false);
                    setSignatureUploaded(signatureView, false);

                    // Show icon.
                    signatureView.setImageDrawable(null);
                    signatureView.setVisibility(View.GONE);
                    signatureIcon.setVisibility(View.VISIBLE);
                    return;
                }

                // Save signature info into DB.
                FileExtensions store = new FileExtensions();
                // Status "w" marks records stored by this screen; onBackPressed deletes by it and
                // a standalone save moves it to "n".
                store.setStatus("w");
                store.setPath(path);
                store.setS3Key(s3Path);
                store.setUrl(null);
                store.setMimeType(FileExtensions.jpgExtension);

                // Hide icon and show result.
                if (signatureIcon != null && signatureView != null) {
                    signatureIcon.setVisibility(View.GONE);
                    signatureView.setVisibility(View.VISIBLE);

                    // Setup view tag.
                    SignatureTag tag = (SignatureTag) signatureIcon.getTag();
                    if (tag != null) {
                        tag.setPath(s3Path);
                        signatureIcon.setTag(tag);
                    }

                    tag = (SignatureTag) signatureView.getTag();
                    if (tag != null) {
                        tag.setPath(s3Path);
                        signatureView.setTag(tag);
                    }

                    setSignatureUploaded(signatureIcon, true);
                    setSignatureUploaded(signatureView, true);

                    // Load signature into imageview.
                    File signature = new File(path);
                    // Picasso loads the local file into the field, resized to 500 by 200 pixels
                    // and center-cropped.
                    Picasso.get().load(signature).resize(500, 200)
                            .centerCrop()
                            .into(signatureView);
                }

                // Store signature data in our database.
                photoStore.insert(store);
                return;
            }
        }

        // Request 4736 comes from both the list field listener and the quantity add button;
        // pendingItemsList and listItemRow tell the two apart.
        if (requestCode == 4736) {
            // User is picking a list option.
            if (resultCode != 12) {
                return;
            } else if (intent == null) {
                return;
            }

            Bundle params = intent.getExtras();
            if (params == null) {
                return;
            }

            if (!params.containsKey("selectedItem")) {
                return;
            }

            ListItem dto = (ListItem) params.getSerializable("selectedItem");
            // pendingItemsList is set only by the quantity add button and takes precedence over
            // listItemRow. It is cleared after one item, or when a list field opens the picker, so
            // the next list result goes to a list field.
            if (pendingItemsList != null) {
                Drawable icon = deleteIcon;

                // A chosen item becomes a new row with quantity 1 and a subtotal equal to its unit
                // value; the ListItem goes on the row's tag, where appendAnswer reads it.
                final LinearLayout l = (LinearLayout) inflater.inflate(R.layout.quiz_question_quantity_item_row, pendingItemsList, false);

                ImageView iv = l.findViewById(R.id.btnRemoveItem);
                iv.setImageDrawable(icon);

                TextView tvTitle = l.findViewById(R.id.tvItemName);
                tvTitle.setText(dto.getTitle());

                TextView tvQtd = l.findViewById(R.id.tvQtd);
                TextView tvSubTotal = l.findViewById(R.id.tvSubTotal);

                int defaultQuantity = 1;
                tvQtd.setText(defaultQuantity + "");
                tvQtd.setTag(defaultQuantity);

                String value = numberFormat.format(dto.getValue());
                TextView tvVal = l.findViewById(R.id.tvValUnit);
                tvVal.setText(value);
                tvVal.setTag(dto.getValue());

                // Example: a unit value of 2.5 starts with subtotal 2.5; setting the quantity to 4
                // through quantityChangeListener makes it 10.
                float subTotal = dto.getValue() * 1.0f;
                tvSubTotal.setText(numberFormat.format(subTotal) + "");
                tvSubTotal.setTag(subTotal);

                // Stores item on the parent view.
                l.setTag(dto);

                pendingItemsList.addView(l);

                // Listener called when changing quantity item value.
                tvQtd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int val = 1;
                        TextView tv = (TextView) v;
                        if (tv != null) {
                            Integer qtd = (Integer) tv.getTag();
                            val = qtd != null ? qtd : 1;
                        }

                        // Open number picker to set quantity.
                        NumberPickerDialog dialog = new NumberPickerDialog();
                        dialog.setTargetView(v);
                        dialog.setListener(quantityChangeListener);
                        dialog.setTitle(R.string.enter_quantity);
                        dialog.setInitValue(val);
                        // Quantity can be set from 0 to 999999999 with no wrap-around; 0 keeps the
                        // row but makes its subtotal 0.
                        dialog.setMinValue(0);
                        dialog.setMaxValue(999999999);
                        dialog.setWrapSelector(false);

                        dialog.show(getSupportFragmentManager(), "dialog");
                    }
                });

                // Listener called when clicking to remove option.
                ImageView remove = l.findViewById(R.id.btnRemoveItem);
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item row is two parents above the remove button and its list
                        // container three.
                        LinearLayout l = (LinearLayout) v.getParent().getParent();
                        ((LinearLayout) v.getParent().getParent().getParent()).removeView(l);

                        updateTotals();
                    }
                });

                // Cleared so a later list result is not added as another item to this question.
                pendingItemsList = null;

                updateTotals();

                return;
            }

            if (listItemRow != null) {
                // Load text to text view from result.
                int id = R.id.ivIconSelectItemList;
                // The ListItem is kept on the row, where appendAnswer and listSelectListener read
                // it.
                listItemRow.setTag(dto);

                final ImageView deleteBtn = listItemRow.findViewById(R.id.ivIconDeleteItemList);
                final ImageView selectBtn = listItemRow.findViewById(id);

                deleteBtn.setVisibility(View.VISIBLE);
                selectBtn.setVisibility(View.GONE);

                TextView tv = listItemRow.findViewById(R.id.tvListItem);
                if (tv == null) {
                    tv = listItemRow.findViewById(R.id.tvListItemComp);
                }

                // Load text to field.
                String title = "";
                if (!TextUtils.isEmpty(dto.getCode())) {
                    title += dto.getCode();
                }

                if (!TextUtils.isEmpty(dto.getTitle())) {
                    if (!TextUtils.isEmpty(title)) {
                        title += (" - " + dto.getTitle());
                    } else {
                        title += dto.getTitle();
                    }
                }

                if (!TextUtils.isEmpty(dto.getDesc())) {
                    if (!TextUtils.isEmpty(title)) {
                        title += (" - " + dto.getDesc());
                    } else {
                        title += dto.getDesc();
                    }
                }

                tv.setText(title);
                // Cleared so the next list result needs a new tap on a list field.
                listItemRow = null;
                return;
            }
        }

        // Request 4331 comes from the preview opened by openCamera; any result but a cancel is
        // handled as removal of the photo.
        if (requestCode == 4331) {
            // Response for a photo preview.
            if (resultCode == RESULT_CANCELED) {
                return;
            }

            if (photoView != null && photoIcon != null) {
                PhotoTag tag = (PhotoTag) photoView.getTag();
                if (tag == null) {
                    setPhotoUploaded(photoIcon, false);
                    setPhotoUploaded(photoView, false);
                    return;
                }

                // Clear old file.
                FileExtensions file = photoStore.getByS3Key(tag.getPath());
                if (file == null) {
                    setPhotoUploaded(photoIcon, false);
                    setPhotoUploaded(photoView, false);
                    return;
                }

                File photo = new File(file.getPath());
                photo.delete();

                photoStore.deleteById(file.getId());

                // Show icon.
                photoView.setImageDrawable(null);
                photoView.setVisibility(View.GONE);
                photoIcon.setVisibility(View.VISIBLE);

                setPhotoUploaded(photoIcon, false);
                setPhotoUploaded(photoView, false);
            }

            return;
        }

        // Request 10056 comes from the camera opened by openCamera; only RESULT_OK is handled, and
        // the key and local path must both be present.
        if (requestCode == 10056) {
            // Response from a photo taken.
            if (resultCode != RESULT_OK) {
                return;
            }

            if (intent == null) {
                setPhotoUploaded(photoIcon, false);
                setPhotoUploaded(photoView, false);
                return;
            }

            Bundle extras = intent.getExtras();
            if (extras == null) {
                setPhotoUploaded(photoIcon, false);
                setPhotoUploaded(photoView, false);
                return;
            }

            String s3Path = extras.getString("s3Key", null);
            String path = extras.getString("fullFilePath", null);

            if (TextUtils.isEmpty(s3Path) || TextUtils.isEmpty(path)) {
                setPhotoUploaded(photoIcon, false);
                setPhotoUploaded(photoView, false);
                return;
            }

            // Save photo data in our database.
            FileExtensions store = new FileExtensions();
            // Same status as signature records, so back press and standalone save treat photos and
            // signatures alike.
            store.setStatus("w");
            store.setPath(path);
            store.setS3Key(s3Path);
            store.setMimeType(FileExtensions.jpgExtension);

            // Hide icon and show result.
            if (photoIcon != null && photoView != null) {
                photoIcon.setVisibility(View.GONE);
                photoView.setVisibility(View.VISIBLE);

                // Setup view tag.
                PhotoTag tag = (PhotoTag) photoIcon.getTag();
                if (tag != null) {
                    tag.setPath(s3Path);
                    photoIcon.setTag(tag);
                }

                tag = (PhotoTag) photoIcon.getTag();
                if (tag != null) {
                    tag.setPath(s3Path);
                    photoIcon.setTag(tag);
                }

                setPhotoUploaded(photoIcon, true);
                setPhotoUploaded(photoView, true);

                File image = new File(path);

                // Load photo into imageview.
                Picasso.get().load(image).resize(500, 200)
                        .centerCrop()
                        .into(photoView);
            }

            // Store photo data in our database.
            photoStore.insert(store);
        }
    }

    /**
     * Load selected items to the container and config values/icon.
     *
     * @param row (Layout): container to add quantity items.
     * @param q (FormQuestion): question to load data.
     */
    private void setupListItems(View row, FormQuestion q) {
        // Wires the add button of a quantity question. The list id comes from the column B type,
        // after the swap in onCreate, split on the dash as in addListPicker; a parse failure
        // leaves it null and the button does nothing.
        final LinearLayout parentLayout = row.findViewById(R.id.llItems);

        String type = q.getColumnBType();
        Long listId = null;
        try {
            String [] parts = type.split("-");
            listId = Long.valueOf(parts[1]);
        } catch (Exception ex) { }

        ImageView iv = row.findViewById(R.id.ivAddItem);
        iv.setImageDrawable(new IconicsDrawable(this)
                .icon(GoogleMaterial.Icon.gmd_add)
                .colorRes(R.color.white)
                .sizeDp(30)
                .paddingDp(8)
        );

        LinearLayout addBtn = row.findViewById(R.id.btnAddItem);
        addBtn.setTag(listId);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long listId = (Long) v.getTag();
                if (listId != null && listId > 0) {
                    // Remembered so the request 4736 result is added as an item row to this
                    // question; the picker opens with values shown and descriptions not returned.
                    pendingItemsList = parentLayout;

                    Intent intent = new Intent(context, ListSelectActivity.class);
                    intent.putExtra("listId", listId);
                    intent.putExtra("showValue", true);
                    intent.putExtra("returnDesc", false);

                    startActivityForResult(intent, 4736);
                }
            }
        });
    }

    /**
     * Update total price for the quantity column.
     */
    void updateTotals() {
        // Recomputes each quantity question's total and the grand total from the subtotal tags of
        // all item rows. Example: one question with subtotals 10 and 2.5 shows 12.5, a second with
        // no items hides its total, and the grand total shows 12.5.
        if (quantityRows == null || quantityRows.size() <= 0) {
            return;
        }

        float total = 0f;
        int j = 0;
        for (View row : quantityRows) {
            LinearLayout tableFilter = row.findViewById(R.id.llItems);
            TextView tvQtdTotalText = row.findViewById(R.id.tvQuestionTotal);
            LinearLayout llQtdTotalText = row.findViewById(R.id.llQuestionTotal);
            int cQt = tableFilter.getChildCount();

            // A question without items hides its total and resets the text to 0.
            if (cQt <= 0) {
                // No items selected for this question.
                llQtdTotalText.setVisibility(View.GONE);
                tvQtdTotalText.setText("0");
                continue;
            }

            float qtdTotal = 0f;
            for (j = 0; j < cQt; j ++) {
                LinearLayout filterView = (LinearLayout) tableFilter.getChildAt(j);

                TextView subText = filterView.findViewById(R.id.tvSubTotal);
                // Subtotal tags are Floats set by the list result and quantity handlers.
                Float subTotal = (Float) subText.getTag();

                qtdTotal += subTotal;
            }

            total += qtdTotal;

            llQtdTotalText.setVisibility(View.VISIBLE);
            tvQtdTotalText.setText(numberFormat.format(qtdTotal));
        }

        if (totalView != null) {
            totalView.setText(numberFormat.format(total));
        }
    }

    /**
     * Called by the number picker with the tapped quantity view; it updates that item's quantity
     * and subtotal tags and then all totals.
     */
    NumberPickerDialog.NumberListener quantityChangeListener = new NumberPickerDialog.NumberListener() {

        @Override
        public void onNumberSelected(View view, int val) {
            if (view != null) {
                LinearLayout root;

                TextView qtd = (TextView) view;

                // Set value to the text view.
                qtd.setText(val + "");

                // Update row values.
                qtd.setTag(val);

                // Update subTotal.
                root = (LinearLayout) view.getParent().getParent();

                TextView vu = root.findViewById(R.id.tvValUnit);
                // Subtotal is quantity times the unit value kept on tvValUnit's tag, e.g. 4 × 2.5
                // = 10.
                float subTotal = val * (Float) vu.getTag();
                String subTotalText = numberFormat.format(subTotal);

                // Update tag and total text.
                TextView subTotalView = root.findViewById(R.id.tvSubTotal);
                subTotalView.setText(subTotalText + "");
                subTotalView.setTag(subTotal);

                updateTotals();
            }
        }
    };

    /**
     * Open the list picker for a list question.
     */
    View.OnClickListener listSelectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The list id on the tapped view was set by addListPicker; without it there is nothing
            // to open.
            Long listId = (Long) v.getTag();
            if (listId == null) {
                return;
            }

            ListItem dto = null;

            // Remembered so the result of request 4736 lands on this row, and not on a quantity
            // list whose picker was cancelled.
            listItemRow = (RelativeLayout) v.getParent();
            pendingItemsList = null;

            try {
                // A ListItem already chosen for this row has its id sent to the picker as
                // selectedListId.
                dto = (ListItem) listItemRow.getTag();
            } catch (Exception ex) {
                Logger.logDebug(getClass().getName(), "Error to get QuizActivity!");
            }

            Intent intent = new Intent(context, ListSelectActivity.class);
            intent.putExtra("listId", listId);
            intent.putExtra("showValue", false);
            // Unlike the quantity add button, this opens the picker with values hidden and
            // descriptions returned.
            intent.putExtra("returnDesc", true);

            if (dto != null) {
                intent.putExtra("selectedListId", dto.getId());
            }

            startActivityForResult(intent, 4736);
        }
    };

    /**
     * Listener to remove the listItem.
     */
    View.OnClickListener listClearCompListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears a complement list field: empties the text, swaps the buttons back and removes
            // the ListItem tag, so appendAnswer sees no answer.
            RelativeLayout parent = (RelativeLayout) v.getParent();
            if (parent == null) {
                return;
            }

            TextView tv = parent.findViewById(R.id.tvListItemComp);
            final ImageView deleteBtn = parent.findViewById(R.id.ivIconDeleteItemList);
            final ImageView selectBtn = parent.findViewById(R.id.ivIconSelectItemList);

            tv.setText(null);

            deleteBtn.setVisibility(View.GONE);
            selectBtn.setVisibility(View.VISIBLE);

            parent.setTag(null);
        }
    };

    /**
     * Listener to remove the listItem.
     */
    View.OnClickListener listClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clears a column A list field the same way: text emptied, buttons swapped, ListItem
            // tag removed.
            RelativeLayout parent = (RelativeLayout) v.getParent();
            if (parent == null) {
                return;
            }

            TextView tv = parent.findViewById(R.id.tvListItem);
            final ImageView deleteBtn = parent.findViewById(R.id.ivIconDeleteItemList);
            final ImageView selectBtn = parent.findViewById(R.id.ivIconSelectItemList);

            tv.setText(null);

            deleteBtn.setVisibility(View.GONE);
            selectBtn.setVisibility(View.VISIBLE);

            parent.setTag(null);
        }
    };

    /**
     * Listener called when clicking on the signature image.
     */
    View.OnClickListener signatureIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped image and its sibling icon are remembered as the field awaiting a
            // signature result; the icon id follows the column flag in the shared tag.
            signatureView = (ImageView) v;
            SignatureTag tag = (SignatureTag) signatureView.getTag();

            if (!tag.isComplementary()) {
                signatureIcon = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.ivSignatureIconAnswer);
            } else {
                signatureIcon = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.ivSignatureIconCompAnswer);
            }

            openSignature(tag.getPath());
        }
    };

    /**
     * Listener called when clicking on the signature icon.
     */
    View.OnClickListener signatureListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tapped icon and its sibling image are remembered as the field awaiting a
            // signature result, and the screen opens with the tag's path.
            signatureIcon = (ImageView) v;
            SignatureTag tag = (SignatureTag) signatureIcon.getTag();

            if (!tag.isComplementary()) {
                signatureView = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.ivSignatureAnswer);
            } else {
                signatureView = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.ivSignatureCompAnswer);
            }

            openSignature(tag.getPath());
        }
    };

    /**
     * Callback called when taking a picture.
     */
    View.OnClickListener photoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Remembers the tapped icon and its sibling image, then opens the camera with the
            // tag's path as the s3 key.
            photoIcon = (ImageView) v;

            PhotoTag tag = (PhotoTag) photoIcon.getTag();

            if (!tag.isComplementary()) {
                photoView = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.ivPhotoAnswer);
            } else {
                photoView = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.ivPhotoCompAnswer);
            }

            openCamera(tag.getPath(), false);
        }
    };

    /**
     * Callback called when clicking on the photo image.
     */
    View.OnClickListener photoIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Remembers the tapped image and its sibling icon, then opens the preview of the photo
            // stored under the tag's path.
            photoView = (ImageView) v;
            PhotoTag tag = (PhotoTag) photoView.getTag();

            if (!tag.isComplementary()) {
                photoIcon = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.ivPhotoIconAnswer);
            } else {
                photoIcon = (ImageView) ((RelativeLayout) v.getParent()).findViewById(R.id.ivPhotoIconCompAnswer);
            }

            openCamera(tag.getPath(), true);
        }
    };

    /**
     * Open portfolio or customer select module
     */
    View.OnClickListener portfolioSelectListener = new View.OnClickListener() {
        public void onClick (View v) {
            // A tap on a field that already holds a customer is ignored; the field has to be
            // cleared first.
            CustomerInfo customer = (CustomerInfo) v.getTag();
            if (customer != null) {
                return;
            }

            portfolioRow = (RelativeLayout) v.getParent();

            // The picker gets the app user through a static field and an extra, and its static
            // selectedCustomer is reset so an earlier choice is not read back.
            com.renriro.ui.activities.CustomersSelectActivity.appUserId = appUser.getAppUserId();
            Intent intent = new Intent(context, com.renriro.ui.activities.CustomersSelectActivity.class);
            intent.putExtra("zfAppUserId", appUserId);

            com.renriro.ui.activities.CustomersSelectActivity.selectedCustomer = null;

            startActivityForResult(intent, 2);
        }
    };

    /**
     * Called when clicking on the delete button from portfolio view.
     */
    View.OnClickListener portfolioClearListener = new View.OnClickListener() {
        @Override
        public void onClick (View v) {
            // Clears the text and the customer tag and swaps the buttons, so appendAnswer sees no
            // answer and taps open the picker again.
            RelativeLayout parent = (RelativeLayout) v.getParent();
            if (parent == null) {
                return;
            }

            TextView tv = parent.findViewById(R.id.tvPortfolioItem);

            final ImageView deleteBtn = parent.findViewById(R.id.ivIconDeleteItemPortfolio);
            final ImageView selectBtn = parent.findViewById(R.id.ivIconSelectItemPortfolio);

            tv.setText(null);
            tv.setTag(null);

            deleteBtn.setVisibility(View.GONE);
            selectBtn.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Called when clicking on the delete button from the complement portfolio view.
     */
    View.OnClickListener portfolioCompClearListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Same as the column A clear but on the complement portfolio field.
            RelativeLayout parent = (RelativeLayout) v.getParent();
            if (parent == null) {
                return;
            }

            TextView tv = parent.findViewById(R.id.tvPortfolioItemComp);

            final ImageView deleteBtn = parent.findViewById(R.id.ivIconDeleteItemPortfolio);
            final ImageView selectBtn = parent.findViewById(R.id.ivIconSelectItemPortfolio);

            tv.setText(null);
            tv.setTag(null);

            deleteBtn.setVisibility(View.GONE);
            selectBtn.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Listener called to save the quiz.
     */
    View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // qTotal counts required columns across active questions; aTotal counts answer keys
            // present in the collected entries.
            int qTotal = 0, aTotal = 0;
            JSONArray quizResponse = collectAnswers();
            // collectAnswers closes the screen when there is no location, and nothing is saved.
            if (isFinishing()) {
                return;
            }

            // Example: two active questions, both with a required column A and one also with a
            // required column B, give qTotal 3.
            for (FormQuestion q: quiz.getItems()) {
                if (q == null) {
                    continue;
                }

                String status = q.getStatus();
                if (!TextUtils.isEmpty(status) && status.equalsIgnoreCase("i")) {
                    continue;
                }

                if (!q.isColumnAOptional()) {
                    qTotal ++;
                }

                if (q.hasColumnB()) {
                    if (!q.isColumnBOptional()) {
                        qTotal ++;
                    }
                }
            }

            if (quizResponse != null) {
                int i = 0, j = quizResponse.length();
                JSONObject json;

                for (i = 0; i < j; i ++) {
                    try {
                        json = quizResponse.getJSONObject(i);
                        if (json == null) {
                            continue;
                        }

                        // Each quantity item entry holds both keys, so it counts twice.
                        if (json.has("columnAAnswer")) {
                            aTotal ++;
                        }

                        if (json.has("columnBAnswer")) {
                            aTotal ++;
                        }
                    } catch (Exception ex) {
                        Logger.logDebug(getClass().getSimpleName(), "Error to load answer!");
                    }
                }
            }

            // With enforcement on, saving stops while fewer answers than required columns were
            // collected; a null result counts as zero answers. Only counts are compared, not which
            // question answered what.
            if (enforceRequired && (qTotal > 0 && aTotal < qTotal)) {
                // Show toast and validate if we need to review some field.
                if (toast != null) {
                    toast.cancel();
                }

                toast = Toast.makeText(context, getString(R.string.need_answer_the_questions), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            // Without enforcement, a null result is saved as an empty array.
            final JSONArray array = quizResponse == null ? new JSONArray() : quizResponse;
            // The answers are stored as a JSON string in the quiz's label, with sync state 1 and a
            // version of the current time in seconds.
            quiz.setPayload("w");
            quiz.setLabel(array.toString());
            quiz.setSyncState(1);
            quiz.setVersion(CommonUtils.longMillisToSeconds(System.currentTimeMillis()));

            GeneralHelper.isNetworkAvailable(activity);

            // Posts PhaseHolder(5) on the default EventBus, so subscribers registered elsewhere
            // are notified of the save.
            EventBus.getDefault().post(new PhaseHolder(5));

            // Handle standalone forms.
            if (standalone) {
                // Standalone quizzes get payload "a" instead of "w", and this screen's file
                // records move from status "w" to "n".
                quiz.setPayload("a");
                photoStore.updateStatus("w", "n");
            }

            // The whole quiz, answers included, is written through the quiz store before the
            // screen closes.
            quizStore.insert(quiz);

            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(context, getString(R.string.quiz_saved), Toast.LENGTH_SHORT);
            toast.show();

            // RESULT_OK tells the launching screen that the quiz was saved.
            activity.setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Open the camera to take a photo, or the preview of an existing one.
     *
     * @param s3Key (string): path to the file.
     * @param legacy (boolean): set true to open the preview of the stored photo.
     */
    public void openCamera(String s3Key, boolean legacy) {
        // Camera and storage permission are both needed; when either is missing they are
        // requested, a toast is shown and nothing opens, so the user has to tap again.
        if (!PermissionUtils.hasAllPermissions(context, new String[]{ Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE })) {
            PermissionUtils.requestPermissions(activity, new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE });
            Toast.makeText(context, getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
            return;
        }

        if (!legacy) {
            // Launch camera capture activity.
            Intent intent = new Intent(context, CameraActivity.class);
            // The camera gets the company image directory, the device id and the s3 key; its reply
            // comes back as request 10056.
            intent.putExtra("filePath", DiskUtil.getImageDir("images/", String.valueOf(companyId), context));
            intent.putExtra("deviceId", deviceId);
            intent.putExtra("s3Key", s3Key);
            activity.startActivityForResult(intent, 10056);
        } else {
            // The preview opens only when a record is stored under the key; its reply comes back
            // as request 4331.
            FileExtensions file = photoStore.getByS3Key(s3Key);
            if (file == null) {
                return;
            }

            // Launch photo image view.
            Intent intent = new Intent(context, PhotoViewActivity.class);
            intent.putExtra("managePreview", true);
            intent.putExtra("fullFilePath", file.getPath());

            activity.startActivityForResult(intent, 4331);
        }
    }

    /**
     * Open the signature screen to capture a signature.
     *
     * @param s3Key (String): path to the file.
     */
    public void openSignature(String s3Key) {
        // Launch signature activity.
        Intent intent = new Intent(context, com.renriro.ui.activities.SignatureActivity.class);
        // The signature screen gets a relative image folder, the company id, the device id and the
        // s3 key from the field's tag; its reply comes back as request 6330.
        intent.putExtra("path", "images/");
        intent.putExtra("companyId", String.valueOf(companyId));
        intent.putExtra("deviceId", String.valueOf(deviceId));
        intent.putExtra("s3Key", s3Key);

        activity.startActivityForResult(intent, 6330);
    }

    /**
     * Custom class to store the question data.
     */
    final class QuestionTag {
        /**
         * Per-card metadata read by collectAnswers and appendAnswer for required checks and answer
         * types.
         */
        private boolean isOptional;
        private boolean isComplementOptional;
        private long questionId;
        private String type, complementType;

        public QuestionTag() {
            isOptional = false;
            isComplementOptional = false;
            // Types start as empty strings so questions without column B can still be checked with
            // contains and equals.
            type = "";
            complementType = "";
        }

        public boolean isOptional() {
            return isOptional;
        }

        public void setOptional(boolean optional) {
            isOptional = optional;
        }

        public boolean isComplementOptional() {
            return isComplementOptional;
        }

        public void setComplementOptional(boolean complementOptional) {
            isComplementOptional = complementOptional;
        }

        public long getQuestionId() {
            return questionId;
        }

        public void setQuestionId(long questionId) {
            this.questionId = questionId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getComplementType() {
            return complementType;
        }

        public void setComplementType(String complementType) {
            this.complementType = complementType;
        }

        @Override
        public String toString() {
            return "QuestionTag{" +
                    "questionId=" + questionId +
                    ", isOptional=" + isOptional +
                    ", isComplementOptional=" + isComplementOptional +
                    ", type='" + type + '\'' +
                    ", complementType='" + complementType + '\'' +
                    '}';
        }
    }

    /**
     * State of one signature field, shared by its icon and image: the path, first the building
     * path and later the returned s3 key, and whether a signature is stored.
     */
    final class SignatureTag {
        private String path = "";
        private long questionId = -1;
        /**
         * Chooses between column A and complement view ids in the click listeners.
         */
        private boolean complementary = false;
        private boolean uploaded = false;

        SignatureTag(String path, long questionId, boolean complementary, boolean uploaded) {
            this.path = path;
            this.questionId = questionId;
            this.complementary = complementary;
            // Starts as not uploaded; only setUploaded changes that.
            this.uploaded = false;
        }

        String getPath() {
            return path;
        }

        void setPath(String path) {
            this.path = path;
        }

        boolean isComplementary() {
            return complementary;
        }

        boolean isUploaded() {
            return uploaded;
        }

        void setUploaded(boolean uploaded) {
            this.uploaded = uploaded;
        }
    }

    /**
     * State of one photo field, shared by its icon and image: the path, first the building path
     * and later the returned s3 key, and whether a photo is stored.
     */
    final class PhotoTag {
        private String path = "";
        private long questionId = -1;
        private boolean complementary = false;
        private boolean uploaded = false;

        PhotoTag(String path, long questionId, boolean complementary, boolean uploaded) {
            this.path = path;
            this.questionId = questionId;
            this.complementary = complementary;
            // Starts as not uploaded; only setUploaded changes that.
            this.uploaded = false;
        }

        String getPath() {
            return path;
        }

        void setPath(String path) {
            this.path = path;
        }

        boolean isComplementary() {
            return complementary;
        }

        boolean isUploaded() {
            return uploaded;
        }

        void setUploaded(boolean uploaded) {
            this.uploaded = uploaded;
        }
    }

    /**
     * Marks the upload flag on a view's signature tag; a null view or a view without a tag is left
     * alone.
     */
    private static void setSignatureUploaded(View iv, boolean uploaded) {
        if (iv == null) {
            return;
        }

        SignatureTag tag = (SignatureTag) iv.getTag();
        if (tag != null) {
            tag.setUploaded(uploaded);
        }
    }

    /**
     * Marks the upload flag on a view's photo tag; a null view or a view without a tag is left
     * alone.
     */
    private static void setPhotoUploaded(View iv, boolean uploaded) {
        if (iv == null) {
            return;
        }

        PhotoTag tag = (PhotoTag) iv.getTag();
        if (tag != null) {
            tag.setUploaded(uploaded);
        }
    }
}
