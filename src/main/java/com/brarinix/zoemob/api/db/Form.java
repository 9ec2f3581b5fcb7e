/*
 * Reads a form's extra payload as a JSON array of question objects. getItems wraps each element in
 * a FormQuestion. getPermissions collects the Android permissions needed by the answer types of
 * elements whose status is "a". Those permissions are deduplicated and kept in first-seen order.
 */
package com.brarinix.zoemob.api.db;

import android.Manifest;
import android.text.TextUtils;

import com.brarinix.zoemob.api.formdao.model.FormQuestion;
import com.brarinix.zoemob.api.util.Logger;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Form extends SyncedRecord {


  public final List<FormQuestion> getItems() {

    List<FormQuestion> items = new ArrayList<>();
    // An empty payload gives an empty list without parsing.
    if(TextUtils.isEmpty(getExtraPayload())) return items;
    try {
      JSONArray jsonArray = new JSONArray(getExtraPayload());
      for (int i = 0; i < jsonArray.length(); i++) {
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        items.add(new FormQuestion(jsonObject));
      }
    } catch (JSONException e) {
      Logger.error(getClass().getSimpleName(), "Error to load jsonArray from payload!");
    }
    return items;
  }

  /**
   * An unparsable payload is logged and leaves the array empty, and an element missing a field is
   * logged and skipped alone. Example: answer types picture and audio give CAMERA,
   * READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO, with the storage pair added once.
   */
  public final String[] getPermissions() {
    LinkedHashSet<String> permissions = new LinkedHashSet<>();
    JSONArray columnArray = new JSONArray();
    try {
      columnArray = new JSONArray(getExtraPayload());
    } catch (JSONException e) {
      Logger.error(getClass().getSimpleName(), "Error to load jsonArray from payload!");
    }
    for (int i = 0; i < columnArray.length(); i++) {
      try {
        JSONObject columnObject = columnArray.getJSONObject(i);
        // Status compares case-insensitively, so "A" counts too; elements with other statuses add
        // nothing.
        if(columnObject.getString("status").equalsIgnoreCase("a")) {
          //columnA
          if (columnObject.has("columnAAnswerType")) {
            addPermissionsFor(permissions, columnObject.getString("columnAAnswerType"));
          }
          //columnB
          if (columnObject.has("columnBAnswerType")) {
            addPermissionsFor(permissions, columnObject.getString("columnBAnswerType"));
          }
        }
      } catch (JSONException e) {
        Logger.error(getClass().getSimpleName(), "Error to load info from JSONArray!");
      }
    }
    return permissions.toArray(new String[0]);
  }

  /**
   * One answer type can add several permissions: picture, barcode and qrcode each need both camera
   * and storage.
   */
  private void addPermissionsFor(LinkedHashSet<String> permissions, String answerType){
    if(isCameraType(answerType)){
      permissions.add(Manifest.permission.CAMERA);
    }
    if(isStorageType(answerType)){
      permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
      permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
    if(isAudioType(answerType)){
      permissions.add(Manifest.permission.RECORD_AUDIO);
    }
  }

  private static boolean isAudioType(String answerType){
    return !TextUtils.isEmpty(answerType) && answerType.equalsIgnoreCase("audio");
  }

  private static boolean isCameraType(String answerType){
    return !TextUtils.isEmpty(answerType) &&
      (answerType.equalsIgnoreCase("picture")
        || answerType.equalsIgnoreCase("barcode")
        || answerType.equalsIgnoreCase("qrcode"));
  }

  private static boolean isStorageType(String answerType) {
    return !TextUtils.isEmpty(answerType) &&
      (answerType.equalsIgnoreCase("picture")
        || answerType.equalsIgnoreCase("audio")
        || answerType.equalsIgnoreCase("barcode")
        || answerType.equalsIgnoreCase("qrcode")
        || answerType.equalsIgnoreCase("signature")
      );
  }
}
