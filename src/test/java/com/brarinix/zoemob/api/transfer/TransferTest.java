package com.brarinix.zoemob.api.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.brarinix.zoemob.api.db.FileExtensions;
import com.brarinix.zoemob.api.db.TestDatabase;
import com.brarinix.zoemob.api.files.FileStore;
import com.brarinix.zoemob.api.files.FileStoreFactory;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.transfer.s3.S3Clients;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * File transfers through the AWS SDK's TransferUtility against the object store of the server
 * stand-in, reached through the s3EndpointURL setting.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    private static StandInServer server;

    private Context context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer(0).start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        TestDatabase.reset();
        // The clients, the transfer manager and the SDK's transfer database are kept in static
        // fields built on the first context; each test builds them anew on its own application.
        clearStatics(S3Clients.class, TransferManagerFactory.class,
                Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil"),
                Class.forName("com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater"));
        context = RuntimeEnvironment.getApplication();
        SettingsFactory.create(context).putValue("s3EndpointURL", server.url(""));
    }

    @Test
    public void theCognitoProviderIsTheStandInThatNeverSignsIn() {
        // The SDK jar's provider of this name extends CognitoCredentialsProvider; the stand-in in
        // target/classes comes first on the class path and extends nothing.
        assertEquals(Object.class, CognitoCachingCredentialsProvider.class.getSuperclass());
        AWSCredentials credentials = new CognitoCachingCredentialsProvider(context, "pool", Regions.US_EAST_1).getCredentials();
        assertEquals("STANDINACCESSKEY", credentials.getAWSAccessKeyId());
    }

    @Test
    public void theShippedEndpointIsTheLocalStandIn() {
        SettingsFactory.create(context).delete("s3EndpointURL");
        assertEquals("http://127.0.0.1:8765/", SettingsFactory.create(context).getValue("s3EndpointURL"));
    }

    @Test
    public void aPendingFileIsUploadedUnderItsKeyAndMarkedDone() throws Exception {
        byte[] bytes = "photo bytes\n".getBytes(StandardCharsets.UTF_8);
        File photo = new File(context.getFilesDir(), "photo.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(bytes);
        }
        FileStore store = FileStoreFactory.create(context);
        store.insert(file("tasks/7/photo.jpg", photo.getPath()));

        TransferManagerFactory.getTransferManager(context).syncPending();

        assertTrue(waitFor(() -> "a".equals(store.getByS3Key("tasks/7/photo.jpg").getStatus())));
        assertArrayEquals(bytes, get("example-bucket/tasks/7/photo.jpg"));
    }

    @Test
    public void aPendingFileWhoseLocalFileIsGoneIsDeleted() throws Exception {
        FileStore store = FileStoreFactory.create(context);
        store.insert(file("tasks/8/gone.jpg", new File(context.getFilesDir(), "gone.jpg").getPath()));

        TransferManagerFactory.getTransferManager(context).syncPending();

        assertNull(store.getByS3Key("tasks/8/gone.jpg"));
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void aCompanyLogoIsDownloadedIntoTheCompanyAvatarFolder() throws Exception {
        byte[] logo = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        put("example-bucket/logos/42.png", "image/png", logo);
        // The folder and name the company sync builds for company 42.
        File folder = new File(context.getFilesDir(), 42 + "/Avatar/");

        String path = TransferManagerFactory.getTransferManager(context).downloadFile("logos/42.png", folder.getPath(), "company_avatar_42", null);

        File file = new File(folder, "company_avatar_42.png");
        assertEquals(file.getPath(), path);
        assertTrue(waitFor(() -> file.length() == logo.length));
        assertArrayEquals(logo, java.nio.file.Files.readAllBytes(file.toPath()));
    }

    private static FileExtensions file(String key, String path) {
        FileExtensions file = new FileExtensions();
        file.setStatus("n");
        file.setS3Key(key);
        file.setPath(path);
        return file;
    }

    /** Runs the main looper, where the SDK reports transfer states, until done or 15 s. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static void clearStatics(Class<?>... classes) throws IllegalAccessException {
        for (Class<?> type : classes) {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static byte[] get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url(path)).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static void put(String path, String type, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url(path)).openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", type);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, connection.getResponseCode());
    }
}
