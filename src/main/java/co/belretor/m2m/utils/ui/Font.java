/*
 * Maps each TYPE_FONT value to a font file under the assets fonts folder and builds a Typeface
 * from it on every call. Callers pass an AssetManager, usually from a context.
 */
package co.belretor.m2m.utils.ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

public class Font {

    public enum TYPE_FONT {
        LIGHT,
        BOLD,
        MEDIUM,
        REGULAR
    }

    /**
     * A null fontType matches none of the branches, because == compares references, and falls to
     * the final else, which gives the same regular font as REGULAR.
     */
    public static Typeface GetFont(AssetManager assetManager, TYPE_FONT fontType) {
        Typeface typeface;
        if (fontType == TYPE_FONT.LIGHT) {
            typeface = Typeface.createFromAsset(assetManager, "fonts/Quicksand-Light.ttf");
        } else if (fontType == TYPE_FONT.BOLD) {
            typeface = Typeface.createFromAsset(assetManager, "fonts/Quicksand-Bold.ttf");
        } else if (fontType == TYPE_FONT.MEDIUM) {
            typeface = Typeface.createFromAsset(assetManager, "fonts/Quicksand-Medium.ttf");
        } else if (fontType == TYPE_FONT.REGULAR) {
            typeface = Typeface.createFromAsset(assetManager, "fonts/Quicksand-Regular.ttf");
        } else {
            typeface = Typeface.createFromAsset(assetManager, "fonts/Quicksand-Regular.ttf");
        }
        return typeface;
    }
}
