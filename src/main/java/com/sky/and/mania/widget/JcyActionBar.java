/*
 * Draws a tab strip above a ViewPager, one ActionToggle per page, and keeps it in step with the
 * pager. setViewPager registers the bar as the pager's page listener and calls setUpTabButtons.
 * That method rebuilds the toggles from the adapter's titles, picks a fixed or scrolling layout
 * through decideMode and sets isViewing. Page events come back through onPageSelected, which moves
 * the selected styling, and through onPageScrolled, which keeps the current tab visible in scroll
 * mode. Tab clicks go the other way, through onClick to setCurrentItem, and a listener given to
 * setOnPageChangeListener receives every pager event first.
 */
package com.sky.and.mania.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.sky.and.mania.Base.R;
import com.sky.and.util.Util;
import com.sky.and.widgets.JcyHorizontalScrollView;

import java.util.ArrayList;

public class JcyActionBar extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener, JcyHorizontalScrollView.OnEndScrollListener {
    private static final String namespace = "http://schemas.android.com/apk/res-auto";
    private String tag = this.getClass().getName();
    /**
     * Each tab view's id is baseId plus its page index, so onClick recovers the index by
     * subtraction.
     */
    private final int baseId = 24323;
    /**
     * Read only when tabs are built, so a new size shows after the next notifyData or
     * setViewPager.
     */
    private int textsizesp = 16;
    private JcyHorizontalScrollView scrollTabs = null;
    private LinearLayout lstTabsInScr = null, lstTabsOutScr = null; //탭이 스크롤되는 형태, 현재 화면 내 꽉찬형태
    private ViewPager vpager = null;
    private ViewPager.OnPageChangeListener ocl = null;
    private int currentOrientation = 0;
    private String mode;
    private ArrayList<ActionToggle> atl = new ArrayList<ActionToggle>();
    /**
     * True only while tabs are built and shown; while it is false, the public update methods and
     * the page callbacks touch no toggles.
     */
    private boolean isViewing = false;

    public JcyActionBar(Context context) {
        super(context);
        init(context);
    }

    public JcyActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Tabs are rebuilt only when the orientation differs from the one recorded by the last
        // setUpTabButtons, because the screen width that decideMode measures changes with it.
        if (newConfig.orientation == currentOrientation)
            return;
        this.setUpTabButtons();
    }

    public void setTextSize(int sizesp) {
        this.textsizesp = sizesp;
    }

    public void setBadge(int index, String txt) {
        if (!isViewing) return;
        // A text that fails Util.checkSt leaves the current badge as it is, and an index past the
        // last tab is ignored.
        if (!Util.checkSt(txt)) return;
        if (atl.size() <= index) return;

        atl.get(index).setBadge(txt);
    }

    public void setText(int index, String txt) {
        if (!isViewing) return;

        if(atl.size() <= index) return;

        if (!Util.checkSt(txt)) txt = "";

        // An unchanged title is skipped, so no redraw happens.
        if(txt.equals(atl.get(index).getText())) return;

        atl.get(index).setText(txt);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The outer listener is called before the isViewing check, so it receives events even
        // while the bar is hidden.
        if (this.ocl != null)
            ocl.onPageScrolled(position, positionOffset, positionOffsetPixels);

        if (!isViewing) return;
        if (vpager.getAdapter().getCount() < 2) return;

        if ("scroll".equals(mode)) {
            int scroll_s_x = scrollTabs.getScrollX();
            int scroll_e_x = scrollTabs.getWidth() + scrollTabs.getScrollX();
            View tv = atl.get(position).getView();
            int tv_x = tv.getWidth();
            int left_x = tv.getLeft();

            // Scrolls only when the current tab is partly outside the visible window, which runs
            // from scroll_s_x to scroll_e_x. It then moves the window's left edge to the tab's
            // left plus the swiped fraction of the tab's width. For example, a tab at left 400
            // with width 200 and positionOffset 0.5 scrolls to 500.
            if (scroll_s_x > left_x || scroll_e_x < left_x + tv_x) {
                int dis_x = (int) (left_x + (tv_x * positionOffset));
                scrollTabs.scrollTo(dis_x, 0);
            }
        }
    }


    @Override
    public void onPageSelected(int position) {
        if (this.ocl != null)
            ocl.onPageSelected(position);
        if (!isViewing) return;

        this.moveTabTo(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (this.ocl != null)
            ocl.onPageScrollStateChanged(state);
    }

    public void notifyData() {
        this.setUpTabButtons();
    }

    public void setViewPager(ViewPager vpager) {
        // Old tabs are cleared before the null check, so passing null leaves an empty strip.
        lstTabsInScr.removeAllViews();
        lstTabsOutScr.removeAllViews();
        this.atl.clear();

        this.vpager = vpager;
        if (this.vpager == null) return;

        // This replaces any listener already on the pager; other listeners are reached through
        // ocl, which this bar forwards to.
        this.vpager.setOnPageChangeListener(this);
        this.setUpTabButtons();
    }

    /**
     * Needs a pager to have been set.
     */
    public int getCurrentIdx() {
        return this.vpager.getCurrentItem();
    }

    private void setUpTabButtons() {
        // isViewing drops first, so callbacks that arrive during the rebuild, or after an early
        // return, touch no toggles.
        isViewing = false;
        this.lstTabsInScr.removeAllViews();
        this.lstTabsOutScr.removeAllViews();
        this.atl.clear();
        currentOrientation = this.getResources().getConfiguration().orientation;

        if (this.vpager == null) {
            this.setVisibility(View.GONE);
            return;
        }

        PagerAdapter pa = this.vpager.getAdapter();
        if (pa == null) {
            this.setVisibility(View.GONE);
            return;
        }

        int count = pa.getCount();
        // A single page gets no tab strip; the bar hides itself, as it does when there is no pager
        // or no adapter.
        if (count < 2) {
            this.setVisibility(View.GONE);
            return;
        }

        this.setVisibility(View.VISIBLE);
        isViewing = true;
        int currentItem = 0;
        if (this.vpager != null && this.vpager.getCurrentItem() >= 0) currentItem = this.vpager.getCurrentItem();
        LinearLayout tempMain;

        this.decideMode(pa);
        if ("scroll".equals(mode)) {
            this.lstTabsOutScr.setVisibility(View.GONE);
            this.scrollTabs.setVisibility(View.VISIBLE);
            tempMain = lstTabsInScr;
        } else {
            this.lstTabsOutScr.setVisibility(View.VISIBLE);
            this.scrollTabs.setVisibility(View.GONE);
            tempMain = lstTabsOutScr;
        }

        Log.d(tag, "private void setUpTabButtons()");
        for (int i = 0; i < count; i++) {
            // Titles come from the adapter. The toggle for currentItem starts selected, so the
            // strip matches the page on screen.
            String txt = Util.getString(pa.getPageTitle(i).toString());
            ActionToggle at = new ActionToggle(this, txt, textsizesp, mode, i == currentItem);

            atl.add(at);
            at.getView().setId(i + baseId);
            // Scroll mode gives each tab its wrapped width inside the horizontal scroller. Fixed
            // mode gives each tab width 0 with weight 1, so the tabs share the row equally.
            if (tempMain.getId() == R.id.lstTabsInScr) {
                LinearLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                at.getView().setLayoutParams(lp);
                tempMain.addView(at.getView());
                at.getView().setOnClickListener(this);
            } else {
                LinearLayout.LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT);
                lp.weight = 1;
                at.getView().setLayoutParams(lp);
                tempMain.addView(at.getView());
                at.getView().setOnClickListener(this);
            }
        }
    }

    /**
     * Chooses "fixed" when the widest title, plus 10dp to spare, fits an equal share of the screen
     * width; otherwise it chooses "scroll". Titles are measured at textsizesp scaled to pixels.
     * Example: a width of 1080 px with 4 pages gives 270 px per tab. A widest title of 200 px plus
     * 10dp, if that comes to 30 px, makes 230, so the mode is fixed. With 5 pages each share is
     * 216, below 230, so the mode is scroll.
     */
    private void decideMode(PagerAdapter pa) {
        Paint p = new Paint();
        Rect rect = new Rect();
        int max = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        p.setTextSize(textsizesp * this.getResources().getDisplayMetrics().scaledDensity);
        for (int i = 0; i < pa.getCount(); i++) {
            String txt = pa.getPageTitle(i).toString();
            p.measureText(txt);
            p.getTextBounds(txt, 0, txt.length(), rect);

            if(max < rect.width()) max = rect.width();
        }

        if ((float) metrics.widthPixels / pa.getCount() > max + Util.dpToPixel(10, this.getContext())) this.mode = "fixed";
        else this.mode = "scroll";
    }

    @Override
    public void onClick(View v) {
        // Turns the clicked view's id back into a page index; for example, id 24325 gives index 2.
        int chk = v.getId() - baseId;
        Log.d(tag, "tab clicked : " + (chk + 1));

        if (chk >= atl.size()) return;
        // Clicking the page already shown does nothing. Otherwise the pager jumps without
        // animation, and onPageSelected then moves the highlight.
        if (vpager.getCurrentItem() == chk) return;

        vpager.setCurrentItem(chk, false);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener ocl) {
        this.ocl = ocl;
    }

    /**
     * Selects the toggle at idx and clears all the others. setOnOff skips toggles already in the
     * right state, so only the old and the new tab redraw.
     */
    private void moveTabTo(int idx) {
        boolean change = false;
        for (int i = 0; i < atl.size(); i++) {
            if (idx == i && !atl.get(i).getOnOff()) {
                atl.get(i).setOnOff(true);
                change = true;
            }
            if (idx != i && atl.get(i).getOnOff()) {
                atl.get(i).setOnOff(false);
            }
        }

        if (change) {
            Log.d(tag, "tab need change");
        }
    }

    private void checkSelectedTabView(int idx) {
        View view = atl.get(idx).getView();
        Log.d(tag, "scrollTabs.getScrollX():" + scrollTabs.getScrollX() + ",view.getLeft() : " + view.getLeft());

        if (scrollTabs.getScrollX() > view.getLeft()) {
            return;
        }
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.w_jcy_actionbar, this);
        this.setUpLayout();

    }

    /**
     * The attributes are not read; both constructors build the same view.
     */
    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.w_jcy_actionbar, this);
        this.setUpLayout();
    }

    @Override
    public void onEndScroll() {
        Log.d(tag, "public void onEndScroll()");
    }

    /**
     * Finds the scroller and the two tab rows in w_jcy_actionbar. This must run before
     * setViewPager, which clears those rows.
     */
    private void setUpLayout() {
        this.scrollTabs = (JcyHorizontalScrollView) findViewById(R.id.scrollTabs);
        this.lstTabsInScr = (LinearLayout) findViewById(R.id.lstTabsInScr);
        this.lstTabsOutScr = (LinearLayout) findViewById(R.id.lstTabsOutScr);

        this.scrollTabs.setOnEndScrollListener(this);
    }
}
