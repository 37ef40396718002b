package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Enum-like ids of the main screen's views. getName() is the view id looked up in /layout.xml
 * (the constant's name in lower case); each id keys one ScreenState in MessengerMainScreen.
 */
public final class ScreenId {
    private static final Vector all = new Vector();

    public static final ScreenId NOTICE = new ScreenId("notice");
    public static final ScreenId RIGHT_KEY_SETUP = new ScreenId("right_key_setup");
    public static final ScreenId LEFT_KEY_SETUP = new ScreenId("left_key_setup");
    public static final ScreenId REDIRECT = new ScreenId("redirect");
    public static final ScreenId CAMERA = new ScreenId("camera");
    public static final ScreenId CONNECTION_ERROR = new ScreenId("connection_error");
    public static final ScreenId CONNECTING = new ScreenId("connecting");
    /** First-run screen: the "language" drop-down with OK and Change. */
    public static final ScreenId CONFIRM_CHANGE = new ScreenId("confirm_change");
    public static final ScreenId WAITING = new ScreenId("waiting");
    public static final ScreenId MAIN = new ScreenId("main");
    public static final ScreenId SETTINGS = new ScreenId("settings");
    public static final ScreenId DETAILS = new ScreenId("details");
    public static final ScreenId SIGN_IN = new ScreenId("sign_in");
    public static final ScreenId SIGNING_IN = new ScreenId("signing_in");
    public static final ScreenId OTHER = new ScreenId("other");
    public static final ScreenId CONFIRM = new ScreenId("confirm");
    public static final ScreenId PHOTO_CAPTURE = new ScreenId("photo_capture");
    public static final ScreenId VIEWER = new ScreenId("viewer");
    public static final ScreenId CUSTOM = new ScreenId("custom");
    public static final ScreenId IN_PLACE = new ScreenId("in_place");
    public static final ScreenId OVERLAY = new ScreenId("overlay");
    public static final ScreenId AVATAR = new ScreenId("avatar");
    /** Shown as the native text box (MessageComposer), not drawn on the canvas. */
    public static final ScreenId EDIT_TEXT = new ScreenId("edit_text");
    public static final ScreenId LOADING = new ScreenId("loading");
    public static final ScreenId PROVIDER_LIST = new ScreenId("provider_list");

    private final String name;

    private ScreenId(String name) {
        this.name = name;
        all.addElement(this);
    }

    /** All ids, in declaration order. */
    public static Enumeration values() {
        return all.elements();
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }
}
