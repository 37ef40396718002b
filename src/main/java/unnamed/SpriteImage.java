/*
 * An emoticon image, optionally a horizontal strip of animation frames cut from a larger source
 * image. The constructor parses a spec of the form path/offsetX:offsetY:width:height:frames, or
 * otherwise treats the whole string as a path to a single 20x20 frame. paintFrame draws the
 * current frame once an image is loaded, and until then registers itself with EmoticonManager.
 * loadImage crops and builds the image, and isExpired drops it after long disuse so that it is
 * loaded again later. The object also keeps one text value per network, and the first value stored
 * for a network wins.
 */
package unnamed;

import com.ralnerex.messenger.AppContext;
import com.ralnerex.messenger.EmoticonManager;
import com.ralnerex.messenger.Network;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteImage implements Spinner 
{
    private final String path;
    private final int frameHeight;
    private final int offsetX;
    private final int offsetY;
    private final int frameWidth;
    
    private int frameCount;
    private int currentFrame;
    
    private Image image;
    private long lastUsedTime = 0;
    
    /**
     * Holds one slot per network, indexed by protocol.getIndex().
     */
    private final String[] values = new String[Network.count()];
    
    public SpriteImage(String emoticon)
    {
        int idx;
        int i;
        
        if ((idx = emoticon.lastIndexOf('/')) != -1)
        {
            i = idx + 1;
            path = emoticon.substring(0, idx);
            // Tracing "emo/0:16:20:20:3" gives path "emo", offsetX 0, offsetY 16, a 20x20 frame
            // and 3 frames.
            idx = emoticon.indexOf(':', i);
            offsetX = Integer.parseInt(emoticon.substring(i, idx));
            i = idx+1;
            idx = emoticon.indexOf(':', i+1);
            offsetY = Integer.parseInt(emoticon.substring(i, idx));
            i = idx+1;
            idx = emoticon.indexOf(':', i+1);
            frameWidth = Integer.parseInt(emoticon.substring(i, idx));
            i = idx+1;
            idx = emoticon.indexOf(':', i+1);
            frameHeight = Integer.parseInt(emoticon.substring(i, idx));
            frameCount = Integer.parseInt(emoticon.substring(idx+1));
        }
        else
        {
            frameCount = 1;
            frameWidth = 20;
            frameHeight = 20;
            path = emoticon;
            offsetX = offsetY = 0;
        }
    }

    public final void paintFrame(Graphics g, int x, int y, int alignment)
    {
        // Every paint refreshes the use time, even before the image is loaded, which keeps
        // isExpired false while the emoticon is on screen.
        lastUsedTime = AppContext.currentTime();
        
        if (image != null)
        {
            if (frameCount > 1)
            {
                int clipLeft = g.getClipX();
                int clipTop = g.getClipY();
                int clipRight = clipLeft + g.getClipWidth();
                int clipBottom = clipTop + g.getClipHeight();
                
                // The clip is narrowed to one frame's width at x, within the existing vertical
                // clip. It is restored after drawing.
                g.clipRect(x, clipTop, frameWidth, clipBottom-clipTop);
                
                // The frame index advances once per 256 units of elapsed time. For example,
                // elapsed 1000 gives 3, taken modulo frameCount.
                currentFrame = ((AppCanvas.getElapsed() >> 8) & 0xffff) % frameCount;
    
                if (image != null)
                {
                    // The strip is shifted left by frame times width, so only the chosen frame
                    // falls inside the clip.
                    g.drawImage(image, x-(frameWidth * currentFrame), y, Graphics.TOP | Graphics.LEFT);
                }
                
                g.setClip(clipLeft, clipTop, clipRight-clipLeft, clipBottom-clipTop);
            }
            else if (image != null)
            {
                g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
        else
        {
            // Nothing is drawn this time; the sprite only registers with EmoticonManager.
            EmoticonManager.registerToken(this);
        }
    }
    
    public final void loadImage()
    {
        if (image == null)
        { 
            Image source;
            
            // A source larger than one frame is cropped at offsetX/offsetY into a one-frame-high
            // image.
            if ((source = EmoticonManager.getEmoticonImage(path)) != null
                 && (source.getWidth() > frameWidth
                 || source.getHeight() > frameHeight))
            {
                // The crop keeps the whole strip of frames, which paintFrame shifts through.
                int frameWidth = this.frameWidth * frameCount;
                this.image = Image.createImage(frameWidth, frameHeight);
                
                Graphics g = image.getGraphics();
                
                // fill with a marker colour that is made transparent below
                g.setColor(-18);
                g.fillRect(0, 0, frameWidth, frameHeight);
                g.drawImage(source, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
                int[] array = new int[frameWidth * frameHeight];
                // The pixels are read back so that the marker colour can be found.
                image.getRGB(array, 0, frameWidth, 0, 0, frameWidth, frameHeight);
                for (int i = 0; i < array.length; i++)
                {
                    if (array[i] == -18)
                    {
                        // A value of 0 has zero alpha, so marker pixels become fully transparent.
                        array[i] = 0;
                    }
                }
                // The image is rebuilt with alpha enabled so the transparency takes effect.
                image = Image.createRGBImage(array, frameWidth, frameHeight, true);
            
            }
            else
            {
                this.image = source;
            }
        }
    }

    public final boolean isExpired()
    {
        // The image is dropped once more than 300000 units of AppContext.currentTime have passed
        // since the last paint. The next paint then registers the sprite again.
        if ((AppContext.currentTime() - lastUsedTime) > 300000L)
        {
            image = null;
            return true;
        }
        else
        {
            return false;
        }
    }

    public final int getFrameWidth()
    {
        return frameWidth;
    }

    public final int getFrameHeight()
    {
        return frameHeight;
    }
    
    public final String getValue(Network protocol)
    {
        return values[protocol.getIndex()];
    }
    
    public final boolean putIfAbsent(Network protocol, String text)
    {
        // A second value for the same network is refused and returns false.
        if (values[protocol.getIndex()] == null)
        {
            values[protocol.getIndex()] = text;
            return true;
        }
        return false;
    }
}
