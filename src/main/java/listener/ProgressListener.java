package listener;

/**
 * Progress of one backup or restore run: onStart, then onProgress(done, total) per file, then
 * onFinish, or onFail when the run could not be completed.
 */
public interface ProgressListener {
    void onStart();
    void onProgress(int progress, int max);
    void onFinish();
    void onFail();
}
