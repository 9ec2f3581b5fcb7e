/*
 * Implements the planned-visit store as a thin layer. Each data method fetches the planned-visits
 * DAO from DaoFactory, opens it and returns the DAO's answer unchanged. Each sync method hands its
 * work to the settings sync from SyncFactory and only logs if that throws. No state is kept apart
 * from the context, so every call gets a DAO afresh and calls may come in any order. Listeners
 * hear of writes only when notifyChanged runs, either through insertCommit with commit true or
 * through commitAll.
 */
package com.brarinix.zoemob.api.plannedvisit;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.PlannedVisitsDao;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitDetails;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.Calendar;
import java.util.List;

final class PlannedVisitStoreImpl implements PlannedVisitStore {
  private Context context;

  public PlannedVisitStoreImpl(Context context) {
    this.context = context;
  }


  /**
   * Sends check-ins and check-outs. Any exception, including a failure to get the sync object, is
   * logged and swallowed, so the caller gets no sign of failure.
   */
  public final void syncAll() {
    try {
      SyncFactory.getSettingsSync(this.context).sendCheckInOut();
    } catch (Exception e) {
      Logger.log(getClass().getName(), "Error to sync the chekins, in and out!");
    }
  }

  /**
   * Saves nothing itself; it only sends the DAO's change notice, so a batch of insert calls can be
   * followed by a single notice.
   */
  public final void commitAll() {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    dao.notifyChanged();
  }

  /**
   * Saves without sending the change notice; pair it with commitAll, or use insertCommit(o, true).
   */
  public final long insert(Visit o) {
    return this.insertCommit(o,false);
  }


  @Override
  public final long insertCommit(Visit o ,boolean commit) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    long saved = dao.savePlannedVisit(o);
    // The notice comes after the save, so the new row is already written when listeners are told.
    if(commit)dao.notifyChanged();
    return saved;
  }
  public final void deleteAll() {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    dao.deleteAll();
  }

  /**
   * Deletes rows whose _companyForeignId equals companyId. The id is written straight into the
   * where clause with no bound args, and the method returns whatever deleteWhere returns.
   */
  public final int deleteByCompany(long companyId) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.deleteWhere(
        "_companyForeignId = " + companyId,
        null
    );
  }

  public final Visit getById(long id) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisit(id);
  }

  public final Visit getCurrent(long id) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitByForeignId(id);
  }

  public final Visit getNext(long id) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitByAccomplishedId(id);
  }

  public final List<Visit> getAll() {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getWritableDb();
  }

  public final List<Visit> getByCompany(long companyId) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsByCompany(companyId);
  }

  /**
   * Takes a Calendar set to the current time and reuses getForDay, so today's window starts
   * wherever CommonUtils.getStartOfDaySeconds puts the start of the day.
   */
  public final List<Visit> getToday() {
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    return this.getForDay(now);
  }

  /**
   * Example: if the day starts at 1,000,000 seconds, the interval asked for runs from 1,000,000 to
   * 1,086,400, since 86400 is the number of seconds in 24 hours.
   */
  public final List<Visit> getForDay(Calendar day) {
    int startSeconds = CommonUtils.getStartOfDaySeconds(day);
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    // one day after the start of the given day
    return dao.getPlannedVisitsByInterval(startSeconds, 86400 + startSeconds);
  }

  public final List<Visit> getByTimeRange(int startSeconds, int endSeconds) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsByInterval(startSeconds, endSeconds);
  }

  public final List<Visit> getByCompanyAndRange(
      long companyId,
      int startSeconds,
      int endTimeSeconds
  ) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsByCompanyAndInterval(companyId, startSeconds, endTimeSeconds);
  }

  public final List<Visit> getByStartTime(int startSeconds, long companyId) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getActiveVisitsStartedBefore(startSeconds, companyId);
  }

  public final List<Visit> getByArgs(String[] args) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsBySyncStatus(args);
  }

  public final List<Visit> getByArgsOrdered(String[] args) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsByStatus(args);
  }

  public final List<Visit> getAllOrdered() {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getAllOrdered();
  }

  public final List<Visit> getWhere(String where) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsWhere(where, null);
  }

  public final List<Visit> getWhereOrdered(String where, String sortBy) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsWhere(where, sortBy);
  }

  public final List<VisitDetails> getSummaryByTime(int startSeconds, int endSeconds, long companyId) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsWithCustomersByInterval(startSeconds, endSeconds, companyId);
  }

  public final List<VisitDetails> getSummaryForCompany(int startSeconds, long companyId) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getStartedVisitsBefore(startSeconds, companyId);
  }


  public final Cursor getCursorForCompany(long companyId) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPendingVisitsCursorByCompany(companyId);
  }

  public final Cursor getCursorByTime(int startSeconds, int endSeconds, long companyId) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPendingVisitsCursor(startSeconds, endSeconds, companyId);
  }

  public final List<Visit> getByCompanyWhere(long companyId, String[] args) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.getPlannedVisitsByCompanyAndArgs(companyId, args);
  }

  // Counts the company's visits in status 's' or 'soff' that start before the given time.
  public final int countOpenBefore(int seconds, long companyId) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    // The parentheses keep the OR of the two statuses apart from the ANDs; without them, SQL's
    // tighter AND would apply the time and company filters only to 'soff'. Example: seconds 5000
    // and company 7 give (_status = 's' OR _status = 'soff') AND _startTime < 5000 AND
    // _companyForeignId = 7.
    String query = "(";
    query += "_status = 's' ";
    query += " OR _status = 'soff' ) ";
    query += " AND _startTime < " + seconds;
    query += " AND _companyForeignId = " + companyId;
    return dao.countWhere(query);
  }

  /**
   * Fetches a DAO from DaoFactory on each call. If the factory throws
   * ZmFactoryAccessDeniedException, it logs the problem and returns null.
   */
  private PlannedVisitsDao openDao() {
    PlannedVisitsDao dao = null;
    try {
      dao = DaoFactory.getPlannedVisitsDao(this.context);
    } catch (ZmFactoryAccessDeniedException e) {
      Logger.log(getClass().getName(), "Could not get DAO from factory");
    }
    return dao;
  }

  @Override
  public final void syncDay(boolean fetchMissingAccomplished, Calendar day, Handler handler) {
    try {
      SyncFactory.getSettingsSync(this.context).syncPlannedVisits(true, day, handler);
    } catch (Exception e) {
      Logger.log(getClass().getName(), "Error to make sync Planned Visits.");
    }
  }

  @Override
  public final void syncDayFromServer(Calendar day) {
    try {
      SyncFactory.getSettingsSync(this.context).syncPlannedVisits(false, day, null);
    } catch (Exception e) {
      Logger.log(getClass().getName(), "Error to make sync Planned Visits.");
    }
  }


  @Override
  public final void syncVisitById(long plannedVisitId, Handler handler) {
    try {
      SyncFactory.getSettingsSync(this.context).fetchPlannedVisit(plannedVisitId, handler);
    } catch (Exception e) {
      Logger.log(getClass().getName(), "Error to make sync Planned Visits.");
    }
  }

  @Override
  public final void syncVisit(boolean fetchMissingImages, PanelAccess panelAccess, Visit plannedVisit) {
    try {
      SyncFactory.getSettingsSync(this.context).postPlannedVisit( fetchMissingImages, panelAccess, plannedVisit);
    } catch (Exception e) {
      Logger.log(getClass().getName(), "Error to make sync Planned Visits.");
    }
  }

  // Removes one visit by its row id; deleteByCompany removes a company's visits.
  public final int removeByCompany(long companyId, boolean commit) {
    PlannedVisitsDao dao = this.openDao();
    dao.open();
    return dao.deleteById(companyId);
  }


}
