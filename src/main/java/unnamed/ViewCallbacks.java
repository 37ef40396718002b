package unnamed;

import java.util.Hashtable;

/**
 * Callbacks a view receives for lifecycle, session, connection, data and server messages; an
 * implementer must handle all of them.
 */
public interface ViewCallbacks {

    void onStart();

    void onStop();

    void onResume();

    void onRefresh();

    void onNotice(String message, boolean isError);

    void onSessionChanged(Account session, boolean networkChanged);

    void onLogout();

    void onLogin();

    void onConnected();

    void onDisconnected();

    void onError(String message);

    void onData(byte[] data, Hashtable params);

    void onUpdate(Hashtable params);

    void onWarning(String message);

    void onInfo(String message);

    void onSync();

    void onReset();

    void onMessage(String message);

    void onAlert(String message);

    /** The connection is being recovered: the "reconnecting" notice. */
    void onAlert();

    void onServerResponse(int code, String title, String message, Hashtable data, boolean primaryAction);

    void onClear();

    void onRetry();
}
