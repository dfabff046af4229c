// Stand-in for the Google Drive Android API (shut down; see Drive): only a type, the stand-in picker never returns an id.
package com.google.android.gms.drive;

import android.os.Parcelable;

public abstract class DriveId implements Parcelable {
	public abstract DriveFile asDriveFile();
	public abstract DriveResource asDriveResource();
	public abstract String getResourceId();
}
