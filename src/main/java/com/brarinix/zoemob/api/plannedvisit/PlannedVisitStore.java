/*
 * Declares the operations on planned visits. The local reads and writes are passed by the
 * implementation to the planned-visits DAO, and the sync calls are handed to the settings sync.
 * Time arguments are in seconds, the same unit the implementation compares with start times.
 * Callers get an instance from PlannedVisitStoreFactory.
 */
package com.brarinix.zoemob.api.plannedvisit;

import android.database.Cursor;
import android.os.Handler;

import com.brarinix.zoemob.api.db.PanelAccess;
import com.brarinix.zoemob.api.db.Visit;
import com.brarinix.zoemob.api.db.VisitDetails;

import java.util.Calendar;
import java.util.List;

public interface PlannedVisitStore {
  public void commitAll();
  public long insert(Visit companyPlannedVisit);
  /**
   * When commit is true, the DAO is told the data changed after the save. insert is the same call
   * with commit false, and commitAll sends that notice on its own.
   */
  public long insertCommit(Visit companyPlannedVisit ,boolean commit);
  public void syncAll();

  public int removeByCompany(long companyId, boolean commit);

  public void deleteAll();

  public int deleteByCompany(long companyId);

  /**
   * In the implementation, the range, company and customer lookup are all done by a single DAO
   * query that returns VisitDetails rows.
   */
  public List<VisitDetails> getSummaryByTime(int startSeconds, int endSeconds, long companyId);

  public List<VisitDetails> getSummaryForCompany(int startSeconds, long companyId);

  public Visit getById(long id);

  public void syncVisitById(long plannedVisitId, Handler handler);

  public Visit getCurrent(long id);

  public Visit getNext(long id);

  public List<Visit> getAllOrdered();

  public List<Visit> getForDay(Calendar day);

  public List<Visit> getByCompany(long companyId);

  public Cursor getCursorForCompany(long companyId);

  public Cursor getCursorByTime(int startSeconds, int endSeconds, long companyId);

  public List<Visit> getByTimeRange(int startSeconds, int endSeconds);

  public List<Visit> getByStartTime(int startSeconds, long companyId);

  public List<Visit> getByCompanyAndRange(long companyId, int startSeconds, int endTimeSeconds);

  public List<Visit> getByCompanyWhere(long companyId, String[] args);

  public List<Visit> getByArgs(String[] args);

  public List<Visit> getByArgsOrdered(String[] args);

  public List<Visit> getWhere(String where);

  public List<Visit> getWhereOrdered(String where, String sortBy);

  public List<Visit> getAll();

  public List<Visit> getToday();

  public void syncDay(boolean fetchMissingAccomplished, Calendar day, Handler handler);

  public void syncVisit(boolean fetchMissingImages, PanelAccess panelAccess, Visit plannedVisit);

  public void syncDayFromServer(Calendar day);

  /**
   * Counts the company's visits in status 's' or 'soff' whose start time is before the given
   * seconds.
   */
  public int countOpenBefore(int seconds, long companyId);
}
