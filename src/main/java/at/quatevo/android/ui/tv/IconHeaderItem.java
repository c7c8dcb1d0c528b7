package at.quatevo.android.ui.tv;

import androidx.leanback.widget.HeaderItem;

/**
 * Header item to contain and display an icon next to the label.
 */
public class IconHeaderItem extends HeaderItem {

    private final static String TAG = IconHeaderItem.class.getSimpleName();

    // Empty icon name
    public static final String ICON_NONE = "";
    // Icon name
    private String mIconName = ICON_NONE;

    /**
     * iconName may be null. The presenter treats null like ICON_NONE.
     */
    public IconHeaderItem(long id, String name, String iconName) {
        super(id,name);
        mIconName = iconName;
    }

    /**
     * The icon stays ICON_NONE, so no icon is drawn.
     */
    public IconHeaderItem(String name) {
        super(name);
    }

    public String getIconName() {
        return mIconName;
    }
    
    public void setIconName(String iconName) {
        mIconName = iconName;
    }

}
