/*
 * Hands a URL to the system DownloadManager, which downloads the file in the background into the
 * public Downloads folder and shows a notification. The returned id is the only handle to that
 * download.
 */
package com.belrobex.financial_management.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * 交给系统DownloadManager下载安装包
 */
public class DownLoadManagerUtils {

	private Context context;

	private DownLoadManagerUtils(Context context) {
		this.context = context;
	}

	public static DownLoadManagerUtils newInstance(Context context) {
		return new DownLoadManagerUtils(context);
	}

	/**
	 * 下载到公共Downloads目录下的fileName，通知栏标题为title
	 */
	public long requestDownLoad(String url, String fileName, String title) {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
		request.setTitle(title);
		// The notification stays visible while the download runs and stays after it completes.
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// enqueue returns at once, without waiting for the download to start or finish.
		return manager.enqueue(request);
	}
}
