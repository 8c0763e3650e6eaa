/*
 * Builds the rows of a navigation drawer and later changes the check and visibility state of rows
 * already built. Every factory overload creates a MaterialDrawerSection, wires it to the single
 * static click listener, and sets a title plus an icon, target or view tag. The tag is what the
 * two state methods match, as a prefix followed by a category id. setMaterialSectionListener must
 * run before the factories, since each section takes whatever listener is stored at creation time.
 */
package it.gear.mobilereplica.mobile.presenter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import it.gear.mobilereplica.utils.Common;
import it.gear.mobilereplica.widgets.materialdrawer.MaterialDrawerSection;

import java.util.List;

public class DrawerSectionPresenter {

    /**
     * Shared by every section built after it is set; assigning a new listener does not change
     * sections already created.
     */
    private static MaterialDrawerSection.MaterialSectionListener mMaterialSectionListener;

    public static void setMaterialSectionListener(MaterialDrawerSection.MaterialSectionListener listener) {
        mMaterialSectionListener = listener;
    }

    /**
     * The separator is full width and 1 pixel high, with top and bottom margins of 8 dp converted
     * by the screen density: at density 2.0 each margin is 16 px. Returns the id generated for the
     * divisor.
     */
    public static int addDivisor(Context context, LinearLayout mLayoutToAddSections) {
        View divisor = new View(context);
        divisor.setBackgroundColor(Color.parseColor("#e0e0e0"));
        divisor.setId(Common.generateViewId());
        float scale = context.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1));
        layoutParams.setMargins(0, (int) (8 * scale), 0, (int) (8 * scale));

        mLayoutToAddSections.addView(divisor, layoutParams);

        return divisor.getId();
    }

    /**
     * The fourth constructor argument differs by overload: 0 with a Fragment target, 1 with an
     * Intent target and 2 in the rest. The second is 1 for rows built from an icon resource, 3 for
     * tag-only rows and 4 for rows with a cover bitmap.
     */
    public static MaterialDrawerSection newSection(Context context, String title, int iconResource, int accentColorId, Fragment fragment) {
        MaterialDrawerSection materialDrawerSection = new MaterialDrawerSection(context, 1, true, 0);
        materialDrawerSection.setOnClickListener(mMaterialSectionListener);
        materialDrawerSection.setIcon(ResourcesCompat.getDrawable(context.getResources(), iconResource, null), ResourcesCompat.getDrawable(context.getResources(), accentColorId, null));
        materialDrawerSection.setTitle(title);
        materialDrawerSection.setTarget(fragment);
        return materialDrawerSection;
    }

    public static MaterialDrawerSection newSection(Context context, String title, int iconResource, int accentColorId, Intent intent) {
        MaterialDrawerSection materialDrawerSection = new MaterialDrawerSection(context, 1, true, 1);
        materialDrawerSection.setOnClickListener(mMaterialSectionListener);
        materialDrawerSection.setIcon(ResourcesCompat.getDrawable(context.getResources(), iconResource, null), ResourcesCompat.getDrawable(context.getResources(), accentColorId, null));
        materialDrawerSection.setTitle(title);
        materialDrawerSection.setTarget(intent);
        return materialDrawerSection;
    }

    /**
     * The listener passed here becomes the section's target, while clicks still go to the static
     * listener.
     */
    public static MaterialDrawerSection newSection(Context context, String title, int iconResource, int accentColorId, MaterialDrawerSection.MaterialSectionListener materialSectionListener) {
        MaterialDrawerSection materialDrawerSection = new MaterialDrawerSection(context, 1, true, 2);
        materialDrawerSection.setOnClickListener(mMaterialSectionListener);
        materialDrawerSection.setIcon(ResourcesCompat.getDrawable(context.getResources(), iconResource, null), ResourcesCompat.getDrawable(context.getResources(), accentColorId, null));
        materialDrawerSection.setTitle(title);
        materialDrawerSection.setTarget(materialSectionListener);
        return materialDrawerSection;
    }

    public static MaterialDrawerSection newSection(Context context, String title, int iconResource, int accentColorId) {
        MaterialDrawerSection materialDrawerSection = new MaterialDrawerSection(context, 1, true, 2);
        materialDrawerSection.setOnClickListener(mMaterialSectionListener);
        materialDrawerSection.setTitle(title);
        materialDrawerSection.setIcon(ResourcesCompat.getDrawable(context.getResources(), iconResource, null), ResourcesCompat.getDrawable(context.getResources(), accentColorId, null));
        return materialDrawerSection;
    }

    /**
     * flags goes to setIconColor after useRealColor(false), and the tag is stored on the section's
     * view for the state methods below.
     */
    public static MaterialDrawerSection newSection(Context context, String title, int iconResource, int accentColorId, int flags, String tag) {
        MaterialDrawerSection materialDrawerSection = new MaterialDrawerSection(context, 1, true, 2);
        materialDrawerSection.setOnClickListener(mMaterialSectionListener);
        materialDrawerSection.setTitle(title);
        materialDrawerSection.getView().setTag(tag);
        materialDrawerSection.useRealColor(false);
        materialDrawerSection.setIconColor(flags);
        materialDrawerSection.setIcon(ResourcesCompat.getDrawable(context.getResources(), iconResource, null), ResourcesCompat.getDrawable(context.getResources(), accentColorId, null));
        return materialDrawerSection;
    }

    /**
     * The tag set here is what changeSectionsCheckBoxState and changeSectionsVisibilityState match
     * against.
     */
    public static MaterialDrawerSection newSection(Context context, String title, String tag, MaterialDrawerSection.MaterialSectionListener materialSectionListener) {
        MaterialDrawerSection materialDrawerSection = new MaterialDrawerSection(context, 3, true, 2);
        materialDrawerSection.setOnClickListener(mMaterialSectionListener);
        materialDrawerSection.setTitle(title);
        materialDrawerSection.setTarget(materialSectionListener);
        materialDrawerSection.getView().setTag(tag);
        return materialDrawerSection;
    }

    public static MaterialDrawerSection newSection(Context context, String title, String tag, MaterialDrawerSection.MaterialSectionListener materialSectionListener, Bitmap cover) {
        MaterialDrawerSection materialDrawerSection = new MaterialDrawerSection(context, 4, true, 2);
        materialDrawerSection.setOnClickListener(mMaterialSectionListener);
        materialDrawerSection.setTitle(title);
        materialDrawerSection.setTarget(materialSectionListener);
        materialDrawerSection.getView().setTag(tag);
        materialDrawerSection.setIcon(cover);
        return materialDrawerSection;
    }

    /**
     * Checks the section whose tag is exactly tag + categoryId and unchecks every other section
     * whose tag contains tag; sections with an empty tag or one without tag inside are left alone.
     * Example with tag "CAT_" and categoryId "5": "CAT_5" is checked, "CAT_7" unchecked, "MENU"
     * untouched.
     */
    public static void changeSectionsCheckBoxState(List<MaterialDrawerSection> mDrawerSectionsList, String categoryId, String tag) {
        try {
            if (mDrawerSectionsList != null) {
                for (MaterialDrawerSection materialDrawerSection : mDrawerSectionsList) {
                    // A view tag that is not a String makes this cast throw, and the catch below
                    // then ends the whole pass.
                    String sectionTag = (String) materialDrawerSection.getView().getTag();
                    if (!TextUtils.isEmpty(sectionTag)) {
                        if (sectionTag.equals(tag + categoryId)) {
                            materialDrawerSection.changeCheckBoxState(true);
                        } else if (sectionTag.contains(tag)) {
                            materialDrawerSection.changeCheckBoxState(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    /**
     * With idCategory "-2" every section with a non-empty tag becomes GONE when invish is true and
     * VISIBLE otherwise. Else a section whose tag contains tag but is not tag + idCategory follows
     * invish the same way, and one tagged exactly tag + idCategory, or "TAG", is made visible.
     * Example with tag "CAT_", idCategory "5", invish true: "CAT_7" is hidden, "CAT_5" shown,
     * "MENU" untouched.
     */
    public static void changeSectionsVisibilityState(List<MaterialDrawerSection> mDrawerSectionsList, String idCategory, boolean invish, String tag) {
        try {
            if (mDrawerSectionsList != null) {
                for (MaterialDrawerSection materialDrawerSection : mDrawerSectionsList) {
                    String sectionTag = (String) materialDrawerSection.getView().getTag();
                    if (!TextUtils.isEmpty(sectionTag)) {
                        // This test comes first, so with "-2" the tag prefix is not checked at
                        // all.
                        if (idCategory.equals("-2")) {
                            materialDrawerSection.getView().setVisibility(invish ? View.GONE : View.VISIBLE);
                        } else if (!sectionTag.equals(tag + idCategory) && sectionTag.contains(tag)) {
                            materialDrawerSection.getView().setVisibility(invish ? View.GONE : View.VISIBLE);
                        } else if (sectionTag.equals("TAG") || sectionTag.equals(tag + idCategory)) {
                            materialDrawerSection.getView().setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
