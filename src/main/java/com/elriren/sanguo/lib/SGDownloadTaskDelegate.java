/*
 * Callbacks through which a download reports its file name on success or failure.
 */
package com.elriren.sanguo.lib;

public interface SGDownloadTaskDelegate {
	void downloadOver(String strFileName);
	void downloadFail(String strFileName);
}
