/*
 * Gives ViewPager pages a cube-like turn by scaling and rotating a child view with id
 * relative_root. Every page passed in must contain that child.
 */
package com.belrobex.financial_management.other;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belrobex.financial_management.R;

public class MyPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {

        // Only pages partly on screen are changed. Pages at ±1 or beyond keep the last values they
        // were given.
        if (position < 1 && position > -1) {
            ViewGroup relative_root = (ViewGroup) page
                    .findViewById(R.id.relative_root);
            // Scale shrinks with distance from center but not below 0.8: position 0.1 gives 0.9,
            // and 0.5 gives max(0.8, 0.5) = 0.8.
            relative_root.setScaleX(Math.max(0.8f, 1 - Math.abs(position)));
            relative_root.setScaleY(Math.max(0.8f, 1 - Math.abs(position)));

            relative_root.setPivotX(relative_root.getWidth() * 0.5f);
            relative_root.setPivotY(relative_root.getHeight() * 0.5f);
            // Rotation about the vertical axis grows linearly: position 0.5 gives -45 degrees,
            // -0.5 gives 45.
            relative_root.setRotationY(-position * 90);
        }
    }


}
