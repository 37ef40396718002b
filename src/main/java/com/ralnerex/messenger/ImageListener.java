package com.ralnerex.messenger;

import javax.microedition.lcdui.Image;

/**
 * Told by the ImageCache when a requested picture has arrived (success true, image set) or could
 * not be loaded (success false, image null).
 */
public interface ImageListener {

	void onImageLoaded(ContactInfo request, Image image, boolean success);
}
