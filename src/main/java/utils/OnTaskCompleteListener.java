package utils;

/**
 * on task complete listeners call back interface
 */
public interface OnTaskCompleteListener {
    /**
     * Receives the Task this callback reports on.
     */
    void onTaskComplete(Task task);
}
