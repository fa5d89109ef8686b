/*
 * Loads heytap mobad native ads in two forms, plain NativeAd and NativeAdvanceAd. It turns the
 * first returned item into a NativeAdData and reports the result through ADParam status calls.
 * Each ad is tracked by its ADParam id in four SparseArrays: container view, built data, plain ad
 * and advance ad. The load methods store the SDK ad before calling loadAd, so the failure and
 * close paths can find it. The build methods add the data, bindNativeView adds the container, and
 * releaseAd, closeAd and the close hooks clear entries again. A self-reposting rotationTask
 * reloads the ads keyed in paramsByCode one at a time.
 */
package com.ad.oppo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.heytap.msp.mobad.api.ad.NativeAd;
import com.heytap.msp.mobad.api.ad.NativeAdvanceAd;
import com.heytap.msp.mobad.api.listener.INativeAdListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceInteractListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceLoadListener;
import com.heytap.msp.mobad.api.listener.INativeAdvanceMediaListener;
import com.heytap.msp.mobad.api.params.INativeAdData;
import com.heytap.msp.mobad.api.params.INativeAdFile;
import com.heytap.msp.mobad.api.params.INativeAdvanceData;
import com.heytap.msp.mobad.api.params.MediaView;
import com.heytap.msp.mobad.api.params.NativeAdError;
import com.heytap.msp.mobad.api.params.NativeAdvanceContainer;
import com.brilavan.ad.common.ADParam;
import com.brilavan.ad.nat.NativeAdData;
import com.brilavan.ad.nat.NativeData;
import com.brilavan.ad.nat.ViewBinder;
import com.brilavan.core.common.img.NewPictureLoader;
import com.brilavan.core.common.ui.UIConmentUtil;
import com.brilavan.core.common.utils.HandlerUtil;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NativeAdLoader {

    /**
     * 用来维护Native和container之间的关系
     */
    public SparseArray<View> containerViews;
    /**
     * Built ad data per ADParam id. Filled once a build method accepts a response, and cleared by
     * releaseAd, closeAd and the plain-ad close hook.
     */
    public SparseArray<NativeAdData> nativeDataById;
    /**
     * Plain SDK ads per ADParam id. loadNativeAd stores them before loadAd so that releaseAd and
     * closeAd can destroy them.
     */
    public SparseArray<NativeAd> nativeAdsById;
    /**
     * Advance SDK ads per ADParam id; an id of -1 is never stored. closeAd leaves these entries in
     * place, while releaseAd and the advance close hook remove them.
     */
    public SparseArray<NativeAdvanceAd> advanceAdsById;
    /**
     * Id of the last advance ad bound to views. It starts at -2, so neither a real id nor the
     * unset id -1 matches at first. Registering the same id twice in a row is skipped: ids 5, 5,
     * 7, 5 bind on the first, third and fourth call.
     */
    public int lastRegisteredId = -2;
    public Map<String, ADParam> paramsByCode;//以adCode做key来存储参数，轮转队列会使用
    /**
     * Position of the next entry rotationTask loads. It is reset to 0 once it equals the number of
     * entries.
     */
    public int rotationIndex;
    /**
     * Only the most recent NativeAd; each load stores its own in nativeAdsById before loading.
     */
    public NativeAd nativeAd;

    public NativeAdLoader(){
        this.containerViews = new SparseArray();
        this.nativeDataById = new SparseArray<>();
        this.nativeAdsById = new SparseArray<>();
        this.advanceAdsById = new SparseArray<>();
        this.paramsByCode = new HashMap<>();
    }

    /**
     * Validates a plain-ad response and fills data from its first item only. Every rejection sets
     * a load-fail status and calls releaseAd, which destroys the SDK ad and drops its map entries.
     * Success is reported only after the optional logo fetch finishes, whether the logo loads or
     * not.
     */
    private void buildNativeData(final ADParam adParam, final NativeAdData data, List<INativeAdData> nativeAdDataList) {
        if (nativeAdDataList != null && nativeAdDataList.size() > 0) {
            final INativeAdData nativeAdData = nativeAdDataList.get(0);
            // An invalid first item fails with -11 even if later items in the list are valid.
            if(null == nativeAdData || !nativeAdData.isAdValid()){
                LogUtil.e("ad-oppo", "OPPONativeLoader createOppoAdData " + adParam.getType() + " native Ad is not valid.");
                adParam.setStatusLoadFail("-11", "INativeAdvanceData is null or isAdValid return false", "", "");
                releaseAd(adParam);
                return;
            }
            data.setData(nativeAdData);
            data.setTittle(nativeAdData.getTitle());
            data.setDesc(nativeAdData.getDesc());
            data.setButtonText(nativeAdData.getClickBnText());
            // The icon URL is taken only from the first icon file. It is set before the image
            // branch so that the fallback below can reuse it.
            if (nativeAdData.getIconFiles() != null && nativeAdData.getIconFiles().size() > 0
                    && nativeAdData.getIconFiles().get(0) != null && nativeAdData.getIconFiles().get(0).getUrl() != null) {
                data.setIconBitmapUrl(nativeAdData.getIconFiles().get(0).getUrl());
            }
            List<String> toShowImageUrls = new ArrayList<>();
            if (nativeAdData.getImgFiles() != null && nativeAdData.getImgFiles().size() > 0) {
                LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " 加载广告的有主图");
                for (INativeAdFile file : nativeAdData.getImgFiles()) {
                    if (file != null && !TextUtils.isEmpty(file.getUrl())) {
                        toShowImageUrls.add(file.getUrl());
                    }
                }
                // The render type follows the count of usable URLs: two or more give GroupImgs,
                // one gives SignleImg. If every image file is null or has an empty URL, no type is
                // set and the list stays empty.
                if (toShowImageUrls.size() > 1) {
                    data.setRenderType("GroupImgs");//多图模式
                } else if (toShowImageUrls.size() == 1) {
                    data.setRenderType("SignleImg");//单图模式
                }
            } else {
                // Without image files the icon becomes the single main image. Without an icon as
                // well, the load fails with -12.
                if (TextUtils.isEmpty(data.getIconUrl())) {
                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " 加载失败，没有广告图片地址");
                    adParam.setStatusLoadFail("-12", "image data is null", "", "");
                    releaseAd(adParam);
                    return;
                } else {
                    String picUrl = data.getIconUrl();
                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " 加载广告的有Icon url222222=" + picUrl);
                    data.setRenderType("SignleImg");//单图模式
                    data.setIconBitmapUrl(picUrl); //当成主图
                }
            }
            data.setImageList(toShowImageUrls);

            // Close hook for the plain ad: destroys the SDK ad, ignoring its exceptions, and drops
            // its data and ad entries. The container entry is dropped even when no ad was stored.
            adParam.setmNativeDataColseListener(new ADParam.NativeDataColseListener() {
                @Override
                public void nativeClose() {
                    //关闭当前广告回调
                    if(nativeAdsById.get(adParam.getId())!=null){
                        LogUtil.i("ad-oppo", "OPPONativeLoader native destroy nativeAd");
                        NativeAd nativeAd = nativeAdsById.get(adParam.getId());
                        if(nativeAd!=null){
                            try{
                                nativeAd.destroyAd();
                            } catch (Exception e){

                            }
                        }
                        nativeDataById.remove(adParam.getId());
                        nativeAdsById.remove(adParam.getId());
                    }
                    containerViews.remove(adParam.getId());
                }
            });

            // Plain ads register through NativeViewRegisterListener, which binds click listeners
            // and reports the show directly, instead of going through bindNativeView.
            data.setRegisterViewListener(new NativeViewRegisterListener(NativeAdLoader.this, adParam, data));

            // Stored before the logo fetch, so the data can be looked up while success is still
            // pending.
            nativeDataById.put(adParam.getId(), data);

            // Both logo callbacks report success, so a failed logo delays the result but never
            // fails the load.
            if(nativeAdData.getLogoFile() != null && nativeAdData.getLogoFile().getUrl() != null){
                NewPictureLoader.getInstance().getPictureBitmap(CoreManager.getInstance().getActivity(), nativeAdData.getLogoFile().getUrl(), new NewPictureLoader.PictureBitmapListener() {
                    @Override
                    public void onLoadSuccess(String url, Bitmap bm) {
                        LogUtil.i("ad-oppo", "setNativeDataLoadSuccess " + adParam.getType());
                        data.setAdLogo(bm);
                        adParam.setNativeDataLoadSuccess(data);//标记数据加载成功了
                    }

                    @Override
                    public void onLoadFail(String url, String reason) {
                        LogUtil.i("ad-oppo", "setNativeDataLoadSuccess " + adParam.getType());
                        adParam.setNativeDataLoadSuccess(data);//标记数据加载成功了
                    }
                });
            }else{
                adParam.setNativeDataLoadSuccess(data);//标记数据加载成功了
            }
        } else {
            adParam.setStatusLoadFail("-11", "INativeAdData list is null", "", "");
            LogUtil.e("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " createOppoAdData 返回的广告数据是空的");
            releaseAd(adParam);
        }
    }

    /**
     * Attaches a built ad to a caller's container and always returns true. Advance data is bound
     * through a NativeAdvanceContainer placed around the caller's views, with SDK callbacks for
     * click, error and show. Other data gets plain click listeners and an immediate show report.
     * The container is then recorded for the id so that releaseAd and closeAd can remove it.
     */
    private boolean bindNativeView(final ViewGroup adContainer, List<View> clickViews, final ADParam adParam, final NativeAdData data) {
        if (data.getData() != null && data.getData() instanceof INativeAdvanceData) {
            NativeAdvanceContainer containerTemp =
                    new NativeAdvanceContainer(CoreManager.getInstance().getContext());
            // 如果外部有布局，需要重新设置container在其中（注意原来的布局参数，以及xml属性一定不能丢）
            ViewGroup contianerParent = (ViewGroup) adContainer.getParent();
            // With a parent, the wrapper swaps places with adContainer: it takes adContainer's
            // slot and layout params, and adContainer becomes its child, so the caller's layout is
            // kept.
            if(contianerParent != null){
                ViewGroup.LayoutParams contanierLayout =  adContainer.getLayoutParams();
                contianerParent.removeView(adContainer);
                contianerParent.addView(containerTemp, contanierLayout);
                containerTemp.addView(adContainer);
            }else{
                // Without a parent, the children are collected first, because removing while
                // indexing would shift later children down and skip them. Each child then moves,
                // with its own layout params, into the wrapper, which is added to adContainer full
                // width, wrapped height and centred.
                List<View> removeView = new ArrayList<>();
                List<ViewGroup.LayoutParams> layoutList = new ArrayList<>();
                for(int i=0;i<adContainer.getChildCount(); i++){
                    removeView.add(adContainer.getChildAt(i));
                    layoutList.add(adContainer.getChildAt(i).getLayoutParams());
                }
                for(int i=0;i< removeView.size(); i++){
                    try {
                        View view = removeView.get(i);
                        adContainer.removeView(view);
                        containerTemp.addView(view, layoutList.get(i));
                    }catch (Exception e){
                        LogUtil.e("ad-oppo","OPPONativeLoader remove child error:"+e.getMessage());
                    }

                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                adContainer.addView(containerTemp, params);
            }
            final INativeAdvanceData nativeAdData = (INativeAdvanceData) data.getData();
            // SDK interaction callbacks. A click is tracked and passed to the ADParam. A render
            // error reports openFail and closes the ad without marking it closed by click. A show
            // is only tracked.
            nativeAdData.setInteractListener(new INativeAdvanceInteractListener() {
                @Override
                public void onClick() {
                    AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_click", adParam);
                    if(data.getADParam()!=null){
                        data.getADParam().onClicked();
                    }
                }

                @Override
                public void onError(int ret, String arg1) {
                    LogUtil.e("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " msg open error，ret:" + ret + ",msg:" + arg1);
                    AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show_error", adParam);
                    data.getADParam().openFail(String.valueOf(ret), arg1);
                    closeAd(false, data.getADParam());
                }

                @Override
                public void onShow() {
                    LogUtil.i("ad-oppo", "OPPONativeLoader msg showed");
                    AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show", adParam);
                }
            });

            nativeAdData.bindToView(CoreManager.getInstance().getActivity(), containerTemp, clickViews);
            // 视频创意需要使用视频控件渲染
            if (nativeAdData.getCreativeType() == 13) {
                // Creative type 13 is the video case, for which buildAdvanceData creates a
                // MediaView; without a MediaView this step is skipped. Video start counts as a
                // show and completion is tracked, but a play error is only tracked and does not
                // close the ad.
                if (data.getMediaView() != null) {
                    nativeAdData.bindMediaView(CoreManager.getInstance().getActivity(), (MediaView) data.getMediaView(), new INativeAdvanceMediaListener() {
                        @Override
                        public void onVideoPlayStart() {
                            LogUtil.d("ad-oppo", "OPPONativeLoader onVideoPlayStartReport");
                            AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show", adParam);
                        }

                        @Override
                        public void onVideoPlayError(int ret, String arg1) {
                            LogUtil.d("ad-oppo", "OPPONativeLoader onVideoPlayError :code = " + ret + ",msg = " + arg1);
                            AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_show_error", adParam);
                        }

                        @Override
                        public void onVideoPlayComplete() {
                            // 视频播放完成回调
                            LogUtil.d("ad-oppo", "OPPONativeLoader onVideoPlayComplete");
                            AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_complete", adParam);
                        }
                    });
                }

            }
        } else {
            //没有INativeAdvanceData接口的广告，自行注册点击事件和展示
            if (clickViews != null && clickViews.size() > 0) {
                // Non-advance path: each click view reports the click to the ADParam and, for
                // INativeAdData, to the SDK. No sdk_ad_click event is tracked here, unlike
                // NativeClickListener.
                for (View clickView : clickViews) {
                    clickView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            adParam.onClicked();
                            if (data.getData() instanceof INativeAdData) {
                                ((INativeAdData) data.getData()).onAdClick(v);
                            }
                        }
                    });
                }
            }

            // The show is reported as soon as the views are bound.
            if (data.getData() instanceof INativeAdData) {
                ((INativeAdData) data.getData()).onAdShow(adContainer);
            }
        }
        // An id of -1 is not recorded, so releaseAd and closeAd cannot find that container.
        if (adParam.getId() != -1) {
            containerViews.put(adParam.getId(), adContainer);
        }
        return true;
    }

    /**
     * Tears down every trace of the ad for this id. It removes the recorded container from the
     * screen, destroys both the plain and the advance SDK ad while ignoring their exceptions, and
     * drops all four map entries. For ids with nothing stored, each lookup returns null and is
     * skipped, so repeated calls do nothing more.
     */
    public void releaseAd(ADParam adParam) {
        int adId = adParam.getId();
        View adContainer = containerViews.get(adId);
        if (adContainer != null) {
            UIConmentUtil.removeView(adContainer);
        }
        if(nativeAdsById.get(adId)!=null){
            try{
                nativeAdsById.get(adId).destroyAd();
            } catch (Exception e){

            }
        }
        if(advanceAdsById.get(adId)!=null){
            try{
                advanceAdsById.get(adId).destroyAd();
            } catch (Exception e){

            }
        }
        containerViews.remove(adId);
        nativeDataById.remove(adId);
        nativeAdsById.remove(adId);
        advanceAdsById.remove(adId);
    }

    /**
     * Removes the shown container and destroys only the plain SDK ad. An advance ad stays in
     * advanceAdsById until releaseAd or its close hook runs. The status becomes closed only when
     * isClickClose is true, so the render-error path, which passes false, keeps the openFail
     * status it has just set.
     */
    public void closeAd(boolean isClickClose, ADParam adParam) {
        LogUtil.i("ad-oppo", "OPPONativeLoader closeAD " + adParam.getType());
        UIConmentUtil.removeView(containerViews.get(adParam.getId()));
        try {
            //关闭当前广告回调
            if(nativeAdsById.get(adParam.getId())!=null){
                LogUtil.i("ad-oppo", "OPPONativeLoader native destroy nativeAd");
                NativeAd nativeAd = nativeAdsById.get(adParam.getId());
                if(nativeAd!=null){
                    try{
                        nativeAd.destroyAd();
                    } catch (Exception e){

                    }
                }
                nativeDataById.remove(adParam.getId());
                nativeAdsById.remove(adParam.getId());
            }
            containerViews.remove(adParam.getId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(isClickClose) {
            adParam.setStatusClosed();
        }
    }

    /**
     * Loads one paramsByCode entry per run and reposts itself every 5000 ms, even when the map is
     * empty. Entries come in HashMap order: with three codes the index runs 0, 1, 2 and wraps to 0
     * on the fourth run. Codes that a successful load has set to null pass null to loadNativeAd,
     * which returns at once.
     */
    public Runnable rotationTask = new Runnable() {
        @Override
        public void run() {
            Object[] adParames = paramsByCode.entrySet().toArray();
            if (adParames.length > 0) {
                if (rotationIndex == adParames.length) {
                    rotationIndex = 0;
                }
                Map.Entry<String, ADParam> entry = (Map.Entry<String, ADParam>) adParames[rotationIndex];
                loadNativeAd(entry.getValue());
                rotationIndex++;
            }
            HandlerUtil.postDelayed(rotationTask, 5 * 1000);
        }
    };

    /**
     * Starts a plain ad load for adParam's code. The new NativeAd replaces the nativeAd field and
     * is stored under the ADParam id before loadAd. That way releaseAd on failure, and the close
     * hooks, reach the ad of this load.
     */
    public void loadNativeAd(ADParam adParam) {
        if (adParam == null) {
            return;
        }
        String adId = adParam.getCode();
        LogUtil.i("ad-oppo", "OPPONativeLoader loadAD type:" + adParam.getType() + " -- adId:" + adId);
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_load", adParam);
        nativeAd = new NativeAd(CoreManager.getInstance().getContext(), adId, new INativeAdListener() {

            // Only tracked and logged; the ADParam status is not changed here.
            @Override
            public void onAdError(NativeAdError nativeAdError, INativeAdData nativeAdData) {
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loaderror", adParam);
                LogUtil.e("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " onAdError,errorCOde=" + nativeAdError.getCode() + ", msg=" + nativeAdError.getMsg());
            }

            // Releases first, which also removes any container and data left for this id, then
            // reports -20 with the SDK code and message.
            @Override
            public void onAdFailed(NativeAdError nativeAdError) {
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadfail", adParam);
                if(adParam==null){
                    return;
                }
                releaseAd(adParam);
                adParam.setStatusLoadFail("-20", "", nativeAdError.getCode() + "", nativeAdError.getMsg());//20x是加载失败
                LogUtil.e("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " onAdFailed,errorCOde=" + nativeAdError.getCode() + ", msg=" + nativeAdError.getMsg());
            }

            // Builds fresh data on each success. buildNativeData decides whether the load ends in
            // success or in a -11 or -12 failure.
            @Override
            public void onAdSuccess(List<INativeAdData> list) {
                AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadsucc", adParam);
                adParam.onDataLoaded();
                if(adParam==null){
                    return;
                }
                // Keeps the code as a key but with a null value. rotationTask then passes null for
                // this code, and loadNativeAd returns without loading.
                paramsByCode.put(adParam.getCode(), null);
                LogUtil.i("ad-oppo", "OPPONativeLoader loadAD onAdSuccess " + adParam.getType());
                NativeAdData data = new NativeAdData(CoreManager.getInstance().getActivity(), adParam);
                buildNativeData(adParam, data, list);
            }

        });
        nativeAdsById.put(adParam.getId(), nativeAd);
        nativeAd.loadAd();
    }

    /**
     * Starts an advance ad load. The NativeAdData is created up front and at first holds the
     * NativeAdvanceAd itself; buildAdvanceData later replaces it with the returned
     * INativeAdvanceData. Loads with an id of -1 are not stored by id.
     */
    public void loadAdvanceAd(ADParam adParam) {
        LogUtil.i("ad-oppo", "OPPONativeLoader loadAdvanceAD type:" + adParam.getType() + " -- adId:" + adParam.getCode());
        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_load", adParam);
        final NativeAdData data = new NativeAdData(CoreManager.getInstance().getContext(), adParam);

        final NativeAdvanceAd iNativeAdvanceAd =
                new NativeAdvanceAd(CoreManager.getInstance().getContext(), adParam.getCode(), new INativeAdvanceLoadListener() {

                    @Override
                    public void onAdFailed(int errorCode, String msg) {
                        LogUtil.e("ad-oppo", "OPPONativeLoader code:"+adParam.getCode()+" type:" + adParam.getType() + " onAdFailed,errorCOde=" + errorCode + ", msg=" + msg);
                        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadfail", adParam);
                        // Failure reports -20 and drops the map entry without calling destroyAd.
                        adParam.setStatusLoadFail("-20", "", errorCode + "", msg);//20x是加载失败
                        if (adParam.getId() != -1) {
                            advanceAdsById.remove(adParam.getId());
                        }
                    }

                    @Override
                    public void onAdSuccess(List<INativeAdvanceData> list) {
                        LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " Ad onAdSuccess");
                        AdUtils.trackEvent(CoreManager.getInstance().getApplication(), "sdk_ad_loadsucc", adParam);
                        adParam.onDataLoaded();
                        buildAdvanceData(adParam, data, list);
                    }

                });
        data.setData(iNativeAdvanceAd);
        if (adParam.getId() != -1) {
            advanceAdsById.put(adParam.getId(), iNativeAdvanceAd);
        }
        iNativeAdvanceAd.loadAd();
    }

    /**
     * Turns the first advance item into data and picks the render type in rising priority. The
     * icon gives SignleImg, image files give SignleImg or GroupImgs, and creative type 13 gives
     * video with a new MediaView. Success is reported only after a main-image fetch, or at once
     * for video without image URLs. Failures set -11, -12 or -13, and only -11 and -12 drop the
     * advance ad entry.
     */
    private void buildAdvanceData(final ADParam adParam, final NativeAdData data, List<INativeAdvanceData> nativeAdDataList) {
        if (nativeAdDataList != null && nativeAdDataList.size() > 0) {
            final INativeAdvanceData nativeAdData = nativeAdDataList.get(0);
            Activity activity = CoreManager.getInstance().getActivity();
            if(null == nativeAdData || !nativeAdData.isAdValid()){
                LogUtil.e("ad-oppo", "OPPONativeLoader createOppoAdvanceAdData " + adParam.getType() + " native Ad is not valid.");
                adParam.setStatusLoadFail("-11", "INativeAdvanceData is null or isAdValid return false", "", "");
                if (adParam.getId() != -1) {
                    advanceAdsById.remove(adParam.getId());
                }
                return;
            }
            int creativeType = nativeAdData.getCreativeType();
            List<String> toShowImageUrls = new ArrayList<>();
            String picUrl;
            List<INativeAdFile> imgfiles = nativeAdData.getImgFiles();
            List<INativeAdFile> iconFiles = nativeAdData.getIconFiles();

            // Advance close hook: destroys the advance SDK ad, ignoring its exceptions, and drops
            // its ad entry. The data entry stays, and the container entry is dropped even when no
            // ad was stored.
            adParam.setmNativeDataColseListener(new ADParam.NativeDataColseListener() {
                @Override
                public void nativeClose() {
                    //关闭当前广告回调
                    if(advanceAdsById.get(adParam.getId())!=null){
                        LogUtil.i("ad-oppo", "OPPONativeLoader native destroy nativeAd");
                        NativeAdvanceAd nativeAd = advanceAdsById.get(adParam.getId());
                        if(nativeAd!=null){
                            try{
                                nativeAd.destroyAd();
                            } catch (Exception e){

                            }
                        }
                        advanceAdsById.remove(adParam.getId());
                    }
                    containerViews.remove(adParam.getId());
                }
            });

            // Both registration paths share lastRegisteredId, so a repeat registration of the same
            // id through either path is skipped until another id registers.
            data.setRegisterListener(new NativeData.RegisterListener() {
                @Override
                public void registerAd(ViewGroup adContainer, List<View> clickViews, FrameLayout.LayoutParams defaultLp) {
                    if (lastRegisteredId == adParam.getId()) {
                        return;
                    }
                    lastRegisteredId = adParam.getId();
                    bindNativeView(adContainer, clickViews, adParam, data);
                }
            });


            // Binds to the binder's layout view, cast to ViewGroup, as the container.
            data.setRegisterViewListener(new NativeData.RegisterViewListener() {
                @Override
                public void registerAd(ViewBinder viewBinder, List<View> clickViews, FrameLayout.LayoutParams defaultLp) {
                    if (lastRegisteredId == adParam.getId()) {
                        return;
                    }
                    lastRegisteredId = adParam.getId();
                    bindNativeView((ViewGroup) viewBinder.getLoayView(), clickViews, adParam, data);
                }
            });
            if (iconFiles != null && iconFiles.size() > 0) {
                if (!TextUtils.isEmpty(iconFiles.get(0).getUrl())) {
                    picUrl = iconFiles.get(0).getUrl();
                    data.setRenderType("SignleImg");//单图模式
                    data.setIconBitmapUrl(picUrl); //当成主图
                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " 加载广告的有Icon id=" + adParam.getId() + " url=" + data.getIconUrl());
                }
            }
            // Image files count only when the first one has a URL. For example, files with URLs a
            // and b set GroupImgs and the list [a, b], replacing the SignleImg set from the icon,
            // and a is the image fetched below.
            if (imgfiles != null && imgfiles.size() > 0) {
                if (!TextUtils.isEmpty(imgfiles.get(0).getUrl())) {
                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " 加载广告的有主图");
                    for (INativeAdFile file : imgfiles) {
                        if (file != null && !TextUtils.isEmpty(file.getUrl())) {
                            toShowImageUrls.add(file.getUrl());
                        }
                    }
                    if (toShowImageUrls.size() > 1) {
                        data.setRenderType("GroupImgs");//多图模式
                    } else if (toShowImageUrls.size() == 1) {
                        data.setRenderType("SignleImg");//单图模式
                    }
                    data.setImageList(toShowImageUrls);
                }
            }

            // Video overrides any image type set above. The MediaView is created here and bound
            // later by bindNativeView.
            if (creativeType == 13) {
                LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " 加载广告的video");
                data.setRenderType("video");//视频
                MediaView mediaView = new MediaView(CoreManager.getInstance().getActivity());
                mediaView.setTag("mediaView");
                data.setMediaView(mediaView);
            } else { // 普通NA图片广告
                // Non-video ads pass when data reports an image list or holds an icon URL;
                // otherwise they fail with -12.
                if (data.getImageList() != null || !TextUtils.isEmpty(data.getIconUrl())) {

                } else {
                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " 加载失败，没有广告图片地址");
                    if (adParam.getId() != -1) {
                        advanceAdsById.remove(adParam.getId());
                    }
                    adParam.setStatusLoadFail("-12", "There is no data for imgUrl", "", "");
                    return;
                }
            }
            data.setData(nativeAdData);
            data.setTittle(nativeAdData.getTitle());
            data.setDesc(nativeAdData.getDesc());
            data.setButtonText(nativeAdData.getClickBnText());
            // Unlike in buildNativeData, the logo fetch does not hold back success, and a bitmap
            // of zero width is not kept.
            if(nativeAdData.getLogoFile() != null && nativeAdData.getLogoFile().getUrl() != null){
                NewPictureLoader.getInstance().getPictureBitmap(activity, nativeAdData.getLogoFile().getUrl(), 0, new NewPictureLoader.PictureBitmapListener() {
                    @Override
                    public void onLoadSuccess(String url, Bitmap bm) {
                        if(bm!=null && bm.getWidth()!=0){
                            data.setAdLogo(bm);
                        }
                    }

                    @Override
                    public void onLoadFail(String url, String reason) {
                    }
                });
            }
            // Stored before the main-image fetch, so the data entry exists even if that fetch
            // later fails with -13.
            if (adParam.getId() != -1) {
                nativeDataById.put(adParam.getId(), data);
            }
            // Only the first image URL is fetched. A null bitmap fails with -13 unless a MediaView
            // exists, and a failed fetch succeeds only with a MediaView. For example, a video with
            // one image whose fetch fails still reports success.
            if (toShowImageUrls.size() > 0) {
                NewPictureLoader.getInstance().getPictureBitmap(activity, toShowImageUrls.get(0), 0, new NewPictureLoader.PictureBitmapListener() {
                    @Override
                    public void onLoadSuccess(String url, Bitmap bm) {
                        if(bm!=null){
                            LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  Ad图加载成功");
                            data.setBigBitmap(bm);
                        }else{
                            if(data.getMediaView() == null){
                                LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  image size too small");
                                adParam.setStatusLoadFail("-13", "image size too small", "", "");
                                return;
                            }else {
                                LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  加载成功有MediaView");
                            }
                        }
                        adParam.setNativeDataLoadSuccess(data);//标记数据加载成功了
                    }

                    @Override
                    public void onLoadFail(String url, String reason) {
                        if (data.getMediaView() != null) {
                            LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  加载成功有MediaView");
                            adParam.setNativeDataLoadSuccess(data);//标记数据加载成功了
                        } else {
                            LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  load image failed");
                            adParam.setStatusLoadFail("-13", "load image failed", "", "");
                        }
                    }
                });
            } else {
                // With no image URLs, video succeeds at once. Otherwise the icon is fetched as the
                // main image under the same null and failure rules.
                if (data.getMediaView() != null) {
                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  加载成功有MediaView");
                    adParam.setNativeDataLoadSuccess(data);//标记数据加载成功了
                } else {
                    if (!TextUtils.isEmpty(data.getIconUrl())) {
                        NewPictureLoader.getInstance().getPictureBitmap(activity, data.getIconUrl(), 0, new NewPictureLoader.PictureBitmapListener() {
                            @Override
                            public void onLoadSuccess(String url, Bitmap bm) {
                                if(bm!=null){
                                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  Ad图加载成功");
                                    data.setBigBitmap(bm);
                                }else{
                                    if(data.getMediaView() == null){
                                        LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  image size too small");
                                        adParam.setStatusLoadFail("-13", "image size too small", "", "");
                                        return;
                                    }else {
                                        LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  加载成功有MediaView");
                                    }
                                }
                                adParam.setNativeDataLoadSuccess(data);//标记数据加载成功了
                            }

                            @Override
                            public void onLoadFail(String url, String reason) {
                                if (data.getMediaView() != null) {
                                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  加载成功有MediaView");
                                    adParam.setNativeDataLoadSuccess(data);//标记数据加载成功了
                                } else {
                                    LogUtil.i("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + "  load image failed");
                                    adParam.setStatusLoadFail("-13", "load image failed", "", "");
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // A null or empty list fails with -11 and drops the advance ad entry.
            LogUtil.e("ad-oppo", "OPPONativeLoader type:" + adParam.getType() + " createOppoAdvanceAdData 返回的广告数据是空的");
            adParam.setStatusLoadFail("-11", "INativeAdData list is null", "", "");
            if (adParam.getId() != -1) {
                advanceAdsById.remove(adParam.getId());
            }
        }
    }
}
