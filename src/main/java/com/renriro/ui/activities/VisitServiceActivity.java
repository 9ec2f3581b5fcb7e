package com.renriro.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.google.gson.Gson;
import com.renriro.app.ZmActivity;
import com.renriro.general.GeneralHelper;
import com.renriro.general.ZmApplication;
import com.renriro.ui.utils.PDFVisitServiceActivity;
import com.brarinix.zoemob.api.account2.AccountStoreFactory;
import com.brarinix.zoemob.api.appusers.AppUserStoreFactory;
import com.brarinix.zoemob.api.company.CompanyStoreFactory;
import com.brarinix.zoemob.api.db.Company2;
import com.brarinix.zoemob.api.db.CustomerInfo;
import com.brarinix.zoemob.api.db.CustomerVisitInfo;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.VisitResult2;
import com.brarinix.zoemob.api.db.VisitTypeEntity;
import com.brarinix.zoemob.api.items.ItemStoreFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.zlifecare.R;

import java.text.DateFormat;
import java.util.Date;

/**
 * Shows one finished visit from the finished-visits store: customer, start and end, professional,
 * category, visit type and result. Opened for request 1092 with the extras appUserId and
 * accomplishedVisitId (the visit holders, MainActivity and its CountHolder handler). When the
 * company allows PDF sharing (config key 22) it offers the visit as a PDF through
 * PDFVisitServiceActivity. A company whose registration is incomplete (status "e") gets no PDF:
 * the screen closes with RESULT_OK and "gotToIncompleteRegister", and hands back
 * "popFragmentIncomplete" as it came in (default true), so MainActivity shows
 * IncompleteRegisterFragment.
 */
public class VisitServiceActivity extends ZmActivity {

    private static final String TAG = "VisitServiceActivity";

    private long appUserId;
    private CustomerVisitInfo visit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visit_service_activity);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.visit_service_title));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Callers put these ids as long, Long or String.
        Bundle extras = getIntent().getExtras();
        appUserId = readId(extras, "appUserId");
        long accomplishedVisitId = readId(extras, "accomplishedVisitId");

        visit = accomplishedVisitId < 0 ? null : CompanyStoreFactory.create(this).getById(accomplishedVisitId);
        if (visit == null) {
            Logger.error(TAG, "Finished visit not found: " + accomplishedVisitId);
            Toast.makeText(this, R.string.visit_service_not_found, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        showVisit();

        View pdfButton = findViewById(R.id.btnVisitPdf);
        if (((ZmApplication) getApplication()).getSession().getBoolean(22, false)) {
            pdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openPdf();
                }
            });
        } else {
            pdfButton.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showVisit() {
        CustomerInfo customer = visit.toCustomer(new Gson());
        setText(R.id.tvVisitCustomer, customer != null ? customer.getName() : null);
        setText(R.id.tvVisitStart, formatTime(visit.getStartTime()));
        setText(R.id.tvVisitEnd, formatTime(visit.getEndTime()));
        setText(R.id.tvVisitProfessional, visit.getProffName());
        setText(R.id.tvVisitCategory, visit.getProffCategory());

        // A custom text wins over the id of a registered type or result.
        String type = visit.getCustomVisitType();
        if (TextUtils.isEmpty(type)) {
            long typeId = parseId(visit.getZfVisitTypeId());
            for (VisitTypeEntity entity : AccountStoreFactory.create(this).getAll()) {
                if (entity != null && typeId >= 0 && entity.getVisitResultForeignId() == typeId) {
                    type = entity.getResultDesc();
                }
            }
        }
        setText(R.id.tvVisitType, type);

        String result = visit.getCustomVisitResult();
        if (TextUtils.isEmpty(result)) {
            long resultId = parseId(visit.getZfVisitResultId());
            for (VisitResult2 entity : ItemStoreFactory.create(this).listAll()) {
                if (entity != null && resultId >= 0 && entity.getVisitResultForeignId() == resultId) {
                    result = entity.getDesc();
                }
            }
        }
        setText(R.id.tvVisitResult, result);
    }

    private void openPdf() {
        PanelAccess appUser = AppUserStoreFactory.create(this).getById(appUserId);
        Company2 company = appUser == null ? null
                : com.brarinix.zoemob.api.company2.CompanyStoreFactory.create(this).getByForeignId(appUser.getAccountId());
        if (company != null && "e".equalsIgnoreCase(company.getStatus())) {
            Intent data = new Intent();
            data.putExtra("gotToIncompleteRegister", true);
            data.putExtra("popFragmentIncomplete", getIntent().getBooleanExtra("popFragmentIncomplete", true));
            setResult(RESULT_OK, data);
            finish();
            return;
        }
        startActivity(new Intent(this, PDFVisitServiceActivity.class)
                .putExtra("appUserId", appUserId)
                .putExtra("accomplishedVisitId", visit.getAccomplishedVisitId()));
    }

    private void setText(int viewId, String value) {
        ((TextView) findViewById(viewId)).setText(GeneralHelper.valueOrDash(value));
    }

    /**
     * Date and time of a time in seconds; null when unset (zero or less).
     */
    private String formatTime(int seconds) {
        if (seconds <= 0) {
            return null;
        }
        Date date = new Date(CommonUtils.secondsToMillis(seconds));
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(this);
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(this);
        return dateFormat.format(date) + " - " + timeFormat.format(date);
    }

    private static long readId(Bundle extras, String key) {
        Object value = extras == null ? null : extras.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return value instanceof String ? parseId((String) value) : -1L;
    }

    private static long parseId(String value) {
        try {
            return TextUtils.isEmpty(value) ? -1L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
