package app.laundry2;

/**
 * Declares no members; SharedApplication.uploadOfflineVends takes one but never calls it.
 */
public interface UploadCallback {
}
