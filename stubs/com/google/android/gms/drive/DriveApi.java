// Stand-in for the Google Drive Android API (shut down): see Drive.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Result;

public interface DriveApi {
	public OpenFileActivityBuilder newOpenFileActivityBuilder();

	public interface DriveContentsResult extends Result {
		public DriveContents getDriveContents();
	}
}
