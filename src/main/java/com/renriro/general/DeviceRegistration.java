package com.renriro.general;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.brarinix.zoemob.api.account.DeviceSignupRequest;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.settings.SettingsStore;
import com.brarinix.zoemob.api.util.CommonUtils;
import com.brarinix.zoemob.api.util.Logger;

import java.util.Random;

import org.json.JSONObject;

/**
 * Classe que executa a requisição de registro do Device pela API.
 */
public final class DeviceRegistration {
    /**
     * These are static and set by each constructor call, so the most recent instance's context is
     * shared. isDeviceIdEmpty needs prefs, which requires at least one constructed instance.
     */
    private static Context appContext;
    private static SettingsStore prefs;
    private static int randomMax = 91; /** Determina as condições de geração do ID do device **/
    private static int reserved = 2;

    public final class ContactInfo {
        public String contactId = null;
        public String firstName = null;
        public String lastName = null;
        public String email = null;
    }

    public DeviceRegistration(Context ctx) {
        appContext = ctx;
        prefs = SettingsFactory.create(ctx);
    }

    public final void signUp(String phoneLineNumber, boolean forceSync, Handler networkHandler) {
        buildDeviceRegistration(phoneLineNumber, networkHandler).sendSignup("signup", forceSync);
        // Stored as whole epoch seconds in string form.
        prefs.putValue("uiSignTime", "" + System.currentTimeMillis() / 1000);
    }

    public final void signUp(String phoneLineNumber, Handler networkHandler) {
        signUp(phoneLineNumber, false, networkHandler);
    }

    /**
     * Produces 10 characters from 0–9 and A–Z, e.g. "4K9Z0QH2BA". Each call gives a new value.
     */
    private String generateRandomId() {
        Random random = new Random();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            buffer.append(nextIdChar(random));
        }
        return buffer.toString();
    }

    private char nextIdChar(Random random) {
        int max = randomMax;
        int c = 0;
        // c starts at 0, which fails the test, so at least one draw happens. nextInt(91) yields
        // 0–90, so 'A'..'Z' (65–90) and digits are accepted and the rest redrawn, 36 of 91 values.
        while (!((c >= '0' && c <= '9') || (c >= 'A' && c < max)))
            c = random.nextInt(max);
        return (char) c;
    }

    private DeviceSignupRequest buildDeviceRegistration(String phoneLineNumber, Handler networkHandler) {
        DeviceSignupRequest request = new DeviceSignupRequest(DeviceRegistration.appContext, networkHandler);

        JSONObject userInfo = new JSONObject();

        ContactInfo contactInfo = new ContactInfo();
        contactInfo.email = getDeviceAccountEmail();

        // Contact lookups run only when a Google account email was found.
        if (contactInfo.email != null) {
            ContentResolver contentResolver = appContext.getContentResolver();
            contactInfo.contactId = getOwnerPhoneId(contentResolver);
            if (TextUtils.isEmpty(contactInfo.contactId)) {
                // Falls back to the contact holding that email when no profile contact exists.
                contactInfo.contactId = this.getOwnerContactId(contentResolver, contactInfo.email);
            }
            if (contactInfo.contactId != null) {
                fillContactName(contentResolver, contactInfo);

                // A name containing '@' is treated as an email echoed as a name and dropped.
                if (contactInfo.firstName != null && contactInfo.firstName.contains("@")) {
                    contactInfo.firstName = null; //remove invalid first name
                }

                if (contactInfo.lastName != null && contactInfo.lastName.contains("@")) {
                    contactInfo.lastName = null;
                }
            }
        }

        try {
            // org.json drops a key put with a null value, so without a first name userInfo
            // serialises as "{}".
            userInfo.put("name", contactInfo.firstName);
        } catch (Exception e) {
            Logger.logError(getClass().getName(), "getDeviceRegister() Error: " + e.getMessage());
        }

        request.setUid(generateRandomId());
        request.setPhoneLineNumber(phoneLineNumber);
        request.setGoogleAccountEmail(contactInfo.email);

        request.putParam("userInfo", userInfo.toString());
        return request;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private String getOwnerPhoneId(ContentResolver contentResolver) {
        String id = null;
        Cursor cursor = null;

        // The Profile provider exists only from API 14.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Logger.logWarning(this.getClass().getName(), "getOwnerPhoneId() android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH");

            return null;
        }

        String[] PROJECTION = new String[]{
                ContactsContract.Profile._ID
        };

        // The bare column name as selection matches rows where IS_USER_PROFILE is non-zero. The
        // first row's _ID is returned.
        String SELECTION = ContactsContract.Profile.IS_USER_PROFILE;

        // Retrieves data rows for the device user's 'profile' contact
        cursor =
                contentResolver.query(
                        ContactsContract.Profile.CONTENT_URI, PROJECTION,

                        SELECTION,

                        null, null);

        if (cursor == null) {
            Logger.logError(this.getClass().getName(), "getOwnerPhoneId() cursor == null");

            return null;
        }

        if (cursor.getCount() == 0) {
            Logger.logWarning(this.getClass().getName(), "getOwnerPhoneId() cursor.getCount() == 0: no results found");

            cursor.close();

            return null;
        }
        cursor.moveToFirst();


        id = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile._ID));

        cursor.close();

        return id;
    }

    private String getOwnerContactId(ContentResolver contentResolver, String email) {
        Cursor emailCur =
                contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.DATA + " = ?", new String[]{email},
                        null);

        if (emailCur == null) {
            Logger.logError(this.getClass().getName(), "getOwnerContactId() emailCur == null");

            return null;
        }

        if (emailCur.getCount() == 0) {
            Logger.logWarning(this.getClass().getName(), "getOwnerContactId() emailCur.getCount() == 0: no results found");

            emailCur.close();

            return null;
        }

        emailCur.moveToFirst();

        String id = null;
        // Walks every row, so the contact of the last matching email row wins.
        while (!emailCur.isAfterLast()) {
            id =
                    emailCur.getString(emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
            emailCur.moveToNext();
        }

        emailCur.close();

        return id;
    }

    private void fillContactName(ContentResolver contentResolver, ContactInfo contactInfo) {
        String id = contactInfo.contactId;

        // Only logs; a null id still reaches Long.parseLong, so callers must pass a numeric id.
        if (id == null) {
            Logger.logError(this.getClass().getName(), "id == null");
        }

        Cursor contCursor = contentResolver.query(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id)), null, null, null, null);

        if (contCursor == null) {
            Logger.logError(this.getClass().getName(), "contCursor == null");

            return;
        }

        if (contCursor.getCount() == 0) {
            Logger.logWarning(this.getClass().getName(), "emailCur.getCount() == 0: no results found");

            contCursor.close();

            return;
        }

        contCursor.moveToFirst();

        String name = "";
        while (!contCursor.isAfterLast()) {
            name = contCursor.getString(contCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            contCursor.moveToNext();
        }

        contCursor.close();

        if(TextUtils.isEmpty(name))
            return;

        // Splits on single spaces: "Ana Maria Silva" gives first name "Ana" and last name "Silva",
        // and middle tokens are dropped.
        String nameSplit[] = name.split(" ");
        System.out.println(String.format("FirstName: %s : LastName: %s", nameSplit[0], nameSplit[nameSplit.length - 1]));

        if (nameSplit != null) {
            if (!TextUtils.isEmpty(nameSplit[0])) {
                contactInfo.firstName = nameSplit[0];
            }
            if (!TextUtils.isEmpty(nameSplit[nameSplit.length - 1])) {
                // A single-word name yields no last name, because its first and last tokens are
                // equal.
                if (!(contactInfo.firstName.equalsIgnoreCase(nameSplit[nameSplit.length - 1])))
                    contactInfo.lastName = nameSplit[nameSplit.length - 1];
            }
        }
    }

    /**
     * Returns the first Google account whose name is a valid email, or null when none exists or
     * the lookup throws.
     */
    private String getDeviceAccountEmail() {
        try {
            AccountManager manager = AccountManager.get(appContext);
            Account[] accounts = manager.getAccountsByType("com.google");
            for (Account acc : accounts) {
                if (CommonUtils.isValidEmail(acc.name)) {
                    return acc.name;
                }
            }
        } catch (Exception e) {
            Logger.logError(this.getClass().getName(), "Error to get Device Internal Account Email!");
        }

        return null;
    }

    public static boolean isDeviceIdEmpty() {
        String deviceId = prefs.getValue("deviceId");
        if (deviceId == null) {
            return true;
        }
        // An empty string counts as empty, case aside.
        return deviceId.equalsIgnoreCase("");
    }

}
