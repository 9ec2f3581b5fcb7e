package com.renriro.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.brarinix.zoemob.api.util.CommonUtils;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;
import com.renriro.SignedIn;
import com.renriro.ui.fragments.VisitsHistory;
import com.renriro.ui.fragments.VisitsHistoryTest;
import com.renriro.ui.utils.PDFVisitServiceActivity;
import com.zlifecare.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * A finished visit's details and its PDF (J16), opened from its row in the visit history.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.renriro.Application.class)
public class VisitServiceActivityTest {

    private SignedIn app;

    @After
    public void tearDown() {
        if (app != null) app.stop();
        // FileProvider keeps its roots in a static cache, which would hold the previous test's files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    /** The details screen as the history row's more-info button opens it. */
    private VisitServiceActivity openDetails(String config) throws Exception {
        return openDetails(config, true);
    }

    private VisitServiceActivity openDetails(String config, boolean answered) throws Exception {
        app = new SignedIn(",\"config\":{" + config + "},\"visitResults\":[{\"zfVisitResultId\":201,\"result\":\"Sold\"}]");
        long customer = app.customer("Bakery");
        long plan = app.standIn.seed("plannedVisits", "{\"zfAppUserId\":" + app.appUserId + ",\"zfCustomerId\":" + customer
                + ",\"status\":\"f\",\"ZfVisitQuizzes\":[{\"zfQuizId\":9,\"title\":\"Survey\",\"questions\":[{\"zfVisitQuizQuestionId\":77,"
                + "\"question\":\"Shelf ok?\",\"columnAAnswerType\":\"text\"}]}]}").getJSONObject(0).getLong("zfPlannedVisitId");
        long visit = VisitsHistoryTest.finished(app, customer, CommonUtils.currentSeconds() - 86400, plan);
        // The form answered on the visit.
        if (answered) app.standIn.seed("quizAnswers", "{\"zfAccomplishedVisitId\":" + visit + ",\"zfQuizQuestionId\":77,\"columnAAnswer\":\"yes\"}");
        VisitsHistory history = VisitsHistoryTest.openAndSync(app);
        SignedIn.layOut(VisitsHistoryTest.list(history));
        VisitsHistoryTest.list(history).getChildAt(0).findViewById(R.id.btnMoreInfo).performClick();
        ShadowActivity.IntentForResult details = shadowOf(history.getActivity()).getNextStartedActivityForResult();
        assertEquals(1092, details.requestCode);
        return Robolectric.buildActivity(VisitServiceActivity.class, details.intent).setup().get();
    }

    @Test
    public void finishedVisitShowsItsDetailsAndOffersItsPdf() throws Exception {
        VisitServiceActivity details = openDetails("\"allowVisitPdfSharing\":\"1\"");
        assertEquals("Bakery", ((TextView) details.findViewById(R.id.tvVisitCustomer)).getText().toString());
        assertEquals("Sold", ((TextView) details.findViewById(R.id.tvVisitResult)).getText().toString());
        sharesPdf(details);
    }

    @Test
    public void finishedVisitWithoutFormsSharesItsPdf() throws Exception {
        sharesPdf(openDetails("\"allowVisitPdfSharing\":\"1\"", false));
    }

    private void sharesPdf(VisitServiceActivity details) throws Exception {
        details.findViewById(R.id.btnVisitPdf).performClick();
        Intent pdfIntent = shadowOf(details).getNextStartedActivity();
        assertEquals(PDFVisitServiceActivity.class.getName(), pdfIntent.getComponent().getClassName());
        PDFVisitServiceActivity pdf = Robolectric.buildActivity(PDFVisitServiceActivity.class, pdfIntent).setup().get();

        // Once the screen's own file is written, its listener offers the visit's PDF.
        Intent[] chooser = {null};
        assertTrue(SignedIn.await(() -> {
            for (Intent i; (i = shadowOf(pdf).getNextStartedActivity()) != null; ) {
                if (Intent.ACTION_CHOOSER.equals(i.getAction())) chooser[0] = i;
            }
            return chooser[0] != null;
        }));
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = view.getData();
        assertEquals("com.zlifecare.fileprovider", uri.getAuthority());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider's "files" path is the app's files folder.
        byte[] bytes = Files.readAllBytes(new File(pdf.getFilesDir(), uri.getPath().substring("/files/".length())).toPath());
        assertEquals("%PDF", new String(bytes, 0, 4, "US-ASCII"));
        String text = new PdfTextExtractor(new PdfReader(bytes)).getTextFromPage(1);
        assertTrue(text, text.contains("Bakery"));
        assertTrue(text, text.contains("Sold"));
    }

    @Test
    public void companyWithoutPdfSharingGetsNoPdfOption() throws Exception {
        VisitServiceActivity details = openDetails("\"allowVisitPdfSharing\":\"0\"");
        assertEquals(View.GONE, details.findViewById(R.id.btnVisitPdf).getVisibility());
    }
}
