/*
 * Holds the Cocos2dxActivity passed to init in one static field.
 */
package com.elriren.sanguo.lib;

import org.cocos2dx.lib.Cocos2dxActivity;

public class Purchase {
	
	private static Cocos2dxActivity activity;
	
	public static void init(Cocos2dxActivity a){
		activity = a;
	}
}
