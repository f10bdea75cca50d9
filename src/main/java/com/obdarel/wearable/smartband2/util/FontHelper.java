/*
 * Sets a bundled font on views chosen by an integer language code, loading each font file from the
 * app assets once and reusing it. applyFontToGroup walks a view tree and passes each leaf view to
 * applyFont, which resolves the code to an asset name, fills the shared static cache on first use
 * and then sets the typeface.
 */
package com.obdarel.wearable.smartband2.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;

public class FontHelper {
    public static HashMap<String, Typeface> fontCache;

    public static void applyFont(View view, Context ctx, int lang) {
        String typefaceName = null;

        // Codes 0 to 3 map to fonts under the assets "fonts/" folder; any other code returns at
        // once and leaves the view unchanged.
        switch (lang) {
            case 0:
                typefaceName = "Lohit-Tamil.ttf";
                break;
            case 1:
                typefaceName = "Padauk.ttf";
                break;
            case 2:
                typefaceName = "Roboto-Medium.ttf";
                break;
            case 3:
                typefaceName = "Roboto-Regular.ttf";
                break;
            default:
                return;
        }

        // The cache is created on the first call with a known code and is keyed by file name, so
        // later calls reuse the loaded font.
        if (fontCache == null) {
            fontCache = new HashMap<String, Typeface>();
        }

        Typeface font = fontCache.get(typefaceName);
        if (font == null) {
            font = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + typefaceName);
            fontCache.put(typefaceName, font);
        }

        if (view instanceof TextView) {
            ((TextView) view).setTypeface(font);
        } else if (view instanceof Button) {
            ((Button) view).setTypeface(font);
        } else if (view instanceof EditText) {
            ((EditText) view).setTypeface(font);
        }
    }

    /**
     * Only leaf views are styled: nested groups are recursed into, and the root group itself never
     * reaches applyFont.
     */
    public static void applyFontToGroup(ViewGroup root, Context ctx, int lang) {
        if (root == null)
            return;

        for (int i = 0; i < root.getChildCount(); i++) {
            View view = root.getChildAt(i);
            if (view instanceof ViewGroup) {
                applyFontToGroup((ViewGroup) view, ctx, lang);
            } else {
                applyFont(view, ctx, lang);
            }
        }
    }
}
