// Stand-in for the Google Drive Android API (shut down; see Drive): only a type.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;

public interface DriveContents {
	public InputStream getInputStream();
	public void discard(GoogleApiClient client);
}
