/*
 * Plays a video full screen in landscape with the screen kept on, and closes when playback
 * completes or fails. The "filename" extra is appended to Cocos2dxHelper.getRealPath() to form the
 * path. A skip button seeks to the end and opens dpsg4android. The completion and error listeners
 * set the view field to null, and the skip handler checks that field before using it.
 */
package com.tencent.tmgp.dpsg;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.MediaController;
import android.widget.VideoView;

import com.youngzone.trotk.R;

import org.cocos2dx.lib.Cocos2dxHelper;

public class VideoActivity extends Activity {
	String m_strFileName;
	/**
	 * Lets the anonymous listeners refer to this activity as a Context; it is set to null after
	 * playback completes.
	 */
	VideoActivity m_MainActivity; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// Window features must be requested before setContentView, which comes later in this
		// method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		
		m_MainActivity = this;
		
		this.setContentView(R.layout.videoview);
		//获得传递参数
		final Bundle bundle = this.getIntent().getExtras();				
		// getExtras returns null when the intent carries no extras, and this call would then
		// throw.
		this.m_strFileName = bundle.getString("filename");		
		
		m_clVideoView = findViewById(R.id.VideoView01);
		this.m_clVideoView.setVideoPath(Cocos2dxHelper.getRealPath() + m_strFileName);
		
		this.m_clVideoView.start();
		//设置回调函数
		this.m_clVideoView.setOnCompletionListener(new OnCompletionListener(){
			public void onCompletion(MediaPlayer mp) {
				//回收各个控件资源
				m_clController = null;
				m_clVideoView = null;
				//finish
				finish();
				m_MainActivity =null;
			}
		});
		
		m_clBtnJump = findViewById(R.id.jumpbtn);
		m_clBtnJump.setOnClickListener(click);		

		this.m_clVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
	    	public boolean onError(MediaPlayer mp, int what, int extra) {
	        	m_clController = null;
	        	m_clVideoView = null;
	        	finish();		
	        	// Returning false reports the error as unhandled to the VideoView.
	        	return false;
	    	}
		});												
	}
	
	View.OnClickListener click = new View.OnClickListener(){
		public void onClick(View v){
			 // Skip seeks to the end and starts dpsg4android itself; it does not call finish.
			 // After completion or an error has cleared the view, the tap does nothing.
			 if (m_clVideoView == null)
				 return;
			 m_clVideoView.seekTo(m_clVideoView.getDuration());
			 Intent intent = new Intent (m_MainActivity, dpsg4android.class);			       
			 m_MainActivity.startActivity(intent);    			
		}				
	};
	
	//定义变量资源
	MediaController m_clController;
	/**
	 * Set in onCreate and set to null by the completion and error listeners; the skip handler
	 * reads null as playback already over.
	 */
	VideoView m_clVideoView;
	Button m_clBtnJump;
	MediaPlayer m_clPlayer;
	SurfaceHolder m_clSurfaceHolder;
	SurfaceView m_clSurface;
	
}
