/*
 * Fetches one list by id from the lists URL and stores the list and its items locally; after a
 * request error, further fetches are held off for three days. fetchList keeps the caller's Handler
 * in a field that the listeners read, so a later call replaces the handler that an earlier pending
 * request reports to. Each outcome is sent to SyncDispatcher and also to the handler when there is
 * one. The codes are 58 when items were saved and none failed, 59 for a skip, an empty or unusable
 * response or a failed save, and 57 for a request error. The response is parsed and saved on a new
 * thread.
 */
package com.brarinix.zoemob.api.sync;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;
import com.brarinix.zoemob.api.db.ListItem;
import com.brarinix.zoemob.api.db.ListItemLoader;
import com.brarinix.zoemob.api.engine.SyncDispatcher;
import com.brarinix.zoemob.api.lists.CustomerStore;
import com.brarinix.zoemob.api.lists.CustomerStoreFactory;
import com.brarinix.zoemob.api.lists.ListItemStore;
import com.brarinix.zoemob.api.lists.ListItemStoreFactory;
import com.brarinix.zoemob.api.sync.responseObjects.lists.Data;
import com.brarinix.zoemob.api.sync.responseObjects.lists.Item;
import com.brarinix.zoemob.api.sync.responseObjects.lists.List;
import com.brarinix.zoemob.api.sync.responseObjects.lists.ListsResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class ListSync extends SyncBase {

    public ListSync(Context context) {
        super(context);
        // Setting this key turns on SyncBase's stored last-sync time, which the three-day gate in
        // fetchList reads.
        this.lastSyncTimeKey = "listLastSyncTime";
        // Plain Gson with no custom type adapters; the response classes are mapped by their
        // fields.
        gson = new GsonBuilder().create();
    }

    Gson gson;
    Handler handler;

    public final void fetchList(final Long listsId, final Handler handler) {
        // 259200 is 3 × 86400 seconds. With a stored time of 1000, a request is sent once the
        // current second exceeds 260200. A result of 0 means no time is stored, which always lets
        // the request through.
        int lastSyncTime = getLastSyncTime();
        int currentTimeout = CommonUtils.currentSeconds();
        this.handler = handler;
        // only sync when never synced or the last sync is older than three days
        if (lastSyncTime <= 0 || currentTimeout > lastSyncTime + 259200)  {
            String listsURL = prefs.getValue("zfListsURL");

            // An unset or empty setting falls back to the built-in URL, which is then stored so
            // later calls read it from settings.
            if (listsURL == null || listsURL.length() <= 0) {
                listsURL = "https://apis.syncservice.example/attendants/zfLists.php";
                prefs.putValue("zfListsURL", listsURL);
            }

            Map<String, String> paramsListsURL = new HashMap<String, String>();
            paramsListsURL.put("cmd", "GET");
            JSONObject data = new JSONObject();
            try {
                // The id is sent as a string; a null listsId becomes the text "null".
                data.put("zfListId", String.valueOf(listsId));
            } catch (JSONException e) {
                Logger.error(getClass().getName(), "Error to create data payload.");
                // If the payload cannot be built, fetchList returns without sending any message to
                // the dispatcher or the handler.
                return;
            }

            paramsListsURL.put("data", data.toString());
            sendRequest(listsURL, paramsListsURL, responseListener, errorListener);
        } else {
            // Held off after a failed request: nothing is fetched, and the caller is told so.
            SyncDispatcher.sendMessage(59);
            if (handler != null) {
                handler.sendEmptyMessage(59);
            }
        }
    }

    private Response.Listener<String> responseListener = new Response.Listener<String>() {
        @Override public void onResponse(final String body) {
            // Volley delivers responses on the main thread, so parsing and the database writes are
            // moved to a new worker thread started for each response.
            new Thread(new Runnable() {
                @Override public void run() {
                    if (TextUtils.isEmpty(body)) {
                        SyncDispatcher.sendMessage(59);
                        if (handler != null) {
                            handler.sendEmptyMessage(59);
                        }
                        return;
                    }

                    CustomerStore customerStore = CustomerStoreFactory.create(context);
                    ListItemStore listItemStore;
                    ListsResponse response;
                    boolean saved = false;

                    Logger.error("DanaListSync", body + "");
                    try {
                        // Malformed JSON ends here with 59. A body that parses to null falls
                        // through to the else branch below and also sends 59.
                        response = gson.fromJson(body, ListsResponse.class);
                    } catch (JsonParseException e) {
                        Logger.error(getClass().getName(), "Error to parse lists response.");
                        SyncDispatcher.sendMessage(59);
                        if (handler != null) {
                            handler.sendEmptyMessage(59);
                        }
                        return;
                    }

                    // A status other than 200 sends 59.
                    if (response != null && response.getStatus() != null && response.getStatus().getCode() == 200) {
                        Data data = response.getData();
                        if (data == null) {
                            SyncDispatcher.sendMessage(59);
                            if (handler != null) {
                                handler.sendEmptyMessage(59);
                            }
                            return;
                        }

                        List list = data.getList();
                        if (list == null) {
                            SyncDispatcher.sendMessage(59);
                            if (handler != null) {
                                handler.sendEmptyMessage(59);
                            }
                            return;
                        }

                        // Stays -1 if building or saving the list throws. The item loop is then
                        // skipped, so only the single 59 from the catch is sent.
                        long savedListId = -1L;
                        try {
                            ListItemLoader listItemLoader = new ListItemLoader();
                            // A value that Long.valueOf cannot parse throws here and lands in the
                            // catch below, just like a failure in saveCustomer.
                            listItemLoader.setForeignId(Long.valueOf(list.getZfListId()).longValue());
                            listItemLoader.setListId(Long.valueOf(list.getAccountId()).longValue());
                            listItemLoader.setStatus(list.getStatus());
                            listItemLoader.setTitle(list.getTitle());
                            listItemLoader.setCode(list.getDescription());

                            // The id returned by the store becomes the list id of every item; only
                            // a non-negative id goes on to save the items.
                            savedListId = customerStore.saveCustomer(listItemLoader);
                        } catch (Exception e) {
                            Logger.error(getClass().getName(), "Error to load/save list from GSON: ");
                            if (Logger.debugEnabled) {
                                e.printStackTrace();
                            }

                            SyncDispatcher.sendMessage(59);
                            if (handler != null) {
                                handler.sendEmptyMessage(59);
                            }
                        }

                        if (savedListId >= 0) {
                            listItemStore = ListItemStoreFactory.create(context);
                            listItemStore.countByList(savedListId);

                            try {
                            // saved turns true after the first item is added. An empty item list
                            // leaves it false and sends 59. A null item list throws and also sends
                            // 59. An item that fails throws out of the loop and sends 59, even
                            // though the items before it were already added.
                            for (Item item : list.getItems()) {
                                ListItem listItem = new ListItem();
                                listItem.setListId(savedListId);
                                listItem.setOtherId(Long.valueOf(item.getZfListId()).longValue());
                                listItem.setForeignId(Long.valueOf(item.getZfListItemId()).longValue());
                                listItem.setStatus(item.getStatus());
                                listItem.setCode(item.getCode());
                                listItem.setTitle(item.getTitle());
                                listItem.setDesc(item.getDescription());
                                listItem.setValue(Float.valueOf(item.getValue()).floatValue());
                                listItemStore.addItem(listItem);

                                saved = true;
                            }
                            } catch (Exception e) {
                                Logger.error(getClass().getName(), "Error to load/save list items from GSON: ");
                                if (Logger.debugEnabled) {
                                    e.printStackTrace();
                                }
                                saved = false;
                            }

                            if (saved)  {
                                SyncDispatcher.sendMessage(58);
                                if (handler != null) {
                                    handler.sendEmptyMessage(58);
                                }
                            } else {
                                SyncDispatcher.sendMessage(59);
                                if (handler != null) {
                                    handler.sendEmptyMessage(59);
                                }
                            }
                        }
                    } else {
                        SyncDispatcher.sendMessage(59);
                        if (handler != null) {
                            handler.sendEmptyMessage(59);
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Every request error records the current time as the last sync. The next fetchList within
     * three days then sends no request.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override public void onErrorResponse(VolleyError error) {
            saveLastSyncTime();
            if (handler != null) {
                handler.sendEmptyMessage(57);
            }
            SyncDispatcher.sendMessage(57);
        }
    };
}
