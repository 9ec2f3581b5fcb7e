/*
 * Declares the store for visit photo path records: a save, a delete by id, and lookups keyed by an
 * owning id, some of them narrowed by a string. RecordStoreFactory returns the implementation.
 */
package com.brarinix.zoemob.api.visitphoto;

import com.brarinix.zoemob.api.db.VisitPhotoPath;

import java.util.List;

public interface RecordStore {
  public long insert(VisitPhotoPath visitImage);

  public boolean deleteById(long id);

  public List<VisitPhotoPath> getByCompany(long companyId);

  public List<VisitPhotoPath> getByCompanyFiltered(long companyId, String filter);

  public List<VisitPhotoPath> getByCompanyAndType(long companyId, String type);

  public List<VisitPhotoPath> getByCompanyAndStatus(long companyId, String status);

  public List<VisitPhotoPath> getAll();

  public VisitPhotoPath getById(long id);

  public List<VisitPhotoPath> getByOwner(long companyId);

  public int count();
}
