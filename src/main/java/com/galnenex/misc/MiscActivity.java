/*
 * Lets Unity obtain a square avatar image from the camera or from the gallery. TakePhotoChoose and
 * TakePickChoose each start an activity, and onActivityResult sends the image to a crop activity.
 * The cropped bitmap is then saved as a 128×128 JPEG and a circular PNG in the app's files
 * directory. Each outcome is reported to the Unity object set by init as "OnCommanded" with
 * "<takeType>#@#<code>". Code 0 means saved, 1 means failed, 2 means cancelled and 3 means no
 * data. The static activity, receiver, takeType and PhotoPath are shared between the static entry
 * points and the callback, so onCreate and init must run before either Take method.
 */
package com.galnenex.misc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.galnenex.ActivityListener;
import com.galnenex.DefaultActivity;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MiscActivity extends ActivityListener
{
	private static Context unityContext;
	private static Activity unityActivity;
	private static String recevicer;
	private static MiscActivity instance;
	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		Log.i("Unity", "MiscActivity:onCreate");
		unityActivity = activity;
		unityContext = activity;
		instance = this;
	}
	
    /**
     * The receiver name is the Unity object that gets every OnCommanded message. For example, a
     * saved camera photo reports "1#@#0".
     */
    public static void init(String reciver)
    {
		recevicer = reciver;
    }

	public static final int TAKETYPE_NONE = 0x0000;
	public static final int TAKETYPE_PHOTO = 0x0001;
	public static final int TAKETYPE_PICK = 0x0002;
	/**
	 * Holds the flow last started, and it is echoed as the first field of every result message.
	 */
	public static int takeType = TAKETYPE_NONE;
    public static void TakePhotoChoose()
    {
		Log.i("Unity", "TakePhotoChoose");
    	takeType = TAKETYPE_PHOTO;
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		// The camera writes the full image to this timestamped file. The path is kept in PhotoPath
		// so the result handler reads the file instead of the returned intent.
		File file = new File(Environment.getExternalStorageDirectory().getPath()+"/DCIM/Camera/"+ dataFormat.format(new Date())+ ".jpg");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		PhotoPath = file.getPath();
		unityActivity.startActivityForResult(intent, PHOTOHRAPH);
    }
    
    public static void TakePickChoose()
    {
		Log.i("Unity", "TakePickChoose");
		takeType = TAKETYPE_PICK;
    	
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg");
        // PHOTOZOOM sends the picked image to the crop step in onActivityResult.
        unityActivity.startActivityForResult(intent, PHOTOZOOM);
    }

	/* 照相机照片路径 */
	public static String PhotoPath;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent  data)
	{
		Log.i("Unity", "onActivityResult:resultCode = " + requestCode);
		// NONE is 0, the same value as Activity.RESULT_CANCELED, so a cancelled camera, gallery or
		// crop step reports code 2.
		if(resultCode==NONE)
		{
			
			Log.i("Unity", "resultCode == NONE " + resultCode + ":" + MiscActivity.NONE);
			UnityPlayer.UnitySendMessage(recevicer, "OnCommanded", takeType + "#@#" + 2);
			return;
		}
		// This is checked before the null-data test because a camera given EXTRA_OUTPUT may return
		// no intent data.
		if(requestCode==PHOTOHRAPH){	//判断相机返回的信息
						
			Log.i("Unity", "拍照完成");
			File picture = new File(PhotoPath); 
			startPhotoZoom(Uri.fromFile(picture));  
			return;
		}
			
		if(data == null)
		{
			Log.i("Unity", "data == null");
			UnityPlayer.UnitySendMessage(recevicer, "OnCommanded", takeType + "#@#" + 3);
			return;
		}
		
		//读取相册缩放图片
		if(requestCode == PHOTOZOOM)
		{
			Log.i("Unity", "读取相册完成");
			startPhotoZoom(data.getData());
			return;
		}
		//读取缩放后的图片
		if(requestCode == PHOTORESOULT)
		{
			Log.i("Unity", "结果");
			Bundle extras = data.getExtras();  
			// With "return-data" set, the crop activity returns the bitmap inline under the "data"
			// extra.
			if (extras != null && extras.getParcelable("data") != null)
			{
			    Bitmap photo = extras.getParcelable("data"); //拿到Bitmap
			    
			    try{
		        	SaveBitmap(photo);
					UnityPlayer.UnitySendMessage(recevicer, "OnCommanded", takeType + "#@#" + 0);
					// The early return stops the failure message below. An IOException instead
					// falls through and reports code 1.
					return;
			    }catch(IOException e){
			    	e.printStackTrace();
			    }
			}
		}
		// This is reached when the crop gave no bitmap, when saving failed, or for any other
		// request code that arrives with a non-null intent.
		UnityPlayer.UnitySendMessage(recevicer, "OnCommanded", takeType + "#@#" + 1);
	}
	
	
	/**
	 * These are request codes for startActivityForResult, except NONE, which is compared against
	 * resultCode.
	 */
	public static final int NONE = 0x00000;
	public static final int PHOTOHRAPH = 0x00001;//拍照
	public static final int PHOTOZOOM = 0x00002; // 缩放
	public static final int PHOTORESOULT = 0x00003;// 结果
	public static final String IMAGE_UNSPECIFIED = "image/*";
	
	/* 头像名称 */
	public static final String FILE_NAME = "head.jpg";
	/* 圆形头像名称 */
	public static final String CIRCLE_FILE_NAME = "head_Circle.png";
	/**
	 * Asks for a 1:1 crop scaled to 128×128 and returned inline. The crop is started through the
	 * DefaultActivity instance, so its result is dispatched back here as PHOTORESOULT.
	 */
	public void startPhotoZoom(Uri uri)
	{
		Log.i("Unity", "开始裁剪" + uri);
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		//下面这个crop=true是设置在开启的Intent中设置显示的view可以剪裁
		intent.putExtra("crop", "true");
		intent.putExtra("scale", true);  
		intent.putExtra("scaleUpIfNeeded", true);  
		// aspectX aspectY 是宽高的比例，这里设置正方形
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		//设置要裁剪的宽高
		intent.putExtra("outputX", 128); 
		intent.putExtra("outputY", 128);
		intent.putExtra("circleCrop", false);//不使用圆形裁剪
		intent.putExtra("return-data", true);
		DefaultActivity.getInstance().startActivityForResult(intent, PHOTORESOULT);
	}
	
	/**
	 * 保存裁剪之后的图片数据
	 */
	public void SaveBitmap(Bitmap photo) throws IOException {
		Log.i("Unity", "保存文件");
	    FileOutputStream fOut = null;
	      
		// The app's internal files directory needs no storage permission, and each save overwrites
		// the previous head files.
		String sdcardPath = unityContext.getFilesDir().getPath();
	   try{
	        File f=new File(sdcardPath);
	        if (!f.exists())
	        	f.mkdirs();
	        Log.i("Unity", "保存路径:"+sdcardPath + "/" + FILE_NAME);
	        fOut = new FileOutputStream(sdcardPath + "/" +  FILE_NAME);
	        Log.i("Unity", "success");
	   }
	   catch (FileNotFoundException e){
	      throw e;
	   }
	   try
			{
				// JPEG at quality 60 goes into head.jpg. The stream is closed before fOut is
				// reused for the second file.
				photo.compress(Bitmap.CompressFormat.JPEG, 60, fOut);
				fOut.flush();
				fOut.close(); //关闭输出流
		   }
		   catch (IOException e)
			 {
				throw e;
			 }
			
	   fOut = null;
	   //再保存个圆形的图片
	   try{
		    File f=new File(sdcardPath);
		    if (!f.exists())
		    	f.mkdirs();
		    Log.i("Unity", "保存圆形路径:"+sdcardPath + "/" + CIRCLE_FILE_NAME);
		    fOut = new FileOutputStream(sdcardPath + "/" +  CIRCLE_FILE_NAME);
		    Log.i("Unity", "success");
	   }
	   catch (FileNotFoundException e){
		  throw e;
	   }
	   try
		{
			// PNG keeps the transparent corners of the circle and ignores the quality value.
			createCircleBitmap(photo).compress(Bitmap.CompressFormat.PNG, 60, fOut);
			fOut.flush();
			fOut.close(); //关闭输出流
	   }
	   catch (IOException e)
		 {
			throw e;
		 }
	   
	}
	
	
	 /**
	  * Takes the side length from the source width only and builds an edge×edge bitmap with an
	  * opaque circle. SRC_IN then draws the source only where the circle's pixels are. For a
	  * 128-pixel crop, the circle has its centre at (64, 64) and a radius of 64.
	  */
	 private Bitmap createCircleBitmap(Bitmap source){
	        int edge = source.getWidth();
	        Paint paint=new Paint();
	        paint.setAntiAlias(true);//消除锯齿
	        //绘制成bitmap
	        Bitmap out=Bitmap.createBitmap(edge, edge, Bitmap.Config.ARGB_8888);
	        Canvas c=new Canvas(out);
	        c.drawCircle(edge/2, edge/2, edge/2, paint);
	        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	        //最后按照坐标系，把原图画上即可
	        c.drawBitmap(source, 0, 0, paint);
	        return out;
	    }
}
