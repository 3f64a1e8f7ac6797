package callbacks;

/**
 * Told when the user asks, from the reminder notification, to upload the offline vends.
 */
public interface UploadListener {
    void onUploadRequested();
}
