// Stand-in for the Google Drive Android API (shut down; see Drive): only a type, the stand-in picker never gives a file.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {
	public static final int MODE_READ_ONLY=268435456;

	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener);

	public interface DownloadProgressListener {
		public void onProgress(long bytesDownloaded, long bytesExpected);
	}
}
