/*
 * Draws a black backdrop with a text label near the screen middle and three white dots to its
 * right that bob up and down. The constructor measures the text with its paint, places the dots
 * from that measurement, then builds one repeating ObjectAnimator per dot whose Property writes
 * that dot's y; each update invalidates the drawable so draw repaints. Layout comes from the
 * activity's screen size rather than the bounds. A bounds change restarts the three animators 100
 * ms apart so the dots move out of step.
 */
package brilavan.pay.common.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Property;
import android.view.animation.CycleInterpolator;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import unnamed.ScreenUtil;

public class LodingDrawable extends Drawable implements Animatable {
    /**
     * One CycleInterpolator cycle runs per 800 ms repeat, so each dot completes a full bob in that
     * time.
     */
    public static final long ANIMATION_DURATION = 800L;
    // 文字位置和尺寸
    public int textY, textX, textWidth, textHeight;
    /**
     * Pixel radius of each dot and horizontal step between dot centres, read only when initPoints
     * builds the dots.
     */
    public int pointRadius = 8, pointSpacing = 30;
    public List<CirclePoint> points;
    //加载文字
    public String text;
    // 三个点画笔
    public Paint circlePaint;
    // text 画笔
    public Paint paint;
    //动画集合
    public List<ValueAnimator> animators;
    //动画属性
    public List<Property<LodingDrawable, Integer>> radiusProperties;

    /**
     * Index of a dot, shared by points, radiusProperties and animators, which are all filled in
     * this order.
     */
    @IntDef({PointPosition.POINT_ONE, PointPosition.POINT_TOW, PointPosition.POINT_THERE})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PointPosition {
        //位置
        int POINT_ONE = 0, POINT_TOW = 1, POINT_THERE = 2;
    }

    /**
     * Order matters: initPaint measures the text and fills textX, textY, textWidth and textHeight,
     * which initPoints and initAnimators then read; swapping them would place the dots and ranges
     * from zeros.
     */
    public LodingDrawable(Activity activity, String text) {
        this.text = text;
        initPaint(activity);
        initPoints();
        initAnimators();
    }

    // 圆点的变化属性 三个点
    private void initAnimators() {
        radiusProperties = new ArrayList<>();
        radiusProperties.add(createRadiusProperty(PointPosition.POINT_ONE));
        radiusProperties.add(createRadiusProperty(PointPosition.POINT_TOW));
        radiusProperties.add(createRadiusProperty(PointPosition.POINT_THERE));
        animators = new ArrayList<>();
        // textHeight is divided by 10 first, so textHeight 50 gives a range from textY-25 to
        // textY-15; CycleInterpolator(1f) turns progress into a sine, so the value swings up to 10
        // either way from the start, covering textY-35 to textY-15, and returns to textY-25 each
        // cycle.
        animators.add(createAnimator(PropertyValuesHolder.ofInt(radiusProperties.get(PointPosition.POINT_ONE), textY - textHeight / 10 * 5, textY - textHeight / 10 * 3)));
        animators.add(createAnimator(PropertyValuesHolder.ofInt(radiusProperties.get(PointPosition.POINT_TOW), textY - textHeight / 10 * 5, textY - textHeight / 10 * 3)));
        animators.add(createAnimator(PropertyValuesHolder.ofInt(radiusProperties.get(PointPosition.POINT_THERE), textY - textHeight / 10 * 5, textY - textHeight / 10 * 3)));
    }

    // 设置动画属性值
    private ObjectAnimator createAnimator(PropertyValuesHolder valuesHolder) {
        // Targets this drawable, so each frame calls the Property's set, which moves one dot's y.
        ObjectAnimator objectAnimator = ObjectAnimator.ofPropertyValuesHolder(this, valuesHolder);
        objectAnimator.setDuration(ANIMATION_DURATION);
        objectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // 刷新画布
                invalidateSelf();
            }
        });
        objectAnimator.setInterpolator(new CycleInterpolator(1f));
        // 设置循环模式  ValueAnimator 的常量属性 -1：为无限循环 0：不循环   1：循环1次，即播放2次动画 2，循环2次，即播放三次动画，依次类推
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // 开始动画
        start();
        return objectAnimator;
    }


    // 创建Property
    private Property<LodingDrawable, Integer> createRadiusProperty(
            @PointPosition int index) {
        // The property labelled "radius" reads and writes the y of the dot at the captured index
        // through readPointY and setPointY.
        return new Property<LodingDrawable, Integer>(
                Integer.class, "radius") {
            @Override
            public Integer get(LodingDrawable object) {
                return object.readPointY(index);
            }

            @Override
            public void set(LodingDrawable object, Integer value) {
                object.setPointY(value, index);
            }
        };
    }

    private void setPointY(int value, int index) {
        // An index past the list, or a list not yet built, is ignored here, and readPointY returns
        // 0 in that case.
        if (points != null && points.size() > index) {
            points.get(index).setY(value);
        }
    }

    private int readPointY(int index) {
        if (points != null && points.size() > index) {
            return points.get(index).getY();
        }
        return 0;
    }

    private void initPoints() {
        points = new ArrayList<>();
        // Dots sit right of the text at steps of pointSpacing: with textX 390 and textWidth 200
        // their x is 620, 650 and 680, all starting on the text baseline.
        points.add(new CirclePoint(textX + textWidth + pointSpacing, textY, pointRadius));
        points.add(new CirclePoint(textX + textWidth + pointSpacing * 2, textY, pointRadius));
        points.add(new CirclePoint(textX + textWidth + pointSpacing * 3, textY, pointRadius));
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        // 设置颜色
        circlePaint.setColor(Color.WHITE);
        // 设置抗锯齿
        circlePaint.setAntiAlias(false);
        // 线条两端形状
        circlePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    private void initPaint(Activity activity) {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Text size is in pixels and determines the bounds measured in measureText.
        paint.setTextSize(70);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        measureText(activity);
    }

    private void measureText(Activity activity) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        textWidth = rect.width();
        textHeight = rect.height();
        // Centres the text horizontally, then shifts it 50 px left to leave room for the dots: a
        // 1080 px wide screen and 200 px text give 540 - 100 - 50 = 390.
        textX = ScreenUtil.getScreenWidth(activity) / 2 - textWidth / 2 - 50;
        // This becomes the drawText baseline, so the glyphs lie above the screen's vertical
        // middle.
        textY = ScreenUtil.getScreenHeight(activity) / 2 - textHeight / 2;
    }

    // 刷新画布
    @Override
    public void draw(@NonNull Canvas canvas) {
        // Positions ignore getBounds; everything is placed from the screen size measured at
        // construction.
        canvas.drawColor(Color.BLACK);
        // 绘制文字
        canvas.drawText(text, textX, textY, paint);
        // 绘制点
        for (CirclePoint circlePoint : points) {
            canvas.drawCircle(circlePoint.getX(), circlePoint.getY(),
                    circlePoint.getRadio(), circlePaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(255);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        // Only the text paint takes the filter; the dots keep circlePaint's white.
        paint.setColorFilter(colorFilter);
    }

    /**
     * draw fills the whole bounds with black first.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    @Override
    public void start() {
        if (null != animators) {
            for (ValueAnimator animator : animators) {
                animator.start();
            }
        }
    }

    @Override
    public void stop() {
        if (null != animators) {
            for (ValueAnimator animator : animators) {
                // end() rather than cancel() moves each animator to its end value and fires its
                // end callbacks.
                animator.end();
            }
        }
    }

    @Override
    public boolean isRunning() {
        // Reflects the first dot's animator only; the list holds three after construction, so
        // get(0) has an element.
        return animators != null && animators.get(0).isRunning();
    }

    /**
     * Mutable dot state whose y is rewritten on every animation frame, while x and radio keep the
     * values initPoints gave them.
     */
    public class CirclePoint {
        public int x;
        public int y;
        public int radio;

        public CirclePoint(int x, int y, int radio) {
            this.x = x;
            this.y = y;
            this.radio = radio;
        }

        public int getRadio() {
            return radio;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

        public void setRadio(int radio) {
            this.radio = radio;
        }

        public void setX(int x) {
            this.x = x;
        }

        public void setY(int y) {
            this.y = y;
        }
    }

    // 动画开始
    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Ending running animators first lets startStaggered relaunch all three with fresh phase
        // offsets.
        if (isRunning()) {
            stop();
        }
        startStaggered();
    }

    // 依次错开 100ms 启动每个点的动画
    private void startStaggered() {
        if (animators != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            for (int i = 0; i < animators.size(); i++) {
                final int index = i;
                final Runnable animationStarter = new Runnable() {
                    @Override
                    public void run() {
                        animators.get(index).start();
                    }
                };
                // Delays of 0, 100 and 200 ms against the 800 ms cycle make each dot trail the
                // previous one by an eighth of a bob, producing the wave.
                handler.postDelayed(animationStarter, i * 100);
            }
        }
    }
}
