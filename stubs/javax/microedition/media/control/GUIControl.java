package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Stand-in for the JSR-135 (MMAPI) interface of the same name, which MicroEmulator 2.0.4 lacks.
 * Compile-time API only, as the specification defines it; no player here implements it.
 */
public interface GUIControl extends Control {

    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
