/*
 * Callback for reporting progress text and signalling completion of work.
 */
package utils;

public interface IProgressTracker {

	public void onProgress(String progress);

	public void onComplete();

}
