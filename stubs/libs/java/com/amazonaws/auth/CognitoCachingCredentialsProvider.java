/*
 * Small working replacement of the AWS SDK's Cognito credentials provider for this app, written
 * from the app's callers: only the members the app calls, plus what they need to work. It is a
 * plain stand-in with no sign-in service behind it: it never reaches the network and hands out
 * fixed stand-in credentials, so the S3 client can sign its requests to the object store it is
 * pointed at. Compiled into target/classes, it is found before the SDK jar's class of this name.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

/** Gives the same stand-in credentials for any identity pool and region. */
public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private static final AWSCredentials CREDENTIALS = new BasicAWSCredentials("STANDINACCESSKEY", "stand-in-secret-key");

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }

    @Override
    public AWSCredentials getCredentials() {
        return CREDENTIALS;
    }

    /** Nothing to refresh: the credentials are fixed. */
    @Override
    public void refresh() {
    }
}
