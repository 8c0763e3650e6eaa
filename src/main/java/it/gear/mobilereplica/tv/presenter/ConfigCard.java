package it.gear.mobilereplica.tv.presenter;

/**
 * A card of the TV settings row: its title (the action it stands for) and its icon.
 */
public class ConfigCard {
    private final String mTitle;
    private final int mLocalImageResource;

    public ConfigCard(String title, int localImageResource) {
        mTitle = title;
        mLocalImageResource = localImageResource;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getLocalImageResource() {
        return mLocalImageResource;
    }
}
