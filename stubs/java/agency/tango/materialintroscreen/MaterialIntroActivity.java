// Stand-in for agency.tango.materialintroscreen.MaterialIntroActivity (material-intro-screen, not
// served by any registry). A small intro: the slides sit in a ViewPager built in code, with back,
// message and next buttons below. Next asks for the slide's missing permissions first, then moves
// on; next on the last slide calls onFinish().
package agency.tango.materialintroscreen;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the added SlideFragments one at a time in a ViewPager, with a bar of back, message and
 * next buttons whose colours and visibility follow the current slide. Next first checks
 * canMoveFurther, then asks for any missing permissions. Once the permission request returns, the
 * intro moves on whether or not the permissions were granted, and next on the last slide calls
 * onFinish().
 */
public class MaterialIntroActivity extends AppCompatActivity {
    private static final int PERMISSIONS_REQUEST = 15621;

    private final List<SlideFragment> slides = new ArrayList<>();
    private final List<MessageButtonBehaviour> behaviours = new ArrayList<>();
    private boolean lastSlideAlphaExit;

    private LinearLayout root;
    private ViewPager pager;
    private Button backButton;
    private Button messageButton;
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The subclass adds its slides again on every create, so no old slide fragments are
        // restored.
        super.onCreate(null);

        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        // Moving on goes through the next button only, so the slide's checks always run.
        pager = new ViewPager(this) {
            // Swiping is turned off in this stub, unlike the library, where the user can swipe
            // between slides.
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return false;
            }
        };
        pager.setId(View.generateViewId());
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        LinearLayout bar = new LinearLayout(this);
        backButton = new Button(this);
        backButton.setText("BACK");
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });
        messageButton = new Button(this);
        nextButton = new Button(this);
        nextButton.setText("NEXT");
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        bar.addView(backButton);
        bar.addView(messageButton, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(nextButton);
        root.addView(bar);

        setContentView(root);
    }

    public void addSlide(SlideFragment slideFragment) {
        addSlide(slideFragment, null);
    }

    public void addSlide(SlideFragment slideFragment, MessageButtonBehaviour messageButtonBehaviour) {
        slides.add(slideFragment);
        behaviours.add(messageButtonBehaviour);
        pager.getAdapter().notifyDataSetChanged();
        updateButtons();
    }

    public void enableLastSlideAlphaExitTransition(boolean enableAlphaExitTransition) {
        lastSlideAlphaExit = enableAlphaExitTransition;
    }

    /**
     * Called after next on the last slide. Finishes the activity.
     */
    public void onFinish() {
        finish();
        if (lastSlideAlphaExit) {
            overridePendingTransition(0, android.R.anim.fade_out);
        }
    }

    private void next() {
        SlideFragment slide = slides.get(pager.getCurrentItem());
        if (!slide.canMoveFurther()) {
            return;
        }
        List<String> missing = missingPermissions(slide);
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), PERMISSIONS_REQUEST);
            return;
        }
        moveOn();
    }

    private void moveOn() {
        int position = pager.getCurrentItem();
        if (position == slides.size() - 1) {
            onFinish();
        } else {
            pager.setCurrentItem(position + 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_REQUEST) {
            // The slide has asked once; granted or not, the intro goes on.
            updateButtons();
            moveOn();
        }
    }

    private List<String> missingPermissions(SlideFragment slide) {
        List<String> missing = new ArrayList<>();
        if (slide.possiblePermissions() != null) {
            for (String permission : slide.possiblePermissions()) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        return missing;
    }

    private void updateButtons() {
        int position = pager.getCurrentItem();
        SlideFragment slide = slides.get(position);
        root.setBackgroundColor(ContextCompat.getColor(this, slide.backgroundColor()));
        int buttonsColor = ContextCompat.getColor(this, slide.buttonsColor());
        backButton.setBackgroundColor(buttonsColor);
        messageButton.setBackgroundColor(buttonsColor);
        nextButton.setBackgroundColor(buttonsColor);
        backButton.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);

        // A slide's message button shows once the slide has none of its permissions missing.
        MessageButtonBehaviour behaviour = behaviours.get(position);
        if (behaviour != null && missingPermissions(slide).isEmpty()) {
            messageButton.setText(behaviour.getMessageButtonText());
            messageButton.setOnClickListener(behaviour.getClickListener());
            messageButton.setVisibility(View.VISIBLE);
        } else {
            messageButton.setVisibility(View.INVISIBLE);
        }
    }
}
