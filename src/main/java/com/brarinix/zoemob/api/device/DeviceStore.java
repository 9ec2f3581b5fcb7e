package com.brarinix.zoemob.api.device;

import com.brarinix.zoemob.api.db.Device;

import java.util.List;

import org.json.JSONObject;

/**
 * Device store.
 *
 */
public interface DeviceStore {

    /**
     * Get device by ID stored in the settings table.
     * @return the current device.
     */
    Device getCurrent();

    /**
     * Save an specific Device object.
     * @param aDevice to save.
     */
    void save(Device aDevice);

    /**
     * Get all devices.
     * @return devices.
     */
    List<Device> getAll();

    /**
     * Save a device info.
     * @param aDeviceId to save.
     * @param json the device info.
     */
    void saveDeviceInfo(String aDeviceId, JSONObject json);

    /**
     * Register a device in server side/database.
     */
    void registerDevice();

    /**
     * Unregister a device.
     */
    void unregisterDevice();

    /**
     * send the C2DMId to server side/database.
     */
    void sendC2dmId();

    /**
     * Flush changes made to the database by sending the appropriate notification.
     */
    void flush();
}
