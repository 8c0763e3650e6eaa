package it.gear.mobilereplica.widgets.materialdrawer;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;

/**
 * The drawer's toggle, which also keeps a section the user asked for while the drawer closes, so that the
 * section opens once the drawer is closed.
 */
public class MaterialActionBarDrawerToggle extends ActionBarDrawerToggle {
    private MaterialDrawerSection mRequestedSection;

    public MaterialActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
    }

    public void addRequest(MaterialDrawerSection section) {
        mRequestedSection = section;
    }

    public boolean hasRequest() {
        return mRequestedSection != null;
    }

    public MaterialDrawerSection getRequestedSection() {
        return mRequestedSection;
    }

    public void removeRequest() {
        mRequestedSection = null;
    }
}
