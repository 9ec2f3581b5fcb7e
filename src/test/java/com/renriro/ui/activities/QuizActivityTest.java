package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.formdao.VisitFormBundle;
import com.renriro.SignedIn;
import com.renriro.adapters.QuizListAdapter;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync.StandInFixture;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.google.zxing.client.android.Intents;
import com.google.zxing.integration.android.IntentIntegrator;
import com.llollox.androidtoggleswitch.widgets.ToggleSwitch;
import com.renriro.ui.activities.camera.CameraActivity;
import com.renriro.ui.widgets.SoundRecordButton;
import com.zlifecare.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Filling a form (QuizActivity) as check-in opens it: each kind of question, its sub-screens, the
 * required answers, and the answers posted by QuizAnswersSync.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    static final String KINDS = "string number boolean date time datetime qrcode barcode picture signature audio"
            + " quantity zfListId-801 longtext portfolio [\"Yes\",\"No\"]";

    Application context;
    StandInFixture standIn;
    long visitRow;

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        context = RuntimeEnvironment.getApplication();
        // Android starts the picture library's provider with the app; Robolectric starts it on demand.
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        standIn = new StandInFixture(context).point("zfQuizAnswersURL", "zfListsURL");
        standIn.seed("devices", "{\"deviceId\":7001,\"deviceKey\":\"k7001\"}");
        standIn.seed("companies", "{\"zfCompanyId\":101,\"accountId\":501}");
        standIn.seed("appUsers", "{\"zfAppUserId\":1001,\"accountId\":501,\"name\":\"Ana\",\"activeDeviceId\":7001}");
        standIn.seed("lists", "{\"zfListId\":801,\"accountId\":501,\"title\":\"Sizes\","
                + "\"items\":[{\"code\":\"S\",\"title\":\"Small\",\"value\":\"1.5\"},{\"code\":\"L\",\"title\":\"Large\",\"value\":\"3\"}]}");
        SettingsFactory.create(context).putValue("deviceId", "7001");
        SettingsFactory.create(context).putValue("deviceKey", "k7001");
        SettingsFactory.create(context).putValue("httpToken", "t7001");

        PanelAccess user = new PanelAccess();
        user.setAppUserId(1001);
        user.setAccountId(501);
        user.setName("Ana");
        AppUserStoreFactory.create(context).save(user);

        SignedIn.reading(context, -23.5, -46.6, CommonUtils.currentSeconds());

        Visit visit = new Visit();
        visit.setPStatus("s");
        visit.setSyncStatus("a");
        visit.setAccomplishedId(6001);
        visit.setPlannedVisitForeignId(4001);
        visitRow = PlannedVisitStoreFactory.create(context).insert(visit);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    /**
     * A form of the visit whose questions have these answer types (column B after a slash; a
     * leading + lets the question repeat its row).
     */
    long form(boolean enforceRequired, String... types) throws Exception {
        JSONArray questions = new JSONArray();
        for (int i = 0; i < types.length; i++) {
            boolean repeated = types[i].startsWith("+");
            String[] columns = types[i].substring(repeated ? 1 : 0).split("/");
            JSONObject q = new JSONObject().put("zfVisitQuizQuestionId", "" + (31 + i)).put("status", "a")
                    .put("question", "Q" + i).put("columnAAnswerType", columns[0]).put("columnAIsOptional", "0");
            if (repeated) {
                q.put("useMultipleRows", "1");
            }
            if (columns.length > 1) {
                q.put("columnBAnswerType", columns[1]).put("columnBIsOptional", "0");
            }
            questions.put(q);
        }
        Form form = new Form();
        form.setVisitId(visitRow);
        form.setServerId(9);
        form.setCustomerName("checkIn");
        form.setPayload("n");
        form.setTitle("Shelf check");
        form.setStartTime(enforceRequired ? 1 : 0);
        form.setExtraPayload(questions.toString());
        return FormDaoFactory.create(context).insert(form);
    }

    /** Opens the form as CheckinFragment.openQuiz does. */
    QuizActivity open(long quizId, boolean standalone) {
        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtra("quizID", quizId);
        intent.putExtra("quizAppUserId", 1001L);
        intent.putExtra("quizCompanyId", 101L);
        if (standalone) {
            intent.putExtra("isStandalone", true);
        }
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, intent).setup().get();
        idle();
        return quiz;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** The row of question i (its card's inner layout). */
    static ViewGroup question(QuizActivity quiz, int i) {
        ViewGroup cards = quiz.findViewById(R.id.llQuizContent);
        return (ViewGroup) ((ViewGroup) cards.getChildAt(i)).getChildAt(0);
    }

    /** Clicks a view, runs the screen it starts and hands its result back to the form. */
    static Activity clickAndRun(QuizActivity quiz, View view) {
        view.performClick();
        idle();
        Intent started = shadowOf(quiz).peekNextStartedActivityForResult().intent;
        Activity child = Robolectric.buildActivity(classOf(started), started).setup().get();
        idle();
        return child;
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static void handBack(QuizActivity quiz, Activity child) {
        ShadowActivity shadow = shadowOf(child);
        assertTrue(child.isFinishing());
        shadowOf(quiz).receiveResult(shadowOf(quiz).getNextStartedActivityForResult().intent,
                shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    static void handBack(QuizActivity quiz, int resultCode, Intent data) {
        shadowOf(quiz).receiveResult(shadowOf(quiz).getNextStartedActivityForResult().intent, resultCode, data);
        idle();
    }

    static void pickInDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Picks the first item of the list screen once its items came from the stand-in. */
    static void pickFirstListItem(QuizActivity quiz, Activity list) throws Exception {
        RecyclerView rv = list.findViewById(R.id.rvList);
        assertTrue(waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0));
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(0).performClick();
        idle();
        handBack(quiz, list);
    }

    static void sign(Activity signature) {
        View pad = ((FrameLayout) signature.findViewById(R.id.flSignaturePad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
        signature.findViewById(R.id.btnSignatureSave).performClick();
        idle();
    }

    static Intent scanned(String code) {
        return new Intent(Intents.Scan.ACTION).putExtra(Intents.Scan.RESULT, code)
                .putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
    }

    @Test
    public void everyKindOfQuestionIsAnsweredSavedAndPosted() throws Exception {
        String[] kinds = KINDS.split(" ");
        kinds[11] = "quantity/zfListId-801";
        long quizId = form(true, kinds);
        QuizActivity quiz = open(quizId, false);

        ((EditText) question(quiz, 0).findViewById(R.id.etAnswer)).setText("Clean");
        ((EditText) question(quiz, 1).findViewById(R.id.etAnswer)).setText("12");
        ToggleSwitch toggle = question(quiz, 2).findViewById(R.id.tsAnswer);
        ((ViewGroup) toggle).getChildAt(1).performClick();
        question(quiz, 3).findViewById(R.id.tvDateAnswer).performClick();
        idle();
        pickInDialog();
        question(quiz, 4).findViewById(R.id.tvTimeAnswer).performClick();
        idle();
        pickInDialog();
        question(quiz, 5).findViewById(R.id.tvDateAnswer).performClick();
        idle();
        pickInDialog();
        question(quiz, 5).findViewById(R.id.tvTimeAnswer).performClick();
        idle();
        pickInDialog();

        // The QR code: the capture screen hands back what it read.
        question(quiz, 6).findViewById(R.id.ivTakeCode).performClick();
        idle();
        assertEquals(IntentIntegrator.REQUEST_CODE, shadowOf(quiz).peekNextStartedActivityForResult().requestCode);
        assertEquals(com.renriro.ui.activities.scan.CapturePortraitActivity.class.getName(),
                shadowOf(quiz).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        handBack(quiz, Activity.RESULT_OK, scanned("QR-42"));
        assertEquals("QR-42", ((EditText) question(quiz, 6).findViewById(R.id.etQrCodeBarcodeAnswer)).getText().toString());
        question(quiz, 7).findViewById(R.id.ivTakeCode).performClick();
        idle();
        assertEquals(com.renriro.ui.activities.scan.CaptureLandscapeActivity.class.getName(),
                shadowOf(quiz).peekNextStartedActivityForResult().intent.getComponent().getClassName());
        handBack(quiz, Activity.RESULT_OK, scanned("7891000100103"));

        // The picture: the camera screen takes it and returns its file.
        Activity camera = clickAndRun(quiz, question(quiz, 8).findViewById(R.id.ivPhotoIconAnswer));
        assertTrue(camera instanceof CameraActivity);
        camera.findViewById(R.id.ibTakePicture).performClick();
        idle();
        handBack(quiz, camera);
        String pictureFile = shadowOf(camera).getResultIntent().getStringExtra("fullFilePath");
        String pictureKey = shadowOf(camera).getResultIntent().getStringExtra("s3Key");
        assertEquals(pictureFile, FileStoreFactory.create(context).getByS3Key(pictureKey).getPath());

        Activity signature = clickAndRun(quiz, question(quiz, 9).findViewById(R.id.ivSignatureIconAnswer));
        sign(signature);
        handBack(quiz, signature);

        View recorder = question(quiz, 10).findViewById(R.id.ivRecordButton);
        recorder.performClick();
        String audioKey = ((SoundRecordButton) question(quiz, 10).findViewById(R.id.srButton)).getRecordPath();
        FileExtensions audio = FileStoreFactory.create(context).getByS3Key(audioKey);
        assertTrue(audio.getPath().startsWith(context.getFilesDir().getPath()));
        assertTrue(new File(audio.getPath()).createNewFile()); // what the microphone writes
        recorder.performClick();

        pickFirstListItem(quiz, clickAndRun(quiz, question(quiz, 11).findViewById(R.id.btnAddItem)));
        pickFirstListItem(quiz, clickAndRun(quiz, question(quiz, 12).findViewById(R.id.tvListItem)));

        Activity note = clickAndRun(quiz, question(quiz, 13).findViewById(R.id.tvLongAnswer));
        ((EditText) note.findViewById(R.id.etComment)).setText("All fine");
        note.findViewById(R.id.llSaveNoteButton).performClick();
        handBack(quiz, note);

        question(quiz, 14).findViewById(R.id.tvPortfolioItem).performClick();
        CustomerInfo customer = new CustomerInfo();
        customer.setName("North branch");
        customer.setForeignCode("C7");
        CustomersSelectActivity.selectedCustomer = customer;
        handBack(quiz, Activity.RESULT_OK, null);

        ((Spinner) question(quiz, 15).findViewById(R.id.spAnswer)).setSelection(2);

        quiz.findViewById(R.id.llSaveQuiz).performClick();
        idle();

        assertTrue(quiz.isFinishing());
        Form saved = FormDaoFactory.create(context).findById(quizId);
        assertEquals("w", saved.getPayload());
        JSONArray answers = new JSONArray(saved.getLabel());
        assertEquals(16, answers.length());

        // The check-in then hands the visit's answered forms over, and the sync posts them.
        FormDaoFactory.create(context).updateStatus(visitRow, "w", "a");
        SyncFactory.getTypeSync(context).sync();
        JSONArray posted = standIn.state("quizAnswers");
        assertEquals(16, posted.length());
        for (int i = 0; i < posted.length(); i++) {
            assertEquals("6001", posted.getJSONObject(i).getString("zfAccomplishedVisitId"));
        }
        assertEquals("s", FormDaoFactory.create(context).findById(quizId).getPayload());
        assertTrue(posted.toString().contains(pictureKey.replace("/", "\\/")));
    }

    @Test
    public void aFormThatEnforcesRequiredAnswersRefusesToSaveWithOneLeftEmpty() throws Exception {
        long quizId = form(true, "string", "number");
        QuizActivity quiz = open(quizId, false);
        ((EditText) question(quiz, 0).findViewById(R.id.etAnswer)).setText("Clean");

        quiz.findViewById(R.id.llSaveQuiz).performClick();
        idle();

        assertFalse(quiz.isFinishing());
        assertEquals(quiz.getString(R.string.need_answer_the_questions), ShadowToast.getTextOfLatestToast());
        assertEquals("n", FormDaoFactory.create(context).findById(quizId).getPayload());
    }

    @Test
    public void withNoLocationOfTheDeviceTheFormClosesUnsaved() throws Exception {
        long quizId = form(false, "string");
        SettingsFactory.create(context).putValue("deviceId", "7002"); // a device with no reading yet
        QuizActivity quiz = open(quizId, false);
        ((EditText) question(quiz, 0).findViewById(R.id.etAnswer)).setText("Clean");

        quiz.findViewById(R.id.llSaveQuiz).performClick();
        idle();

        assertTrue(quiz.isFinishing());
        assertEquals(quiz.getString(R.string.quiz_error_to_send), ShadowToast.getTextOfLatestToast());
        assertEquals("n", FormDaoFactory.create(context).findById(quizId).getPayload());
    }

    /** A microphone another app holds: starting the recorder fails. */
    @Implements(MediaRecorder.class)
    public static class BusyMicrophone extends ShadowMediaRecorder {
        static int tries;
        static BusyMicrophone last;

        @Implementation
        @Override
        protected void start() {
            tries++;
            last = this;
            throw new IllegalStateException("start failed");
        }
    }

    @Test
    @Config(shadows = BusyMicrophone.class)
    public void aBusyMicrophoneLeavesTheAudioQuestionUnansweredAndReadyToRecord() throws Exception {
        long quizId = form(false, "audio");
        QuizActivity quiz = open(quizId, false);
        View recorder = question(quiz, 0).findViewById(R.id.ivRecordButton);
        BusyMicrophone.tries = 0;

        recorder.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, BusyMicrophone.last.getState());
        recorder.performClick();
        assertEquals(2, BusyMicrophone.tries);
        assertEquals(View.VISIBLE, recorder.getVisibility());

        quiz.findViewById(R.id.llSaveQuiz).performClick();
        idle();
        assertEquals(0, new JSONArray(FormDaoFactory.create(context).findById(quizId).getLabel()).length());
    }

    /** A recording too short to keep: stopping the recorder fails. */
    @Implements(MediaRecorder.class)
    public static class ShortRecording extends ShadowMediaRecorder {
        static ShortRecording last;

        @Implementation
        @Override
        protected void stop() {
            last = this;
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShortRecording.class)
    public void aRecordingThatFailsToStopLetsTheMicrophoneGo() throws Exception {
        QuizActivity quiz = open(form(false, "audio"), false);
        View recorder = question(quiz, 0).findViewById(R.id.ivRecordButton);

        recorder.performClick();
        recorder.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, ShortRecording.last.getState());
    }

    @Test
    public void aPlaybackThatRanToItsEndIsLetGoBeforeTheNextOne() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        QuizActivity quiz = open(form(false, "audio"), false);
        View recorder = question(quiz, 0).findViewById(R.id.ivRecordButton);
        recorder.performClick();
        Thread.sleep(1100); // the recording's length is read from the wall clock
        recorder.performClick();

        View play = question(quiz, 0).findViewById(R.id.ivPlay);
        play.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        play.performClick();
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void aListQuestionShowsTheSyncedItemsAndKeepsThePickedOne() throws Exception {
        QuizActivity quiz = open(form(false, "zfListId-801"), false);

        ListSelectActivity list = (ListSelectActivity) clickAndRun(quiz, question(quiz, 0).findViewById(R.id.tvListItem));
        RecyclerView rv = list.findViewById(R.id.rvList);
        assertTrue(waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2));
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(1).performClick();
        idle();
        handBack(quiz, list);
        assertEquals("L - Large", ((TextView) question(quiz, 0).findViewById(R.id.tvListItem)).getText().toString());

        // Opening the picker again shows the picked item selected.
        list = (ListSelectActivity) clickAndRun(quiz, question(quiz, 0).findViewById(R.id.tvListItem));
        ListSelectActivity reopened = list;
        assertTrue(waitFor(() -> reopened.selectedItem != null));
        assertEquals("Large", list.selectedItem.getTitle());
    }

    @Test
    public void aCancelledQuantityPickLeavesTheNextListPickToItsListField() throws Exception {
        QuizActivity quiz = open(form(false, "quantity/zfListId-801", "zfListId-801"), false);
        question(quiz, 0).findViewById(R.id.btnAddItem).performClick();
        idle();
        handBack(quiz, Activity.RESULT_CANCELED, null);

        pickFirstListItem(quiz, clickAndRun(quiz, question(quiz, 1).findViewById(R.id.tvListItem)));
        assertEquals("S - Small", ((TextView) question(quiz, 1).findViewById(R.id.tvListItem)).getText().toString());
        assertEquals(0, ((ViewGroup) question(quiz, 0).findViewById(R.id.llItems)).getChildCount());
    }

    @Test
    public void aRemovedRepeatedQuantityRowNoLongerCountsInTheTotal() throws Exception {
        QuizActivity quiz = open(form(false, "+quantity/zfListId-801"), false);
        question(quiz, 0).findViewById(R.id.btnAddComp).performClick();
        View added = question(quiz, 0).getChildAt(1);
        pickFirstListItem(quiz, clickAndRun(quiz, added.findViewById(R.id.btnAddItem)));
        TextView total = quiz.findViewById(R.id.tvTotal);
        assertEquals("1.5", total.getText().toString());

        added.findViewById(R.id.btnAddComp).performClick();
        assertEquals("0", total.getText().toString());
    }

    @Test
    public void aTurnedScreenKeepsTheQuantityPickerAtItsNumberAndRange() throws Exception {
        QuizActivity quiz = open(form(false, "quantity/zfListId-801"), false);
        pickFirstListItem(quiz, clickAndRun(quiz, question(quiz, 0).findViewById(R.id.btnAddItem)));
        question(quiz, 0).findViewById(R.id.tvQtd).performClick();
        idle();
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker)).setValue(5);

        quiz.recreate();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        NumberPicker wheel = restored.findViewById(R.id.numberPicker);
        assertEquals(5, wheel.getValue());
        assertEquals(999999999, wheel.getMaxValue());
        assertFalse(wheel.getWrapSelectorWheel());
    }

    @Test
    public void backLeavesTheListPickerOnceItHasLoaded() throws Exception {
        QuizActivity quiz = open(form(false, "zfListId-801"), false);
        ListSelectActivity list = (ListSelectActivity) clickAndRun(quiz, question(quiz, 0).findViewById(R.id.tvListItem));
        RecyclerView rv = list.findViewById(R.id.rvList);
        assertTrue(waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(list.isFinishing());
    }

    @Test
    public void aStandAloneFormFromThePendingListIsSavedAsStandAlone() throws Exception {
        long quizId = form(false, "string");
        // The pending-forms list as QuizListFragment builds it for the visit, in its host screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).get();
        VisitFormBundle pending = new VisitFormBundle();
        pending.setVisit(PlannedVisitStoreFactory.create(context).getById(visitRow));
        pending.setEntries(java.util.Collections.singletonList(FormDaoFactory.create(context).findById(quizId)));
        RecyclerView list = new RecyclerView(main);
        list.setLayoutManager(new LinearLayoutManager(main));
        list.setAdapter(new QuizListAdapter(main, 1001L, 101L, main, java.util.Collections.singletonList(pending)));
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);

        ((ViewGroup) list.getChildAt(0).findViewById(R.id.llQuizzesContent)).getChildAt(0).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2626, started.requestCode);
        QuizActivity quiz = Robolectric.buildActivity(QuizActivity.class, started.intent).setup().get();
        idle();
        ((EditText) question(quiz, 0).findViewById(R.id.etAnswer)).setText("Clean");
        quiz.findViewById(R.id.llSaveQuiz).performClick();
        idle();

        assertTrue(quiz.isFinishing());
        Form saved = FormDaoFactory.create(context).findById(quizId);
        assertEquals("a", saved.getPayload());
        assertEquals("Clean", new JSONArray(saved.getLabel()).getJSONObject(0).getString("columnAAnswer"));
    }
}
