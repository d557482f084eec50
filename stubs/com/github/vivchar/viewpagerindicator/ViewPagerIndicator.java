// Stand-in for vivchar ViewPagerIndicator (not served by any registry here): a row of dots, one per page, the current one following the pager.
package com.github.vivchar.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Draws a dim dot for each page of the pager's adapter and a bright one over the current page,
 * sliding along while the pager scrolls. The dots follow later changes of the adapter's pages too.
 */
public class ViewPagerIndicator extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private final float spacing;
    private final int selectedColor = Color.WHITE;
    private final int dotColor = 0x80ffffff;
    private int pageCount;
    private float position;
    private PagerAdapter adapter;

    private final DataSetObserver pagesObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            setPageCount(adapter != null ? adapter.getCount() : 0);
        }
    };

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        spacing = radius * 3;
    }

    public void setupWithViewPager(ViewPager viewPager) {
        setAdapter(viewPager.getAdapter());
        position = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int page, float offset, int offsetPixels) {
                position = page + offset;
                invalidate();
            }

            @Override
            public void onPageSelected(int page) {
                position = page;
                invalidate();
            }
        });
        viewPager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(ViewPager pager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
                setAdapter(newAdapter);
            }
        });
    }

    private void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null)
            adapter.unregisterDataSetObserver(pagesObserver);
        adapter = newAdapter;
        if (adapter != null)
            adapter.registerDataSetObserver(pagesObserver);
        setPageCount(adapter != null ? adapter.getCount() : 0);
    }

    private void setPageCount(int count) {
        pageCount = count;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + Math.max(0, pageCount - 1) * spacing + 2 * radius);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount == 0)
            return;
        float rowWidth = (pageCount - 1) * spacing;
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float firstX = getPaddingLeft() + (contentWidth - rowWidth) / 2;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        paint.setColor(dotColor);
        for (int i = 0; i < pageCount; i++)
            canvas.drawCircle(firstX + i * spacing, y, radius, paint);
        paint.setColor(selectedColor);
        float current = Math.max(0, Math.min(pageCount - 1, position));
        canvas.drawCircle(firstX + current * spacing, y, radius, paint);
    }
}
