package it.gear.mobilereplica.tv.presenter;

import androidx.leanback.widget.HeaderItem;

/**
 * Header carrying either a drawable resource id or a file path for its icon, plus a flag that
 * makes the presenter indent it as a sub-item.
 */
public class IconHeaderItem extends HeaderItem {
	
    /** Represents a tab with no icon */
	final static int ICON_NONE = -1;

	private int mIconResId = ICON_NONE;
	
	/**
	 * An empty path means no file icon, and the presenter then uses the resource id. The path
	 * constructor leaves the id at ICON_NONE.
	 */
	private String mIconPath = "";
	
	private boolean mSubItem = false;

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param iconResId
	 */
	public IconHeaderItem(String title, int iconResId) {
		super(title);
		
		this.mIconResId = iconResId;
	}

	/**
	 * Constructor
	 * @param title
	 * @param iconResId
	 * @param isSubItem
	 */
	public IconHeaderItem(String title, int iconResId, boolean isSubItem) {
		super(title);
		
		this.mSubItem = isSubItem;
		this.mIconResId = iconResId;
	}
	
	/**
	 * Constructor
	 * @param title
	 * @param iconPath
	 */
	public IconHeaderItem(String title, String iconPath) {
		super(title);
		
		this.mIconPath = iconPath;
	}
	

	int getIconResId() {
		return mIconResId;
	}
	
	String getIconPath() {
		return mIconPath;
	}
	
	
	boolean isSubItem() {
		return mSubItem;
	}
}
