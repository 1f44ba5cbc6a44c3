/*
 * Lets Unity code drive a PridaVan instance and forwards its listener events to the Unity object
 * PridaVanManager as OnPresent and OnShow messages.
 */
package com.pridavan.global;

import android.content.ContextWrapper;

import com.unity3d.player.UnityPlayer;

public class PridaVanForUnity {
	private PridaVan pridaVan;
	/**
	 * Must be called first, since every other method does nothing until this creates the instance.
	 */
	public void setContext(ContextWrapper context){
		this.pridaVan = new PridaVan(context);
		this.pridaVan.setAdLintener(new ADListener(){
			public void onPresent(String itemInfo) {
				UnityPlayer.UnitySendMessage("PridaVanManager", "OnPresent", itemInfo);
			}
			public void onShow(){
				// OnShow carries no data, so an empty string is sent.
				UnityPlayer.UnitySendMessage("PridaVanManager", "OnShow", "");
			}
		});		
	}
	public void init(){
		if(this.pridaVan != null){
			this.pridaVan.init();
		}
	}	
	public void setUser(String userId){
		if(this.pridaVan != null){
			this.pridaVan.setUser(userId);
		}
	}
	public void showOfferWall(){
		if(this.pridaVan != null){
			this.pridaVan.showOfferWall();
		}
	}	
	public void destroy(){		
		if(this.pridaVan != null){
			this.pridaVan.destroy();		
		}
	}
	public void checkInstallAd(){
		if(this.pridaVan != null){
			this.pridaVan.checkInstallAd();
		}
	}

}
