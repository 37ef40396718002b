package unnamed;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.PresenceStatus;

/**
 * A contact of one IM account as the contacts tree shows it: login, nickname, presence, status
 * message, avatar URL, group, blocked and "new activity" flags and the typing indicator.
 * Two contacts are equal when they belong to the same account and have the same login.
 */
public final class Contact implements ContactTreeNode {
    private final Account account;
    private final String user;
    private String nickname;
    private PresenceStatus presence;
    private String statusMessage;
    private String avatarUrl;
    private Group group;
    private boolean blocked;
    private boolean isNew;
    /** -1 typing until told otherwise, 0 not typing, else typing until this time (ms). */
    private long typingUntil;

    public Contact(Account account, String user) {
        this.account = account;
        this.user = user;
    }

    public final Account getAccount() {
        return account;
    }

    /** The contact's login on its network. */
    public final String getUser() {
        return user;
    }

    /** The nickname when there is one, else the login. */
    public final synchronized String getName() {
        return nickname != null && nickname.length() > 0 ? nickname : user;
    }

    public final synchronized void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /** Null until the server reports a presence. */
    public final synchronized PresenceStatus getPresence() {
        return presence;
    }

    public final synchronized void setPresence(PresenceStatus presence) {
        this.presence = presence;
    }

    public final synchronized String getStatusMessage() {
        return statusMessage;
    }

    public final synchronized void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public final synchronized String getAvatarUrl() {
        return avatarUrl;
    }

    public final synchronized void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public final synchronized Group getGroup() {
        return group;
    }

    public final synchronized void setGroup(Group group) {
        this.group = group;
    }

    public final synchronized boolean isBlocked() {
        return blocked;
    }

    public final synchronized void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    /** Set by an unread message or new post from this contact, cleared once it is seen. */
    public final synchronized boolean isNew() {
        return isNew;
    }

    public final synchronized void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    public final synchronized void setTypingUntil(long typingUntil) {
        this.typingUntil = typingUntil;
    }

    public final synchronized boolean isTyping() {
        return typingUntil == -1L || (typingUntil > 0L && typingUntil > AppContext.currentTime());
    }

    /** The contact is the account's own login. */
    public final boolean isSelf() {
        return user != null && user.equalsIgnoreCase(account.getUser());
    }

    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Contact)) {
            return false;
        }
        Contact other = (Contact) obj;
        return other.account == account && (user == null ? other.user == null : user.equalsIgnoreCase(other.user));
    }

    public final int hashCode() {
        return user == null ? 0 : user.toLowerCase().hashCode();
    }

    public final String toString() {
        return getName();
    }
}
