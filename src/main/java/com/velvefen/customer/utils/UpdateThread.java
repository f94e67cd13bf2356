/*
 * Downloads one file on its own thread and reports to the UI through the Handler: 2010 when the
 * announced size is over the free space, 2014 with a percentage in arg1 while bytes arrive, then
 * 2014 at 100 and either 2008 with the saved path in obj or 2009 after any exception. The
 * directory comes from the constructor and the file name from the URL.
 */
package com.velvefen.customer.utils;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class UpdateThread extends Thread{
	private Handler uiHandler = null;
	private String downloadUrl = null;
	private String downloadSavePathSegment = null; //exa:"/update"
	
	public UpdateThread(Handler uiHandler,String downloadUrl,String downloadSavePath){
		this.uiHandler = uiHandler;
		this.downloadUrl = downloadUrl;
		this.downloadSavePathSegment = downloadSavePath;
	}
	
	public void run(){
		downloadUpdate();
	}
	
	private void downloadUpdate(){
		String fullSavePath = null;
		boolean downLoadResource = false;
		InputStream is = null;
		OutputStream outStream = null;

		try {
			URL url = new URL(downloadUrl);  
			URLConnection con = url.openConnection();  
			int fileSize = con.getContentLength();
			// getContentLength gives -1 when the server sends no length; the space check and
			// running progress are then skipped.
			if(fileSize!=-1){
				Log.d("down file size:"+fileSize);
				if (FileUtils.getSDFreeSize() < fileSize) { //if space is not enough
					uiHandler.sendEmptyMessage(2010);
					return;
				}
			}
			float downfileSize = 0;
			String fileNamePrefix = con.getURL().getFile();
			// Takes the last path segment of the connection's URL, so "/files/app%20v2.apk"
			// becomes "app v2.apk" after decoding.
			String realFileName = fileNamePrefix.substring(fileNamePrefix.lastIndexOf("/") + 1);
			realFileName = Uri.decode(realFileName);
			Log.d("real url:"+con.getURL());
			Log.d("download file name:"+realFileName);
			fullSavePath = FileUtils.getSaveFileFullPath(downloadSavePathSegment,realFileName) ;
			Log.d("download fiel full path:"+fullSavePath) ;
			is = con.getInputStream();
			byte[] bs = new byte[1024];  
			int len;
			outStream = new FileOutputStream(fullSavePath);
			while ((len = is.read(bs)) != -1) {  
				outStream.write(bs, 0, len);
				downfileSize += len; 
				if(fileSize!=-1){ //if download file size can be read
					int processPercent = (int)((downfileSize/fileSize)*100);
					// Float division gives 50 for 1024 of 2048 bytes; a first read of 30 of 4096
					// bytes gives 0.73, cast to 0 and not sent.
					if(processPercent>0){
						Message msg = Message.obtain();
						msg.what = 2014; //download progress
						msg.arg1 = processPercent;
						uiHandler.sendMessage(msg);
					}
				}
			} 
			outStream.close(); 
			is.close();
			downLoadResource = true;
			
		} catch (Exception e) {
			downLoadResource = false;
			Log.d("download exception:"+e.toString());
		} finally {
			try {
				if (outStream != null) outStream.close();
				if (is != null) is.close();
			} catch (Exception e) {
			}
		}
		Log.d("downLoadResource:"+downLoadResource);
		
		//send 100% msg
		Message msg1 = Message.obtain();
		msg1.what = 2014;
		msg1.arg1 = 100;
		uiHandler.sendMessage(msg1);
		
		if(downLoadResource){
			Message msg = Message.obtain();
			msg.what = 2008; //download success
			msg.obj = fullSavePath;
			uiHandler.sendMessage(msg);
			Log.d("download update success");
		}else{
			uiHandler.sendEmptyMessage(2009); //download fail
			Log.d("download update fail");
		}
		
	}
	
}
