/*
 * Renders leanback row headers from IconHeaderItem models. onCreateViewHolder inflates a header
 * view dimmed to the theme's unselected alpha, and onBindViewHolder fills in the icon and label.
 * Section headers are made non-focusable and show no icon. onSelectLevelChanged fades the view
 * between that alpha and full opacity, using the alpha field written at view creation.
 */
package at.quatevo.android.ui.tv;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.SectionRow;

import at.quatevo.android.R;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.views.IconTextDrawable;

/**
 * Presenter to render an {@link IconHeaderItem}.
 */
public class IconHeaderItemPresenter extends RowHeaderPresenter {

    private final static String TAG = IconHeaderItemPresenter.class.getSimpleName();

    // Constants related to the view
    private float mUnselectedAlpha;

    /**
     * Reading the alpha here stores it for onSelectLevelChanged and lets each new view start
     * dimmed.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {

        // Store some constants
        mUnselectedAlpha = parent.getResources()
                .getFraction(R.fraction.lb_browse_header_unselect_alpha, 1, 1);

        // Inflate the layout
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.icon_header_item, null);
        v.setFocusable(true);
        v.setAlpha(mUnselectedAlpha);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {

        // Get the model
        IconHeaderItem headerItem;
        // Only SectionRow and ListRow items with an IconHeaderItem header are handled; any other
        // item or header type throws ClassCastException.
        if (item instanceof SectionRow) {
            headerItem = (IconHeaderItem) ((SectionRow)item).getHeaderItem();
        } else {
            headerItem = (IconHeaderItem) ((ListRow)item).getHeaderItem();
        }

        // Get the view of the ViewHolder
        View root = holder.view;

        // Bind the icon
        ImageView iconView = root.findViewById(R.id.header_icon);
        String iconName = headerItem.getIconName();
        // Null or ICON_NONE clears the drawable a recycled view may still show.
        if (iconName != null && !IconHeaderItem.ICON_NONE.equals(iconName)) {
            // The icon is drawn in white at 20dp converted to pixels for this view's display.
            iconView.setImageDrawable(
                    new IconTextDrawable(iconName,
                            Utils.convertDpToPixel(iconView.getContext(), 20),Color.WHITE)
            );
        } else {
            iconView.setImageDrawable(null);
        }

        // Bind the label
        TextView label = root.findViewById(R.id.header_label);
        label.setText(headerItem.getName());

        // Recycled views may have served either row kind, so both branches set focusability and
        // visibility explicitly; a section label is hidden when its name is empty.
        if (item instanceof SectionRow) {
            holder.view.setFocusable(false);

            iconView.setVisibility(View.GONE);

            if (headerItem.getName().length() > 0) {
                label.setVisibility(View.VISIBLE);
            } else {
                label.setVisibility(View.GONE);
            }
        } else {
            label.setVisibility(View.VISIBLE);

            holder.view.setFocusable(true);

            iconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onSelectLevelChanged(ViewHolder holder) {
        // Alpha runs linearly from the unselected value at level 0 to 1 at level 1; with 0.5
        // unselected, level 0.5 gives 0.75.
        holder.view.setAlpha(mUnselectedAlpha
                + holder.getSelectLevel() * (1.0f - mUnselectedAlpha));
    }

    /**
     * No load or listener needs releasing, and the next bind overwrites the icon and label.
     */
    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
        // Do nothing
    }

}
