/*
 * Static helpers that share one activity stored by init, which must run before any method that
 * touches instance. They cover clipboard copy, scheduling and cancelling local notifications
 * through Cocos2dxAlarmManager with a JSON payload, and device facts such as model, OS release,
 * CPU bitness, free storage and SIM operator. Deep links move through two shared static strings:
 * setAppLink or the launch intent fill AppLinking_URL in getAppLink, and post2luaAppLink passes it
 * to Lua and clears it. Work that touches UI services is posted to the UI thread, and calls into
 * Lua go to the GL thread.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;

import com.ixriza.ctk.R;

import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.util.SamsungNotificationUtil;
import org.json.JSONException;
import org.json.JSONObject;

public class JavaUtils {
	public static String JAVAUTILS = "JAVAUTILS";  
	/**
	 * Set only by init; every method that reads it throws a NullPointerException if init was never
	 * called.
	 */
	public static Cocos2dxActivity instance;
	public static String AppLinking_URL = "";
	/**
	 * A link pushed in through setAppLink; while non-empty it wins over the intent's data in
	 * getAppLink and is cleared after one use.
	 */
	public static String First_Setup_Applinking_URL = ""; //首次设置广告链接
	public static void init(Cocos2dxActivity in){
		instance = in;
		
	}
	
	/**
	 * The clipboard write is posted to the UI thread and uses the older android.text
	 * ClipboardManager, which stores str as plain text.
	 */
	public static void copy(final String str){
		instance.runOnUiThread(new Runnable() {
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				ClipboardManager cm = (ClipboardManager) instance.getSystemService(instance.CLIPBOARD_SERVICE); 
				cm.setText(str);
			}
		});
		
	}
	
	//添加通知
	public static void addNotify(String title, String text_zh,String delay_msec,int id,int interval_msec){
		//根据渠道不同取不同的应用名称
		String channelID = TargetConfigure.getChannel();
		
		String ticker = "";
		// The app name shown as the notification title depends on the channel: "ar" uses this
		// package's app_name, "fa" uses app_name_ir, the two Korean store channels use a fixed
		// Korean literal, and any other channel uses app_name_en.
		if(channelID.compareTo("ar")==0){
			ticker = instance.getResources().getString(R.string.app_name);
		}else if(channelID.compareTo("fa")==0){
			ticker = instance.getResources().getString(and.onemt.war.ar.R.string.app_name_ir);
		}else if(channelID.compareTo("ko_android")==0 || channelID.compareTo("ko_onestore")==0){
			ticker = "리벤지 오브 술탄";
		}else{
			ticker = instance.getResources().getString(and.onemt.war.ar.R.string.app_name_en);
		}
		
		// delay_msec must be a decimal string such as "3600000"; a non-numeric value throws
		// NumberFormatException, which only JSONException handling below does not catch, so it
		// reaches the caller.
		long msec = Long.parseLong(delay_msec);
		JSONObject obj = new JSONObject();
		try {
			// Both ticker and text carry text_zh, while title carries the channel-chosen app name.
			obj.put("ticker", text_zh);
			obj.put("title", ticker);
			obj.put("text", text_zh);

			// The payload holds either "tag":"once" for an interval of zero or less, or
			// "intervalAtMillis" for a positive interval, never both.
			if(interval_msec<=0){
				obj.put("tag", "once");
			}else{
				obj.put("intervalAtMillis", interval_msec);
			}
			
			obj.put("triggerOffset", msec);
			
			obj.put("id", id);
			obj.put("packageName", instance.getPackageName());	
			Cocos2dxAlarmManager.alarmNotify(instance,obj.toString());
		}catch (JSONException ex) {
            ex.printStackTrace();
        }
	}
	
	public static void removeNotify(int imgid){
		Cocos2dxAlarmManager.cancelNotify(instance, imgid);
	}
	
	/**
	 * Cancels by package name first, then resets the launcher badge count to 0 on the UI thread.
	 */
	public static void removeAllNotify(String pkgname){
		String log = "removeAllNotify:"+pkgname;
		
		Cocos2dxAlarmManager.cancelNotify(instance, pkgname);
		instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				//清楚角标
				SamsungNotificationUtil.setBadge(instance, 0);
			}
		});
	}
	
	/**
	 * On Android 6.0 and later, this reports whether the current process runs as 64-bit, so a
	 * 32-bit app on a 64-bit device yields false. Older versions test the primary ABI string
	 * instead: "arm64-v8a" gives true, while "armeabi-v7a" and "x86_64" give false.
	 */
	public static boolean is64BitCPU(){
        int sdk = android.os.Build.VERSION.SDK_INT;
        if(sdk >= android.os.Build.VERSION_CODES.M)
        {
           return  android.os.Process.is64Bit();
        }
        else
        {
        	String str = null;
        	if(sdk >= android.os.Build.VERSION_CODES.LOLLIPOP)
        	{
        	    String[] abi;

        	    if (Build.SUPPORTED_ABIS.length > 0) {
        	        abi = Build.SUPPORTED_ABIS;
        	        str = abi[0];
        	    } else {
        	        str = null;
        	    }
        	}
        	else
        	{
        	    str = Build.CPU_ABI;
        	}
        	
        	if(str!=null)
        	{
    			if (!str.contains("arm64")) 
    			{  
    				return  false;
    				
    			} 
    			return true;
        	}
        	return false;
        }
	}
	
	public static String getDeviceModel()
	{
		//设备名
		return android.os.Build.MODEL;
	}
	public static String getSystemVersion()
	{
		//安卓系统版本号
		return android.os.Build.VERSION.RELEASE;
	}
	/**
	 * Returns the bytes available to apps on the data partition as a decimal string, computed as
	 * available blocks times block size. For example, 1,000,000 blocks of 4096 bytes give
	 * "4096000000".
	 */
	public static String getSystemFreeMem()
	{
		//设备可用存储
		StatFs sf = new StatFs(Environment.getDataDirectory().getPath());   
		/* 
	 	 * 获取block的SIZE 
	 	 */  
		long blockSize = sf.getBlockSize();  
		/* 
		 * 获取BLOCK数量 
		 */  
		long blockCount = sf.getBlockCount();  
		/* 
		 * 空闲的BLOCK的数量 
		 */  
		long availCount = sf.getAvailableBlocks();
		//内部存储   
		String strbuff = "block大小:"+blockSize+",block数目:"+blockCount+",总大小:"+blockCount*blockSize/1024+"KB";
		//可用内部存储大小
		long availSize = availCount*blockSize;
		strbuff = "可用的block数目：:"+availCount+",可用大小:"+availSize/1024+"KB";
		/*
		 * 可用内部存储容量 
		 * 需要 int类型木有那么大，需要long
		 */
		 return Long.toString(availSize);
	}
	
	/**
	 * The stored link is picked up by the next getAppLink call.
	 */
	public static void setAppLink(String linkurl)
	{
		First_Setup_Applinking_URL = linkurl;
	}
	/*
	 * 获取广告链接
	 * */
	public static void getAppLink()
	{
		Intent in = instance.getIntent();
		if(in != null)
		{
			String action  = in.getAction();
			
			Uri uri = in.getData();
			String word = "getLink:"+uri;
			// With no link stored by setAppLink, the launch intent's data URI is used when
			// present. When there is no URI, AppLinking_URL keeps whatever value it had before.
			if(First_Setup_Applinking_URL.compareTo("") == 0)
			{
				if(uri!=null)
				{
					String host = uri.getHost();
					AppLinking_URL = uri.toString();
				}
			}else
			{
				// The stored link wins over the intent and is then emptied, so it is used for only
				// one getAppLink call.
				AppLinking_URL = First_Setup_Applinking_URL;
				First_Setup_Applinking_URL = "";
			}
		}
	}
	
	public static void post2luaAppLink() {   
		// The Lua bridge call runs on the GL thread; the current link, possibly "", is passed on
		// and then emptied, so each link reaches Lua once.
		instance.runOnGLThread(new Runnable() {    
		    @Override    
		    public void run() {final String functionDirector = "DeepLinking_Android_CallBackisDeepLinking";
		        Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(functionDirector, AppLinking_URL);    
		        AppLinking_URL = "";
		    }   
		 });  
	}
	
	public static String getCarrier()
	{
		TelephonyManager telManager = (TelephonyManager)instance.getSystemService(Context.TELEPHONY_SERVICE);
		// getSimOperator gives the SIM's MCC+MNC digits; an empty or null result becomes "[no
		// Carrier]".
		String operator = telManager.getSimOperator();
		String ret="[no Carrier]";
		if(operator!=null&&operator.length()>0)
			ret = operator;
		return ret; 
	}

	public static void deleteDir(String path) {
		 
	    File dir = new File(path);
	    deleteDirWihtFile(dir);
	     
	}
	
	/**
	 * Deletes depth-first: files first, then each subdirectory recursively, then the directory
	 * itself, which can only succeed once it is empty. Failed deletes are ignored, and a null,
	 * missing or non-directory argument returns at once.
	 */
	public static void deleteDirWihtFile(File dir) {
	    if (dir == null || !dir.exists() || !dir.isDirectory())
	        return;
	    for (File file : dir.listFiles()) {
	        if (file.isFile())
	            file.delete();
	        else if (file.isDirectory())
	            deleteDirWihtFile(file);
	    }
	    dir.delete();
	}
	
	public static void deleteFile(String path)
	{
		File file = new File(path);
		// Only regular files are deleted; directories and missing paths are left untouched.
		if(file.isFile())
		{
			file.delete();
		}
	}
	public static String getFileMD5(File file)  
	{  
	    // Returns null for anything that is not a regular file, and also when opening, reading or
	    // hashing throws.
	    if (!file.isFile())  
	    {  
	        return null;
	    }  
	    MessageDigest digest = null;  
	    FileInputStream in = null;  
	    byte buffer[] = new byte[1024];  
	    int len;  
	    try  
	    {  
	        digest = MessageDigest.getInstance("MD5");  
	        in = new FileInputStream(file);  
	        // The file is streamed in 1024-byte chunks, so memory use does not grow with file
	        // size.
	        while ((len = in.read(buffer, 0, 1024)) != -1)  
	        {  
	            digest.update(buffer, 0, len);  
	        }  
	        in.close();  
	    } catch (Exception e)  
	    {  
	    	e.printStackTrace();  
	        return null;  
	    }  
	    StringBuilder strbuff = new StringBuilder();  
	    
		byte[] b = digest.digest();       //结果在b中，b是个数组
		for (int i=0;i<b.length;i++)
		{
			
			String temp = Integer.toHexString(b[i]&0xFF);   //与&0xFF的作用是b[i]高位转换为0，防止转换为16进制的int值之后是负值
			// Single-digit hex values are left-padded so that every byte gives two characters: a
			// byte of 10 gives "a", which becomes "0a", and -1 gives "ff". The result is 32
			// lowercase characters.
			if(temp.length()<=1)
			{
				temp = "0"+temp;
			}
			strbuff.append(temp);
		}
	    return strbuff.toString();  
	  
	} 
	
	public static String getExternalStorageDirectory(){
		String cachePath = "";

		// Below Android 10, a per-package folder under the shared external storage root is created
		// and returned. From Android 10 on, the app-specific external files directory is used when
		// media is mounted, and the internal files directory otherwise.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
			String pkgstr = instance.getPackageName();
			File path = new File(Environment.getExternalStorageDirectory(), "Sultans" + File.separator +  pkgstr + File.separator );

			if (!path.exists()) {
				path.mkdirs(); 
			}

			return path.getAbsolutePath();
		}else{
			String state = Environment.getExternalStorageState();


			if(Environment.MEDIA_MOUNTED.equals(state)){
				cachePath = instance.getExternalFilesDir("").toString();
			}else{
				cachePath = instance.getFilesDir()+ File.separator;
			}

			File path = new File(cachePath);

			// mkdirs result is not checked; the absolute path is returned either way.
			if (!path.exists()) {
				path.mkdirs(); 
			}

			return path.getAbsolutePath();
		}

	}
	
	
 }
