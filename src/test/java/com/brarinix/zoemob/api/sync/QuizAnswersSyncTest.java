package com.brarinix.zoemob.api.sync;

import static org.junit.Assert.assertEquals;

import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.sync2.SyncFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Form answers posted by QuizAnswersSync, and the status letters of the forms.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizAnswersSyncTest {

    private StandIn standIn;
    private FormDao forms;
    private long visitRow;

    @Before
    public void setUp() throws Exception {
        standIn = new StandIn("zfQuizAnswersURL", "zfQuizAnswers").withAccount();
        forms = FormDaoFactory.create(standIn.context);
        final Visit visit = new Visit();
        visit.setPStatus("f");
        visit.setSyncStatus("a");
        visit.setAccomplishedId(6001);
        visit.setPlannedVisitForeignId(4001);
        visitRow = PlannedVisitStoreFactory.create(standIn.context).insert(visit);
    }

    @After
    public void tearDown() {
        standIn.stop();
    }

    private long form(final long serverId, final String status, final String answers) {
        final Form form = new Form();
        form.setVisitId(visitRow);
        form.setServerId(serverId);
        form.setCustomerName("checkout");
        form.setPayload(status);
        form.setLabel(answers);
        return forms.insert(form);
    }

    @Test
    public void answeredFormIsPostedOnceAndMarkedSent() throws Exception {
        final long answered = form(9, "a", "[{\"zfQuizQuestionId\":\"31\",\"columnAAnswer\":\"yes\"}]");
        final long open = form(10, "n", null);

        SyncFactory.getTypeSync(standIn.context).sync();
        SyncFactory.getTypeSync(standIn.context).sync();

        assertEquals(1, standIn.state("quizAnswers").length());
        final JSONObject answer = standIn.state("quizAnswers").getJSONObject(0);
        assertEquals("6001", answer.getString("zfAccomplishedVisitId"));
        assertEquals("4001", answer.getString("zfPlannedVisitId"));
        assertEquals("yes", answer.getString("columnAAnswer"));
        assertEquals("s", forms.findById(answered).getPayload());
        assertEquals("n", forms.findById(open).getPayload());
    }

    @Test
    public void refusedPostLeavesTheFormAnswered() throws Exception {
        final long answered = form(9, "a", "[{\"zfQuizQuestionId\":\"31\",\"columnAAnswer\":\"yes\"}]");
        standIn.put("zfQuizAnswersURL", "http://127.0.0.1:1/zfQuizAnswers");

        SyncFactory.getTypeSync(standIn.context).sync();

        assertEquals("a", forms.findById(answered).getPayload());
    }
}
