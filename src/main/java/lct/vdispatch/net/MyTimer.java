/*
 * Counts down, logging the whole seconds left on each tick, and clears
 * HomeActivity.Switching_channel when it ends.
 */
package lct.vdispatch.net;

import android.os.CountDownTimer;

public class MyTimer extends CountDownTimer {
	public MyTimer(long millisInFuture,long countDownInterval){
		super(millisInFuture,countDownInterval);
	}

	public void myTimer(long millisInFuture,long countDownInterval){

	}
	public void MyCounter(long millisInFuture,long countDownInterval) {

	}
	@Override    
	public void onFinish() {  
		System.out.println("Timer Completed.");
		HomeActivity.Switching_channel=false;
	}    
	@Override     
	public void onTick(long millisUntilFinished) {    
		// Integer division drops the remainder, so 2500 ms left logs 2.
		System.out.println("Timer  : " + millisUntilFinished/1000);  
	} 
}
