package unnamed;

import java.util.Vector;

import com.ralnerex.messenger.AccountEventHandler;
import com.ralnerex.messenger.Network;
import com.ralnerex.messenger.PresenceStatus;

/**
 * One IM network account linked to the master login: its login, the per-network session hash
 * (event 20), connection state, own presence, nickname and contact groups.
 * States: 0 idle/disabled, 1 connecting, 2 online, 3 disconnected, 4 not connected (error).
 */
public final class Account {
    private final Network network;
    private String networkName;
    private String user;
    private String password;
    private String hash;
    private String nickname;
    private String statusMessage = "";
    private String avatarUrl;
    private PresenceStatus presence;
    private int state;
    private boolean active;
    private boolean loggedIn;
    private boolean signInEnabled = true;
    private final Vector groups = new Vector();
    private final Vector listeners = new Vector();

    public Account(Network network, String user) {
        this.network = network;
        this.networkName = network.toString();
        this.user = user;
    }

    public final Network getNetwork() {
        return network;
    }

    /** The network's name, or the server's name for a network the table does not host. */
    public final synchronized String getNetworkName() {
        return networkName;
    }

    public final synchronized void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public final synchronized String getUser() {
        return user;
    }

    /** Renames the login (e.g. after event 22); listeners are told. */
    public final void setUser(String user) {
        synchronized (this) {
            this.user = user;
        }
        AccountEventHandler[] targets = listenersCopy();
        for (int i = 0; i < targets.length; i++) {
            targets[i].updateAccountName(this);
        }
    }

    public final synchronized String getPassword() {
        return password;
    }

    public final synchronized void setPassword(String password) {
        this.password = password;
    }

    /** The per-network session hash sent as e_hash; null until event 20. */
    public final synchronized String getHash() {
        return hash;
    }

    public final synchronized void setHash(String hash) {
        this.hash = hash;
    }

    public final synchronized String getNickname() {
        return nickname;
    }

    public final synchronized void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** The nickname when there is one, else the login. */
    public final synchronized String getDisplayName() {
        return nickname != null && nickname.length() > 0 ? nickname : user;
    }

    public final synchronized String getStatusMessage() {
        return statusMessage;
    }

    public final synchronized void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public final synchronized boolean hasStatusMessage() {
        return statusMessage != null && statusMessage.length() > 0;
    }

    public final synchronized String getAvatarUrl() {
        return avatarUrl;
    }

    public final synchronized void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    /** Own presence on this network; null until the server reports one. */
    public final synchronized PresenceStatus getPresence() {
        return presence;
    }

    public final synchronized void setPresence(PresenceStatus presence) {
        this.presence = presence;
    }

    /** The presence to sign in with (e_initial): the current one, or online. */
    public final synchronized PresenceStatus getInitialStatus() {
        return presence != null && presence != PresenceStatus.OFFLINE ? presence : PresenceStatus.ONLINE;
    }

    public final synchronized int getState() {
        return state;
    }

    /** Changes the connection state; listeners are told. */
    public final void setState(int state) {
        synchronized (this) {
            this.state = state;
        }
        AccountEventHandler[] targets = listenersCopy();
        for (int i = 0; i < targets.length; i++) {
            targets[i].updateStatus(this);
        }
    }

    /** Events for an inactive account are dropped (only event 20 activates it). */
    public final synchronized boolean isActive() {
        return active;
    }

    public final synchronized void setActive(boolean active) {
        this.active = active;
    }

    /** The server accepted this account's login (event 0, or "valid" in event 23). */
    public final synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    public final synchronized void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public final synchronized boolean isSignInEnabled() {
        return signInEnabled;
    }

    public final synchronized void setSignInEnabled(boolean signInEnabled) {
        this.signInEnabled = signInEnabled;
    }

    /** The contact group with this id, or null. */
    public final synchronized Group findGroup(String id) {
        for (int i = 0; i < groups.size(); i++) {
            Group group = (Group) groups.elementAt(i);
            if (group.getId().equals(id)) {
                return group;
            }
        }
        return null;
    }

    public final synchronized void addGroup(Group group) {
        groups.addElement(group);
    }

    public final synchronized void addListener(AccountEventHandler listener) {
        if (!listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public final synchronized void removeListener(AccountEventHandler listener) {
        listeners.removeElement(listener);
    }

    private synchronized AccountEventHandler[] listenersCopy() {
        AccountEventHandler[] copy = new AccountEventHandler[listeners.size()];
        listeners.copyInto(copy);
        return copy;
    }

    /** "network:user", stable for the account's life unless it is renamed; used as a settings key. */
    public final synchronized String toString() {
        return new StringBuffer().append(networkName).append(':').append(user).toString();
    }
}
