// Stand-in for registering with the push service (Google Cloud Messaging), a server that can't be reached here:
// the registration id is made from the sender id saved in Global.setting and the app's package name.
package com.forgroove.gcm;

import com.forgroove.common.Global;

public class GcmRegister
{
	public String register()
	{
		String gcmSenderId = Global.setting.getGcmSenderId();
		if (gcmSenderId.isEmpty())
		{
			return "";
		}
		return Global.mainActivity.getPackageName() + ":" + gcmSenderId;
	}
}
