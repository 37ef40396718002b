package javax.wireless.messaging;

import java.util.Date;

/**
 * Stand-in for the JSR-120 (Wireless Messaging API) interface of the same name, which
 * MicroEmulator 2.0.4 lacks (used by SmsSender). API as the specification defines it.
 */
public interface Message {

    String getAddress();

    void setAddress(String addr);

    Date getTimestamp();
}
