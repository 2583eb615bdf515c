package com.dorbefen.locationmanager;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Google Play services is not on this machine, so the real client never connects: this mocked one
 * is connected and accepts every call.
 */
public class PlayServices {
    public static GoogleApiClient connectedClient() {
        GoogleApiClient client = mock(GoogleApiClient.class);
        when(client.isConnected()).thenReturn(true);
        when(client.getLooper()).thenReturn(Looper.getMainLooper());
        when(client.execute(any())).thenAnswer(invocation -> invocation.getArgument(0));
        return client;
    }
}
