// Stand-in for the Google Drive Android API (shut down; see Drive): only a type, the stand-in picker never gives a resource.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveResource {
	public PendingResult<MetadataResult> getMetadata(GoogleApiClient client);
	public DriveId getDriveId();

	public interface MetadataResult extends Result {
		public Metadata getMetadata();
	}
}
