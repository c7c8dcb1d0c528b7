// Stand-in for agency.tango.materialintroscreen.SlideFragment (material-intro-screen, not served
// by any registry). Subclasses give their own view and colours; a slide made by
// SlideFragmentBuilder reads them from its arguments and shows its image, title and description.
package agency.tango.materialintroscreen;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Keeps a slide's colours, permissions, image, title and description in its arguments Bundle,
 * reading an empty Bundle when none is set, and builds its view in code as a centred column.
 */
public class SlideFragment extends Fragment {
    static final String BACKGROUND_COLOR = "background_color";
    static final String BUTTONS_COLOR = "buttons_color";
    static final String POSSIBLE_PERMISSIONS = "possible_permissions";
    static final String IMAGE = "image";
    static final String TITLE = "title";
    static final String DESCRIPTION = "description";

    private Bundle args() {
        return getArguments() != null ? getArguments() : new Bundle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context c = inflater.getContext();
        int pad = (int) (16 * c.getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(pad, pad, pad, pad);

        ImageView image = new ImageView(c);
        if (args().getInt(IMAGE) != 0) {
            image.setImageResource(args().getInt(IMAGE));
        }
        layout.addView(image);

        TextView title = new TextView(c);
        title.setText(args().getString(TITLE));
        title.setTextColor(Color.WHITE);
        title.setTextSize(24);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, pad, 0, pad);
        layout.addView(title);

        TextView description = new TextView(c);
        description.setText(args().getString(DESCRIPTION));
        description.setTextColor(Color.WHITE);
        description.setTextSize(16);
        description.setGravity(Gravity.CENTER);
        layout.addView(description);
        return layout;
    }

    public int backgroundColor() {
        return args().getInt(BACKGROUND_COLOR, android.R.color.black);
    }

    public int buttonsColor() {
        return args().getInt(BUTTONS_COLOR, android.R.color.black);
    }

    public String[] possiblePermissions() {
        return args().getStringArray(POSSIBLE_PERMISSIONS);
    }

    public boolean canMoveFurther() {
        return true;
    }
}
