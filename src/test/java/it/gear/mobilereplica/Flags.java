package it.gear.mobilereplica;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashSet;
import java.util.Set;

/**
 * The product configuration a test runs: the app's R.bool flags as config.xml ships them, except those a test turns
 * on with {@link #on}; after each test they are all back as shipped. robolectric.properties installs it for every test.
 */
@Implements(Resources.class)
public class Flags extends ShadowResources {
    private static final Set<String> ON = new HashSet<>();
    private static final java.util.Map<String, Integer> INTEGERS = new java.util.HashMap<>();

    @RealObject
    private Resources resources;

    /** Turns these flags on for the test, and every other flag back to its shipped value. */
    public static void on(String... names) {
        ON.clear();
        java.util.Collections.addAll(ON, names);
    }

    /** Gives the integer setting NAME this value for the test. */
    public static void set(String name, int value) {
        INTEGERS.put(name, value);
    }

    @Resetter
    public static void reset() {
        ON.clear();
        INTEGERS.clear();
        ShadowResources.reset();
    }

    @Implementation
    protected boolean getBoolean(int id) {
        if (ON.contains(resources.getResourceEntryName(id))) return true;
        return reflector(ResourcesReflector.class, resources).getBoolean(id);
    }

    @Implementation
    protected int getInteger(int id) {
        Integer set = INTEGERS.get(resources.getResourceEntryName(id));
        return set != null ? set : reflector(ResourcesReflector.class, resources).getInteger(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);

        @Direct
        int getInteger(int id);
    }
}
