package com.pridatra.views;

/**
 * The pager adapter of VerticalViewPager: support-v4's PagerAdapter.
 */
public abstract class PagerAdapter extends android.support.v4.view.PagerAdapter {
}
