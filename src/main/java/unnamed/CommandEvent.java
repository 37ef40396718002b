package unnamed;

/**
 * A command sent to an {@link ActionHandler}: the source widget or screen, a
 * command id, an optional menu label and optional data. Widgets use the small
 * ids (1 changed/clicked, 2 tapped, 11 selection changed, 41 renamed); the
 * named ids below are the menu and soft-key commands.
 */
public class CommandEvent {

    // ids 1..41 are used by widgets and loaders, 999 by the "Handler Menu" entry
    public static final int SIGN_IN = 100;
    public static final int EXIT = 101;
    public static final int ABOUT = 102;
    public static final int SWITCH_USER = 103;
    public static final int HELP = 104;
    public static final int SETTINGS = 105;
    public static final int MINIMIZE = 106;
    public static final int CONNECT = 107;
    public static final int CONNECT_CANCEL = 108;
    public static final int CONNECTING_CANCEL = 109;
    public static final int CONNECTION_RETRY = 110;
    public static final int WAITING_CANCEL = 111;
    public static final int REDIRECT_GOTO = 112;
    public static final int REDIRECT_QUIT = 113;
    public static final int REDIRECT_RETRY = 114;
    public static final int NOTICE_OK = 115;
    public static final int CONFIRM_YES = 116;
    public static final int CONFIRM_CANCEL = 117;
    public static final int CONFIRM_CHANGE_OK = 118;
    public static final int OTHER_CANCEL = 119;
    public static final int IN_PLACE_CANCEL = 120;
    public static final int LEFT_KEY_PRESSED = 121;
    public static final int RIGHT_KEY_PRESSED = 122;
    /** Back from the settings, custom, overlay and avatar screens (their soft-key menus). */
    public static final int BACK = 123;

    public static final int ADD_ACCOUNT = 130;
    public static final int EDIT_ACCOUNT = 131;

    public static final int CHAT = 140;
    public static final int CHAT_BACK = 141;
    public static final int CLOSE_CHAT = 142;
    public static final int OPEN_CONVERSATION = 143;
    public static final int SEND_MESSAGE = 144;
    public static final int SEND_TEXT_MESSAGE = 145;
    public static final int SEND_OFFLINE_MESSAGE = 146;
    public static final int SEND_NUDGE = 147;
    public static final int SEND_IMAGE = 148;
    public static final int DELETE_MESSAGE = 149;
    public static final int START_CONFERENCE = 150;
    public static final int VIEW_PARTICIPANTS = 151;
    public static final int OPEN_EMOTICONS = 152;
    public static final int EMOTICON_INSERT = 153;
    public static final int EMOTICON_BACK = 154;
    public static final int OPEN_QUICKTEXTS = 155;
    public static final int QUICKTEXT_INSERT = 156;
    public static final int QUICKTEXTS_BACK = 157;
    public static final int EDIT_QUICKTEXTS = 158;
    public static final int DOWNLOAD_IMAGE = 159;
    public static final int VIEWER_BACK = 160;

    public static final int ADD_BUDDY = 170;
    public static final int ADD_BUDDY_BACK = 171;
    public static final int ADD_BUDDY_CONFIRM = 172;
    public static final int DELETE_CONTACT = 173;
    public static final int BLOCK = 174;
    public static final int VIEW_PROFILE = 175;
    public static final int PROFILE_BACK = 176;
    public static final int DETAILS_BACK = 177;
    public static final int TOGGLE_GROUP = 178;
    public static final int INVITE = 179;
    public static final int INVITE_BACK = 180;
    public static final int SMS_A_FRIEND = 181;
    public static final int SEND_SMS = 182;
    public static final int SMS_BACK = 183;
    public static final int VISIT_AD = 184;

    public static final int FILE_SELECT = 190;
    public static final int FILE_REFRESH = 191;
    public static final int FILE_CANCEL = 192;
    public static final int CAMERA_SNAP = 193;
    public static final int CAMERA_CANCEL = 194;
    public static final int PHOTO_SNAP = 195;
    public static final int PHOTO_CANCEL = 196;
    public static final int SNAPSHOT_TAKEN = 197;

    public static final int LIFESTREAM_REFRESH = 200;
    public static final int VIEW_LIFESTREAM_DETAILS = 201;
    public static final int LIFESTREAM_DETAILS_BACK = 202;
    public static final int VIEW_POST = 203;
    public static final int POST_OPEN = 204;
    public static final int OPEN_POST = 205;
    public static final int OPEN_TEXT_POST = 206;
    public static final int LIKE = 207;
    public static final int UNLIKE = 208;

    private final Object source;
    private final int type;
    private final String label;
    private final Object data;

    /**
     * @param source sender of the event
     * @param type command id
     * @param data event data; a String here is also the menu label
     */
    public CommandEvent(Object source, int type, Object data) {
        this(source, type, data instanceof String ? (String) data : null, data);
    }

    /**
     * @param source sender of the event
     * @param type command id
     * @param label menu label
     * @param data event data
     */
    public CommandEvent(Object source, int type, String label, Object data) {
        this.source = source;
        this.type = type;
        this.label = label;
        this.data = data;
    }

    public final Object getSource() {
        return source;
    }

    public final int getType() {
        return type;
    }

    public final String getLabel() {
        return label;
    }

    public final Object getData() {
        return data;
    }

    public String toString() {
        return label != null ? label : String.valueOf(type);
    }
}
