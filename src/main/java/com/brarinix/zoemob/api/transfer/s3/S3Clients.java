package com.brarinix.zoemob.api.transfer.s3;

import android.content.Context;
import android.util.Base64;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.brarinix.zoemob.api.settings.SettingsFactory;
import com.brarinix.zoemob.api.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Holds process-wide clients built lazily; the first Context passed decides the credentials and
 * client, and later Contexts are ignored.
 */
public class S3Clients {
    private static TransferUtility          transferUtility;
    private static AmazonS3Client           s3Client;
    private static CognitoCachingCredentialsProvider credentialsProvider;
    
    /**
     * Gets an instance of a S3 client which is constructed using the given
     * Context.
     *
     * @param context An Context instance.
     * @return A default S3 client.
     */
    public static AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            Region region = Region.getRegion(S3RegionConfig.cognitoRegionName);
            Context appContext = context.getApplicationContext();
            
            if (credentialsProvider == null) {
                // The application context is used so the cached provider does not hold on to an
                // Activity.
                Context ctx = appContext.getApplicationContext();
                Regions cognitoRegionTmp = Regions.fromName(S3RegionConfig.cognitoRegionName);
                credentialsProvider =  new CognitoCachingCredentialsProvider(ctx, "YOUR_COGNITO_IDENTITY_POOL_ID", cognitoRegionTmp);
            }

            s3Client = new AmazonS3Client(credentialsProvider, region);
            // Credentials and client regions come from separate S3RegionConfig names, both
            // currently US_EAST_1.
            Region s3Region = Region.getRegion(Regions.fromName(S3RegionConfig.s3RegionName));
            s3Client.setRegion(s3Region);
            // The object store is reached at the address in the settings, with the bucket in the
            // path; set after the region, which would replace it.
            s3Client.setEndpoint(SettingsFactory.create(appContext).getValue("s3EndpointURL"));
            s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
        }
        
        return s3Client;
    }
    
    /**
     * Gets an instance of the TransferUtility which is constructed using the
     * given Context and Parameters.
     *
     * @param context   An Context instance.
     * @return A TransferUtility instance that facilitates Transfers to S3
     */
    public static TransferUtility getTransferUtility(Context context) {
        
        if (transferUtility == null) {
            // Built on the shared S3 client, so it uses the same credentials.
            transferUtility = TransferUtility.builder()
            .s3Client(getS3Client(context))
            .context(context)
            .build();
        }
        
        return transferUtility;
    }
    
    /**
     * Writes the decoded bytes to a new randomly named file in the app's private tmpDir; on an I/O
     * error it is logged and the File is still returned, possibly empty or absent.
     */
    public static File createFileFromBase64(final Context ctx, String base64String) {
        byte[] data = Base64.decode(base64String, Base64.DEFAULT);
        File f = new File(ctx.getDir("tmpDir",Context.MODE_PRIVATE), UUID.randomUUID().toString());
        try {
            f.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(data);
                fos.flush();
            }
        } catch (IOException e) {
            Logger.error(S3Clients.class.getSimpleName(), "Error to create File from string base64");
        }
        return f;
    }
    
}
