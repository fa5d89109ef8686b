package com.brilavan.pay.manager;

import android.app.Activity;
import android.content.Context;
import android.util.Xml;

import com.brilavan.core.common.utils.LogUtil;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** A channel's pay agent as the pay framework drives it. */
public abstract class BasePayAgent {
    /**
     * Set only by onInitFinish and never reset to false.
     */
    private boolean inited;
    /** The pay points read from the fee file: {@code <fee id="1" price="600" desc="..."/>}. */
    protected final List<PayParams> feeInfo = new ArrayList<>();

    public abstract int getPayType();

    public abstract int getPayAttribute();

    public abstract boolean init(Context context);

    public abstract String getFeeInfoFileName();

    public abstract void pay(Activity activity, PayParams payParams);

    public abstract void onPause(Activity activity);

    public abstract void onResume(Activity activity);

    /** Reads the pay points from the asset named by getFeeInfoFileName; false when it can't be read. */
    public boolean initFeeInfo(Context context) {
        // Cleared first so a second call replaces the list instead of adding duplicate pay points.
        feeInfo.clear();
        try (InputStream in = context.getAssets().open(getFeeInfoFileName())) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "fee".equals(parser.getName())) {
                    PayParams p = new PayParams();
                    // A missing or non-numeric id or price throws; the catch then returns false,
                    // leaving the points read so far in feeInfo.
                    p.setPayId(Integer.parseInt(parser.getAttributeValue(null, "id")));
                    p.setPayPrice(Integer.parseInt(parser.getAttributeValue(null, "price")));
                    // desc is null when the attribute is absent.
                    p.setPayDesc(parser.getAttributeValue(null, "desc"));
                    p.setPayAgent(this);
                    feeInfo.add(p);
                }
            }
            return true;
        } catch (Exception e) {
            LogUtil.e("pay", "fee file " + getFeeInfoFileName() + " not read: " + e);
            return false;
        }
    }

    /**
     * Subclasses call this once their SDK is ready; the last agent to call it becomes PayManager's
     * agent.
     */
    protected void onInitFinish() {
        inited = true;
        PayManager.getInstance().onInitFinish(this);
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * Passed on to PayManager, which drops the result when no listener is set.
     */
    public void onPayFinish(PayParams payParams) {
        PayManager.getInstance().onPayFinish(payParams);
    }
}
