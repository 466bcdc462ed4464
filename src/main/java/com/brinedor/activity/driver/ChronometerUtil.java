/*
 * Lets a Chronometer pause and resume without losing the elapsed time by saving the elapsed
 * milliseconds on pause and moving the base back by that amount on start; stop clears it.
 * FormatDate turns an "h:m" string into minutes.
 */
package com.brinedor.activity.driver;

import android.os.SystemClock;
import android.widget.Chronometer;

public class ChronometerUtil {
	private long recordingTime = 0;
	private Chronometer recordChronometer;
	public ChronometerUtil(Chronometer recordChronometer){
		this.recordChronometer = recordChronometer;
	}
	public void onRecordStart(){
		// After a pause at 30000 ms elapsed, the base is set to now minus 30000, so the display
		// resumes from 0:30.
		recordChronometer.setBase(SystemClock.elapsedRealtime()-recordingTime);//从已记录的时间继续计时
        recordChronometer.start();
	}
	
	public void onRecordPause(){
        recordChronometer.stop();
        recordingTime = SystemClock.elapsedRealtime()-recordChronometer.getBase();  
	}
	
	public void onRecordStop(){
		recordingTime = 0; 
        recordChronometer.setBase(SystemClock.elapsedRealtime());
	}
	 
	//计算出多少分钟
	public Integer FormatDate(String date){

		Integer temp = 0;
		// "01:30" gives 1*60+30 = 90 minutes; empty or zero parts add nothing.
		String[] str = date.split(":");
		if (str[0] != null &&  !"".equals(str[0]) && Integer.valueOf(str[0]) != 0)
		{
			temp += Integer.valueOf(str[0])*60;
		}
		if (str[1] != null &&  !"".equals(str[1]) && Integer.valueOf(str[1]) != 0)
		{
			temp += Integer.valueOf(str[1]);
			
		}
		return  temp;
	}
}
