/*
 * Rotates banner, interstitial, app-open, native and rewarded ads across three networks (AdMob,
 * Unity Ads and Chartboost), keeping each kind's ad objects in arrays indexed by network id.
 * Public entry points post their work to the UI thread through mainActivity, so mainActivity must
 * be set before any of them is called. A once-per-second tick then drives the first requests,
 * delayed reloads, timeouts and fallback to the next usable network. A network counts as usable
 * only once its SDK has reported ready; AdMob is also held off until consent gathering allows ad
 * requests. Rewarded ads are switched on separately from the other kinds and have their own flag,
 * tick and teardown.
 */
package com.dalletor.hexblockspuzzle;

import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;
import com.dalletor.common.GoogleMobileAdsConsentManager;
import com.dalletor.common.Utils;

/**
 * The ADE_NETWORK_* ids double as array indexes, and ADE_NETWORK_COUNT is both the array size and
 * the wrap point for rotation. Rotation visits 0, 1, 2 in that order. So when a fallback starts
 * with the current index at Chartboost (2), the first increment wraps to 0 and AdMob is tried
 * first, then Unity, then Chartboost.
 */
public class GameAds
{
   // List of networks:
   public static final int ADE_NETWORK_ADMOB=0;
   public static final int ADE_NETWORK_UNITY=1;
   public static final int ADE_NETWORK_CHARTBOOST=2;
   public static final int ADE_NETWORK_COUNT=3;
   
   /**
    * Each current* field holds the network index whose ad of that kind is active. Every load,
    * fail, expire and close callback compares the reporting object with the ad at this index and
    * ignores the callback when they differ.
    */
   private static int currentBanner=ADE_NETWORK_ADMOB;
   private static int currentInterstitial=ADE_NETWORK_ADMOB;
   private static int currentReward=ADE_NETWORK_ADMOB;
   private static int currentOpenAd=ADE_NETWORK_ADMOB;
   public static GameActivity mainActivity; 
   /**
    * A null slot means no ad object exists yet for that network. Slots are filled only by the
    * try_populate_* methods, once the network is usable. Only AdMob gets open and native ads,
    * AdMob and Chartboost get banners, and all three get interstitials and rewards.
    */
   private static UniBanner[] banners=new UniBanner[ADE_NETWORK_COUNT];
   private static UniInterstitial[] interstitials=new UniInterstitial[ADE_NETWORK_COUNT];
   private static UniInterstitial[] rewards=new UniInterstitial[ADE_NETWORK_COUNT];
   private static UniOpenAd[] openAds=new UniOpenAd[ADE_NETWORK_COUNT];
   private static UniNative[] natives=new UniNative[ADE_NETWORK_COUNT];
   /**
    * Each flag asks the tick to reload the current ad of its kind once that ad's reloadTicks
    * passes RELOAD_MIN_TICKS_DELAY. The flag is dropped without a reload if the ad is already
    * loaded or loading by then.
    */
   private static boolean needReloadCurBanner=false;
   private static boolean needReloadCurInter=false;
   private static boolean needReloadCurReward=false;
   private static boolean needReloadCurOpenAd=false;
   private static boolean needReloadCurNative=false;
   public static int gravity=(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM); 
   private static long lastTick=System.currentTimeMillis();
   /**
    * This is copied from the current banner on every ad tick and is returned by getBannerHeight.
    * It stays 0 until a banner tick has run with a current banner.
    */
   private static float currentBannerHeight=0.0f;
   public static volatile boolean isShowingOpenAd=false;
   public static volatile boolean isShowingInterstitial=false;
   /**
    * showInterstitial clears this flag before posting the show, and the open and close callbacks
    * set it. Callers can therefore tell whether the last show request actually displayed an
    * interstitial.
    */
   public static volatile boolean hadShownInterstitial=false;
   public static volatile boolean isShowingReward=false;
   private static int currentNative=ADE_NETWORK_ADMOB;
   

   public static boolean inDebugMode=false;
   
   public static final String ADS_TAG="[==ADS==]";
   

   /**
    * These count ad ticks since the last request or rotation for each kind. When a count reaches
    * 33, about 33 seconds at one tick per second, the timeout branch in the tick either reloads
    * the same ad or moves to another network.
    */
   private static int sinceBannerRequest=0;
   private static int sinceInterRequest=0;
   private static int sinceRewardRequest=0;
   private static int sinceOpenAdRequest=0;
   private static int sinceNativeRequest=0;
   /**
    * This flag is set when a native ad with video fades the game music out. fadeinMusicIfNeeded
    * restores the music once and clears it, so repeated calls fade in only one time.
    */
   private static boolean inMusicFadeout=false;
   public static int screenWidth=0;
   public static int screenHeight=0;
   
   /**
    * Banner, interstitial, open and native ads depend on adsAreOn, while rewarded ads depend on
    * rewardsAreOn. Either flag can be on without the other, and both share the same network
    * states.
    */
   private static boolean adsAreOn=false;
   private static boolean rewardsAreOn=false;
   
   /**
    * All three limits are counted in ad ticks. Until tick 18 the first banner, open and native
    * requests go only to AdMob, and the first interstitial request waits for tick 11 as well.
    * Between two reloads of one ad there must be more than 11 ticks.
    */
   public static final int MAX_WAIT_FOR_ADMOB=18;
   public static final int MIN_DELAY_BEFORE_INTERSTITIAL=11;
   public static final int RELOAD_MIN_TICKS_DELAY=11;
   
   
   // Initialization completed?  
   private static boolean networks_initted_=false;
   /**
    * Once a *_first_request_sent_ flag is true, try_first_ad_reqs stops calling that kind's
    * first-request method, and the steady-state tick code for that kind starts running. Each
    * *_next_first_req_attempt_ value holds the adsTicks count after which the fallback path may
    * try again.
    */
   private static boolean banner_first_request_sent_=false;
   private static int banner_next_first_req_attempt_=0;
   private static boolean native_first_request_sent_=false;
   private static int native_next_first_req_attempt_=0;
   private static boolean open_ad_first_request_sent_=false;
   private static int open_ad_next_first_req_attempt_=0;
   private static boolean interstitial_first_request_sent_=false;
   private static int inter_next_first_req_attempt_=0;   
   private static boolean reward_request_sent_=false;
   
   
   
   /**
    * These flags record whether the game currently wants a banner or native on screen. While a
    * flag is false, the tick calls ensureHidden on every ad of that kind on each third reloadTicks
    * value.
    */
   public static boolean mustBeShowingBanner=false;
   public static boolean mustBeShowingNative=false;
   public static boolean isNativeReady=false;
   /**
    * adsTicks is capped at 65535 in tickAds_mainThread. rewTicks only matters for its remainder
    * mod 24 before the first reward request is sent.
    */
   private static int adsTicks=0;
   private static int rewTicks=0;
   /**
    * tick increments ticksStacked on its caller's thread, and tickRunnable increments
    * ticksExecuted on the UI thread. While stacked is ahead of executed, a tick is still queued,
    * so tick posts no new one.
    */
   private static volatile int ticksExecuted=0;
   private static volatile int ticksStacked=0;
   
   /**
    * Set in init from total RAM. try_populate_admob_ads reads it later to pick the AdMob
    * interstitial unit, so init must run before AdMob ads are created.
    */
   private static boolean allowVids=false;
   
   /**
    * Assigned only by gather_consent_result_ on Android Lollipop and later. While it is null,
    * show_privacy_options_form does nothing and is_privacy_options_required keeps returning its
    * stored value.
    */
   private static GoogleMobileAdsConsentManager adsConsentManager = null;

   /**
    * Runs on the UI thread. It hides the banner first, which may also rotate the banner network.
    * After show() it sets skipNextOpenAd so that the next showOpenAd call, such as the one in
    * onResume, returns without presenting an app-open ad.
    */
   private static final Runnable showInterstitialRunnable=()->
   {
     try
     {
        do_hideBanner_MainThread();
        UniInterstitial interstitial=get_curr_interstitial_();
        if(interstitial!=null)
        {
           interstitial.show();
           skipNextOpenAd=1;
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   };  

   private static final Runnable showRewardRunnable=()->
   {
     do_showReward_MainThread();
   };  
   
   private static final Runnable showBannerRunnable=()->
   {
     do_showBanner_MainThread();
   };  
   
   private static final Runnable hideBannerRunnable=()->
   {
     do_hideBanner_MainThread();
   };  
   
   
   /**
    * Counts itself as executed before any early return, so tick keeps posting while an
    * interstitial or reward is on screen. The ad and reward ticks, and with them all timeouts and
    * reload delays, are suspended during that time.
    */
   private static final Runnable tickRunnable=()->
   {
     try
     {
        ticksExecuted++;
        if(isShowingInterstitial ||
           isShowingReward
          ) return;
        
        if(!mustBeShowingNative) fadeinMusicIfNeeded();
        
        if(adsAreOn) tickAds_mainThread();
        if(rewardsAreOn) tickRewards_mainThread();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   };  
   
   /**
    * Called every frame from the GL thread. Posts tickRunnable about once a second, and not while
    * an earlier one has not run yet.
    */
   public static void tick()
   {
     try
     {
        long t=System.currentTimeMillis();
        // With frames about 16 ms apart, every call within 1000 ms of the last post returns here.
        // lastTick only moves when a tick is posted, so seconds skipped while a tick was still
        // queued are never caught up.
        if(t-lastTick<1000 || ticksStacked>ticksExecuted) return;
        lastTick=t;
        mainActivity.runOnUiThread(tickRunnable);
        ticksStacked++;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Per-network init state. It moves from NOT_INITIALIZED to INITIALIZING in try_init, and
    * on_ad_network_initialized later moves it to READY. A disabled network returns false from
    * try_init without changing state, so AdMob can still be initialized later, once consent
    * re-enables it.
    */
   private static class NetworkState
   {
      public int netinit_state=NETINIT_NOT_INITIALIZED;
      public boolean enabled=true;
      
      // Returns true if init needs to be executed:
      public boolean try_init()
      {
         if(!enabled) return false;
         if(netinit_state==NETINIT_NOT_INITIALIZED)
         {
            netinit_state=NETINIT_INITIALIZING;
            return true;
         }
         return false;
      }
   }
   
   
   
   
   /**
    * The banner slot serves as the marker that Chartboost ads exist, so a second call after the
    * network is ready creates nothing. The interstitial is assigned before the banner.
    */
   private static void try_populate_chartboost_ads()
   {
     try
     {   
        if(!can_use_network(ADE_NETWORK_CHARTBOOST) || banners[ADE_NETWORK_CHARTBOOST]!=null) return;
        Utils.printDebugWithTag(ADS_TAG, "try_populate_chartboost_ads(): populating");
        interstitials[ADE_NETWORK_CHARTBOOST]=new Interstitial_Chartboost();
        banners[ADE_NETWORK_CHARTBOOST]=new Banner_Chartboost();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * The banner slot is the marker for AdMob here as well. allowVids chooses between the video and
    * non-video interstitial unit, and a native is created only when AdConsts.ALLOW_NATIVES is set.
    */
   private static void try_populate_admob_ads()
   {
     try
     {
        if(!can_use_network(ADE_NETWORK_ADMOB) || banners[ADE_NETWORK_ADMOB]!=null) return;
        Utils.printDebugWithTag(ADS_TAG, "try_populate_admob_ads(): populating");
        banners[ADE_NETWORK_ADMOB]=new Banner_AdMob("YOUR_ADMOB_BANNER_UNIT_ID");
        interstitials[ADE_NETWORK_ADMOB]=new Interstitial_AdMob(allowVids ? "YOUR_ADMOB_INTERSTITIAL_VIDEO_UNIT_ID" : "YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        if(AdConsts.ALLOW_NATIVES) natives[ADE_NETWORK_ADMOB]=new Native_AdMob();
        openAds[ADE_NETWORK_ADMOB]=new OpenAd_AdMob();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Unity provides only an interstitial here, so its interstitial slot is the populated marker.
    */
   private static void try_populate_unity_ads()
   {
     try
     {
        if(!can_use_network(ADE_NETWORK_UNITY) || interstitials[ADE_NETWORK_UNITY]!=null) return;
        Utils.printDebugWithTag(ADS_TAG, "try_populate_unity_ads(): populating");
        interstitials[ADE_NETWORK_UNITY]=new Interstitial_Unity("Interstitial_Android");
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Nothing happens before ad tick 11. From tick 11 to 18, the first request goes to AdMob, and
    * only once AdMob is usable and its interstitial exists. After tick 18, the index is set to
    * Chartboost so that nextInter wraps to AdMob first. If nextInter finds no usable network, the
    * next try waits until adsTicks passes the current tick plus 12.
    */
   private static void try_req_first_interstitial()
   {
     try
     {
        if(adsTicks>=MIN_DELAY_BEFORE_INTERSTITIAL && adsTicks<=MAX_WAIT_FOR_ADMOB)
        {
           if(!can_use_network(ADE_NETWORK_ADMOB)) return;
           UniInterstitial interstitial=interstitials[ADE_NETWORK_ADMOB];
           if(interstitial!=null)
           {
              Utils.printDebugWithTag(ADS_TAG, "First interstitial request is to AdMob");
              interstitial_first_request_sent_=true;
              currentInterstitial=ADE_NETWORK_ADMOB;     
              interstitial.init(0);
              interstitial.reload();
           }
        }
        else if(adsTicks>MAX_WAIT_FOR_ADMOB)
        {
           currentInterstitial=ADE_NETWORK_CHARTBOOST;
           if(adsTicks>inter_next_first_req_attempt_)
           {
              nextInter(true);
              if(get_curr_interstitial_()!=null) 
              {
                 Utils.printDebugWithTag(ADS_TAG, "First interstitial request is to first available network");
                 interstitial_first_request_sent_=true;
              }
              inter_next_first_req_attempt_=adsTicks+RELOAD_MIN_TICKS_DELAY+1;
           }
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Unlike interstitials, the AdMob-only window has no lower bound, so the first banner request
    * can go out on the very first tick after AdMob is ready. After tick 18, fallback attempts
    * repeat every 7 ticks, until nextBanner leaves a usable banner as current.
    */
   private static void try_req_first_banner()
   {
     try
     {
        if(adsTicks<=MAX_WAIT_FOR_ADMOB)
        {
           if(!can_use_network(ADE_NETWORK_ADMOB)) return;
           UniBanner banner=banners[ADE_NETWORK_ADMOB];
           if(banner!=null)
           {
              Utils.printDebugWithTag(ADS_TAG, "First banner request is to AdMob");
              banner_first_request_sent_=true;
              currentBanner=ADE_NETWORK_ADMOB;
              banner.init();
              banner.reload();
           }
        }
        else if(adsTicks>banner_next_first_req_attempt_)
        {
           currentBanner=ADE_NETWORK_CHARTBOOST; // Chartboost is the LAST fallback
           nextBanner(true);
           if(get_curr_banner_()!=null) 
           {
              Utils.printDebugWithTag(ADS_TAG, "First banner request is to first available network");
              banner_first_request_sent_=true;
           }
           banner_next_first_req_attempt_=adsTicks+7;
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * The same AdMob-first window as for banners applies here. With only AdMob populating open ads,
    * the fallback can only succeed through AdMob's slot, and it retries 12 ticks after each miss.
    */
   private static void try_req_first_open_ad()
   {
     try
     {
        if(adsTicks<=MAX_WAIT_FOR_ADMOB)
        {
           if(!can_use_network(ADE_NETWORK_ADMOB)) return;
           UniOpenAd ad=openAds[ADE_NETWORK_ADMOB];
           if(ad!=null)
           {
              Utils.printDebugWithTag(ADS_TAG, "First open ad request is to AdMob");
              open_ad_first_request_sent_=true;
              currentOpenAd=ADE_NETWORK_ADMOB;
              ad.request();
           }
        }
        else if(adsTicks>open_ad_next_first_req_attempt_)
        {
           currentOpenAd=ADE_NETWORK_CHARTBOOST;
           nextOpenAd(true);
           if(get_curr_open_ad_()!=null) 
           {
              Utils.printDebugWithTag(ADS_TAG, "First open ad request is to first available network");
              open_ad_first_request_sent_=true;
           }
           open_ad_next_first_req_attempt_=adsTicks+RELOAD_MIN_TICKS_DELAY+1;
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * The whole method is skipped when natives are not allowed. In that case
    * native_first_request_sent_ never becomes true, and the tick's native block never runs.
    */
   private static void try_req_first_native()
   {
     if(!AdConsts.ALLOW_NATIVES) return;
     
     try
     {
        if(adsTicks<=MAX_WAIT_FOR_ADMOB)
        {
           if(!can_use_network(ADE_NETWORK_ADMOB)) return;
           UniNative native_ad=natives[ADE_NETWORK_ADMOB];
           if(native_ad!=null)
           {
              Utils.printDebugWithTag(ADS_TAG, "First native ad request is to AdMob");
              native_first_request_sent_=true;
              currentNative=ADE_NETWORK_ADMOB;
              native_ad.init();
              native_ad.reload();
           }
        }
        else if(adsTicks>native_next_first_req_attempt_)
        {
           currentNative=ADE_NETWORK_CHARTBOOST; // Chartboost is the LAST fallback
           nextNative(true);
           if(get_curr_native_()!=null) 
           {
              Utils.printDebugWithTag(ADS_TAG, "First native ad request is to first available network");
              native_first_request_sent_=true;
           }
           native_next_first_req_attempt_=adsTicks+RELOAD_MIN_TICKS_DELAY+1;
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
      
   
   /**
    * Called when a network's SDK init has finished. net_idx must be one of the ADE_NETWORK_*
    * values; any other value throws and is only logged. With ads on, this creates that network's
    * ad objects if it has none yet and retries the first requests still pending. Reward objects
    * are handled separately and only while rewards are on.
    */
   public static void on_ad_network_initialized(int net_idx)
   {
     try
     {
        // An index outside 0..2 throws here, and the exception is logged. net_states_ must already
        // be filled by init_all_networks_.
        net_states_[net_idx].netinit_state=NETINIT_READY;
        
        if(adsAreOn)
        {
           if(net_idx==ADE_NETWORK_CHARTBOOST) try_populate_chartboost_ads();
           if(net_idx==ADE_NETWORK_ADMOB) try_populate_admob_ads();
           if(net_idx==ADE_NETWORK_UNITY) try_populate_unity_ads();
           try_first_ad_reqs();
        }
        // Runs whether or not adsAreOn is set, so a network becoming ready can create reward
        // objects even when only rewards are on.
        on_update_network_state_for_rewarded_();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }   
   
   
   
   /**
    * The sign bit of the OR is set when either operand is negative. For net_idx 3: 3 | (2-3) = 3 |
    * -1 = -1, which is out of range. For net_idx 1: 1 | 1 = 1, which is in range. The method
    * answers true only for an in-range, enabled network whose state is READY.
    */
   private static boolean can_use_network_impl(int net_idx)
   {
     try
     {
        // If x < 0 || x >= ADE_NETWORK_COUNT
        if ((net_idx | (ADE_NETWORK_COUNT - 1 - net_idx)) < 0)
        {
           Utils.printErrorWithTag(ADS_TAG, "Ad index "+net_idx+" out of range!");
           return false;
        }
        
        NetworkState state=net_states_[net_idx];
        if(!state.enabled) return false;
        return (state.netinit_state==NETINIT_READY);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     return false;
   }
   
   /**
    * This gate is used for banner, interstitial, open and native ads. It adds the adsAreOn check
    * in front of the shared network test.
    */
   private static boolean can_use_network(int net_idx)
   {
     try
     {
        if(!adsAreOn) return false;        
        return can_use_network_impl(net_idx);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     return false;
   }
   
   
   /**
    * This gate is used for rewarded ads. It checks rewardsAreOn instead of adsAreOn, so rewards
    * work while other ads are off.
    */
   private static boolean can_use_network_for_rew(int net_idx)
   {
     try
     {
        if(!rewardsAreOn) return false;        
        return can_use_network_impl(net_idx);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     return false;
   }
   
   
   /**
    * Must be called on the UI thread. It returns null when ads are off, when the network is not
    * usable, or when its slot is still empty. The get_*_ helpers below follow the same pattern for
    * their kinds.
    */
   private static UniBanner get_banner_(int network_id)
   {
     try
     {
        Utils.ensure_ui_thread();
        if(!adsAreOn) return null;
        if(!can_use_network(network_id)) return null;
        return banners[network_id]; 
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
        return null;
     }
   }
   private static UniBanner get_curr_banner_(){ return get_banner_(currentBanner); } 
   
   
   private static UniNative get_native_(int network_id)
   {
     if(!AdConsts.ALLOW_NATIVES) return null;
     
     try
     {
        Utils.ensure_ui_thread();
        if(!adsAreOn) return null;
        if(!can_use_network(network_id)) return null;
        return natives[network_id]; 
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
        return null;
     }
   }
   private static UniNative get_curr_native_(){ return get_native_(currentNative); } 
   
   
   
   
   /**
    * Uses the reward gate, so it can return an object while adsAreOn is false.
    */
   private static UniInterstitial get_reward_(int network_id)
   {
     if(!AdConsts.ALLOW_REWARDS) return null;
     
     try
     {
        Utils.ensure_ui_thread();
        if(!rewardsAreOn) return null;
        if(!can_use_network_for_rew(network_id)) return null;
        return rewards[network_id]; 
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
        return null;
     }
   }
   private static UniInterstitial get_curr_reward_(){ return get_reward_(currentReward); } 
   
   
   private static UniInterstitial get_interstitial_(int network_id)
   {
     try
     {
        Utils.ensure_ui_thread();
        if(!adsAreOn) return null;

        // If x < 0 || x >= ADE_NETWORK_COUNT
        if ((network_id | (ADE_NETWORK_COUNT - 1 - network_id)) < 0)
        {
           Utils.printErrorWithTag(ADS_TAG, "Interstitial index "+network_id+" out of range!");
        }
        
        if(!can_use_network(network_id)) return null;
        return interstitials[network_id]; 
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
        return null;
     }
   }
   private static UniInterstitial get_curr_interstitial_(){ return get_interstitial_(currentInterstitial); } 
   
   
   private static UniOpenAd get_open_ad_(int network_id)
   {
     try
     {
        Utils.ensure_ui_thread();
        if(!adsAreOn) return null;
        if(!can_use_network(network_id)) return null;
        return openAds[network_id]; 
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
        return null;
     }
   }
   private static UniOpenAd get_curr_open_ad_(){ return get_open_ad_(currentOpenAd); } 
   
   
   
   /**
    * Steps from the network after the current one and stops at the first one that has a usable
    * open ad. If none is found after three steps, the index is back where it started, because
    * three increments mod 3 make a full cycle. sinceOpenAdRequest is reset in both cases. With
    * reloadNow false, the tick's needReload path issues the request after the reload delay.
    */
   private static void nextOpenAd(boolean reloadNow)
   {
     if(!adsAreOn) return;
     
     try
     {
        boolean found=false;
        Utils.printDebugWithTag(ADS_TAG, "GameAds.nextOpenAd("+(reloadNow?1:0)+")");
        UniOpenAd ad=null;
        for(int r=0; r<ADE_NETWORK_COUNT; r++)
        {
           if( ++currentOpenAd >= ADE_NETWORK_COUNT) currentOpenAd=0;
           ad=get_curr_open_ad_();
           if(ad!=null){ found=true; break; }
        }
        
        if(found && ad!=null)
        {
           if(reloadNow)
           {
              needReloadCurOpenAd=false;
              ad.isLoading=false;
              ad.request();
           }
           else
           {
              needReloadCurOpenAd=(!ad.isLoaded());
           }
        }
     
        sinceOpenAdRequest=0;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   

   /**
    * Same rotation as nextOpenAd. The chosen interstitial gets init(MIN_DELAY_BEFORE_INTERSTITIAL)
    * and numLoads 0. onClosedInterstitial rotates again once numLoads reaches 3, so each network
    * gets a fresh count.
    */
   private static void nextInter(boolean reloadNow)
   {
     if(!adsAreOn) return;
     
     try
     {
        boolean found=false;
        Utils.printDebugWithTag(ADS_TAG, "GameAds.nextInter("+(reloadNow?1:0)+")");
        UniInterstitial interstitial=null;
        for(int r=0; r<ADE_NETWORK_COUNT; r++)
        {
           if( ++currentInterstitial >= ADE_NETWORK_COUNT) currentInterstitial=0;
           interstitial=get_curr_interstitial_();
           if(interstitial!=null){ found=true; break; }
        }
        
        if(found && interstitial!=null)
        {
           interstitial.init(MIN_DELAY_BEFORE_INTERSTITIAL);
           interstitial.numLoads=0;
           if(reloadNow)
           {
              needReloadCurInter=false;
              interstitial.reload();
           }
           else
           {
              needReloadCurInter=(!interstitial.isLoaded());
           }
        }
     
        sinceInterRequest=0;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Rotation for rewarded ads, using the reward gates. It does nothing unless rewards are both
    * allowed and switched on.
    */
   private static void nextReward(boolean reloadNow)
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     if(!rewardsAreOn) return;
     
     try
     {
        boolean found=false;
        Utils.printDebugWithTag(ADS_TAG, "GameAds.nextReward("+(reloadNow?1:0)+")");
        UniInterstitial reward=null;
        for(int r=0; r<ADE_NETWORK_COUNT; r++)
        {
           if( ++currentReward >= ADE_NETWORK_COUNT) currentReward=0;
           reward=get_curr_reward_();
           if(reward!=null){ found=true; break; }
        }
        
        if(found && reward!=null)
        {
           reward.init(MIN_DELAY_BEFORE_INTERSTITIAL);
           Utils.printDebugWithTag(ADS_TAG, "GameAds.nextReward(): next reward is "+reward.getName());
           if(reloadNow)
           {
              needReloadCurReward=false;
              reward.reload();
           }
           else
           {
              needReloadCurReward=(!reward.isLoaded());
           }
        }
     
        sinceRewardRequest=0;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Banner rotation. init() is called on the chosen banner before either an immediate reload or a
    * deferred one.
    */
   private static void nextBanner(boolean reloadNow)
   {
     if(!adsAreOn) return;
     
     try
     {
        boolean found=false;
        Utils.printDebugWithTag(ADS_TAG, "GameAds.nextBanner("+(reloadNow?1:0)+")");
        UniBanner banner=null;
        for(int r=0; r<ADE_NETWORK_COUNT; r++)
        {
           if( ++currentBanner >= ADE_NETWORK_COUNT) currentBanner=0;
           banner=get_curr_banner_();
           if(banner!=null){ found=true; break; }
        }
        
        if(found && banner!=null)
        {
           banner.init();
           if(reloadNow)
           {
              needReloadCurBanner=false;
              banner.reload();
           }
           else
           {
              needReloadCurBanner=(!banner.isLoaded());
           }
        }
     
        sinceBannerRequest=0;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * The immediate path goes through reloadCurNative so that isNativeReady is cleared before
    * loading. The deferred path recomputes isNativeReady from the new current native. If anything
    * throws, both the reload request and readiness are cleared, so no stale native is shown.
    */
   private static void nextNative(boolean reloadNow)
   {
     if(!adsAreOn) return;

     try
     {
        boolean found=false;
        Utils.printDebugWithTag(ADS_TAG, "GameAds.nextNative("+(reloadNow?1:0)+")");
        UniNative native_ad=null;
        for(int r=0; r<ADE_NETWORK_COUNT; r++)
        {
           if( ++currentNative >= ADE_NETWORK_COUNT) currentNative=0;
           native_ad=get_curr_native_();
           if(native_ad!=null){ found=true; break; }
        }

        if(found && native_ad!=null)
        {
           native_ad.init();
           if(reloadNow)
           {
              needReloadCurNative=false;
              reloadCurNative();
           }
           else
           {
              updateNativeReady();
              needReloadCurNative=(!native_ad.isLoaded());
           }
        }

        sinceNativeRequest=0;
     }
     catch (Throwable e)
     {
        needReloadCurNative=false;
        isNativeReady=false;
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   
   
   /**
    * isNativeReady drops to false first, so showNative_MainThread will not show this native until
    * a later updateNativeReady sees it loaded.
    */
   private static void reloadCurNative()
   {
     try
     {
        isNativeReady=false;
        UniNative native_ad=get_curr_native_();
        if(native_ad!=null) native_ad.reload();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * This is the only place, apart from failures and reloads, that sets isNativeReady. It mirrors
    * isLoaded of the current native, or false when there is none.
    */
   private static void updateNativeReady()
   {
     try
     {
        ExpirableAd native_ad=get_curr_native_();
        if(native_ad!=null) isNativeReady=native_ad.isLoaded();
        else isNativeReady=false;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }

   
   
   
   /**
    * Each kind is tried only until its flag is set, so calling this on every tick and on every
    * network-ready event is cheap once all first requests have gone out.
    */
   private static void try_first_ad_reqs()
   {
     if(!interstitial_first_request_sent_) try_req_first_interstitial();
     if(!banner_first_request_sent_) try_req_first_banner();
     if(!open_ad_first_request_sent_) try_req_first_open_ad();
     if(!native_first_request_sent_) try_req_first_native();
   }
   
   
   
   /**
    * Runs once per tick on the UI thread while ads are on. For each kind, the steady-state block
    * runs only after that kind's first request, and each block has its own catch, so a failure in
    * one kind does not stop the others.
    */
   private static void tickAds_mainThread()
   {
     try 
     {
        if (++adsTicks > 65535) adsTicks = 65535; // just so it wouldn't grow to inf
          
        try_first_ad_reqs();

        //  INTERSTITIAL
        if(interstitial_first_request_sent_)
        {
           try
           {
              // Only usable networks' ads age. RELOAD_MIN_TICKS_DELAY is measured against this
              // counter.
              for(int r=0; r<ADE_NETWORK_COUNT; r++)
              {
                 UniInterstitial interstitial=get_interstitial_(r);
                 if(interstitial!=null) interstitial.reloadTicks++;
              }
              
              UniInterstitial interstitial=get_curr_interstitial_();
              
              // Example: after onClosedInterstitial sets reloadTicks to 8, the ticks raise it to
              // 9, 10, 11 and then 12. Only at 12 is it greater than 11, so the reload goes out on
              // the fourth tick. A loaded or already loading ad just drops the request.
              if(interstitial!=null && needReloadCurInter)
              {
                 if(interstitial.isLoaded() || interstitial.isLoading)
                 {
                    needReloadCurInter=false;
                 }
                 else if(interstitial.reloadTicks>RELOAD_MIN_TICKS_DELAY)
                 {
                    interstitial.reload();
                    needReloadCurInter=false;
                    sinceInterRequest=0;
                 }
              }
              
              // About 33 ticks without a fresh request lead to three cases. A loaded ad is left
              // alone, an expired one is reloaded on the same network, and anything else moves on
              // to the next network with an immediate request.
              if(++sinceInterRequest>=33) //  Timeout
              {
                 if(interstitial!=null && interstitial.isLoaded())
                 {
                    // Already loaded, nothing to do
                 }
                 else if(interstitial!=null && interstitial.didExpire)
                 {
                    interstitial.didExpire=false;
                    needReloadCurInter=false; // Avoid repetitive reload
                    interstitial.reload();
                 }
                 else
                 {
                    Utils.printDebugWithTag(ADS_TAG, "Waiting for interstitial too long, requesting from another provider.");
                    nextInter(true);
                 }
                 
                 sinceInterRequest=0;
              }
           }         
           catch (Throwable e)
           {
              Utils.printExceptionWithTag(ADS_TAG, e);
           }
        }
        
        
        //  OPEN AD
        if(open_ad_first_request_sent_)
        {
           try
           {
              for(int r=0; r<ADE_NETWORK_COUNT; r++)
              {
                 UniOpenAd open_ad=get_open_ad_(r);
                 if(open_ad!=null) open_ad.reloadTicks++;
              }
              
              UniOpenAd open_ad=get_curr_open_ad_();
              
              // Same reload-delay rule as for interstitials. onClosedOpenAd also sets reloadTicks
              // to 8, so the request follows four ticks after the close.
              if(open_ad!=null && needReloadCurOpenAd)
              {
                 if(open_ad.isLoaded() || open_ad.isLoading)
                 {
                    needReloadCurOpenAd=false;
                 }
                 else if(open_ad.reloadTicks>RELOAD_MIN_TICKS_DELAY)
                 {
                    open_ad.request();
                    needReloadCurOpenAd=false;
                    sinceOpenAdRequest=0;
                 }
              }
              
              if(++sinceOpenAdRequest>=33) //  Timeout
              {
                 if(open_ad!=null && open_ad.isLoaded())
                 {
                    // Already loaded, nothing to do
                 }
                 else if(open_ad!=null && open_ad.didExpire)
                 {
                    open_ad.didExpire=false;
                    needReloadCurOpenAd=false; // Avoid repetitive reload
                    open_ad.request();
                 }
                 else
                 {
                    Utils.printDebugWithTag(ADS_TAG, "Waiting for OpenAd too long, requesting from another provider.");
                    nextOpenAd(true);
                 }
                 
                 sinceOpenAdRequest=0;
              }
           }         
           catch (Throwable e)
           {
              Utils.printExceptionWithTag(ADS_TAG, e);
           }
        }
           
           
        //  BANNER
        if(banner_first_request_sent_)
        {
           try
           {
              for(int r=0; r<ADE_NETWORK_COUNT; r++)
              {
                 UniBanner banner=get_banner_(r);
                 if(banner!=null)
                 {
                    // The pre-increment result is used for the hide check below, so hiding happens
                    // on reloadTicks values 3, 6, 9 and so on.
                    int rt=++banner.reloadTicks;
                                     
                    if(banner.isShown) banner.shownTicks++;
                    if(!mustBeShowingBanner && (rt%3)==0) banner.ensureHidden();
                 }
              }
              
              UniBanner banner=get_curr_banner_();
              
              if(banner!=null)
              {
                 currentBannerHeight=banner.bannerHeight;
                 // A height under 0.01 while a banner should be visible is taken as not yet
                 // measured, so the height is asked for again and copied over.
                 if(mustBeShowingBanner && currentBannerHeight < 0.01f)
                 {
                    banner.updateHeight();
                    currentBannerHeight=banner.bannerHeight;
                 }
                 
                 if(needReloadCurBanner)
                 {
                    if(banner.isLoaded() || banner.isLoading)
                    {
                       needReloadCurBanner=false;
                    }
                    else if(banner.reloadTicks>RELOAD_MIN_TICKS_DELAY)
                    {
                       banner.reload();
                       needReloadCurBanner=false;
                       sinceBannerRequest=0;
                    }
                 }
              }
                
              if(++sinceBannerRequest>=33) //  Timeout
              {
                 if(banner!=null && banner.isLoaded())
                 {
                    // Already loaded, nothing to do
                 }
                 else if(banner!=null && banner.didExpire)
                 {
                    banner.didExpire=false;
                    needReloadCurBanner=false; // Avoid repetitive reload
                    banner.reload();
                 }
                 else
                 {
                    Utils.printDebugWithTag(ADS_TAG, "Waiting for banner too long, requesting from another provider.");
                    // Unlike the other kinds, a banner timeout rotates without reloading right
                    // away. The new current banner is reloaded later through needReloadCurBanner,
                    // once its reloadTicks passes the delay.
                    nextBanner(false);
                 }
                 
                 sinceBannerRequest=0;
              }
           }         
           catch (Throwable e)
           {
              Utils.printExceptionWithTag(ADS_TAG, e);
           }
        }


        // Natives
        if(AdConsts.ALLOW_NATIVES && native_first_request_sent_)
        {
           // Walks the raw natives array rather than get_native_, so natives of networks that are
           // not usable also age and get hidden.
           for(UniNative native_ad : natives)
           {
              if(native_ad!=null)
              {
                 int rt=++native_ad.reloadTicks;
                 if(!mustBeShowingNative && (rt%3)==0) native_ad.ensureHidden();
              }
           }
           
           UniNative native_ad=get_curr_native_();
           
           if(needReloadCurNative)
           {
              // A missing current native also clears the request, so the flag cannot stay set
              // forever waiting for an object that does not exist.
              if(native_ad==null || native_ad.isLoaded() || native_ad.isLoading)
              {
                 needReloadCurNative=false;
              }
              else if(native_ad.reloadTicks>RELOAD_MIN_TICKS_DELAY)
              {
                 reloadCurNative();
                 needReloadCurNative=false;
                 sinceNativeRequest=0;
              }
           }
           // isNativeReady is refreshed on every tick, so a native that finishes loading becomes
           // showable within about a second.
           updateNativeReady();
           
           if(++sinceNativeRequest>=33) //  Timeout
           {
              if(native_ad==null || native_ad.isLoaded())
              {
                 // Nothing to reload
              }
              else if(native_ad.didExpire)
              {
                 native_ad.didExpire=false;
                 needReloadCurNative=false; // Avoid repetitive reload
                 native_ad.reload();
              }
              else
              {
                 Utils.printDebugWithTag(ADS_TAG, "Waiting for native too long, requesting from another provider.");
                 nextNative(true);
              }
              
              sinceNativeRequest=0;
           }
                 
        }  // Natives



     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Until the first reward request is sent, each tick only checks the delay window and returns.
    * After that, it follows the same reload-delay and timeout rules as the other kinds.
    */
   private static void tickRewards_mainThread()
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     try 
     {     
        int rt=++rewTicks;
        
        if(!reward_request_sent_) // By default, it's not
        {
           // Send a delayed request
           if((rt%24)>12 && get_curr_reward_()!=null)
           { 
              // rt % 24 > 12 holds for rt 13 to 23, so the earliest delayed request is on reward
              // tick 13, and only when a usable current reward exists.
              // on_update_network_state_for_rewarded_ may already have sent the first request when
              // a network became ready.
              nextReward(true); 
              reward_request_sent_=true;
           }
           return;
        }
        
        try
        {
           for(int r=0; r<ADE_NETWORK_COUNT; r++)
           {
              UniInterstitial reward=get_reward_(r);
              if(reward!=null) reward.reloadTicks++;
           }
           
           UniInterstitial reward=get_curr_reward_();
           
           if(reward!=null && needReloadCurReward)
           {
              if(reward.isLoaded() || reward.isLoading)
              {
                 needReloadCurReward=false;
              }
              else if(reward.reloadTicks>RELOAD_MIN_TICKS_DELAY)
              {
                 reward.reload();
                 needReloadCurReward=false;
                 sinceRewardRequest=0;
              }
           }
           
           if(++sinceRewardRequest>=33) //  Timeout
           {
              if(reward!=null && reward.isLoaded())
              {
                 // Already loaded, nothing to do
              }
              else if(reward!=null && reward.didExpire)
              {
                 reward.didExpire=false;
                 needReloadCurReward=false; // Avoid repetitive reload
                 reward.reload();
              }
              else
              {
                 Utils.printDebugWithTag(ADS_TAG, "Waiting for REWARDED interstitial too long, requesting from another provider.");
                 nextReward(true);
              }
              
              sinceRewardRequest=0;
           }
        }     
        catch (Throwable e)
        {
           Utils.printExceptionWithTag(ADS_TAG, e);
        }

     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   
   
   /**
    * Must run on the UI thread. If rewards are off, they are switched on here, but reward objects
    * appear only once a network is usable. So unless a loaded reward is already current, the user
    * gets the no-videos alert.
    */
   private static void do_showReward_MainThread()
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     try
     {
        Utils.ensure_ui_thread();
        if(!rewardsAreOn) do_init_rewards_mainthread_();
        if(rewardsAreOn)
        {
           UniInterstitial reward=get_curr_reward_();
           if(reward!=null && reward.isLoaded())
           {
              // The banner is hidden only while ads are on, because do_hideBanner_MainThread reads
              // ad state. skipNextOpenAd keeps the app-open ad from appearing on the next
              // showOpenAd, such as the one in onResume.
              if(adsAreOn) do_hideBanner_MainThread();
              skipNextOpenAd=1;
              Utils.printDebugWithTag(ADS_TAG, "Rewarded vid is loaded - showing");
              reward.show();
              return;
           }
        }
        
        Utils.printDebugWithTag(ADS_TAG, "Couldn't show rewarded vid - alerting user!");
        // Also reached when rewards could not be switched on, or when the current reward has not
        // finished loading.
        Utils.alertDialog(0, R.string.no_videos);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
   }

   /**
    * Restarts the banner timeout, so the current banner gets another 33 ticks before the timeout
    * branch acts.
    */
   public static void resetBannerTimer(){ sinceBannerRequest=0; }
           
   
   public static void showReward()
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "Show Rewarded Video Begin");
        mainActivity.runOnUiThread(showRewardRunnable);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
      
   }

   
   /**
    * Chartboost and Unity are initialized without waiting for consent. try_init lets each start
    * only once per NetworkState.
    */
   private static void init_consent_immune_()
   {
     try
     {   
        if(net_states_[ADE_NETWORK_CHARTBOOST].try_init()) init_chartboost_shared();
        if(net_states_[ADE_NETWORK_UNITY].try_init()) UnityAdsShared.init();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Only AdMob depends on consent. Disabling it makes can_use_network_impl refuse it and makes
    * try_init skip it.
    */
   private static void set_consent_dependent_networks_enabled_(boolean enabled)
   {
     try
     {
        net_states_[ADE_NETWORK_ADMOB].enabled=enabled; 
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   private static void init_consent_dependent_networks_()
   {
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "init_consent_dependent_networks_()");
        if(net_states_[ADE_NETWORK_ADMOB].try_init()) AdMobShared.init();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Enabling must come first, because try_init returns false for a disabled network. After that,
    * AdMob init starts, existing ads and rewards are populated, and pending first requests are
    * retried. Until AdMob reports ready, the populate steps create nothing for it.
    */
   private static void on_can_request_consent_dependent_ads()
   {
     try
     {
        set_consent_dependent_networks_enabled_(true);
        init_consent_dependent_networks_();
        try_populate_consent_dependent_providers();
        on_update_network_state_for_rewarded_();
        try_first_ad_reqs();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   private static void try_populate_consent_dependent_providers()
   {
     try
     {
        // Reward objects are handled by on_update_network_state_for_rewarded_, so this only runs
        // for the non-reward ad kinds.
        if(!adsAreOn) return;
        
        try_populate_admob_ads();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Read by init_chartboost_shared, and set by gather_consent_result_ and
    * resolve_privacy_settings_. It stays ade_env_type_unknown until one of them decides otherwise.
    */
   private static int env_type=GameAds.ade_env_type_unknown;
   
   /**
    * Must run on the UI thread, after net_states_ exist. On old Android versions, AdMob is enabled
    * at once. Otherwise the consent manager is asked to gather consent; its callback enables or
    * disables AdMob based on canRequestAds. Meanwhile AdMob starts disabled, unless consent from
    * an earlier gathering already allows requests.
    */
   private static void gather_consent_result_() 
   {
      try
      {
         Utils.ensure_ui_thread();

         if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
         {
            // No consent gathering on old Android versions
            on_can_request_consent_dependent_ads();
            return;
         }
         
         Utils.printDebugWithTag(ADS_TAG, "gather_consent_result_()");

         adsConsentManager = GoogleMobileAdsConsentManager.getInstance(mainActivity.getApplicationContext());
         
         try
         {
            // Setting env_type here happens before init_all_networks_ calls init_consent_immune_,
            // so Chartboost is initialized as a consent environment in this case.
            if(!adsConsentManager.isPrivacyOptionsRequired())
            {
               Utils.printDebugWithTag(ADS_TAG, "gather_consent_result_(): privacy options are not required!");
               env_type=ade_env_type_consent;
            }
            
            adsConsentManager.gatherConsent(mainActivity, consentError -> 
            {
               try
               {
                  Utils.ensure_ui_thread();

                  if (consentError != null) 
                  {
                     // Consent gathering failed
                     Utils.printErrorWithTag(ADS_TAG, String.format("gatherConsent failed:%s[code=%s]", consentError.getMessage(), consentError.getErrorCode()));
                  }
                  else
                  {
                     Utils.printDebugWithTag(ADS_TAG, "gatherConsent executed successfully");
                  }

                  // Runs on every callback, including failed gathering, so that the stored TCF
                  // preferences are read in any case.
                  resolve_privacy_settings_();
                  
                  boolean canRequestAds=adsConsentManager.canRequestAds();
                  Utils.printDebugWithTag(ADS_TAG, "gather_consent_result_(): adsConsentManager.canRequestAds() == "+canRequestAds);
                  
                  if (canRequestAds)
                  {
                     // Consent has been gathered
                     on_can_request_consent_dependent_ads();
                     return;
                  }
                  else
                  {
                     set_consent_dependent_networks_enabled_(false);
                     return;
                  }


               }
               catch (Throwable e2)
               {
                  Utils.printExceptionWithTag(ADS_TAG, e2);
               }               
            });
         }
         catch (Throwable e1)
         {
            Utils.printExceptionWithTag(ADS_TAG, e1);
         }
                  
         // Reached right after gatherConsent is started, before its callback has necessarily run.
         set_consent_dependent_networks_enabled_(false);
         if(adsConsentManager.canRequestAds())
         {
            on_can_request_consent_dependent_ads();
         }

      }
      catch (Throwable e)
      {
          Utils.printExceptionWithTag(ADS_TAG, e);
      }
      
   }
   
   
   /**
    * Reads total RAM first, because allowVids must be known before AdMob ads are created. The
    * actual setup is posted to the UI thread.
    */
   public static void init(int screenW, int screenH, boolean debugMode)
   {
     try
     {
        long totalRAMInKbs=JNILib.getTotalRAMInKbs();
        // 921600 KB is 900 × 1024 KB. A device with exactly 900 MB gets no video interstitials.
        allowVids=(totalRAMInKbs>921600L); // more than 900 MB
        if(!allowVids)
        {
           Utils.printDebugWithTag(ADS_TAG, "disabling video ads because of too little RAM: "+(totalRAMInKbs/1024L)+"MB");
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "GameAds.init(): "+screenW+"x"+screenH);
        inDebugMode=debugMode|AdConsts.FORCE_DEBUG_MODE;
        screenWidth=screenW;
        screenHeight=screenH;
        mainActivity.runOnUiThread(()->
        {
           do_init_mainthread();
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Only the first call takes effect, because adsAreOn is set before anything else. That flag has
    * to be on before init_all_networks_, because the consent path may call
    * try_populate_consent_dependent_providers, which returns early while ads are off.
    */
   private static void do_init_mainthread()
   {        
     if(adsAreOn) return;
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "do_init_mainthread(): performing init...");
        
        adsAreOn=true;
        
        TemplateView.TAG="HexBlocksPuzzle";
        TemplateView.ADS_TAG="[Native]";

        init_all_networks_();
        // Networks that became READY while only rewards were on get their ads now.
        for(int i=0; i<ADE_NETWORK_COUNT; i++) if(can_use_network(i)) on_ad_network_initialized(i);

     }
     catch (Throwable e)
     {
        // Reset on failure, so a later init call can try again.
        adsAreOn=false;
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
   }
   
   /**
    * Turns rewards on independently of the other ads. init_all_networks_ does its work only once,
    * so it costs nothing when the other ads already ran it. Reward objects are then created for
    * whichever networks are usable.
    */
   private static void do_init_rewards_mainthread_()
   {
     if(!AdConsts.ALLOW_REWARDS) return;

     Utils.printDebugWithTag(ADS_TAG, "do_init_rewards_mainthread_()");
            
     // This return comes after the debug print, so each call is logged even when rewards are
     // already on.
     if(rewardsAreOn) return;
     try
     {
        rewardsAreOn=true;
        init_all_networks_();
        on_update_network_state_for_rewarded_();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
        rewardsAreOn=false;
     }
   }
   
   /**
    * hadShownInterstitial is cleared before the show is posted. It becomes true again only if an
    * interstitial actually opens or closes.
    */
   public static void showInterstitial() 
   {
      if(!adsAreOn) return;
      
      try
      {
         hadShownInterstitial=false;
         Utils.printDebugWithTag(ADS_TAG, "Show Interstitial Begin");
         mainActivity.runOnUiThread(showInterstitialRunnable);
      }
      catch (Throwable e)
      {
         Utils.printExceptionWithTag(ADS_TAG, e);
      }
   }
   
   
   /**
    * Lets the game start reward loading ahead of the first showReward call, so a loaded reward may
    * be ready by then.
    */
   public static void prepareRewards()
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     try
     {
        mainActivity.runOnUiThread(()->
        {
           do_init_rewards_mainthread_();
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }

   /**
    * mustBeShowingBanner is set before searching, so a banner that finishes loading later is shown
    * through onLoadedBanner. The loop checks up to three networks, starting at the current one,
    * and stops at the first loaded banner. If none is loaded, the index ends back at its start.
    */
   private static void do_showBanner_MainThread()
   {
     try
     {   
        mustBeShowingBanner=true;
        
        for(int i=0; i<ADE_NETWORK_COUNT; i++)
        {
           UniBanner banner=get_curr_banner_();
           if(banner!=null && banner.isLoaded()) 
           { 
              banner.show(); 
              return;
           }
           if(++currentBanner >= ADE_NETWORK_COUNT) currentBanner=0;
        }
        
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   public static void showBanner()
   {
     if(!adsAreOn) return;
     
     try
     {
        mainActivity.runOnUiThread(showBannerRunnable);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * When there is no current banner, or the current one has been shown 3 or more times, its count
    * is reset and the next network is loaded right away. Otherwise the same banner stays current.
    */
   private static void do_hideBanner_MainThread()
   {
     try
     {
        Utils.ensure_ui_thread();
        mustBeShowingBanner=false;
        UniBanner banner=get_curr_banner_();
        if(banner!=null) banner.hide();
        if(banner==null || banner.showCounter>=3)
        {
           if(banner!=null) 
           {
              Utils.printDebugWithTag(ADS_TAG, "GameAds: showed enough of "+banner.getName()+". Proceeding to next");
              banner.showCounter=0;
           }
           nextBanner(true);
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   public static void hideBanner()
   {
     if(!adsAreOn) return;
     
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "Hide Banner");         
        mainActivity.runOnUiThread(hideBannerRunnable);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Screen size is stored even while ads are off, so isLandscape stays correct. Only banners and
    * natives are resized.
    */
   public static void onResize(int screenW, int screenH)
   {
     screenWidth=screenW;
     screenHeight=screenH;
     
     try
     {
        if(adsAreOn)
        {
           Utils.printDebugWithTag(ADS_TAG, "GameAds.onResize()...");
           mainActivity.runOnUiThread(()->
           {
              resizeAds();
           });
        }
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
   }

   
   // Called from UI thread!
   private static void resizeAds()
   {
     if(!adsAreOn) return;
     
     try
     {
        for(UniBanner b : banners)
        {
           if(b!=null) b.onResize();
        }
        
        for(UniNative n : natives)
        {
           if(n!=null) n.onResize();
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
             
   }
   
   /**
    * Only the current banner is paused and resumed. Other networks' banners are left as they are.
    */
   public static void onPause()
   {
     if(!adsAreOn) return;
     
     try
     {
        UniBanner banner=get_curr_banner_();
        if(banner!=null) banner.pause();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   public static void onResume()
   {
     if(!adsAreOn) return;
     
     try
     {
        UniBanner banner=get_curr_banner_();
        if(banner!=null) banner.resume();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
     // showOpenAd applies its own checks, including adsAreOn and skipNextOpenAd. This call
     // therefore presents an open ad only when the resume did not follow an ad this class showed.
     showOpenAd();
   }
   
   
   
   public static void onStart()
   {
   }
   
   
   public static void onStop()
   {
   }
   
   
  
   
   /**
    * adsAreOn is cleared first, so every gated method returns early from then on. The arrays are
    * set to null after their ads are destroyed. Rewards are left untouched.
    */
   private static void destroyAllExceptReward()
   {
     if(!adsAreOn) return;
     adsAreOn=false;
     
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "destroyAllExceptReward()...");
        
        for(UniInterstitial i : interstitials) if(i!=null) i.destroy();
        for(UniNative i : natives) if(i!=null) i.destroy();
        for(UniBanner b : banners) if(b!=null) b.destroy();
        for(UniOpenAd o : openAds) if(o!=null) o.destroy();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
     interstitials=null;
     banners=null;
     openAds=null;
     natives=null;
     isNativeReady=false;
     isShowingOpenAd=false;
     isShowingInterstitial=false;
   }
   
   /**
    * Rewards are destroyed only if they were switched on. isShowingReward is cleared in any case.
    */
   private static void destroyAll()
   {
     destroyAllExceptReward();
     
     if(AdConsts.ALLOW_REWARDS && rewardsAreOn)
     {    
        try
        {
           Utils.printDebugWithTag(ADS_TAG, "Destroying rewards...");
           for(UniInterstitial i : rewards) if(i!=null) i.destroy();
        }
        catch (Throwable e)
        {
           Utils.printExceptionWithTag(ADS_TAG, e);
        }
        
        rewards=null; 
        rewardsAreOn=false;
     }
     
     isShowingReward=false;
   }
   
   public static void onDestroy()
   {
     destroyAll();
   }
      
   
   /**
    * A load that finishes while the game still wants a banner is shown through the posted
    * showBanner path. Loads of banners that are not current are ignored.
    */
   public static void onLoadedBanner(UniBanner banner)
   {
     if(!adsAreOn) { mustBeShowingBanner=false; return; }
     
     try
     {
        if(banner==get_curr_banner_()) { if(mustBeShowingBanner) showBanner(); }
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Every failing banner is switched off, but only a failure of the current one rotates. The next
    * network then loads after the reload delay.
    */
   public static void onFailedBanner(UniBanner banner)
   {
     if(!adsAreOn) { mustBeShowingBanner=false; return; }
     
     try
     {
        banner.off();
        if(banner==get_curr_banner_()) nextBanner(false);
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
     
   
   /**
    * Readiness is cleared before rotating, so showNative cannot show the failed native in the
    * meantime.
    */
   public static void onFailedNative(UniNative ad)
   {
     if(!adsAreOn) { mustBeShowingNative=false; return; }
     
     try
     {
        if(ad==get_curr_native_()) 
        {
           isNativeReady=false;
           nextNative(false);
        }
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   public static void onFailedOpenAd(UniOpenAd ad)
   {
     if(!adsAreOn) return;
     
     try
     {
        if(ad==get_curr_open_ad_()) nextOpenAd(false);
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
     
   public static void onFailedInterstitial(UniInterstitial interstitial)
   {
     if(!adsAreOn) return;
     
     try
     {
        if(interstitial==get_curr_interstitial_()) nextInter(false);
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }

   
   public static void onFailedReward(UniInterstitial reward)
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     if(!rewardsAreOn) return;
     
     try
     {
        if(reward==get_curr_reward_()) nextReward(false);
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   
   
   /**
    * Pauses the game through JNIPause on the calling thread and tells the native side on the
    * render thread. sinceOpenAdRequest is reset so the open time does not count toward the
    * timeout.
    */
   public static void onOpenedOpenAd()
   {
     sinceOpenAdRequest=0;
     isShowingOpenAd=true;
     
     try
     {
        if(mainActivity!=null) mainActivity.JNIPause();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
     try
     {
        mainActivity.runInRenderThread(()->
        {
           JNILib.openAdStart();
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * The game is resumed and notified even when ads have been switched off since. Only the reload
    * scheduling depends on adsAreOn, and with reloadTicks set to 8 the new request follows four
    * ticks later.
    */
   public static void onClosedOpenAd()
   {
     if(mainActivity!=null) 
     {
        try { mainActivity.JNIResume(); } catch (Throwable e) { Utils.printExceptionWithTag(ADS_TAG, e); }
     }
     
     try
     {
        mainActivity.runInRenderThread(()->
        {
           JNILib.openAdEnd();
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
     
     try
     {
        isShowingOpenAd=false;
        if(!adsAreOn) return;
     
        sinceOpenAdRequest=0;
        needReloadCurOpenAd=true;
        UniOpenAd open_ad=get_curr_open_ad_();
        if(open_ad!=null) open_ad.reloadTicks=8;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
  
   
   /**
    * Setting isShowingInterstitial makes tickRunnable skip ad processing until the close callback
    * clears it.
    */
   public static void onOpenedInterstitial()
   {
     isShowingInterstitial=true;
     hadShownInterstitial=true;
     sinceInterRequest=0;
     
     try
     {
        if(mainActivity!=null) mainActivity.JNIPause();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
   }

   
   public static void onOpenedReward()
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     isShowingReward=true;
     sinceRewardRequest=0;
     
     try
     {
        if(mainActivity!=null) mainActivity.JNIPause();
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
   }
   
   
   /**
    * Resumes the game first, regardless of ad state. With numLoads at 3 or more, it rotates and
    * loads the next network at once. Below that, it reloads the same interstitial four ticks
    * later, since reloadTicks starts at 8. The native side is told through the same callback used
    * for rewards.
    */
   public static void onClosedInterstitial()
   {
     if(mainActivity!=null) 
     {
        try { mainActivity.JNIResume(); } catch (Throwable e) { Utils.printExceptionWithTag(ADS_TAG, e); }
     }
     
     if(!adsAreOn) { return; }
     
     
     if(isShowingInterstitial)
     {
        hadShownInterstitial=true;
        isShowingInterstitial=false;
     }
     
     try
     {
        UniInterstitial interstitial=get_curr_interstitial_();
        if(interstitial!=null)
        {
           if(interstitial.numLoads>=3)
           {
              Utils.printDebugWithTag(ADS_TAG, "Shown enough of "+interstitial.getName()+", proceeding to next interstitial");
              nextInter(true); 
           }
           else
           {
              sinceInterRequest=0;
              needReloadCurInter=true;
              interstitial.reloadTicks=8;
           }
        }

     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   
   	
     try
     {
        mainActivity.runInRenderThread(()->
        {
           JNILib.onClosedInterstitial();
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
     
   }

   
   /**
    * Unlike interstitials, a closed reward always rotates with an immediate reload. With only one
    * usable reward network, that network simply reloads. The native side gets the same close
    * notification as for interstitials.
    */
   public static void onClosedReward()
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     if(mainActivity!=null) 
     {
        try { mainActivity.JNIResume(); } catch (Throwable e) { Utils.printExceptionWithTag(ADS_TAG, e); }
     }
     
     if(!rewardsAreOn) { return; }

     isShowingReward=false;
     sinceRewardRequest=0;
     
     try
     {
        nextReward(true); 
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   
   	
     try
     {
        mainActivity.runInRenderThread(()->
        {
           JNILib.onClosedInterstitial();
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     
     
   }

   
   
   /**
    * Must be called on the UI thread. The amount is passed unchanged to the render thread.
    */
   public static void onReward(int amount) 
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     try
     {
        Utils.ensure_ui_thread();
        if(mainActivity==null) return;
        mainActivity.runInRenderThread(()->
        {
           JNILib.onReward(amount);
        });
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Returns the height stored by the last ad tick, not a fresh measurement.
    */
   public static float getBannerHeight(){ return currentBannerHeight; }
   
   
   public static boolean onBackPressed() 
   {
     return false;
   }
   
   
   
   
   /**
    * Restarts the native timeout, so the current native is kept for another 33 ticks.
    */
   public static void resetNativeTime(){ sinceNativeRequest=0; }
       
   
   /**
    * Returns the view of the current native when ads are on and AdMob is usable, and null
    * otherwise.
    */
   public static View getNativeView()
   {
     try
     {
        UniNative native_ad=get_curr_native_();
        if(native_ad!=null) return native_ad.view;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
     return null;
   }
   
   
   private static void fadeinMusicIfNeeded()
   {
     try
     {
        if(inMusicFadeout)
        {
           Utils.printDebugWithTag(ADS_TAG, "fadeinMusicIfNeeded()...");
           JNILib.fadeinMusic();
           inMusicFadeout=false;
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   /**
    * Music is faded back in before the native is hidden. Once the native has reached its maxLoads,
    * its count is reset and the next network becomes current, with the reload deferred to the
    * tick.
    */
   private static void hideNative_MainThread()
   {
     if(!AdConsts.ALLOW_NATIVES) return;
     if(!adsAreOn) return;
     
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "Hide Native");  
        mustBeShowingNative=false;
          
        fadeinMusicIfNeeded();
          
        UniNative native_ad=get_curr_native_();
        if(native_ad!=null)
        {
           native_ad.hide();
           if(native_ad.numLoads>=native_ad.maxLoads)
           {
              Utils.printDebugWithTag(ADS_TAG, "GameAds: showed enough of "+native_ad.getName()+". Proceeding to next");
              native_ad.numLoads=0;
              nextNative(false);
           }
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   public static void hideNative()
   {
     try
     {
        mainActivity.runOnUiThread(()->
        {
           hideNative_MainThread();
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
         
   }
   
   
   /**
    * Shows only when the tick has marked the native ready and it is still loaded. A native that
    * needs muting fades the music out and records that, so the next hide or tick fades it back in.
    */
   private static void showNative_MainThread(float limit)
   {
     if(!AdConsts.ALLOW_NATIVES) return;
     if(!adsAreOn) return;
     
     try
     { 
        if(isNativeReady)
        {
           UniNative native_ad=get_curr_native_();
           if(native_ad!=null && native_ad.isLoaded())             
           {
              mustBeShowingNative=true;                
                     
              if(native_ad.needsMuting)
              { 
                 Utils.printDebugWithTag(ADS_TAG, "calling JNILib.fadeoutMusic() for native with video");
                 JNILib.fadeoutMusic();
                 inMusicFadeout=true;  
              }
              
              native_ad.show(limit);
              
           }
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   public static void showNative(float limit) 
   {     
     try
     {
        mainActivity.runOnUiThread(()->
        {
           showNative_MainThread(limit);
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
         
   }
   
   
   
   public static void setAppMuted(boolean muted) 
   {
     try
     {
        AdMobShared.setAppMuted(muted);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * A square screen counts as landscape, because of the >= comparison.
    */
   public static Boolean isLandscape(){ return screenWidth>=screenHeight; }
   
   
   /**
    * Applies the layout to the current native only. A native that becomes current later does not
    * get this layout from here.
    */
   private static void setupNative_MainThread(float x, float y, float width, float height)
   {
     try
     {
        UniNative native_ad=get_curr_native_();
        if(native_ad!=null) native_ad.setup(x,y,width,height);  
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   public static void setupNative(float x, float y, float width, float height) 
   {
     try
     {
        mainActivity.runOnUiThread(()->
        {
           setupNative_MainThread(x, y, width, height);
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }     
   }
   
   /**
    * Alpha is applied only while the game wants the native visible and ads are on.
    */
   private static void setNativeAlpha_MainThread(float alpha)
   {
     if(!adsAreOn) return;
     if(!mustBeShowingNative) return;
     
     try
     {
        UniNative native_ad=get_curr_native_();
        if(native_ad.isLoaded()) native_ad.setAlpha(alpha);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }            
   }
   
   public static void setNativeAlpha(float alpha)
   {
     try
     {
        mainActivity.runOnUiThread(()->
        {
           setNativeAlpha_MainThread(alpha);
        });
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   

   // Number of upcoming showOpenAd() calls to ignore
   public static int skipNextOpenAd=0;
   
   /**
    * Order of checks: ads on, then a pending skip, then a visible native. A presented ad sets the
    * skip to 1 again, so the resume that follows closing it does not present another one.
    */
   public static void showOpenAd()
   {
     try
     {
        if(!adsAreOn) return;
        if(skipNextOpenAd>0){ skipNextOpenAd--; return; }
        if(mustBeShowingNative) return; // Don't show open ad while a native is shown
        
        UniOpenAd ad=get_curr_open_ad_();
        if(ad!=null){ skipNextOpenAd=1; ad.present(); }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   
   
   /**
    * env_type values. Only ade_env_type_consent makes init_chartboost_shared pass false for its
    * last argument. The other two values both pass true.
    */
   private static final int ade_env_type_unknown=0;
   private static final int ade_env_type_gdpr_no_consent=1;
   private static final int ade_env_type_consent=2;
   
   
   /**
    * Reads the stored IAB TCF purpose-consent string on a new worker thread and applies the result
    * on the UI thread. If the key is missing, neither env_type nor Chartboost's personalization
    * setting is changed.
    */
   private static void resolve_privacy_settings_()
   {  
     try
     {
        if(!adsAreOn && !rewardsAreOn) return;
        
        Utils.printDebugWithTag(ADS_TAG, "resolve_privacy_settings_()...");
        
        new Thread(()->
        {
           try
           {
              GameActivity act=mainActivity;
              if(act==null){ Utils.printDebugWithTag(ADS_TAG, "resolve_privacy_settings_(): mainActivity == null"); return; }
              
              Utils.printDebugWithTag(ADS_TAG, "resolve_privacy_settings_(): starting in worker thread");
              
              String allow_personalized_s=PreferenceManager.getDefaultSharedPreferences(act.getApplicationContext())
                                          .getString("IABTCF_PurposeConsents", "default");
                                    
              final boolean allow_personalized_set=(!allow_personalized_s.equals("default"));
              // Personalization is allowed only when the stored string starts with one of these
              // two ten-character prefixes. Any other stored value, shorter strings included,
              // counts as set but not allowing it.
              final boolean allow_personalized=(allow_personalized_set&&(allow_personalized_s.startsWith("1111111011")||allow_personalized_s.startsWith("1111111111")));
              
              if(allow_personalized_set)
              {
                 Utils.printDebugWithTag(ADS_TAG, "resolve_privacy_settings_(), IABTCF_PurposeConsents = "+allow_personalized_s);
              }
              else 
              {
                 Utils.printDebugWithTag(ADS_TAG, "resolve_privacy_settings_(), IABTCF_PurposeConsents is NOT SET!");
              }
              
              act.runOnUiThread(()->
              {   
                 try
                 {
                    if(allow_personalized)
                    {
                       Utils.printDebugWithTag(ADS_TAG, "resolve_privacy_settings_(), applying for allow_personalized = true");
                       env_type=ade_env_type_consent;
                       ChartboostShared.set_personalized_ads_enabled(true);
                    }
                    else if(allow_personalized_set)
                    {
                       Utils.printDebugWithTag(ADS_TAG, "resolve_privacy_settings_(), applying for allow_personalized = false");
                       ChartboostShared.set_personalized_ads_enabled(false);
                       env_type=ade_env_type_gdpr_no_consent;    
                    }           
                 }
                 catch (Throwable e2) 
                 {
                    Utils.printExceptionWithTag(ADS_TAG, e2);
                 }
              });
           }
           catch(Throwable e)
           {
              Utils.printExceptionWithTag(ADS_TAG, e);
           }
        }).start();
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Guards the cached answer, because the UI thread writes it while any caller thread may read
    * it.
    */
   private static final Object last_is_privacy_options_required_lock_=new Object();
   private static boolean last_is_privacy_options_required_=false;
   
   
   /**
    * Must be called on the UI thread with ads on. After the form is dismissed without error, the
    * stored preferences are re-read, and AdMob is enabled if requests are now allowed. Dismissal
    * with an error changes nothing.
    */
   public static void show_privacy_options_form()
   {
     try
     {
        Utils.ensure_ui_thread();
        Utils.printDebugWithTag(ADS_TAG, "show_privacy_options_form()");
        
        if(!adsAreOn) return;
        
        if(adsConsentManager!=null)
        {
           adsConsentManager.showPrivacyOptionsForm(mainActivity, new ConsentForm.OnConsentFormDismissedListener() 
           {
              @Override
              public void onConsentFormDismissed(FormError formError) 
              {
                 try
                 {
                    Utils.ensure_ui_thread();
                    Utils.printDebugWithTag(ADS_TAG, "onConsentFormDismissed()");
                    if (formError != null) 
                    {
                       Utils.printErrorWithTag(ADS_TAG, "onConsentFormDismissed(): "+formError.getMessage()+"[code="+formError.getErrorCode()+"]");
                       return;
                    }
                    
                    resolve_privacy_settings_();
                    if(adsConsentManager.canRequestAds()) on_can_request_consent_dependent_ads();
                 }
                 catch (Throwable e1) 
                 {
                    Utils.printExceptionWithTag(ADS_TAG, e1);
                 }
              }
           });
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     } 
   }
   
   
   /**
    * Posts a fresh query to the UI thread but immediately returns the cached value. A call
    * therefore answers with the result of an earlier query, and it answers false until a query has
    * completed.
    */
   public static boolean is_privacy_options_required()
   {
     try
     {
        if(!adsAreOn) return false;
        
        if(mainActivity!=null) mainActivity.runOnUiThread(()->
        {   
           if(adsConsentManager!=null) 
           {
              synchronized(last_is_privacy_options_required_lock_) 
              { 
                 last_is_privacy_options_required_=adsConsentManager.isPrivacyOptionsRequired(); 
              }
           }
        });
        
        synchronized(last_is_privacy_options_required_lock_) { return last_is_privacy_options_required_; }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
        return false;
     }
   }
   
   
   /**
    * The expire callbacks only flag a reload, and only for the ad that is current. The tick
    * carries the reload out once the delay rule allows.
    */
   public static void onOpenAdExpired(UniOpenAd open_ad)
   {
     try
     {
        Utils.ensure_ui_thread();
        if(get_curr_open_ad_()==open_ad) needReloadCurOpenAd=true;
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   public static void onNativeAdExpired(UniNative native_ad)
   {
     try
     {
        Utils.ensure_ui_thread();
        if(get_curr_native_()==native_ad) needReloadCurNative=true;
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   public static void onBannerExpired(UniBanner banner)
   {
     try
     {
        Utils.ensure_ui_thread();
        if(get_curr_banner_()==banner) needReloadCurBanner=true;
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   public static void onInterstitialExpired(UniInterstitial interstitial)
   {
     try
     {
        Utils.ensure_ui_thread();
        if(get_interstitial_(currentInterstitial)==interstitial) needReloadCurInter=true;
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
      
   
   public static void onRewardExpired(UniInterstitial interstitial)
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     try
     {
        Utils.ensure_ui_thread();
        if(get_curr_reward_()==interstitial) needReloadCurReward=true;
     }
     catch(Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * States in the order a network passes through them. Only READY makes can_use_network_impl
    * return true.
    */
   private static final int NETINIT_NOT_INITIALIZED=0;
   private static final int NETINIT_INITIALIZING=1;
   private static final int NETINIT_READY=2;
   
   /**
    * The array's slots stay null until init_all_networks_ fills them. Every reader of net_states_
    * depends on that having run.
    */
   private static final NetworkState[] net_states_=new NetworkState[ADE_NETWORK_COUNT];
   
   
   /**
    * The consent flag is computed at call time, so it uses whatever env_type
    * gather_consent_result_ has set by then.
    */
   private static void init_chartboost_shared()
   { 
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "init_chartboost_shared_()");
        boolean not_consent_env=(env_type!=ade_env_type_consent);
        ChartboostShared.init(mainActivity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", not_consent_env);
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Runs once for ads and rewards together. The states are created before gather_consent_result_,
    * which sets AdMob's enabled flag. networks_initted_ is set only at the end, so a throw before
    * that point lets a later call retry.
    */
   private static void init_all_networks_()
   {
     try
     {
        if(networks_initted_) return;
        
        for(int i=0; i<ADE_NETWORK_COUNT; i++) 
        {
           net_states_[i]=new NetworkState();
        }
        
        gather_consent_result_();  // Relies on NetworkState.enabled
        
        init_consent_immune_();
        
        networks_initted_=true;
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Creates the AdMob reward once AdMob is usable under the reward gate. It is kept apart from
    * the other networks because it depends on consent.
    */
   private static void try_populate_consent_dependent_rewards_()
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     try
     {
        if(!rewardsAreOn){ Utils.printDebugWithTag(ADS_TAG, "init_consent_dependent_rewards_(): rewards_are_on = 0, skipping..."); return; }
           
        if(can_use_network_for_rew(ADE_NETWORK_ADMOB) && rewards[ADE_NETWORK_ADMOB]==null) 
        {
           Utils.printDebugWithTag(ADS_TAG, "Populating AdMob rewards");
           rewards[ADE_NETWORK_ADMOB]=new Interstitial_AdMob_Reward("YOUR_ADMOB_REWARDED_UNIT_ID");
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }
   
   
   /**
    * Called whenever a network becomes ready, when rewards are switched on, and when consent
    * allows AdMob. It fills empty reward slots for usable networks. If the first reward request
    * has not gone out, it loads the current reward or rotates to the next usable one.
    */
   private static void on_update_network_state_for_rewarded_()
   {
     if(!AdConsts.ALLOW_REWARDS) return;
     
     try
     {
        Utils.printDebugWithTag(ADS_TAG, "on_update_network_state_for_rewarded_()...");
        
        if(!rewardsAreOn){ Utils.printDebugWithTag(ADS_TAG, "on_update_network_state_for_rewarded_(): rewardsAreOn = 0, skipping"); return; }
        
        try
        {
           if(can_use_network_for_rew(ADE_NETWORK_CHARTBOOST) && rewards[ADE_NETWORK_CHARTBOOST]==null)
           {
              Utils.printDebugWithTag(ADS_TAG, "Populating Chartboost rewards");
              rewards[ADE_NETWORK_CHARTBOOST]=new Interstitial_Chartboost_Reward();
           }
        }
        catch(Throwable e)
        {
           Utils.printExceptionWithTag(ADS_TAG, e);
        }
           
        try
        {
           if(can_use_network_for_rew(ADE_NETWORK_UNITY) && rewards[ADE_NETWORK_UNITY]==null)
           {
              Utils.printDebugWithTag(ADS_TAG, "Populating Unity rewards");
              rewards[ADE_NETWORK_UNITY]=new Interstitial_Unity_Reward("Rewarded_Android");
           }
        }
        catch(Throwable e)
        {
           Utils.printExceptionWithTag(ADS_TAG, e);
        }
           
        try_populate_consent_dependent_rewards_();
        
        if(!reward_request_sent_)
        {
           UniInterstitial reward=get_curr_reward_();
           if(reward!=null)
           {
              reward_request_sent_=true;
              // init(0) gives the first reward no start delay, while rotation uses
              // MIN_DELAY_BEFORE_INTERSTITIAL.
              reward.init(0); 
              reward.reload();
           } 
           else                      
           {
              nextReward(true);
              if(get_curr_reward_()!=null) reward_request_sent_=true;
           }     
           
        }
     }
     catch (Throwable e)
     {
        Utils.printExceptionWithTag(ADS_TAG, e);
     }
   }

}
