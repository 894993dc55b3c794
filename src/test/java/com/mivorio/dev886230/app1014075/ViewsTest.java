/*
 * Tests custom views under Robolectric by measuring them and inspecting them directly.
 * AspectRatioImageView is measured with a 600x400 bitmap under several adjust modes, under padding
 * and under a width share of a reference view. Every expected size follows from the bitmap's 3:2
 * ratio. DetachingRecyclerView is checked to drop its adapter when removed from its parent. A last
 * test reads Glide's decode format to confirm the configuration the app expects is in effect.
 */
package com.mivorio.dev886230.app1014075;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView imageView(String adjust, String widthRatio) {
        // The referenceView attribute names @android:id/content, so a test that sets a widthRatio
        // must give an ancestor that id.
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, "@android:id/content");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)));
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST specs let the view pick any size up to the given bounds.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewFollowsItsDrawableAndTheReferenceShare() {
        int density = (int) activity.getResources().getDisplayMetrics().density;
        // With density 1, the pixel values asserted below equal the dp values.
        assertEquals(1, density);
        // Both sides may adjust: the width fits 300, and the height follows as 300 × 400 / 600 =
        // 200.
        int[] both = measure(imageView("width|height", null), 300, 300);
        assertEquals(300, both[0]);
        assertEquals(200, both[1]);

        int[] width = measure(imageView("width", null), 300, 500);
        assertEquals(300, width[0]);
        assertEquals(200, width[1]);

        // Height-driven: the height is 100, and the width follows as 100 × 600 / 400 = 150, under
        // the 500 limit.
        int[] height = measure(imageView("height", null), 500, 100);
        assertEquals(150, height[0]);
        assertEquals(100, height[1]);

        // In a scrolling container the height is unspecified, with size 0: only the width limits.
        AspectRatioImageView scrolled = imageView("width|height", null);
        scrolled.setPadding(10, 10, 10, 10);
        // The content width is 320 − 20 = 300, which gives a content height of 200, plus 20
        // padding = 220.
        scrolled.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(320, scrolled.getMeasuredWidth());
        assertEquals(220, scrolled.getMeasuredHeight());

        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView capped = imageView("width|height", "0.5");
        reference.addView(capped);
        int[] share = measure(capped, 300, 300);
        // The width share 0.5 of the reference's 400 caps the width at 200, and the height is 200
        // × 400 / 600 = 133.3, truncated to 133.
        assertEquals(200, share[0]);
        assertEquals(133, share[1]);
    }

    @Test
    public void detachingRecyclerViewLetsGoOfItsAdapter() {
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        // Removing the list from its parent must clear its adapter.
        assertNull(list.getAdapter());
    }

    @Test
    public void glideLoadsTheConfigurationFromTheManifest() throws Exception {
        // Reflection reads Glide's private decode format, since no public getter is used here.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(Glide.get(activity)));
    }
}
