package com.tendcloud.tenddata;

import android.util.Log;

/** Stand-in for TalkingData's account call: logs the account under the TalkingData tag. */
public class TDGAAccount {
	public static void setAccount(String accountId) {
		Log.i(TalkingDataGA.TAG, "setAccount " + accountId);
	}
}
