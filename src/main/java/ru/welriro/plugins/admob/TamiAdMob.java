/*
 * Shows one AdMob banner in a popup window over a native activity. Setup stores the ad unit id,
 * then Init builds the ad view, popup and layouts and starts loading. ShowBanner and HideBanner
 * set a wanted-visibility flag, and the popup appears only once the ad has loaded, either at once
 * or from the load listener. The flags are static and so shared by all instances, while the views
 * belong to each instance.
 */
package ru.welriro.plugins.admob;

import android.app.NativeActivity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class TamiAdMob {

		final static String     TAG 					= "MYTEST ";
		private static boolean  m_SetupFinished         = false;
		private static boolean  m_Inited           		= false;
		private static String 	m_BannerUID 			= "";
		private static int  	m_BannerGravity 		= Gravity.BOTTOM;
		private static boolean 	m_BannerVisible 		= false;
		private static boolean 	m_BannerLoaded 			= false;
	
	
		private static String	m_TestDeviceID 			= "";

	
		private LinearLayout 	m_Layout;
		private LinearLayout 	m_MainLayout;
		private PopupWindow 	m_PopUp;
		private AdView 			m_AdView;

	
		public void Setup(String BannerUID){

			m_BannerUID 	= BannerUID;	
			m_BannerGravity = Gravity.BOTTOM;	
			m_AdView		= null;
			m_SetupFinished = true;
		
			return;
		}

	
		public void SetTestDeviceID(String ID){
		
			m_TestDeviceID = ID;
		}

		/**
		 * Without Setup this only logs and leaves m_Inited false. With a null or empty banner id,
		 * m_Inited still becomes true but m_AdView stays null, so every show and hide call does
		 * nothing.
		 */
		public void Init(NativeActivity activity){

			if(m_SetupFinished == false){
					Log.e(TAG, "The Setup method not have been called!");
			}
			else{
			
					if( (m_BannerUID != null) && (!m_BannerUID.isEmpty()) ){
					
							m_AdView = new AdView(activity);
							m_AdView.setAdSize(AdSize.BANNER);
							m_AdView.setAdUnitId(m_BannerUID);
							m_AdView.loadAd(getNewAdRequest());
						
							m_PopUp = new PopupWindow(activity);
							m_PopUp.setWidth(320);
							m_PopUp.setHeight(50);
							m_PopUp.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							m_PopUp.setClippingEnabled(false);
							m_PopUp.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

							m_Layout 		= new LinearLayout(activity);
							m_Layout.setPadding(-5, -5, -5, -5);
						
							m_MainLayout 	= new LinearLayout(activity);
						
							ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
							params.setMargins(0, 0, 0, 0);

							m_Layout.setOrientation(LinearLayout.VERTICAL);
							m_Layout.addView(m_AdView, params);
							m_PopUp.setContentView(m_Layout);
						
							// The activity's content is replaced by the empty m_MainLayout, which
							// serves as the anchor for showAtLocation.
							activity.setContentView(m_MainLayout, params);
						
							m_AdView.setAdListener(new AdListener()  
							{
							@Override
								public void onAdLoaded()  
								{
									// If ShowBanner ran before loading finished, the banner is
									// shown here instead.
									m_BannerLoaded = true;
									if(m_BannerVisible){
										internalShowBanner();
									}
								}

							@Override
								public void onAdFailedToLoad(int errorCode)  
								{
									m_BannerLoaded = false;
								}
							});
						
						}
					
						m_Inited = true;
				}
		}

		private AdRequest getNewAdRequest()
		{
			// Each request reads the stored test device id, so SetTestDeviceID must run before
			// Init to affect the first load.
			return new AdRequest.Builder().addTestDevice(m_TestDeviceID).build();
		}
	
		private void internalShowBanner(){
		
			// The isShowing check keeps repeated calls from showing the popup twice.
			if( (m_Inited == true) &&
				(m_AdView != null) && 
				(m_BannerLoaded == true) &&	
				(m_BannerVisible == true) &&
				(m_PopUp.isShowing() == false)) {
					m_PopUp.showAtLocation(m_MainLayout, m_BannerGravity, 0, 0);
					m_PopUp.update();
				}

			return;
		}

	
		/**
		 * The gravity takes effect only when the popup is next shown; a popup already on screen is
		 * not moved.
		 */
		public void ShowBanner(int BannerGravity){

			m_BannerVisible	= true;
			m_BannerGravity	= BannerGravity;
	
			internalShowBanner();
	
			return;
		}
	
		public void HideBanner(){
		
			// The flag is cleared even before loading, so a later onAdLoaded will not show the
			// banner.
			m_BannerVisible	= false;
		
			if( (m_Inited == true) &&
				(m_AdView != null) &&
				(m_PopUp.isShowing() == true) ) {
					m_PopUp.dismiss();
				}
		
			return;
		}
	
		/**
		 * Setup must be called again before the next Init, since the id is cleared and
		 * m_SetupFinished is reset.
		 */
		public void Finish(){
		
			if(m_AdView != null){
				HideBanner();
			
				m_AdView.removeAllViews();
				m_AdView.destroy();
				m_AdView = null;
			}
		
			m_BannerUID 	= null; 
			m_SetupFinished = false;
			m_Inited 		= false;
			m_BannerLoaded 	= false;
		
			return;
		}
	
		public void Resume(){
		
			// Resume and Pause act only while the banner is wanted visible.
			if( (m_AdView != null) && (m_BannerVisible == true) ){
				m_AdView.resume();
			}
		
			return;
		}
	
		public void Pause(){
		
			if( (m_AdView != null) && (m_BannerVisible == true) ){
				m_AdView.pause();
			}
		
		}
	
	
}
