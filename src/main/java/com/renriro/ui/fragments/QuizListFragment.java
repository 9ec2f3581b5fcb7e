/*
 * Builds a list of the selected company's visits that have forms attached and shows it in a
 * RecyclerView, or shows an empty-state panel when there are none. onCreateView reads the current
 * company and app user from MainActivity, creates the form, planned-visit and customer stores, and
 * calls refreshQuizzes. The same refresh runs again after an activity result with request code
 * 2626, and when the activity reports a company or user change. selectedCourseId and studentId are
 * shared by the listener, onResume and refreshQuizzes, and refreshQuizzes filters visits by
 * selectedCourseId. The adapter is created once and afterwards only receives new items.
 */
package com.renriro.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.QuizListAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.ui.activities.MainActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.customer.CustomerStore;
import com.brarinix.zoemob.api.customer.CustomerStoreFactory;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.Form;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.formdao.FormDao;
import com.brarinix.zoemob.api.formdao.FormDaoFactory;
import com.brarinix.zoemob.api.formdao.VisitFormBundle;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.zlifecare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment that lists the quizzes of the open visits of the selected company.
 */
public class QuizListFragment extends BaseFragment {

    private View rootView;
    private Context context;
    private QuizListAdapter adapter;
    private FormDao quizStore;
    private PlannedVisitStore scheduleStore;
    private CustomerStore progressStore;
    private MainActivity mainActivity;
    /**
     * selectedCourseId holds the current company's foreign id, studentId the current app user's
     * id, and selectedProfileId the company's app user id.
     */
    private Long selectedCourseId, studentId, selectedProfileId;
    private RecyclerView quizList;
    private FrameLayout emptyState;
    private LinearLayout contentLayout;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.quiz_list_fragment, container, false);

        context = getActivity();
        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MainActivity) getActivity();
        selectedCourseId = mainActivity.getCurrentCompany().getCompanyForeignId();
        selectedProfileId = mainActivity.getCurrentCompany().getAppUserId();
        studentId = mainActivity.getCurrentAppUser().getAppUserId();

        // Fetch the components from view
        quizList = rootView.findViewById(R.id.rvQuizzes);
        emptyState = rootView.findViewById(R.id.flNoQuiz);
        contentLayout = rootView.findViewById(R.id.llHasQuiz);

        quizStore = FormDaoFactory.create(context);
        scheduleStore = PlannedVisitStoreFactory.create(context);
        progressStore = CustomerStoreFactory.create(context);

        ImageView quizIcon = rootView.findViewById(R.id.ivQuizIcon);
        Drawable drawable = new IconicsDrawable(context)
                .icon(GoogleMaterial.Icon.gmd_format_list_numbered)
                .colorRes(R.color.primary)
                .sizeDp(55)
                .paddingDp(15);
        quizIcon.setImageDrawable(drawable);

        // The list is built only after the views and stores above are assigned, because
        // refreshQuizzes reads all of them.
        refreshQuizzes();

        this.setHasOptionsMenu(false);
        mainActivity.invalidateOptionsMenu();
        // The listener is registered under this class's simple name, so it is called when the
        // activity switches company or user.
        mainActivity.registerCompanyListener(getClass().getSimpleName(), selectionListener);

        return rootView;
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (this.isAdded()) {
            setHasOptionsMenu(true);
        }
        // Only the ids are refreshed here; the list is not rebuilt, so new ids take effect at the
        // next refreshQuizzes call.
        selectedCourseId = mainActivity.getCurrentCompany().getCompanyForeignId();
        studentId = mainActivity.getCurrentAppUser().getAppUserId();
    }

    private void refreshQuizzes() {

        // The "goToQuizzes" extra is removed from the launching intent, so later reads of that
        // intent no longer find it.
        if ((getActivity() != null) && (getActivity().getIntent() != null)) {
            Bundle extras = getActivity().getIntent().getExtras();
            if ((extras != null) && (extras.size() > 0)) {
                if (extras.containsKey("goToQuizzes")) {
                    extras.clear();
                    getActivity().getIntent().removeExtra("goToQuizzes");
                }
            }
        }

        ArrayList<VisitFormBundle> data = new ArrayList<>();

        List<Long> visitIds = quizStore.listIds();

        // A null or empty id list leaves data empty, which leads to the empty-state panel below.
        if ((visitIds != null) && (visitIds.size() > 0)) {
            for (Long visitId : visitIds) {
                Visit visit = scheduleStore.getById(visitId);

                if (visit == null) {
                    continue;
                }

                // Visits whose status is "p" or "c", in any letter case, are skipped.
                if (visit.getPStatus().equalsIgnoreCase("p")
                        || visit.getPStatus().equalsIgnoreCase("c")) {
                    continue;
                }

                // Only visits of the currently selected company are kept; a null selectedCourseId
                // would throw when unboxed here.
                if (visit.getCompanyForeignId() != selectedCourseId.longValue()) {
                    continue;
                }

                List<Form> forms = new ArrayList<>();

                long visitTypeId = visit.getVisitTypeId();

                // Forms for this visit type
                if (visitTypeId >= 0) {
                    List<Form> genForms = quizStore.listFilteredDesc(true, true, visit.getRowId(), visitTypeId);
                    if ((genForms != null) && (genForms.size() > 0)) {
                        forms.addAll(genForms);
                    }
                    // Forms from this call and from the descending call are both appended, and
                    // nothing removes a form returned by both.
                    genForms = quizStore.listFiltered(true, true, visit.getRowId(), visitTypeId);
                    if ((genForms != null) && (genForms.size() > 0)) {
                        forms.addAll(genForms);
                    }
                }

                // Forms tied to the visit result
                VisitResult2 result = visit.getVisitResult();
                if (result != null) {
                    List<Form> assocForms = quizStore.listFilteredPaged(true, true, visit.getRowId(), visitTypeId, result.getVisitResultForeignId());
                    if ((assocForms != null) && (assocForms.size() > 0)) {
                        forms.addAll(assocForms);
                    }
                }

                // A visit with no forms gets no row. For example, with three ids where one has no
                // visit, one has status "C" and one has two forms, data ends with one entry and
                // the content layout is shown.
                if (forms.size() > 0) {
                    // The customer is looked up by the visit's customer foreign id and stored in
                    // the bundle through setForm.
                    CustomerInfo progress = progressStore.getByForeignId(visit.getCustomerForeignId());

                    VisitFormBundle holder = new VisitFormBundle();
                    holder.setVisit(visit);
                    holder.setForm(progress);
                    holder.setEntries(forms);

                    data.add(holder);
                }
            }
        }

        if (data.size() <= 0) {
            emptyState.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.GONE);
        } else {
            emptyState.setVisibility(View.GONE);
            contentLayout.setVisibility(View.VISIBLE);
        }

        // Build the adapter
        if (adapter == null) {
            // The ids are passed only when the adapter is first built; later refreshes replace
            // only its items, so the adapter keeps these first ids.
            adapter = new QuizListAdapter(context, studentId, selectedCourseId, mainActivity, data);
            RecyclerView.LayoutManager viewLayout = new LinearLayoutManager(context);
            quizList.setLayoutManager(viewLayout);
            quizList.setAdapter(adapter);
        } else {
            adapter.setItems(data);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only request code 2626 triggers a reload; the result code and the returned intent are
        // ignored.
        if (requestCode == 2626) {

            refreshQuizzes();
        }
    }

    @Override
    protected final Bundle buildState() {
        return null;
    }

    private MainActivity.CompanyChangeListener selectionListener = new MainActivity.CompanyChangeListener() {
        @Override
        public final void onCompanyChanged(Company2 course, PanelAccess profile) {
            // Nothing is reloaded when both the company foreign id and the user id are unchanged.
            // If, for example, the company moves from 5 to 7, the fields are updated and the list
            // is rebuilt for company 7.
            if ((selectedCourseId.longValue() == course.getCompanyForeignId()) && (studentId.longValue() == profile.getAppUserId())) {
                // No need to refresh
                return;
            } else {
                selectedCourseId = course.getCompanyForeignId();
                studentId = profile.getAppUserId();
                selectedProfileId = course.getAppUserId();
                refreshQuizzes();
            }
        }
    };
}
