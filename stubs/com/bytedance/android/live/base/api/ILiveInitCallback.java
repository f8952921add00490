// Stand-in for the live SDK's ILiveInitCallback: a listener of the live plug-in's init.
package com.bytedance.android.live.base.api;

public interface ILiveInitCallback {
}
