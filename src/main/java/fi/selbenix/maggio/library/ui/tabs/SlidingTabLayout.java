/*
 * Renders a tab bar for a ViewPager: title views from a TabTitleProvider are split into a fixed
 * left group, a horizontally scrollable center group and a fixed right group, and a colored
 * indicator is laid out under the selected title. The tab index used throughout counts left-group
 * children first, then center, then right, and pager positions are used directly as these indices.
 * During swipes, InternalViewPagerListener records the scroll position and offset, and onDraw
 * moves the indicator between neighboring titles. A click that crosses groups suppresses that path
 * and animates the indicator instead, until the pager goes idle. setTabTitleProvider and setTheme
 * must be called before setViewPager, which builds the tab views.
 */
package fi.selbenix.maggio.library.ui.tabs;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.Mutable;
import fi.selbenix.maggio.library.ui.view.TapToScrollToTopListener;
import fi.selbenix.maggio.library.ui.view.styles.TextViewStyle;

public class SlidingTabLayout extends FrameLayout implements ViewTreeObserver.OnScrollChangedListener,
                                                             TabNavigator {
  /**
   * Supplies the indicator color for a tab position, cycling through the configured colors.
   */
  public static class SimpleTabColorizer {
    /**
     * Set through setIndicatorColors and read by getIndicatorColor, so it must be set before the
     * first read; setTheme supplies a single color.
     */
    private int[] mIndicatorColors;

    private SimpleTabColorizer() { }

    /**
     * The modulo cycles through the colors. With colors {A, B}, position 3 gives 3 % 2 = 1, so B;
     * with one color every position gets the same color.
     */
    public final int getIndicatorColor(final int position) {
      return mIndicatorColors[position % mIndicatorColors.length];
    }

    public void setIndicatorColors(final int... colors) {
      mIndicatorColors = colors;
    }
  }

  ////

  /**
   * ViewPager.OnPageChangeListener proxy that triggers invalidate() on page scrolls.
   */
  public class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
    /**
     * The last state reported by onPageScrollStateChanged; it starts at 0, which is
     * ViewPager.SCROLL_STATE_IDLE.
     */
    private int mScrollState;

    private InternalViewPagerListener() { }

    @Override
    public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
      final int tabGroupChildCount = getTabGroupChildCount();
      // Callbacks for positions with no tab view are ignored, for example before populateTabStrip
      // has added any titles.
      if (tabGroupChildCount == 0 || position < 0 || position >= tabGroupChildCount) return;

      // The position is the left-hand page of the swipe, and the offset (0 to 1) is how far it has
      // moved toward the next page; onDraw interpolates the indicator between the two titles using
      // both values.
      mSelectedScrollIndex = position;
      mSelectionOffset = positionOffset;

      if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
        // Title styles are only refreshed here while the pager is idle
        refreshTitleColors();
      }
      // Requests onDraw, which repositions the indicator for the new offset.
      invalidate();

      // The external listener is notified only after the internal state has been updated.
      if (mViewPagerPageChangeListener != null) {
        mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
      }
    }

    @Override
    public void onPageScrollStateChanged(final int state) {
      mScrollState = state;

      // Going idle ends any cross-group click, so onDraw resumes placing the indicator, and brings
      // the selected tab into view if it is in the center group.
      if (state == ViewPager.SCROLL_STATE_IDLE) {
        mInterGroupTabClick = false;
        scrollToTab(mSelectedIndex);
      }

      if (mViewPagerPageChangeListener != null) {
        mViewPagerPageChangeListener.onPageScrollStateChanged(state);
      }
    }

    @Override
    public void onPageSelected(final int position) {
      // On a cross-group click, onDraw is skipped, so the indicator is animated straight to the
      // new title's text span. A center target is clamped so the indicator stays between the side
      // groups when that title is partly scrolled out of view.
      if (mInterGroupTabClick) {
        final View view = getTabBarChildAt(position);
        if (view == null) throw new IllegalStateException("selected view is null");
        Assertions.assertTrue(mTabTitleProvider != null);
        final View container = view;
        final TabGroup tabGroup = mTabTitleProvider.getTabGroup(position);
        final int[] titlePosition = new int[2];
        getTitlePositionInWindow(container, titlePosition);
        if (tabGroup == TabGroup.TAB_GROUP_CENTER) {
          clampCoordinatesInsideCenterView(titlePosition, titlePosition[0], titlePosition[1]);
        }
        animateIndicator(titlePosition[0], titlePosition[1]);
      } else {
        scrollToTab(position);
      }
      // Updated after the indicator handling; onDraw and updateTitlesStyle read this value as the
      // settled selection.
      mSelectedIndex = position;
      refreshTitleColors();
      if (mViewPagerPageChangeListener != null) {
        mViewPagerPageChangeListener.onPageSelected(position);
      }
    }
  }

  ////

  /**
   * OnClickListener for converting selected tab views back into ViewPager selections.
   */
  public class TabClickListener implements OnClickListener {
    final SlidingTabLayout slidingTabLayout = SlidingTabLayout.this;

    private TabClickListener() { }

    public void onClick(final View v) {
      Assertions.assertTrue(mTabTitleProvider != null);
      // Walks every tab view to find the flat index of the clicked view, then compares its group
      // with the group of the currently selected tab.
      runOnAllTabItemViews((currentViewForRunnable, realIndex) -> {
        if (v == currentViewForRunnable) {
          final TabGroup selectedTabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);
          final TabGroup currentTabGroup = mTabTitleProvider.getTabGroup(realIndex);
          // Set before setCurrentItem, so that onPageSelected for this change sees whether the
          // click crosses groups.
          mInterGroupTabClick = selectedTabGroup != currentTabGroup;
          // Clicking the tab that is already current does not change the page; it fires the
          // tap-to-scroll-to-top listener instead, if one is set.
          if (mViewPager.getCurrentItem() != realIndex) {
            mViewPager.setCurrentItem(realIndex);
          } else if (mTapToScrollToTopListener != null) {
            mTapToScrollToTopListener.onTapToScrollToTop();
          }
        }
      });
    }
  }

  ////

  private static final int TAB_VIEW_HORIZONTAL_PADDING_DIPS = 16;
  /**
   * Inner tab edges each get half of this spacing, so adjacent tabs end up one full spacing apart.
   */
  private static final int TAB_VIEW_HORIZONTAL_SPACING_DIPS = 20;

  /**
   * Duration in milliseconds for both the indicator animation and the center-group scroll
   * animation.
   */
  private static final int ANIMATION_DURATION = 250;
  /**
   * Width of the fade views drawn over both edges of the center group.
   */
  private static final int TAB_VIEW_GRADIENT_WIDTH_DIPS = 8;

  /**
   * Callback for runOnAllTabGroups, called once per group.
   */
  public interface ViewGroupRunnable {
    void run(ViewGroup viewGroup);
  }

  /**
   * Callback for runOnAllTabItemViews, receiving each tab view together with its flat tab index.
   */
  public interface ViewIndexRunnable {
    void run(View view, int index);
  }

  /**
   * Reusable buffer for title coordinates computed while drawing.
   */
  private final int[] mOnDrawTempCoordinates = new int[2];
  /**
   * In dp; converted with the display density in populateTabStrip.
   */
  private float mBottomVerticalTabPadding;
  /**
   * Color of the full-width strip that onDraw lays out behind the indicator.
   */
  private int mIndicatorBackgroundColor = Color.TRANSPARENT;
  /**
   * True from a click that moves the selection into another group until the pager reports idle;
   * while it is set, onDraw leaves the indicator to animateIndicator.
   */
  boolean mInterGroupTabClick;
  private final LinearLayout mTabGroupLeft;
  private final LinearLayout mTabGroupCenter;
  private final HorizontalScrollView mTabGroupCenterScrollView;
  private final FrameLayout mTabGroupCenterContainer;
  private final LinearLayout mTabGroupRight;
  private final View mGradientLeft;
  private final View mGradientRight;
  /**
   * Both indicator views have 0×0 layout params; their real bounds come only from the layout()
   * calls in onDraw and animateIndicator.
   */
  private final View mIndicatorBackgroundView;
  private final View mIndicatorView;
  private final SlidingTabLayout.SimpleTabColorizer mTabColorizer;
  /**
   * Flat index of the settled selected page, set in onPageSelected.
   */
  int mSelectedIndex;
  /**
   * Used directly as a pixel height, measured up from the bottom of this layout.
   */
  private float mSelectedIndicatorThickness;
  private TextViewStyle mSelectedItemTitleStyle;
  /**
   * Left-hand page of the current swipe, as reported by onPageScrolled.
   */
  private int mSelectedScrollIndex;
  private float mSelectionOffset;
  /**
   * In dp; converted with the display density in populateTabStrip.
   */
  private float mTopVerticalTabPadding;
  private TextViewStyle mUnselectedItemTitleStyle;
  ViewPager mViewPager;
  private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
  private InternalViewPagerListener mInternalViewPagerListener;
  TabTitleProvider mTabTitleProvider;
  public TapToScrollToTopListener mTapToScrollToTopListener;

  public SlidingTabLayout(final Context context) {
    this(context, null);
  }

  public SlidingTabLayout(final Context context, final AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @SuppressLint("RtlHardcoded")
  public SlidingTabLayout(final Context context, final AttributeSet attrs, final int defStyle) {
    // Builds this hierarchy: a horizontal row holding [left group | center container | right
    // group]. The center container stacks a HorizontalScrollView, which holds the center group,
    // under the two fade views. The indicator background and the indicator are added to this frame
    // last, so they draw above the row.
    super(context, attrs, defStyle);
    // Make sure that the Tab Strips fills this View
    LinearLayout tabGroupContainer = new LinearLayout(context);
    tabGroupContainer.setOrientation(LinearLayout.HORIZONTAL);
    addView(tabGroupContainer, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

    mTabGroupLeft = new LinearLayout(context);
    mTabGroupLeft.setOrientation(LinearLayout.HORIZONTAL);
    mTabGroupLeft.setGravity(Gravity.CENTER_VERTICAL);
    tabGroupContainer.addView(mTabGroupLeft, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    mTabGroupCenterContainer = new FrameLayout(context);
    // Weight 1 lets the center container take the width that the side groups leave over.
    mTabGroupCenterContainer.setLayoutParams(new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT, 1));
    tabGroupContainer.addView(mTabGroupCenterContainer);

    mTabGroupRight = new LinearLayout(context);
    mTabGroupRight.setOrientation(LinearLayout.HORIZONTAL);
    mTabGroupRight.setGravity(Gravity.CENTER_VERTICAL);
    tabGroupContainer.addView(mTabGroupRight, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    mTabGroupCenter = new LinearLayout(context);
    mTabGroupCenter.setGravity(Gravity.CENTER_VERTICAL);

    mTabGroupCenterScrollView = new HorizontalScrollView(context);
    // Scrolling the center group moves its titles, so the indicator has to be redrawn to follow
    // them.
    mTabGroupCenterScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    mTabGroupCenterScrollView.setHorizontalScrollBarEnabled(false);
    mTabGroupCenterScrollView.addView(mTabGroupCenter, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    FrameLayout.LayoutParams scrollViewLayoutParams =
        new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    scrollViewLayoutParams.gravity = Gravity.CENTER_VERTICAL;

    mTabGroupCenterContainer.addView(mTabGroupCenterScrollView);
    mTabGroupCenterScrollView.setLayoutParams(scrollViewLayoutParams);

    // Fade views start with zero height; onLayout sizes them to the center container's height.
    final int gradientDimension = (int)Helpers.convertDpToPixels(context, TAB_VIEW_GRADIENT_WIDTH_DIPS);
    mGradientLeft = new View(context);
    FrameLayout.LayoutParams leftGradientLayoutParams =
        new FrameLayout.LayoutParams(gradientDimension, 0);
    leftGradientLayoutParams.gravity = Gravity.LEFT;
    mGradientLeft.setLayoutParams(leftGradientLayoutParams);
    mTabGroupCenterContainer.addView(mGradientLeft);

    mGradientRight = new View(context);
    FrameLayout.LayoutParams rightGradientLayoutParams =
        new FrameLayout.LayoutParams(gradientDimension, 0);
    rightGradientLayoutParams.gravity = Gravity.RIGHT;
    mGradientRight.setLayoutParams(rightGradientLayoutParams);
    mTabGroupCenterContainer.addView(mGradientRight);

    mIndicatorBackgroundView = new View(context);
    mIndicatorBackgroundView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    addView(mIndicatorBackgroundView);
    mIndicatorView = new View(context);
    mIndicatorView.setLayoutParams(new ViewGroup.LayoutParams(0, 0));
    addView(mIndicatorView);

    mTabColorizer = new SlidingTabLayout.SimpleTabColorizer();
  }

  /**
   * Styles a title with the unselected style and sets its horizontal padding. Outer edges get full
   * padding and inner edges half spacing. At density 2 this is 32px and 20px, so a first text tab
   * gets 32/20 and a middle one 20/20. Image views always take half spacing at the start. Any
   * other view type throws. The unselected style must already have been set by setTheme.
   */
  private void adjustTitleView(final View view, final boolean first, final boolean last) {
    int padding = (int)(TAB_VIEW_HORIZONTAL_PADDING_DIPS * getResources().getDisplayMetrics().density);
    int spacing = (int)(TAB_VIEW_HORIZONTAL_SPACING_DIPS * getResources().getDisplayMetrics().density);
    int paddingStart;
    int paddingEnd;
    if (TextView.class.isInstance(view)) {
      final TextView titleView = (TextView)view;
      titleView.setGravity(Gravity.CENTER);
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, mUnselectedItemTitleStyle.getTextSizeSP());
      titleView.setTypeface(mUnselectedItemTitleStyle.getTypeface());
      TypedValue outValue = new TypedValue();
      // Resolves the theme's selectable-item background, giving the title touch feedback.
      getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
      titleView.setBackgroundResource(outValue.resourceId);
      titleView.setTextColor(mUnselectedItemTitleStyle.getColor());

      paddingStart = first ? padding : (spacing / 2);
      paddingEnd = last ? padding : (spacing / 2);
    } else if (ImageView.class.isInstance(view)) {
      paddingStart = spacing / 2;
      paddingEnd = last ? padding : (spacing / 2);
    } else {
      throw new IllegalStateException("Unsupported view: " + view.getClass());
    }
    view.setPadding(paddingStart, 0, paddingEnd, 0);
  }

  /**
   * Animates the indicator's left and right edges from their current bounds to the target span,
   * re-laying it out on each frame. The height is captured once when the animation starts.
   */
  private void animateIndicator(final int leftX, final int rightX) {
    final int height = getHeight();
    ValueAnimator animator = new ValueAnimator();
    animator.setValues(PropertyValuesHolder.ofInt("left", mIndicatorView.getLeft(), leftX),
                       PropertyValuesHolder.ofInt("right", mIndicatorView.getRight(), rightX));
    animator.addUpdateListener(animation -> {
      final int left = (Integer) animation.getAnimatedValue("left");
      final int right = (Integer) animation.getAnimatedValue("right");
      mIndicatorView.layout(left, (int) (height - mSelectedIndicatorThickness),
                            right, height);
    });
    animator.setDuration(ANIMATION_DURATION);
    animator.setInterpolator(new DecelerateInterpolator());
    animator.start();
  }

  /**
   * Blend {@code color1} and {@code color2} using the given ratio.
   *
   * @param ratio of which to blend. 1.0 will return {@code color1}, 0.5 will give an even blend,
   *              0.0 will return {@code color2}.
   */
  private static int blendColors(final int color1, final int color2, final float ratio) {
    final float inverseRatio = 1f - ratio;
    final float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
    final float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
    final float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
    // Alpha is dropped and the result is opaque. Red (255,0,0) with blue (0,0,255) at ratio 0.25
    // gives (63,0,191) after truncation.
    return Color.rgb((int)r, (int)g, (int)b);
  }

  /**
   * Keeps a span between the right edge of the left group and the left edge of the right group.
   * With the left group ending at 120, a span of 100..200 becomes 120..200.
   */
  private void clampCoordinatesInsideCenterView(final int[] positionsInWindow, final int leftX, final int rightX) {
    positionsInWindow[0] = Math.max(leftX, mTabGroupLeft.getRight());
    positionsInWindow[1] = Math.min(rightX, mTabGroupRight.getLeft());
  }

  /**
   * Returns the group whose direct children include the title, or null if none does. For center
   * titles it returns the outer center container, because that container's left edge lies in the
   * row's coordinates; the scroll offset is subtracted separately. The result is kept in a Mutable
   * because the lambda cannot assign a local, and groups after a match are skipped.
   */
  private @Nullable View getContainerForTitleView(final View titleView) {
    final Mutable<View> resultView = new Mutable<>();
    runOnAllTabGroups(currentViewGroupForRunnable -> {
      if (resultView.getValue() == null) {
        for (int i = 0; i < currentViewGroupForRunnable.getChildCount(); i++) {
          if (titleView == currentViewGroupForRunnable.getChildAt(i)) {
            if (currentViewGroupForRunnable == mTabGroupCenter) {
              resultView.setValue(mTabGroupCenterContainer);
              return;
            }
            resultView.setValue(currentViewGroupForRunnable);
            return;
          }
        }
      }
    });
    return resultView.getValue();
  }

  /**
   * Maps a flat index onto the groups. With 1 left, 3 center and 1 right tab, index 0 is left[0],
   * 1 to 3 are center[0] to center[2], and 4 is right[0]. Indices past the end fall through to the
   * right group's getChildAt.
   */
  private View getTabBarChildAt(final int selectedIndex) {
    final int tabGroupLeftChildCount = mTabGroupLeft.getChildCount();
    final int tabGroupCenterChildCount = mTabGroupCenter.getChildCount();
    if (selectedIndex < tabGroupLeftChildCount) {
      return mTabGroupLeft.getChildAt(selectedIndex);
    } else if (selectedIndex >= tabGroupLeftChildCount &&
               selectedIndex < (tabGroupLeftChildCount + tabGroupCenterChildCount)) {
      final int viewIndexInTabGroupCenter = selectedIndex - tabGroupLeftChildCount;
      return mTabGroupCenter.getChildAt(viewIndexInTabGroupCenter);
    }
    final int viewIndexInTabGroupRight = selectedIndex - tabGroupLeftChildCount - tabGroupCenterChildCount;
    return mTabGroupRight.getChildAt(viewIndexInTabGroupRight);
  }

  private int getTabGroupChildCount() {
    final Mutable<Integer> result = new Mutable<>(0);
    runOnAllTabGroups(current -> result.setValue(result.getValue() + current.getChildCount()));
    return result.getValue();
  }

  /**
   * Fills the array with the left and right edges of the title's content, excluding padding, in
   * row coordinates. Example: center container left 120, scrollX 50, title left 300, width 100,
   * padding 20/20 gives 390..450. If no container is found, the array is left untouched.
   */
  private void getTitlePositionInWindow(final View title, final int[] positionsInWindow) {
    final View container = getContainerForTitleView(title);
    if (container == null) {
      Log.warn("No container found for view: " + title);
      return;
    }

    int leftPosition = container.getLeft();
    if (container == mTabGroupCenterContainer) {
      leftPosition -= mTabGroupCenterScrollView.getScrollX();
    }

    positionsInWindow[0] = leftPosition + title.getLeft() + title.getPaddingLeft();
    positionsInWindow[1] = leftPosition + title.getLeft() + title.getWidth() - title.getPaddingRight();
  }

  /**
   * Creates and styles one title per adapter page and adds each to the group its provider names.
   * Pages must be assigned in left, center, right order for pager positions to match flat tab
   * indices. Throws if the provider or the adapter is missing.
   */
  private void populateTabStrip() {
    final PagerAdapter adapter = mViewPager.getAdapter();
    final SlidingTabLayout.TabClickListener tabClickListener = new SlidingTabLayout.TabClickListener();
    if (mTabTitleProvider == null) {
      throw new IllegalStateException("TabTitleProvider has not been set");
    }

    if (adapter == null) {
      throw new IllegalStateException("View pages must be properly initialized");
    }

    final int adapterCount = adapter.getCount();

    boolean hasSideGroupTab = false;
    final int topVerticalPaddingInPixels = (int)(mTopVerticalTabPadding * getResources().getDisplayMetrics().density);
    final int bottomVerticalPaddingInPixels = (int)(mBottomVerticalTabPadding * getResources().getDisplayMetrics().density);
    for (int i = 0; i < adapterCount; i++) {
      final boolean firstView = i == 0;
      // With a single page, that tab is both first and last and gets full padding on both sides.
      final boolean lastView = i == adapterCount -1;
      View titleView = mTabTitleProvider.getTitleView(i);
      adjustTitleView(titleView, firstView, lastView);
      if (TextView.class.isInstance(titleView)) {
        final TextView titleTextView = ((TextView)titleView);
        titleTextView.setText(adapter.getPageTitle(i));
      }
      titleView.setOnClickListener(tabClickListener);
      // Applied after adjustTitleView, which set the top and bottom padding to 0.
      titleView.setPadding(titleView.getPaddingLeft(), topVerticalPaddingInPixels,
                           titleView.getPaddingRight(), bottomVerticalPaddingInPixels);
      switch (mTabTitleProvider.getTabGroup(i)) {
        case TAB_GROUP_LEFT:
          mTabGroupLeft.addView(titleView);
          hasSideGroupTab = true;
          break;
        case TAB_GROUP_CENTER:
          mTabGroupCenter.addView(titleView);
          break;
        case TAB_GROUP_RIGHT:
          mTabGroupRight.addView(titleView);
          hasSideGroupTab = true;
          break;
      }
    }
    LinearLayout.LayoutParams tabGroupCenterContainerLayoutParams = (LinearLayout.LayoutParams)mTabGroupCenterContainer.getLayoutParams();
    // With side-group tabs, the center container fills the row height; otherwise it wraps the
    // center titles.
    if (hasSideGroupTab) {
      tabGroupCenterContainerLayoutParams.height = LayoutParams.MATCH_PARENT;
    } else {
      tabGroupCenterContainerLayoutParams.height = LayoutParams.WRAP_CONTENT;
    }
    mTabGroupCenterContainer.setLayoutParams(tabGroupCenterContainerLayoutParams);
    // Applies the selected and unselected styles according to the current mSelectedIndex.
    refreshTitleColors();
  }

  private void runOnAllTabGroups(final ViewGroupRunnable viewGroupRunnable) {
    // The left, center, right order defines the flat tab index used by every lookup.
    final ViewGroup[] viewGroupList = new ViewGroup[]{mTabGroupLeft, mTabGroupCenter, mTabGroupRight};
    for (final ViewGroup aViewGroupList : viewGroupList) {
      viewGroupRunnable.run(aViewGroupList);
    }
  }

  private void runOnAllTabItemViews(final ViewIndexRunnable viewIndexRunnable) {
    // A single counter runs across all three groups, so each view gets its flat index rather than
    // its index within its group.
    final Mutable<Integer> realIndex = new Mutable<>(0);
    runOnAllTabGroups(current -> {
      for (int i = 0; i < current.getChildCount(); i++) {
        viewIndexRunnable.run(current.getChildAt(i), realIndex.getValue());
        realIndex.setValue(realIndex.getValue() + 1);
      }
    });
  }

  /**
   * Scrolls the center group so the target tab is centered, but only when the target is a center
   * tab lying partly outside the visible scroll range. Left and right tabs fail the range or group
   * check and return early. Throws if no provider has been set.
   */
  private void scrollToTab(final int toTabIndex) {
    if (mTabTitleProvider == null) {
      throw new IllegalStateException("Tab title provider not set");
    }
    final int tabCount = mTabGroupCenter.getChildCount();
    final int leftCount = mTabGroupLeft.getChildCount();
    if (tabCount == 0 || toTabIndex < 0 || toTabIndex >= leftCount + tabCount
        || mTabTitleProvider.getTabGroup(toTabIndex) != TabGroup.TAB_GROUP_CENTER) {
      return;
    }
    final View targetView = getTabBarChildAt(toTabIndex);
    if (targetView != null) {
      final boolean toTabIsOffScreenToTheRight = targetView.getRight() > mTabGroupCenterScrollView.getScrollX() + mTabGroupCenterScrollView.getWidth();
      final boolean toTabIsOffScreenToTheLeft = targetView.getLeft() < mTabGroupCenterScrollView.getScrollX();
      final boolean toTabIsOffScreen = toTabIsOffScreenToTheRight || toTabIsOffScreenToTheLeft;

      if (toTabIsOffScreen) {
        // Centers the tab's midpoint. With scroll width 300, tab left 600 and width 100, the
        // target is 600 - 150 + 50 = 500, which puts the midpoint 650 at 500 + 150.
        final int leftToScrollTo = targetView.getLeft() - (mTabGroupCenterScrollView.getWidth() / 2);
        final int scrollTargetX = leftToScrollTo + (targetView.getWidth() / 2);

        // Animates the scroll view's scrollX property, which fires scroll-change callbacks and so
        // redraws the indicator along the way.
        final ObjectAnimator animator = ObjectAnimator.ofInt(mTabGroupCenterScrollView, "scrollX", scrollTargetX);
        animator.setDuration(ANIMATION_DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.start();
      }
    }
  }

  /**
   * Redraws the indicator when the center tab group scrolls.
   */
  public void onScrollChanged() {
    invalidate();
  }

  @Override
  public void onAttachedToWindow() { // scroll view to current tab
    super.onAttachedToWindow();
    // Removing before adding keeps a single registration even if the listener is already present
    // on this observer.
    mTabGroupCenterScrollView.getViewTreeObserver().removeOnScrollChangedListener(this);
    mTabGroupCenterScrollView.getViewTreeObserver().addOnScrollChangedListener(this);
    if (mViewPager != null) {
      scrollToTab(mViewPager.getCurrentItem());
    }
  }

  @Override
  public void onDetachedFromWindow() {
    // Unregisters before super detaches, while this view still shares the attached tree's
    // observer.
    getViewTreeObserver().removeOnScrollChangedListener(this);
    super.onDetachedFromWindow();
  }

  /**
   * Draws nothing itself. It lays out the indicator and its background strip as child views,
   * interpolating the indicator between the scroll page and the next page by the swipe offset.
   */
  @Override
  public void onDraw(Canvas canvas) {
    if (mTabTitleProvider == null || mInterGroupTabClick) {
      return;
    }

    final int height = getHeight();
    final int tabGroupChildCount = getTabGroupChildCount();

    // Guards against a scroll index left over from a larger tab set.
    if (tabGroupChildCount == 0 || mSelectedScrollIndex >= tabGroupChildCount) {
      return;
    }

    final View selectedTitle = getTabBarChildAt(mSelectedScrollIndex);
    if (selectedTitle == null) {
      throw new IllegalStateException("title is null");
    }
    int selectedColor = mTabColorizer.getIndicatorColor(mSelectedScrollIndex);
    getTitlePositionInWindow(selectedTitle, mOnDrawTempCoordinates);

    int selectedTabLeft = mOnDrawTempCoordinates[0];
    int selectedTabRight = mOnDrawTempCoordinates[1];

    // The group of the settled selection; it is compared with the scroll target's group to detect
    // a swipe that crosses groups.
    final TabGroup selectedTabTabGroup = mTabTitleProvider.getTabGroup(mSelectedIndex);

    int nextTabIndex = -1; // -1 means there is no next tab to animate to
    // There is a next tab to blend toward only while the swipe has a positive offset and the
    // scroll page is not the last tab.
    if (mSelectionOffset > 0f && mSelectedScrollIndex < (tabGroupChildCount - 1)) {
      nextTabIndex = mSelectedScrollIndex + 1;
      final int color = mTabColorizer.getIndicatorColor(nextTabIndex);
      if (color != selectedColor) {
        // The next tab's color is weighted by the offset, so at offset 0.25 it contributes a
        // quarter.
        selectedColor = blendColors(color, selectedColor, mSelectionOffset);
      }

      final View nextTitle = getTabBarChildAt(nextTabIndex);
      if (nextTitle == null) {
        throw new IllegalStateException("next title is null");
      }

      getTitlePositionInWindow(nextTitle, mOnDrawTempCoordinates);

      int nextTabLeft = mOnDrawTempCoordinates[0];
      int nextTabRight = mOnDrawTempCoordinates[1];

      // default to next tab, fall back to currently selected tab in case of tab groups switching
      int endTabIndex = mSelectedScrollIndex >= mSelectedIndex ? nextTabIndex : mSelectedScrollIndex;
      TabGroup endTabTabGroup = mTabTitleProvider.getTabGroup(endTabIndex);
      // Because groups are ordered left, center, right, the center tab is the next tab in a
      // left-side crossing and the current tab in a right-side crossing. Its edges are clamped to
      // the side group's boundary, so the indicator doesn't travel from a center title that is
      // scrolled out of view.
      if (selectedTabTabGroup == TabGroup.TAB_GROUP_LEFT && endTabTabGroup == TabGroup.TAB_GROUP_CENTER) {
        nextTabLeft = Math.max(nextTabLeft, mTabGroupLeft.getRight());
        nextTabRight = Math.max(nextTabRight, mTabGroupLeft.getRight());
      } else if (selectedTabTabGroup == TabGroup.TAB_GROUP_CENTER && endTabTabGroup == TabGroup.TAB_GROUP_LEFT) {
        nextTabLeft = Math.max(nextTabLeft, mTabGroupLeft.getRight());
        nextTabRight = Math.max(nextTabRight, mTabGroupLeft.getRight());
      } else if (selectedTabTabGroup == TabGroup.TAB_GROUP_RIGHT && endTabTabGroup == TabGroup.TAB_GROUP_CENTER) {
        selectedTabLeft = Math.min(selectedTabLeft, mTabGroupRight.getLeft());
        selectedTabRight = Math.min(selectedTabRight, mTabGroupRight.getLeft());
      } else if (selectedTabTabGroup == TabGroup.TAB_GROUP_CENTER && endTabTabGroup == TabGroup.TAB_GROUP_RIGHT) {
        selectedTabLeft = Math.min(selectedTabLeft, mTabGroupRight.getLeft());
        selectedTabRight = Math.min(selectedTabRight, mTabGroupRight.getLeft());
      }

      // Linear interpolation: at offset 0.25, from 100..200 toward 300..400, the result is
      // 150..250.
      selectedTabLeft = (int)((nextTabLeft * mSelectionOffset) + (selectedTabLeft * (1.0f - mSelectionOffset)));
      selectedTabRight = (int)((nextTabRight * mSelectionOffset) + (selectedTabRight * (1.0f - mSelectionOffset)));
    }

    // default to currently selected tab, fall back to next tab in case of a tab group switching
    int endTabIndex = nextTabIndex == -1 || mSelectedScrollIndex < mSelectedIndex ? mSelectedScrollIndex : nextTabIndex;
    TabGroup endTab = mTabTitleProvider.getTabGroup(endTabIndex);
    if (selectedTabTabGroup == TabGroup.TAB_GROUP_CENTER && endTab == TabGroup.TAB_GROUP_CENTER) {
      clampCoordinatesInsideCenterView(mOnDrawTempCoordinates, selectedTabLeft, selectedTabRight);
      selectedTabLeft = mOnDrawTempCoordinates[0];
      selectedTabRight = mOnDrawTempCoordinates[1];
    }

    // The background strip spans the full width at the same height as the indicator, along the
    // bottom edge.
    mIndicatorBackgroundView.layout(0, (int)(height - mSelectedIndicatorThickness), getWidth(), getHeight());
    mIndicatorBackgroundView.setBackgroundColor(mIndicatorBackgroundColor);

    mIndicatorView.layout(selectedTabLeft, (int)(height - mSelectedIndicatorThickness),
                          selectedTabRight, height);
    mIndicatorView.setBackgroundColor(selectedColor);
  }

  @Override
  public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
    super.onLayout(changed, l, t, r, b);
    final int centerContainerHeight = mTabGroupCenterContainer.getHeight();

    // Only when the layout changed, the fade views take the center container's height. Their
    // params are updated for later passes, and their bounds are set immediately for this one.
    if (changed) {
      mGradientLeft.getLayoutParams().height = centerContainerHeight;
      mGradientLeft.layout(mGradientLeft.getLeft(), mGradientLeft.getTop(),
                           mGradientLeft.getRight(), mGradientLeft.getTop() + centerContainerHeight);

      mGradientRight.getLayoutParams().height = centerContainerHeight;
      mGradientRight.layout(mGradientRight.getLeft(), mGradientRight.getTop(),
                            mGradientRight.getRight(), mGradientRight.getTop() + centerContainerHeight);
    }
  }

  /**
   * Updates title colors and fonts according to the selected tab.
   */
  public void refreshTitleColors() {
    updateTitlesStyle(mSelectedIndex);
    invalidate();
  }

  /**
   * Takes the gradient colors from a given color.
   * @param color in packed ARGB
   */
  private void updateGradients(final int color) {
    final int startColor = color;
    // Clearing the alpha byte while keeping RGB fades to a transparent version of the same color;
    // 0xFF336699 becomes 0x00336699. Each fade view is opaque at its outer edge, so titles fade
    // out toward the edges of the center group.
    final int endColor = 0x00FFFFFF & color;
    mGradientLeft.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { startColor, endColor }));
    mGradientRight.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { endColor, startColor }));
  }

  /**
   * The tab whose flat index equals selectedIndex gets the selected style and all others the
   * unselected one. Text views get color, typeface and size, image views are tinted with SRC_ATOP,
   * and other views are left as they are.
   */
  private void updateTitlesStyle(final int selectedIndex) {
    runOnAllTabItemViews((currentViewForRunnable, currentIndex) -> {
      final boolean selected = currentIndex == selectedIndex;
      final int color = selected ? mSelectedItemTitleStyle.getColor() : mUnselectedItemTitleStyle.getColor();
      if (TextView.class.isInstance(currentViewForRunnable)) {
        final Typeface typeface = selected ? mSelectedItemTitleStyle.getTypeface() : mUnselectedItemTitleStyle.getTypeface();
        final Float textSizeSP = selected ? mSelectedItemTitleStyle.getTextSizeSP() : mUnselectedItemTitleStyle.getTextSizeSP();
        final TextView currentView = ((TextView) currentViewForRunnable);
        currentView.setTextColor(color);
        currentView.setTypeface(typeface);
        currentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSP);
      } else if (ImageView.class.isInstance(currentViewForRunnable)) {
        ((ImageView) currentViewForRunnable).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      }
    });
  }

  /**
   * Only one external listener is kept; it receives every pager event after the internal handling.
   */
  public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
    this.mViewPagerPageChangeListener = listener;
  }

  public void setTabTitleProvider(final TabTitleProvider tabTitleProvider) {
    mTabTitleProvider = tabTitleProvider;
  }

  @Override
  public void setTapToScrollToTopListener(final TapToScrollToTopListener tapToScrollToTopListener) {
    mTapToScrollToTopListener = tapToScrollToTopListener;
  }

  @Override
  public void setTheme(final TabNavigatorTheme theme) {
    setBackgroundColor(theme.getBackgroundColor());
    // A single selected-indicator color is set, so every tab's indicator uses it and the blend in
    // onDraw never applies.
    mTabColorizer.setIndicatorColors(theme.getSelectedIndicatorColor());
    setBackgroundColor(theme.getBackgroundColor());
    updateGradients(theme.getBackgroundColor());
    mSelectedIndicatorThickness = theme.getSelectedIndicatorThickness();
    mSelectedItemTitleStyle = theme.getSelectedItemTitleStyle();
    mUnselectedItemTitleStyle = theme.getUnselectedItemTitleStyle();
    mIndicatorBackgroundColor = theme.getSelectionViewBackgroundColor();
    // The vertical paddings and unselected styling are applied only when titles are built, so
    // existing titles keep them until setViewPager runs again. Colors, typefaces and sizes are
    // refreshed by refreshTitleColors.
    mTopVerticalTabPadding = theme.getTabBarViewTopPadding();
    mBottomVerticalTabPadding = theme.getTabBarViewBottomPadding();
    invalidate();
  }

  @Override
  public void setViewPager(final ViewPager viewPager) {
    // All tab views are removed first, so calling this again rebuilds the strip from the current
    // adapter.
    runOnAllTabGroups(ViewGroup::removeAllViews);

    // The internal listener is swapped only for a different pager; the new pager must be non-null,
    // since a listener is added to it directly.
    if (viewPager != mViewPager) {
      if (mViewPager != null && mInternalViewPagerListener != null) {
        mViewPager.removeOnPageChangeListener(mInternalViewPagerListener);
      }
      mInternalViewPagerListener = new InternalViewPagerListener();
      viewPager.addOnPageChangeListener(mInternalViewPagerListener);
      mViewPager = viewPager;
    }
    populateTabStrip();
  }
}
