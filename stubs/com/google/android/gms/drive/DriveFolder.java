// Stand-in for the Google Drive Android API (shut down; see Drive): the folder MIME type the pickers filter on.
package com.google.android.gms.drive;

public interface DriveFolder extends DriveResource {
	public static final String MIME_TYPE="application/vnd.google-apps.folder";
}
