package com.bellavia.pppoew;

/**
 * What connectService's binder offers the activity.
 */
public interface IConnectService {
	/** true while netcfg lists ppp0 UP */
	boolean getConnectState();
}
