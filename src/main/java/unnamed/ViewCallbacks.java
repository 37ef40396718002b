/*
 * Events a connection layer reports to its view: connection state, sent requests and received
 * data, downloads with their request parameters, and text notices. It also reports session changes
 * and server responses. Server responses carry a numeric code, user and network strings, a data
 * table and a batched flag.
 */
package unnamed;

import java.util.Hashtable;

public interface ViewCallbacks {

    void onConnectionLost();

    void onDataReceived();

    void onRequestSent();

    void onSocketFailed();

    void onNotice(String message, boolean isError);

    void onSessionChanged(Account account, boolean networkChanged);

    void onReconnectEnded();

    void onRelogin();

    void onConnectionError();

    void onHttpFailed();

    void onError(String message);

    void onDownloaded(byte[] data, Hashtable params);

    void onDownloadFailed(Hashtable params);

    void onAddContactFailed(String message);

    void onInfo(String message);

    void onSync();

    void onReset();

    void onTip(String message);

    void onNetworkSupport(String message);

    /** The connection is being recovered: the "reconnecting" notice. */
    void onReconnecting();

    void onServerResponse(int code, String user, String network, Hashtable data, boolean batched);

    void onTargetingSaved();

    void onBatchEnd();
}
