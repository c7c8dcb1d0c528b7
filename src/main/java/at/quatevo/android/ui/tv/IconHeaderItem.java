package at.quatevo.android.ui.tv;

import androidx.leanback.widget.HeaderItem;

/**
 * Header item to contain and display an icon next to the label.
 */
public class IconHeaderItem extends HeaderItem {

    private final static String TAG = IconHeaderItem.class.getSimpleName();

    // Empty icon resource id
    public static final String ICON_NONE = "";
    // Icon resource id
    private String mIconResId = ICON_NONE;

    /**
     * iconResId may be null. The presenter treats null like ICON_NONE.
     */
    public IconHeaderItem(long id, String name, String iconResId) {
        super(id,name);
        mIconResId = iconResId;
    }

    /**
     * The icon stays ICON_NONE, so no icon is drawn.
     */
    public IconHeaderItem(String name) {
        super(name);
    }

    public String getIconResId() {
        return mIconResId;
    }
    
    public void setIconResId(String iconResId) {
        mIconResId = iconResId;
    }

}
