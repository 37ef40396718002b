/*
 * Callbacks through which a transfer reports progress, completion or cancellation.
 */
package unnamed;

public abstract interface TransferListener {

	public abstract void onProgress(int progress);

	public abstract void onComplete();

	public abstract void onCancel();
}
