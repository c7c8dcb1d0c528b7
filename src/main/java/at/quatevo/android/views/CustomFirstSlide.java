/*
 * Intro slide that inflates the first-slide layout with the branding background and button colors.
 * Half a second after its view is created, it starts the animation of the AnimatedSvgView with id
 * svglogo.
 */
package at.quatevo.android.views;

import agency.tango.materialintroscreen.SlideFragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import at.quatevo.android.R;

public class CustomFirstSlide extends SlideFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first_slide, container, false);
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
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Posted on a Handler bound to the current thread's looper, so the logo is looked up in
        // the slide's root view and started 500 ms later.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                    ((AnimatedSvgView)view.findViewById(R.id.svglogo)).start();
            }
        }, 500);
    }

}
