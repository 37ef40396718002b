/*
 * Works out which handset family the application runs on and reads its tuning properties from the
 * MIDlet, then answers feature questions from those stored results. The constructor probes the
 * lowercased microedition.platform string, system properties and the presence of vendor classes to
 * fix a vendor code and a Nokia series code. Most boolean queries are thin combinations of those
 * two codes and the platform string. Operator, memory-info and sign-in timeout are read once in
 * the constructor, while font size, DTI type, avatar and softkey settings are read again from the
 * MIDlet on every call. Static probes such as SMS, file and image-processing support need no
 * instance.
 */
package unnamed;

import com.ralnerex.messenger.Credentials;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class DeviceProfile
{
    /**
     * Keyboard type names are lowercased here so they compare directly with what getSystemProperty
     * returns, which is also lowercased.
     */
    private static final String noKeyboardName = "None".toLowerCase();
    private static final String fullKeyboardName = "FullKeyboard".toLowerCase();
    private static final String limitedKeyboard4x10Name = "LimitedKeyboard4x10".toLowerCase();
    private static final String limitedKeyboard3x11Name = "LimitedKeyboard3x11".toLowerCase();
    private final MIDlet midlet;
    private final String platform;
    // 1 Nokia, 2 Sony Ericsson, 3 LG, 4 Samsung, -1 unknown
    private final int vendor;
    // 1 Nokia Series 40, 2 Nokia Series 60, -1 other
    private final int nokiaSeries;
    private final String operator;
    private final boolean showMemoryInfo;
    private final int signinTimeout;

    public DeviceProfile(MIDlet midlet)
    {
        this.midlet = midlet;
        String platformProperty = System.getProperty("microedition.platform");
        // An absent platform property becomes the empty string, so matchesPlatform never meets
        // null and simply finds no token.
        platform = platformProperty != null ? platformProperty.toLowerCase() : "";
        // Vendor checks run in a fixed order and the first match wins: Nokia by platform token,
        // then LG by its mmpp classes, then Samsung by a "samsung" mention in model or user-agent
        // properties or by its vibration class, then Sony Ericsson by the presence of its platform
        // property.
        if(matchesPlatform("nokia"))
            vendor = 1;
        else
        if("lg".equals("nokia") || 
        	hasClass("mmpp.media.MediaPlayer") || 
        	hasClass("mmpp.phone.Phone") || 
        	hasClass("mmpp.lang.MathFP") || 
        	hasClass("mmpp.media.BackLight"))
            vendor = 3;
        else
        if(
        	Credentials.contains(getSystemProperty("model"), "samsung") || 
        	Credentials.contains(getSystemProperty("device.model"), "samsung") || 
        	Credentials.contains(getSystemProperty("ua"), "samsung") || 
        	Credentials.contains(getSystemProperty("USERAGENT"), "samsung") || 
        	hasClass("com.samsung.util.Vibration"))
            vendor = 4;
        else
        if(hasSystemProperty("com.sonyericsson.java.platform"))
            vendor = 2;
        else
            vendor = -1;
        // The series is decided after the vendor, because isNokia reads the vendor field and that
        // field must already be set.
        if(isNokia())
        {
            // A Nokia counts as Series 40 when the platform carries an S40, series40 or C3 token,
            // or when it lacks the Series 60 markers. A platform string naming both s40 and s60
            // therefore yields Series 40. matchesPlatform lowercases its argument, so "S40"
            // matches "s40".
            if(isNokia() && (matchesPlatform("S40") || matchesPlatform("series40") || matchesPlatform("C3") || !isSeries60()))
                nokiaSeries = 1;
            else
            if(isSeries60())
                nokiaSeries = 2;
            else
                nokiaSeries = -1;
        }
        else
            nokiaSeries = -1;
        // A blank or whitespace-only operator value falls back to "messenger". These three
        // settings are read once and stay fixed for the life of the object.
        operator = getAppPropertyOrDefault("ralneRex-Operator-Override", "messenger");
        showMemoryInfo = getBooleanAppProperty("ralneRex-Show-Memory-Info", false);
        signinTimeout = getIntegerAppProperty("ralneRex-Signin-Timeout", new Integer(0x15f90));
    }

    public final int getSigninTimeout()
    {
        return signinTimeout;
    }

    public final boolean isShowMemoryInfo()
    {
        return showMemoryInfo;
    }

    private boolean isSeries60()
    {
        if(isNokia() && (
        	matchesPlatform("s60") || 
        	matchesPlatform("series60") || 
        	matchesPlatform("com.nokia.mid.batterylevel")))
            return true;
        else
            return false;
    }

    public final boolean isNokiaOrLgWithPointer()
    {
        // True for any Nokia, and for LG only when AppCanvas.hasPointer() reports true; every
        // other vendor gives false.
        if(!isNokia() && (!isLg() || !AppCanvas.hasPointer()))
            return false;
        else
            return true;
    }

    public final boolean isNotNokiaSeries60()
    {
        return !isNokiaSeries60();
    }

    public final Integer getSoftkeyLeft()
    {
        // Returns null when the property is unset or is not an integer, because the default passed
        // in is null.
        return getIntegerAppProperty("ralneRex-Softkey-Left", null);
    }

    public final Integer getSoftkeyRight()
    {
        return getIntegerAppProperty("ralneRex-Softkey-Right", null);
    }

    public final String getDownloadUserAgent()
    {
        return midlet.getAppProperty("DOWNLOADED_WITH_USER_AGENT");
    }

    public final String getOperator()
    {
        return operator;
    }

    public static int getVersionCode()
    {
        return 118636;
    }

    public final boolean isLg()
    {
        return vendor == 3;
    }

    public final boolean isNokia()
    {
        return vendor == 1;
    }

    public final boolean isNokiaSeries60()
    {
        return nokiaSeries == 2;
    }

    public final boolean isSeries40()
    {
        return nokiaSeries == 1;
    }

    private boolean isSw3PlatformVersion()
    {
        // Only Series 60 devices are checked for the "sw_platform_version=3." token in the
        // platform string.
        if(isNokiaSeries60() && matchesPlatform("sw_platform_version=3."))
            return true;
        else
            return false;
    }

    public final boolean isLgKp500()
    {
        if(isLg() && matchesPlatform("lg_kp500"))
            return true;
        else
            return false;
    }

    public final boolean isLgOrNokiaSeries60()
    {
        if(!isNokiaSeries60() && !isLg())
            return false;
        else
            return true;
    }

    public final boolean isKcm()
    {
        return matchesPlatform("kcm");
    }

    public final boolean isNokiaPlatform()
    {
        return isNokia();
    }

    public final boolean isSeK800()
    {
        if(isSonyEricssonDevice() && matchesPlatform("se_k800"))
            return true;
        else
            return false;
    }

    public static boolean supportsFileConnection()
    {
        if(hasClass("javax.microedition.io.file.FileConnection") && 
        	hasClass("javax.microedition.io.file.FileSystemRegistry"))
            return true;
        else
            return false;
    }

    public static boolean supportsSmsMessaging()
    {
        // Only the presence of the messaging class is tested; no connection is opened here.
        return hasClass("javax.wireless.messaging.MessageConnection");
    }

    public final boolean isSonyEricssonDevice()
    {
        return vendor == 2;
    }

    public final boolean isSamsung()
    {
        return vendor == 4;
    }

    public final boolean supportsVideoCapture()
    {
        if(isLg())
            return false;
        if(!hasSystemProperty("video.snapshot.encodings"))
            return false;
        // Video capture needs a non-LG handset, a video.snapshot.encodings property of any value,
        // and supports.video.capture equal to "true" in any letter case, because getSystemProperty
        // lowercases it.
        return "true".equals(getSystemProperty("supports.video.capture"));
    }

    public final boolean isSonyEricssonOrNokiaSeries60()
    {
        if(!isNokiaSeries60() && !isSonyEricssonDevice())
            return false;
        else
            return true;
    }

    public final boolean isNotSeries40()
    {
        return !isSeries40();
    }

    public final boolean isSeries40Device()
    {
        return isSeries40();
    }

    public final boolean supportsSw3Platform()
    {
        return isSw3PlatformVersion();
    }

    public final boolean hasSw3PlatformVersion()
    {
        return isSw3PlatformVersion();
    }

    public final boolean shouldShowAvatar()
    {
        // The property overrides the default. Without it, avatars are shown except on Series 40
        // screens below 200 pixels in both width and height: a Series 40 screen of 128 by 160
        // gives false, while one of 240 by 320 gives true.
        return getBooleanAppProperty("ralneRex-Feature-Avatar", !isSeries40() || AppCanvas.getScreenWidth() >= 200 || AppCanvas.getScreenHeight() >= 200);
    }

    public final int getFontSize()
    {
        // A property that is set but not an integer gives the default, 2.
        return getIntegerAppProperty("ralneRex-Font-Size", new Integer(2)).intValue();
    }

    public final boolean isLifestreamEnabled()
    {
        return getBooleanAppProperty("ralneRex-Feature-Lifestream", true);
    }

    public final int getDtiType()
    {
        Integer dtiType = getIntegerAppProperty("ralneRex-Feature-DTI", null);
        // An explicit DTI property decides alone. The values -1, 0 and 1 are returned as given,
        // while any other integer, such as 5, falls through to 0 without the keyboard probes
        // below.
        if(dtiType != null)
        {
            switch(dtiType.intValue())
            {
            case -1:
            case 0:
            case 1:
                return dtiType.intValue();
            }
        }
        else
        {
            String keyboardType = getSystemProperty("com.nokia.keyboard.type");
            // A Nokia keyboard type of None means -1, and a full keyboard or a limited 4x10 or
            // 3x11 keyboard means 1. Any other type continues to the Samsung and LG virtual keypad
            // checks.
            if(keyboardType != null && keyboardType.length() > 0)
            {
                String keyboard = keyboardType.toLowerCase();
                if(noKeyboardName.equals(keyboard))
                    return -1;
                if(fullKeyboardName.equals(keyboard) || limitedKeyboard3x11Name.equals(keyboard) || limitedKeyboard4x10Name.equals(keyboard))
                    return 1;
            }
            // A Samsung overlay keypad or an LG virtual keypad counts as having no hardware
            // keyboard, giving -1.
            if(hasClass("com.samsung.util.OverlayKeypad") || hasSystemProperty("com.lge.virtualkeypad"))
                return -1;
        }
        return 0;
    }

    public static String getDeviceName()
    {
        return "nokia_medium";
    }

    private static String getSystemProperty(String name)
    {
        String value = System.getProperty(name);
        // Missing properties become the empty string and present ones are lowercased, so callers
        // can compare without null checks or case handling.
        if(value == null)
            return "";
        else
            return value.toLowerCase();
    }

    private static boolean hasSystemProperty(String name)
    {
        return System.getProperty(name) != null;
    }

    private static boolean hasClass(String className)
    {
        try
        {
            // Class.forName serves as a presence probe for optional APIs; only
            // ClassNotFoundException is caught.
            Class.forName(className);
            return true;
        }
        catch(ClassNotFoundException e)
        {
            return false;
        }
    }

    private String getAppPropertyOrDefault(String name, String defaultValue)
    {
        String value = midlet.getAppProperty(name);
        // Whitespace-only values are treated as unset, but a non-blank value is returned
        // untrimmed.
        if(value == null || value.trim().length() == 0)
            return defaultValue;
        else
            return value;
    }

    private boolean getBooleanAppProperty(String name, boolean defaultValue)
    {
        String value = getAppPropertyOrDefault(name, defaultValue ? "true" : "false");
        // Only exactly "true" or "1" gives true, so a value such as "TRUE" or "yes" yields false
        // even when the default is true.
        return "true".equals(value) || "1".equals(value);
    }

    private Integer getIntegerAppProperty(String name, Integer defaultValue)
    {
        Integer result;
        try
        {
            // A null default becomes the text "null", which fails to parse and yields null. A
            // non-numeric value yields the default as well.
            String value = getAppPropertyOrDefault(name, String.valueOf(defaultValue));
            // Integer.valueOf does not trim, so a value such as " 5" fails to parse and gives the
            // default.
            result = Integer.valueOf(value);
        }
        catch(Exception e)
        {
            result = defaultValue;
        }
        return result;
    }

    private boolean matchesPlatform(String part)
    {
        // Matching is a case-insensitive substring search over the whole platform string, so a
        // token also matches inside longer words.
        if(platform.indexOf(part.toLowerCase()) != -1)
            return true;
        else
            return false;
    }

    public final String toString()
    {
        // Font size and DTI type are computed afresh from the current properties each time, not
        // taken from stored fields.
        StringBuffer text = new StringBuffer("== ");
        // Yields, for example, "== Nokia;118636;nokia_medium;messenger;font: 2;DTI: 0;mnftr:
        // 1;nkSeries=1}".
        return text.append(isLg() ? "LG" : isNokia() ? "Nokia" : isSonyEricssonDevice() ? "Sony" : isSamsung() ? "Samsung" : "-").append(";118636").append(";nokia_medium").append(";").append(operator).append(";font: ").append(getFontSize()).append(";").append("DTI: ").append(getDtiType()).append(";").append("mnftr: ").append(vendor).append(";nkSeries=").append(nokiaSeries).append('}').toString();
    }

    public static boolean supportsImageProcessing()
    {
        String capabilities = System.getProperty("supports.mediacapabilities");
        // The capability tokens are searched case-sensitively, unlike platform matching. Both
        // tokens must be present, along with the AMMS MediaProcessor class.
        boolean hasImageTokens = capabilities != null && capabilities.indexOf("imageencoding") != -1 && capabilities.indexOf("imagepostprocessing") != -1;
        if(hasImageTokens && hasClass("javax.microedition.amms.MediaProcessor"))
            return true;
        else
            return false;
    }

    public final boolean canVibrate()
    {
        // MIDP's vibrate(0) starts nothing and returns false when the handset cannot vibrate.
        return Display.getDisplay(midlet).vibrate(0);
    }

    public final boolean canMinimize()
    {
        return isNokiaOrLgWithPointer();
    }

    // Camera quirks, read by CameraView.

    public final boolean hasHighResCamera()
    {
        return isSeK800();
    }

    public final boolean supportsSnapshotSize()
    {
        return isSonyEricssonOrNokiaSeries60();
    }

    public final boolean supportsImageCapture()
    {
        return supportsSw3Platform();
    }

    public final boolean hasSlideOutCamera()
    {
        return isLgKp500();
    }

    public final boolean keepsDefaultDisplaySize()
    {
        return isLgOrNokiaSeries60();
    }

    public final boolean needsDisplaySwitch()
    {
        return hasSw3PlatformVersion();
    }

    // Stream and file-system quirks, read by ResponseReader and FileExplorer.

    public final boolean useBufferedReads()
    {
        // Buffered reads are used on every handset except Nokia Series 60.
        return isNotNokiaSeries60();
    }

    public final boolean listDrivesOnly()
    {
        return isSeries40Device();
    }

    public final boolean readFullImages()
    {
        return isNotSeries40();
    }

    /**
     * Bit 0x200 is set on touch-only handsets without a hardware keypad, detected the same way
     * as getDtiType's -1.
     */
    public static int getFlags()
    {
        // getSystemProperty returns "" when the keyboard property is absent, so the None
        // comparison is simply false in that case.
        if(noKeyboardName.equals(getSystemProperty("com.nokia.keyboard.type")) || hasClass("com.samsung.util.OverlayKeypad") || hasSystemProperty("com.lge.virtualkeypad"))
            return 0x200;
        else
            return 0;
    }

}
