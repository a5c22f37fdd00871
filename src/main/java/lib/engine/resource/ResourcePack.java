package lib.engine.resource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;

/**
 * A named pack of images and data on the class path: image i is /name/i.png and data entry i is
 * /name/i.txt. Images load on first use and stay cached until release().
 */
public class ResourcePack {
    /* Tints for getImage(i, palette, alpha); 4 = red (the red suits' digits). */
    private static final int[] TINTS = {0x000000, 0xFFFFFF, 0xFFFF00, 0x00A000, 0xFF0000};
    /**
     * Name to pack. A later pack built under the same name replaces the earlier one for find().
     */
    private static final Hashtable packs = new Hashtable();

    private final String name;
    private final Hashtable images = new Hashtable();
    private final Hashtable variants = new Hashtable();

    /** The image fetched last. */
    public Image image;

    public ResourcePack(String name, int entries, int cacheSize) {
        this.name = name;
        // Registers itself, so find(name) returns this pack.
        packs.put(name, this);
    }

    /** The pack built last under this name, or null. */
    public static ResourcePack find(String name) {
        return (ResourcePack) packs.get(name);
    }

    /** Prepares the pack; images themselves load on first use. */
    public void load() throws IOException {
        // Only empties the caches; images load on demand.
        release();
    }

    /** Image i, or null if the pack has no such image. */
    public Image getImage(int i) {
        Integer key = new Integer(i);
        Object o = images.get(key);
        if (o == null) {
            try {
                o = Image.createImage("/" + name + "/" + i + ".png");
            } catch (Exception e) {
                // A failed load is cached as FALSE, so a missing image is not retried until
                // release().
                o = Boolean.FALSE;
            }
            images.put(key, o);
        }
        // Also set when the image is missing, so image is then null.
        image = (o instanceof Image) ? (Image) o : null;
        return image;
    }

    /** Same as getImage(i). */
    public Image select(int i) {
        return getImage(i);
    }

    /**
     * Image i recoloured and made translucent: palette -1 keeps the colours, otherwise the dark
     * pixels take TINTS[palette]; alphaPct 100 is opaque.
     */
    public Image getImage(int i, byte palette, int alphaPct) {
        Image src = getImage(i);
        // No tint and full opacity return the cached original; no variant is built.
        if (src == null || (palette < 0 && alphaPct >= 100)) {
            return src;
        }
        // Variants are cached per image, palette and alpha.
        String key = i + "," + palette + "," + alphaPct;
        Image v = (Image) variants.get(key);
        if (v == null) {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] rgb = new int[w * h];
            src.getRGB(rgb, 0, w, 0, 0, w, h);
            // Palette wraps: 7 uses TINTS[7 % 5] = TINTS[2].
            int tint = palette >= 0 ? TINTS[palette % TINTS.length] : 0;
            int alpha = Math.max(0, Math.min(alphaPct, 100));
            for (int p = 0; p < rgb.length; p++) {
                int c = rgb[p];
                // Scales the source alpha: 255 at 50 percent gives 127, and transparent pixels
                // stay transparent.
                int a = (c >>> 24) * alpha / 100;
                if (palette >= 0) {
                    // Pixels with mean RGB below 128 take the tint and lighter pixels keep their
                    // colour. Either way the pixel keeps its scaled alpha.
                    int lum = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
                    if (lum < 128) {
                        c = tint;
                    }
                }
                rgb[p] = (a << 24) | (c & 0xFFFFFF);
            }
            v = Image.createRGBImage(rgb, w, h, true);
            variants.put(key, v);
        }
        image = v;
        return v;
    }

    /** The bytes of data entry i, or null if missing. */
    public byte[] getData(int i) {
        return readBytes("/" + name + "/" + i + ".txt");
    }

    /** Drops the cached images; they load again on the next use. */
    public void release() {
        images.clear();
        variants.clear();
        image = null;
    }

    /** The whole content of a class-path resource, or null if missing. */
    public static byte[] readBytes(String path) {
        InputStream in = ResourcePack.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads until read() returns -1 at end of stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // The stream is closed on every path.
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
