// Stand-in for the Google Drive Android API (shut down; see Drive): only a type.
package com.google.android.gms.drive;

public abstract class Metadata {
	public abstract boolean isShared();
	public abstract DriveId getDriveId();
	public abstract String getTitle();
	public abstract String getOriginalFilename();
}
