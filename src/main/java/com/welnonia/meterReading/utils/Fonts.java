/*
 * Applies custom fonts across a view tree by matching each TextView's tag text against a fixed set
 * of font names and loading the matching font file from the app's assets. setupLayoutTypefaces
 * recurses through every ViewGroup's children, and for each tagged TextView it picks an
 * AssetTypefaces constant and hands it to getTypeface. getTypeface maps that constant to an asset
 * filename and builds a new Typeface on each call, with no caching. Exceptions raised while
 * styling a view are caught and ignored, so that view keeps whatever typeface it already had.
 */
package com.welnonia.meterReading.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fonts class
 */
public class Fonts {

    /**
     * assets typefaces
     */
    private enum AssetTypefaces {
        /**
         * Each constant's name is also the tag string a layout must set, since an enum's toString
         * returns its name; renaming a constant changes which tags match (for example, tag
         * "RobotoBold" selects RobotoBold and loads "Roboto-Bold.ttf").
         */
        RobotoLight, RobotoThin, RobotoBold, RobotoMedium, RobotoRegular, RobotoCondensedBold, RobotoCondensedLight, RobotoCondensedRegular,
        FontAwesomeWebfont
    }

    /**
     * Load the typeface for the given asset font
     *
     * @param font  asset font to load
     * @param mngr  asset manager holding the font files
     * @return the loaded typeface
     */
    private static Typeface getTypeface(AssetTypefaces font, AssetManager mngr) {
        Typeface typeface = null;

            // Switching on a null font throws NullPointerException, but the only caller always
            // passes a constant.
            switch (font) {
                case RobotoLight:
                    // createFromAsset reads the file on every call, so ten views tagged
                    // RobotoLight load the font ten times.
                    typeface = Typeface.createFromAsset(mngr, "Roboto-Light.ttf");
                    break;
                case RobotoThin:
                    typeface = Typeface.createFromAsset(mngr, "Roboto-Thin.ttf");
                    break;
                case RobotoCondensedBold:
                    typeface = Typeface.createFromAsset(mngr, "RobotoCondensed-Bold.ttf");
                    break;
                case RobotoMedium:
                    typeface = Typeface.createFromAsset(mngr, "Roboto-Medium.ttf");
                    break;
                case RobotoRegular:
                    typeface = Typeface.createFromAsset(mngr, "Roboto-Regular.ttf");
                    break;
                case RobotoBold:
                    typeface = Typeface.createFromAsset(mngr, "Roboto-Bold.ttf");
                    break;
                case RobotoCondensedLight:
                    typeface = Typeface.createFromAsset(mngr, "RobotoCondensed-Light.ttf");
                    break;
                case RobotoCondensedRegular:
                    typeface = Typeface.createFromAsset(mngr, "RobotoCondensed-Regular.ttf");
                    break;
                case FontAwesomeWebfont:
                    typeface = Typeface.createFromAsset(mngr, "fontawesome-webfont.ttf");
                    break;
                default:
                    typeface = Typeface.DEFAULT;
                    break;
            }

        return typeface;
    }

    /**
     * Setup layout typefaces based on each textview tag
     *
     * @param view     root view to walk
     * @param context  context used to access assets
     */
    public static void setupLayoutTypefaces(View view, Context context) {

        // Each recursive call fetches the asset manager again from the context rather than
        // receiving it from its parent.
        AssetManager mngr = context.getAssets();
        // Every call has its own try, so a failure inside one child's call is caught there and the
        // parent's loop moves on to the remaining siblings.
        try {

            // Containers are only walked and never restyled; only leaf TextViews get a typeface.
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                // The child count is read on every pass, and children are handled in index order,
                // depth first.
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View childView = viewGroup.getChildAt(i);
                    setupLayoutTypefaces(childView, context);
                }
            }
            else if (view instanceof TextView && view.getTag() != null) {

                // The match is on the tag's string form, exact and case-sensitive, so any tag
                // object whose toString equals a constant name works. A tag that matches no name
                // leaves the view unchanged.
                if (view.getTag().toString().equals(AssetTypefaces.RobotoLight.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.RobotoLight, mngr));
                } else if (view.getTag().toString().equals(AssetTypefaces.RobotoCondensedRegular.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.RobotoCondensedRegular, mngr));
                } else if (view.getTag().toString().equals(AssetTypefaces.RobotoMedium.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.RobotoMedium, mngr));
                } else if (view.getTag().toString().equals(AssetTypefaces.RobotoRegular.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.RobotoRegular, mngr));
                } else if (view.getTag().toString().equals(AssetTypefaces.RobotoBold.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.RobotoBold, mngr));
                } else if (view.getTag().toString().equals(AssetTypefaces.RobotoCondensedBold.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.RobotoCondensedBold, mngr));
                } else if (view.getTag().toString().equals(AssetTypefaces.RobotoCondensedLight.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.RobotoCondensedLight, mngr));
                } else if (view.getTag().toString().equals(AssetTypefaces.RobotoThin.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.RobotoThin, mngr));
                } else if (view.getTag().toString().equals(AssetTypefaces.FontAwesomeWebfont.toString())) {
                    ((TextView) view).setTypeface(Fonts.getTypeface(AssetTypefaces.FontAwesomeWebfont, mngr));
                }
            }
        } catch (Exception ex) {
        }
    }
}
