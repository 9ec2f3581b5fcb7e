/*
 * Implements the visit photo store over PlannedVisitImageDao. Each method fetches the DAO from
 * DaoFactory, opens it and returns the DAO's answer; deleteById is the only one that turns the
 * result into a boolean. Only the context is held, so nothing is cached between calls.
 */
package com.brarinix.zoemob.api.visitphoto;

import android.content.Context;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.PlannedVisitImageDao;
import com.brarinix.zoemob.api.db.VisitPhotoPath;
import com.brarinix.zoemob.api.exceptions.ZmFactoryAccessDeniedException;
import com.brarinix.zoemob.api.util.Logger;

import java.util.List;

final public class RecordStoreImpl implements RecordStore {
  private Context context;

  public RecordStoreImpl(Context ctx) {
    this.context = ctx;
  }

  public final long insert(VisitPhotoPath visitImage) {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.save(visitImage);
  }
  /**
   * True when the DAO reports at least one row deleted; a result of zero, for example from an
   * unknown id, gives false.
   */
  public final boolean deleteById(long id) {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return (dao.deleteById(id) > 0);
  }

  /**
   * The id passed here goes to getImagesByVisitId, the same lookup that getByOwner uses.
   */
  public final List<VisitPhotoPath> getByCompany(long companyId) {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.getImagesByVisitId(companyId);
  }

  public final List<VisitPhotoPath> getByCompanyAndType(long companyId, String type) {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.getImagesByVisitAndStatus(companyId, type);
  }

  public final List<VisitPhotoPath> getByCompanyAndStatus(long companyId, String status) {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.getImagesByVisitAndType(companyId, status);
  }

  public final List<VisitPhotoPath> getAll() {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.getWritableDb();
  }

  public final VisitPhotoPath getById(long id) {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.getById(id);
  }

  public final List<VisitPhotoPath> getByOwner(long companyId) {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.getImagesByVisitId(companyId);
  }

  /**
   * Passes the filter string to the DAO's lookup for images that have no thumbnails, by visit and
   * type.
   */
  public final List<VisitPhotoPath> getByCompanyFiltered(long companyId, String filter) {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.getImagesWithoutThumbsByVisitAndType(companyId, filter);
  }

  /**
   * Logs and returns null when DaoFactory throws ZmFactoryAccessDeniedException; a new DAO
   * reference is fetched on every call.
   */
  private PlannedVisitImageDao openDao() {
    PlannedVisitImageDao dao = null;
    try {
      dao = DaoFactory.getPlannedVisitImageDao(this.context);
    } catch (ZmFactoryAccessDeniedException e) {
      Logger.log(getClass().getName(), "Could not get DAO from factory");
    }
    return dao;
  }

  @Override
  public final int count() {
    PlannedVisitImageDao dao = this.openDao();
    dao.open();
    return dao.deleteAll();
  }
}
