/*
 * Writes text lines to a single file whose path is fixed in the constructor. Callers call
 * openFile, then saveDataToFile for each line, then closeFile; the writer fields and isOpenFile
 * carry that state between calls. Errors are logged, not thrown.
 */
package com.velvefen.customer.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

//Save data to file
public class SaveDataFile {
	private BufferedWriter bufWriter;
	private FileWriter filerWriter;
	/**
	 * Makes openFile a no-op after it succeeds, until closeFile resets it, so repeated opens keep
	 * the same writers.
	 */
	private boolean isOpenFile = false;
	private String fileFullPath = null;
	
	//savePath exa:"/save"
	public SaveDataFile(String savePath,String fileName){
		this.fileFullPath = FileUtils.getSaveFileFullPath(savePath,fileName);
		Log.d("filefullpath:"+this.fileFullPath);
	}
	
	//open file
	public void openFile(boolean isAppendingWrite){
		if (!isOpenFile){
			try { 
				File f=new File(this.fileFullPath);   
				if(!f.exists()){  
					f.createNewFile();
					Log.d("create success:"+f.getAbsolutePath());
				}
				// false truncates an existing file, while true keeps its contents and writes after
				// them.
				filerWriter = new FileWriter(f.getAbsoluteFile(), isAppendingWrite); //true for append
                bufWriter = new BufferedWriter(filerWriter);
				this.isOpenFile = true;
			} catch (Exception e) {
				Log.d("open file "+e.toString());
			}
		}
	}
	
	//save data to file
	public void saveDataToFile(String info){
		Log.d("save data to file:"+info);
		// Lines passed in before a successful openFile, or after closeFile, are logged and
		// dropped.
		if(bufWriter==null){
			Log.d("bufWriter is null");
			return;
		}
		try {
			bufWriter.write(info);
			bufWriter.newLine();
			// Each line goes to the file right away instead of waiting in the buffer until close.
			bufWriter.flush();
		} catch (Exception e) {
			Log.d("save data to file fail"+e.toString());
		}
		
	}
	
	//close file
	public void closeFile(){
		this.isOpenFile = false;
		try {
			if(bufWriter!=null){
				bufWriter.close();
				bufWriter=null;
			}
			if(filerWriter!=null){
				filerWriter.close();
				filerWriter=null;
			}
		} catch (Exception e) {
			Log.d("close file "+e.toString());
		}
		
	}
	
	public String getFullPath(){
		return this.fileFullPath;
	}
	
}
