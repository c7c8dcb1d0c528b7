// Stand-in for agency.tango.materialintroscreen.SlideFragmentBuilder (material-intro-screen, not
// served by any registry): builds a plain SlideFragment whose settings are kept in its arguments.
package agency.tango.materialintroscreen;

import android.os.Bundle;

/**
 * Collects slide settings in a Bundle and sets it as the arguments of the SlideFragment made by
 * build().
 */
public class SlideFragmentBuilder {
    private final Bundle args = new Bundle();

    public SlideFragmentBuilder backgroundColor(int backgroundColor) {
        args.putInt(SlideFragment.BACKGROUND_COLOR, backgroundColor);
        return this;
    }

    public SlideFragmentBuilder buttonsColor(int buttonsColor) {
        args.putInt(SlideFragment.BUTTONS_COLOR, buttonsColor);
        return this;
    }

    public SlideFragmentBuilder possiblePermissions(String[] possiblePermissions) {
        args.putStringArray(SlideFragment.POSSIBLE_PERMISSIONS, possiblePermissions);
        return this;
    }

    public SlideFragmentBuilder image(int image) {
        args.putInt(SlideFragment.IMAGE, image);
        return this;
    }

    public SlideFragmentBuilder title(String title) {
        args.putString(SlideFragment.TITLE, title);
        return this;
    }

    public SlideFragmentBuilder description(String description) {
        args.putString(SlideFragment.DESCRIPTION, description);
        return this;
    }

    public SlideFragment build() {
        SlideFragment slide = new SlideFragment();
        slide.setArguments(args);
        return slide;
    }
}
