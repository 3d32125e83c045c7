/*
 * Holds app-wide state that the activities share: one native bridge object, two exit flags, and
 * the storage paths and channel and audio codes used elsewhere. The flags and the bridge are
 * static, so every caller sees the same values for the life of the process.
 */
package com.ov.omniwificam;

import android.app.Application;
import android.os.Environment;

public class OVWIFICamApp extends Application
{
	public static final int WIFICAMERA_CHANNEL_ZERO=0;
	public static final int WIFICAMERA_CHANNEL_ONE=1;
	public static final int WIFICAMERA_CHANNEL_TWO=2;
	public static final int WIFICAMERA_CHANNEL_THREE=3;
	

	public static final int AUDIO_ADPCM_IMA=0;
	public static final int AUDIO_ADPCM_QT_IMA=1;
	
	
	//first path directory name
	public static final String FISRTDIR="/OV";
	
	//second path directory name
	public static final String SECONDBINDIR="/bin/";
	public static final String SECONDVIDEODIR="/video/";
	public static final String SECONDIMAGEDIR="/image/";
	public static final String SECONDDBDIR="/database/";
	public static final String SECONDDOWNLOADDIR = "/download/";
	
	//third path directory name
	public static final String THIRDIMAGEDIR="image/";
	public static final String THIRDVIDEODIR="video/";
	public static final String THIRDUNKNOWDIR="unknow/";
	
	//path name
	public static final String  FIRSTPATH=Environment.getExternalStorageDirectory()+FISRTDIR;
	public static final String  SECONDBINPATH=FIRSTPATH+SECONDBINDIR;
	public static final String  SECONDVIDEOPATH=FIRSTPATH+SECONDVIDEODIR;
	public static final String  SECONDIMAGEPATH=FIRSTPATH+SECONDIMAGEDIR;
	public static final String  SECONDDBPATH=FIRSTPATH+SECONDDBDIR;
	public static final String  SECONDDOWNLOADPATH=FIRSTPATH+SECONDDOWNLOADDIR;
	public static final String  THIRDDOWNLOADVIDEOPATH=FIRSTPATH+SECONDDOWNLOADDIR+THIRDVIDEODIR;
	public static final String  THIRDDOWNLOADIMAGEPATH=FIRSTPATH+SECONDDOWNLOADDIR+THIRDIMAGEDIR;
	public static final String  THIRDDOWNLOADUNKNOWPATH=FIRSTPATH+SECONDDOWNLOADDIR+THIRDUNKNOWDIR;
	private  static boolean ProgramExit=false;
	/**
	 * The program flag starts false and the server flag starts true, until a caller sets them.
	 */
	private  static boolean ServerExit=true;
	private static OVWIFICamJNI mOVJNI=null;	
  public void setAppExit(boolean exit) 
  { 
	  ProgramExit = exit;
  }
  public void setServerExit(boolean exit) 
  { 
	  ServerExit = exit;
  }
  public boolean isAppExit()
  {
		return ProgramExit;
  }
  
  public boolean isServerExit()
  {
		return ServerExit;
  }
 
 /**
  * Creates the bridge on first use and returns that same instance on later calls, so all screens
  * share it.
  */
 public OVWIFICamJNI getJNI(){
	 if(mOVJNI==null)
		 mOVJNI=new OVWIFICamJNI();
	 return mOVJNI;
 }
  /**
   * Takes the low 48 bits as six bytes, low byte first, then prints them high byte first in hex
   * with no zero padding; bits above 48 are dropped. For 0x001122334455 the bytes are 55, 44, 33,
   * 22, 11, 00, and the result is 0:11:22:33:44:55. Negative bytes still print as two hex digits,
   * because %x treats a Byte as unsigned.
   */
  public  String macAdrNumtoStr(long macAdr){
  	byte temp[]=new byte[6];       
  	temp[0] = (byte) (macAdr & 0xff);
  	temp[1] = (byte) ((macAdr >> 8) & 0xff);
  	temp[2] = (byte) ((macAdr >> 16) & 0xff);
  	temp[3] = (byte) ((macAdr >> 24) & 0xff);
  	temp[4] = (byte) ((macAdr >> 32) & 0xff);
  	temp[5] = (byte) ((macAdr >> 40) & 0xff);	
  	String macStr=String.format("%x:%x:%x:%x:%x:%x",temp[5], temp[4],temp[3],temp[2],temp[1], temp[0]);
  	return macStr;
	}
 

}
