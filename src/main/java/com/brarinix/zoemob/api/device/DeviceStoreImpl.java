/*
 * Manages device records and device registration. It reads and writes Device rows through a
 * DeviceDao from DaoFactory and runs the data sync from SyncFactory for server calls. The current
 * device is found by reading the deviceId setting and looking it up in the DAO. Saving builds a
 * fresh Device from an id and JSON, takes its status from the JSON or defaults it to "a", and
 * stamps it with the current time in seconds. notifyChanged is called on save only when flush is
 * set, and the sync methods log and swallow every exception.
 */
package com.brarinix.zoemob.api.device;

import android.content.Context;
import android.util.Log;

import com.brarinix.zoemob.api.db.DaoFactory;
import com.brarinix.zoemob.api.db.Device;
import com.brarinix.zoemob.api.db.DeviceDao;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.sync2.DeviceSync;
import com.brarinix.zoemob.api.sync2.SyncFactory;
import com.brarinix.zoemob.api.util.CommonUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the device store.
 *
 */
final class DeviceStoreImpl implements DeviceStore {
    /**
     * Context.
     */
    private Context context;

    /**
     * Constructor.
     *
     * @param c
     *            Context
     */
    DeviceStoreImpl(final Context c) {
        context = c;
    }

    /**
     * @see com.brarinix.zoemob.api.device.DeviceStore#getCurrent()
     */
    @Override
    public Device getCurrent() {
        // The id is read from settings under the deviceId key on every call, so a changed setting
        // takes effect on the next lookup.
        String deviceId = SettingsFactory.create(context).getValue("deviceId");

        DeviceDao dao = getDao();

        dao.open();
        return dao.getByDeviceId(deviceId);
    }

    /**
     * @see com.brarinix.zoemob.api.device.DeviceStore#getAll()
     */
    @Override
    public List<Device> getAll() {
        DeviceDao dao = getDao();

        dao.open();
        return dao.getAllDevices();
    }

    /**
     * @see com.brarinix.zoemob.api.device.DeviceStore#save(com.brarinix.zoemob.api.db.Device)
     */
    @Override
    public void save(final Device device) {
        // A null device is ignored silently. Otherwise its id and JSON are saved without flushing.
        if (device != null) {
            saveDeviceInfo(device.getDeviceId(), device.getJsonData(), false);
        }
    }

    @Override
    public void saveDeviceInfo(String aDeviceId, JSONObject aJson) {
        saveDeviceInfo(aDeviceId, aJson, false);
    }

    private void saveDeviceInfo(String aDeviceId, JSONObject aJson, boolean flush) {
        // The sync time comes from the current clock, converted from milliseconds by
        // CommonUtils.longMillisToSeconds into the int that the four-argument overload takes.
        saveDeviceInfo(aDeviceId, aJson, CommonUtils.longMillisToSeconds(Long.valueOf(System.currentTimeMillis())), flush);
    }

    private void saveDeviceInfo(String aDeviceId, JSONObject aJson, int syncTime, boolean flush) {
        DeviceDao dao = getDao();

        // A new Device is built from the id and JSON alone, so other fields of a Device passed to
        // save are not carried over.
        Device device = new Device();
        device.setDeviceId(aDeviceId);
        device.setJsonData(aJson);

        // A JSON without a status key gets "a". If reading the key throws JSONException, the error
        // is logged, the status stays unset, and the save still goes ahead.
        if (aJson.has("status")) {
            try {
                if (aJson.getString("status") != null) {
                    device.setStatus(aJson.getString("status"));
                } else {
                    device.setStatus("a");
                }
            } catch (JSONException e) {
                Log.e(getClass().getName(), "Error to load device status.");
            }
        } else {
            device.setStatus("a");
        }

        device.setSyncTime(syncTime);

        dao.open();
        dao.save(device);

        // Both public save paths pass false, so callers must call flush afterwards to trigger
        // notifyChanged.
        if (flush) {
            dao.notifyChanged();
        }
    }

    /**
     * Gets DAO object by the factory.
     *
     * @return DeviceDao object.
     */
    private DeviceDao getDao() {
        // Any exception from the factory is logged and null is returned.
        DeviceDao dao = null;
        try {
            dao = DaoFactory.getDeviceDao(context);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Could not get DAO from factory");
        }

        return dao;
    }

    /**
     * @see com.brarinix.zoemob.api.device.DeviceStore#registerDevice()
     */
    @Override
    public void registerDevice() {
        try {
        	// The data sync is disabled before the full sync runs, and unregisterDevice makes the
        	// same disable call before fetchDevices.
        	DeviceSync dataSync = SyncFactory.getDataSync(context);
        	dataSync.disable();
        	dataSync.sync();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.getMessage());
        }
    }

    /**
     * @see com.brarinix.zoemob.api.device.DeviceStore#unregisterDevice()
     */
    @Override
    public void unregisterDevice() {
         try {
            
        	DeviceSync dataSync = SyncFactory.getDataSync(context);
        	dataSync.disable();
        	// Unregistering disables the data sync and then fetches devices. No local row is
        	// removed here.
        	dataSync.fetchDevices();
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.getMessage());
        }
    }

    /**
    * @see com.brarinix.zoemob.api.device.DeviceStore#sendC2dmId()
    */
    @Override
    public void sendC2dmId() {
        try {
            Log.d(this.getClass().getName(), "postC2DMId() sending c2dm... ");
            DeviceSync dataSync = SyncFactory.getDataSync(context);
            
            // The true flag goes straight to postDevices. This is the only method here that posts
            // devices.
            dataSync.postDevices(true);
        } catch (Exception e) {
            Log.e(this.getClass().getName(), "Error: " + e.getMessage());
        }
    }

    /**
     * @see com.brarinix.zoemob.api.device.DeviceStore#flush()
     */
    @Override
    public void flush() {
        DeviceDao dao = getDao();
        // Unlike the other methods, flush checks for a null DAO and returns quietly when the
        // factory failed.
        if (dao == null) {
            return;
        }
        dao.notifyChanged();
    }
}
