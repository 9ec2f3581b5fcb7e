/*
 * Shows the tasks of one planned visit in a scrolling list. readArguments must run before
 * onCreateView, because view creation looks up the visit by the stored id to choose the adapter's
 * list mode. onResume then loads that visit's tasks from the task store into the adapter, so the
 * list is refreshed each time the fragment returns to the foreground.
 */
package com.renriro.ui.fragments.visit;

import android.content.Context;
import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renriro.adapters.VisitAdapter;
import com.renriro.app.BaseFragment;
import com.renriro.app.ZmActivity;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.brarinix.zoemob.api.db.Task2;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStore;
import com.brarinix.zoemob.api.plannedvisit.PlannedVisitStoreFactory;
import com.brarinix.zoemob.api.task.TaskStore;
import com.brarinix.zoemob.api.task.TaskStoreFactory;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.util.List;

public class TasksFragment extends BaseFragment {

    private TaskStore taskStore;

    private PlannedVisitStore repository;
    private Context context;
    private ZmActivity activity;

    /**
     * Stays 0 if readArguments is never called; it is -1 when the bundle lacks the key.
     */
    private long plannedVisitId;

    private RecyclerView tasksRecycler;

    private VisitAdapter adapter;

    private View rootView;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Detach the reused view from its previous parent before returning it again
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
        }

        context = getActivity();
        activity = (ZmActivity) getActivity();
        taskStore = TaskStoreFactory.create(context);
        repository = PlannedVisitStoreFactory.create(context);

        try {
            rootView = inflater.inflate(R.layout.tasks_fragment, container, false);
        } catch (InflateException exc) {
            Logger.error(this.getClass().getName(), "Error inflating view!");
            // On a first failed inflation the adapter remains null, so onResume's null check skips
            // loading tasks.
            return null;
        }

        ImageView headerIcon = rootView.findViewById(R.id.ivCustomerHeaderTasksIcon);
        headerIcon.setImageDrawable(new IconicsDrawable(context).icon(GoogleMaterial.Icon.gmd_done)
                .colorRes(R.color.white).sizeDp(30).paddingDp(7));
        tasksRecycler = rootView.findViewById(R.id.rvTasks);

        Visit v = repository.getById(plannedVisitId);
        // shortList is true when no visit matches the id or its status is anything but "p" in any
        // case; a status of "P" gives false.
        boolean shortList = v == null || !v.getPStatus().equalsIgnoreCase("p");
        adapter = new VisitAdapter(context, shortList);

        LinearLayoutManager rLayoutManager = new LinearLayoutManager(context);
        tasksRecycler.setLayoutManager(rLayoutManager);
        tasksRecycler.setAdapter(adapter);

        return rootView;
    }

    /**
     * Called with the fragment's arguments before the view is built; otherwise the lookup in
     * onCreateView uses an id of 0.
     */
    public final void readArguments(Bundle args) {
        this.plannedVisitId = args.getLong("plannedVisitId", -1);
    }

    @Override
    protected final Bundle buildState() {
        // Returns no state, so nothing about this fragment is saved.
        return null;
    }

    @Override
    public final void onResume() {
        super.onResume();

        List<Task2> tasks = taskStore.getTasksForVisit(plannedVisitId);
        // A null task list leaves the adapter's current items unchanged.
        if (tasks != null && adapter != null)
            adapter.setItems(tasks);
    }
}
