/*
 * A stand-in for the Google Drive Android API (play-services-drive): Google shut the service down in 2019 and no
 * repository serves the library. It works with the real GoogleApiClient of play-services-base: Drive.API is a real
 * Api whose client connects at once (it needs no Play services), so the app's onConnected runs; the file picker of
 * Drive.DriveApi (OpenFileActivityBuilder) then answers that nothing was picked.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

public class Drive {
	private static final Api.ClientKey<DriveClient> CLIENT_KEY=new Api.ClientKey<DriveClient>();

	public static final Api<Api.ApiOptions.NoOptions> API=new Api<Api.ApiOptions.NoOptions>("Drive.API",
			new Api.AbstractClientBuilder<DriveClient, Api.ApiOptions.NoOptions>() {
				@Override
				public DriveClient buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
						GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
					return new DriveClient(looper, callbacks);
				}
			}, CLIENT_KEY);

	public static final Scope SCOPE_FILE=new Scope("https://www.googleapis.com/auth/drive.file");

	public static final DriveApi DriveApi=new DriveApi() {
		@Override
		public OpenFileActivityBuilder newOpenFileActivityBuilder() { return new OpenFileActivityBuilder(); }
	};

	// the client of Drive.API: connecting reports the service bound on the client's looper, then connected
	private static class DriveClient implements Api.Client {
		private Looper looper;
		private GoogleApiClient.ConnectionCallbacks callbacks;
		private boolean connected=false;

		DriveClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
			this.looper=looper;
			this.callbacks=callbacks;
		}

		@Override
		public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
			new Handler(looper).post(new Runnable() {
				@Override
				public void run() {
					progress.onReportServiceBinding(new ConnectionResult(ConnectionResult.SUCCESS));
					connected=true;
					callbacks.onConnected((Bundle)null);
				}
			});
		}
		@Override public void disconnect() { connected=false; }
		@Override public boolean isConnected() { return connected; }
		@Override public boolean isConnecting() { return false; }
		@Override public void getRemoteService(IAccountAccessor accessor, Set<Scope> scopes) {}
		@Override public boolean requiresSignIn() { return false; }
		@Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {}
		@Override public boolean requiresAccount() { return false; }
		@Override public boolean requiresGooglePlayServices() { return false; }
		@Override public boolean providesSignIn() { return false; }
		@Override public Intent getSignInIntent() { return null; }
		@Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {}
		@Override public IBinder getServiceBrokerBinder() { return null; }
		@Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
		@Override public String getEndpointPackageName() { return "com.google.android.gms"; }
		@Override public int getMinApkVersion() { return 0; }
		@Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
	}
}
