/*
 * Intro slide that inflates the custom-slide layout with the branding colors and lets the user
 * move past it only while its checkbox is ticked.
 */
package at.quatevo.android.views;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import at.quatevo.android.R;

public class CustomSlide extends SlideFragment {
    private CheckBox checkBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_slide, container, false);
        checkBox = view.findViewById(R.id.checkBox);
        return view;
    }

    @Override
    public int backgroundColor() {
        return R.color.tv_branding;
    }

    @Override
    public int buttonsColor() {
        return R.color.tv_branding_dark;
    }

    @Override
    public boolean canMoveFurther() {
       // checkBox is assigned in onCreateView, so this relies on the slide's view having been
       // created first.
       return checkBox.isChecked();
    }
}
