/*
 * Announces text through TextToSpeech. The engine starts asynchronously, and onInit then applies
 * the device's default locale. Speak flushes the queue, speaks under utterance id "done", and can
 * also show the text as a toast. When the engine reports that utterance complete,
 * onUtteranceCompleted records a status and passes the stored event action to
 * HomeActivity.Set_DoneTalking. onDestroy stops and shuts down the engine.
 */
package lct.vdispatch.models;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;

import lct.vdispatch.net.HomeActivity;

public class Speaker implements TextToSpeech.OnInitListener, TextToSpeech.OnUtteranceCompletedListener{

	TextToSpeech tts;
	Context mContext;
	boolean setToast;
	
	/**
	 * "Inprocess" until the first completion, then "done Job Assigned" or "done New Job".
	 */
	public String tts_status = "Inprocess";
	private String event_action;
	
	public Speaker(Context context, boolean toast) {
		tts = new TextToSpeech(context, this);
		tts.setOnUtteranceCompletedListener(this);
		
		setToast = toast;
		mContext = context;
	}
	
	public void Speak(String text, String eventAction) {
		// Shared with the completion callback, so a second Speak before the first finishes
		// replaces the action that callback reports.
		event_action = eventAction;
		final HashMap<String, String> myHashAlarm = new HashMap<String, String>(); 
		myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID , "done"); 
		// QUEUE_FLUSH drops any announcement still playing. The engine calls onUtteranceCompleted
		// with "done" when the speech ends.
		tts.speak(text, TextToSpeech.QUEUE_FLUSH, myHashAlarm);
		if (setToast)
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		Log.i("Speaker Spoke: ", text);
	}
	
	public void setLanguage(Locale loc) {
		tts.setLanguage(loc);
	}
	
	@Override
	public void onInit(int status) {
        if(status == TextToSpeech.SUCCESS) { 
        	Locale loc = Locale.getDefault();

            int result=tts.setLanguage(loc);

            // An unsupported or missing language only logs and shows a toast; Speak still calls
            // the engine afterwards.
            if(result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED){
                Log.e("TTS", "Language is not supported");
                Toast.makeText(mContext, "Lang is not supported: " + loc.getLanguage(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.e("TTS", "Initilization Failed");
        }
	}
	/**onUtteranceCompleted
	 * Call back Method implemented for utterance 
	 * 
	 * **/
	@Override
	public void onUtteranceCompleted(String uttId)
	{
	    Log.v("AndroidTextToSpeechActivity", uttId);
		// Speak always uses the id "done", so every completion of its speech passes this test.
		if(uttId.equalsIgnoreCase("done"))
		{
			// Any action other than exactly "Job Assigned", including null, is recorded as a new
			// job.
			if ("Job Assigned".equals(event_action)){
				tts_status = "done Job Assigned";
			} else {
				tts_status = "done New Job";
			}
	    	HomeActivity.Set_DoneTalking(event_action);
		}
	}
	
	public void onDestroy(){
		if(tts != null){
			tts.stop();
			tts.shutdown();
		}
	}	
}
