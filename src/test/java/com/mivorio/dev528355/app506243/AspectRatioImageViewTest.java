/*
 * Each view test builds the view from a Robolectric attribute set and gives it a drawable of known
 * size. It then measures the view under MeasureSpecs and compares the measured sides with the
 * expected ones. The Glide test parses the application's manifest for module declarations.
 */
package com.mivorio.dev528355.app506243;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** AspectRatioImageView sized from its attributes; Glide finds GlideConfiguration in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * The activity is built but never created, because it only serves as the context the views are
     * made with.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    private AspectRatioImageView view(AttributeSet attrs, int width, int height) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // A GradientDrawable with setSize reports that size as its intrinsic width and height,
        // which gives the view a known image ratio without loading a bitmap.
        GradientDrawable image = new GradientDrawable();
        image.setSize(width, height);
        view.setImageDrawable(image);
        return view;
    }

    @Test
    public void sidesFollowTheImageWithinTheSpaceAndTheAnchorCapsIt() {
        int atMost300 = MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST);

        // Both sides are adjustable under AT_MOST 300. The 100x50 image (2:1) grows to the 300
        // limit, and the height follows as 300 / 2 = 150.
        AspectRatioImageView both = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, "width|height").build(), 100, 50);
        both.measure(atMost300, atMost300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // Only the width: the height follows the width (300 wide, 200x100 image: 150).
        AspectRatioImageView width = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, "width").build(), 200, 100);
        width.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), atMost300);
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        // An anchor 400 wide with ratio 0.5 and padding 20 caps the width at 180.
        AspectRatioImageView anchored = view(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustDimension, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.ratioAnchor, "@id/recycler").build(), 100, 50);
        // Padding of 10 on each side adds 20 per axis, so the asserted sides are the 180x90
        // content plus 20, which keeps the image's 2:1 ratio.
        anchored.setPadding(10, 10, 10, 10);
        FrameLayout anchor = new FrameLayout(activity);
        anchor.setId(R.id.recycler);
        // The anchor is never measured or laid out, so its width of 400 is known only from these
        // layout params.
        anchor.setLayoutParams(new ViewGroup.LayoutParams(400, ViewGroup.LayoutParams.MATCH_PARENT));
        // The anchor holds the view, so the id that ratioAnchor names is in the view's hierarchy.
        anchor.addView(anchored);
        anchored.measure(atMost300, atMost300);
        assertEquals(180 + 20, anchored.getMeasuredWidth());
        assertEquals(90 + 20, anchored.getMeasuredHeight());
    }

    @Test
    public void glideFindsGlideConfigurationInTheManifest() {
        // ManifestParser reads the Glide module entries declared in the application's manifest,
        // and exactly one must be there.
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
