/*
 * Shows banner ads and rotates them, with an optional promotional default image until the first
 * real ad arrives. Window visibility and pause/resume start and stop loading. startLoad reposts
 * handler message 3 every 50 ms until the delayed-load flag is cleared, the call is on the main
 * thread and the view has a width. The base class then loads; loadModule records loadingAdapter,
 * and onAdReceived swaps it in with out/in animations before rescheduling by the rolling interval.
 * onServerConfigReady downloads and caches the default image, then delays the base config handling
 * by the default ad time while that image is showing.
 */
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.util.List;

import org.json.JSONException;

import com.admixer.Logger.LogLevel;

/**
 * 배너 광고 뷰.
 */
public class AdView extends BaseAdView implements Animation.AnimationListener, Command.OnCommandCompletedListener {
	/**
	 * Transition styles for ad swaps; Circle has an in-animation only, because getOutAnimation
	 * returns null for it.
	 */
	public static enum AdAnimation {
		None,LeftSlide, RightSlide, TopSlide, BottomSlide, FadeIn, Circle
	}
	
	/**
	 * With None, processOutAnimation and processInAnimation return at once, so swaps are instant.
	 */
	AdAnimation adAnimation=AdAnimation.None;
	/**
	 * Holds a bitmap snapshot of the outgoing adapter view inside contentView; it animates away
	 * while the real view is closed, and onAnimationEnd hides it.
	 */
	ImageView adImageCacheView;
	/**
	 * Value in seconds; a positive value overrides the manager interval, e.g. 30 gives 30000 ms in
	 * getRollingInterval.
	 */
	long testReloadAdInterval=0;
	
	/**
	 * Set only by onWindowVisibilityChanged; while false, startLoad returns without loading.
	 */
	boolean isVisible;
	
	/**
	 * Created in initAdControl and centered; adapters load into it, and loadAdapter falls back to
	 * this view while it is null.
	 */
	RelativeLayout contentView;
	
	
	/**
	 * Starts true, so the first startLoad always defers through message 3; message 3 clears it,
	 * and stopLoad sets it from its argument.
	 */
	boolean isDelayedLoad=true;
	boolean isAlwaysShow=false;
	/**
	 * An invisible placeholder that gives the view banner height before any ad is loaded.
	 */
	View hiddenView=null;
	AdViewListener listener;
	
	/**
	 * Shown until onAdReceived removes it; while present, it takes priority in isValidTouch and
	 * fireOnAdClicked.
	 */
	ImageView defaultAdView=null;
	/**
	 * The in-flight default image download; non-null blocks a second download and is cancelled by
	 * stopLoad.
	 */
	HttpCommand defImageCommand=null;
	Bitmap defImageBitmap=null;
	
	public AdView(Context context) {
		this(context, null);
		isBanner=true;
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		isBanner=true;
		
		Logger.writeLog(LogLevel.Debug, "AdView created : "+AdView.this.toString());
	}
	/**
	 * 리스너를 사용할 경우 지정한다.
	 * @param l
	 * @see AdViewListener
	 */
	public void setAdViewListener(AdViewListener l) {
		listener=l;
	}
	/**
	 * 광고 이미지가 바뀔때 사용할 애니메이션을 결정
	 * @param anim
	 */
	public void setAdAnimation(AdAnimation anim) {
		adAnimation=anim;
	}
	
	public void pause()
	{
		// stopLoad(true) leaves isDelayedLoad true, so the startLoad in resume goes through the 50
		// ms handler path.
		isPaused=true;
		stopLoad(true);
	}
	
	public void resume() 
	{
		isPaused=false;
		startLoad(loadOnly);
	}
	/**
	 * 이 값을 true로 셋팅하면 광고를 받아오기 전에도 뷰가 노출된다
	 * 기본적으로 이 값은 false이다.
	 * @param always
	 */
	public void setAlwaysShowAdView(boolean always) {
		isAlwaysShow=always;
		
		if(always)
		{
			// A 1-pixel-wide view 50 dp high reserves the default banner height while no ad is
			// present.
			hiddenView=new View(getContext());
			int h=DisplayUtil.PixelFromDP(getContext(), 50.0f); // 어댑터 사이즈 없을때 기본 높이는 여기서 사용하는 값을 따라간다.
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(1, h);
			hiddenView.setLayoutParams(lp);
			hiddenView.setVisibility(View.INVISIBLE);
			addView(hiddenView);
		}
		else if(hiddenView!=null)
		{
			removeView(hiddenView);
			hiddenView=null;
		}
	}
	
	/**
	 * 디폴트 광고 이미지(Promotion Image용)를 셋팅하는 API
	 * scale type : FIT_CENTER
	 * @param bmp - 이미지 비트맵
	 */
	public void setDefaultAdImage(Bitmap bmp)
	{
		// 캐시된 기본 광고 파일이 있으면 전달된 이미지 대신 사용한다
		String filepath=Common.getDefAdBasePath(getContext());
		File fileDir=new File(filepath);
		// listFiles returns null when the directory is missing; the first file that decodes
		// replaces the passed bitmap.
		File[] files=fileDir.listFiles();
		
		if(files!=null)
		{
			for (int i=0; i<files.length; i++) {
				File file=files[i];
				
				if(file.isFile())
				{
					Bitmap b=BitmapFactory.decodeFile(file.getAbsolutePath());
					
					if(b!=null)
					{
						bmp=b;
						break;
					}
				}
			}
		}
		
		applyDefaultAdImage(bmp);
	}
	
	/**
	 * 디폴트 이미지 적용
	 * @param bmp - 이미지
	 */
	void applyDefaultAdImage(Bitmap bmp)
	{
		// 어댑터가 있을때는 기본광고를 사용하지 않는다.
		if(currentAdapter!=null)
			return;
		
		// A null or zero-width bitmap is ignored and any existing default view stays as is.
		if(bmp!=null && bmp.getWidth()>0)
		{
			// FIT_CENTER can leave letterbox bands; the background color from the top-left pixel
			// fills them.
			int color=bmp.getPixel(0, 0); // 가장 왼쪽 최 상단 점을 기준 색으로 삼는다.
			
			if(defaultAdView==null)
			{
				defaultAdView=new ImageView(getContext());
				int h=DisplayUtil.PixelFromDP(getContext(), 50.0f); // 어댑터 사이즈 없을때 기본 높이는 여기서 사용하는 값을 따라간다.
				RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, h);
				defaultAdView.setImageBitmap(bmp);
				defaultAdView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				defaultAdView.setBackgroundColor(color);
				addView(defaultAdView, lp);
			}
			else
			{
				defaultAdView.setImageBitmap(bmp);
				defaultAdView.setBackgroundColor(color);
			}
		}
	}
	
	/**
	 * @see BaseAdView#getAdShape()
	 */
	@Override
	protected String getAdShape() {
		return "banner";
	}
	
	@Override
	protected String getAdShapeId() {
		return Common.AD_SHAPE_ID_BANNER;
	}
	
	@Override
	protected void startLoad(boolean loadOnly)
	{
		// 지연 로드 상태이거나, 현재 Load를 하려는 스레드가 메인스레드가 아니거나,
		// 뷰의 폭이 아직 정해지지 않은 경우 핸들러로 다시 처리한다.
		
		if(isDelayedLoad)
		{
			Logger.writeLog(LogLevel.Info, "AdView Delayed Started");
			
			// processHandlerMessage handles message 3 by clearing isDelayedLoad and calling
			// startLoad again, so every load starts at least 50 ms later.
			handler.sendMessageDelayed(handler.obtainMessage(3), 50);
			return;
		}
		
		if(Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			Logger.writeLog(LogLevel.Info, "Delayed Load(Thread)");
			
			handler.sendMessageDelayed(handler.obtainMessage(3), 50);
			return;
		}
		
		// Width is 0 before the first layout pass, so this retries every 50 ms until the view is
		// measured.
		if(this.getWidth()==0)
		{
			Logger.writeLog(LogLevel.Info, "Delayed Load(Width)");
			
			handler.sendMessageDelayed(handler.obtainMessage(3), 50);
			return;
		}
		
		// Not visible: the load is dropped, and onWindowVisibilityChanged restarts it once the
		// window becomes visible.
		if(!isVisible)
			return;
		
		super.startLoad(loadOnly);
		
		this.setClickable(true);
		// Schedules the next rotation; onAdReceived restarts this timer on each received ad.
		startReloadTimer(getRollingInterval());
	}
	
	/**
	 * 광고 수신 실패 이벤트
	 * 에러 정보를 보내줌
	 * 요청 실패 후 7초 후부터 다시 광고 요청은 시작된다.
	 */
	@Override
	protected void fireOnAdFailedToReceive(int errorCode, String errorMsg)
	{
		 if (listener != null)
			 listener.onFailedToReceiveAd(errorCode, errorMsg, AdView.this);
	}
	/**
	 * 광고 로딩이 성공적으로 완료되었을 경우.
	 */
	@Override
	protected void fireOnAdReceived(String adapterName)
	{
		 if (listener != null)
			 listener.onReceivedAd(adapterName, AdView.this);
	}
	
	@Override
	protected boolean loadAdapter(AdAdapter adapter, Activity baseActivity)
	{
		if(contentView!=null)
		{
			return adapter.loadAd(baseActivity, contentView);
		}
		else
			return adapter.loadAd(baseActivity, this);
	}
	
	/**
	 * 광고 컨트롤 초기화.
	 */
	@Override
	protected void initAdControl()
	{
		if(contentView==null)
		{
			contentView=new RelativeLayout(getContext());
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			contentView.setLayoutParams(lp);
			addView(contentView);
		}
	}
	
	
	@Override
	protected void handleAdLoadFailed(int errorCode, String errorMsg)
	{
		super.handleAdLoadFailed(errorCode, errorMsg);
		
		// A failure retries after a fixed 7000 ms instead of the rolling interval.
		startReloadTimer(7000);
	}
	
	/**
	 * 직전에 로딩에 실패한 어댑터 닫음. (새로 로딩한 어댑터가 현재 사용 중인 어댑터와 다를 경우에만.)  
	 */
	@Override
	protected void closeLastAdapter()
	{
		// When the loading adapter is already the visible one, closing it would remove the ad on
		// screen.
		if(loadingAdapter!=currentAdapter)
		{
			closeAdapter(loadingAdapter,contentView);
		}
		loadingAdapter=null;
	}
	
	@Override
	protected AdAdapter loadModule()
	{
		// 로딩에 성공시에만 로딩 어댑터를 새로 기억.
		AdAdapter adapter = super.loadModule();
		
		//adapter가 null 이면 광고 없습니다
		if(adapter != null) 
		{
			// Only a non-null result replaces loadingAdapter, so the return below is whatever the
			// field already held when the base class finds nothing.
			loadingAdapter = adapter;
			
			//로딩 타임아웃용 타이머 시작.
			startLoadTimeoutTimer();
		}
		
		return loadingAdapter;
	}
	
	protected void showNextAdView()
	{
		// stopLoad(false) clears isDelayedLoad, so this startLoad skips the first deferral; the
		// thread and width checks still apply.
		stopLoad(false);
		startLoad(loadOnly);
	}
	
	@Override
	protected void stopLoad(boolean isDelayedLoad)
	{
		if(Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			// Message 5 always calls stopLoad(true), so the caller's argument is not carried
			// across threads.
			handler.sendMessage(handler.obtainMessage(5));
			return ;
		}
		
		// Drops any pending deferred start so a stopped view does not restart itself.
		handler.removeMessages(3);
		
		this.isDelayedLoad=isDelayedLoad;
		
		super.stopLoad(isDelayedLoad);
		closeLastAdapter();
		
		// 기본 광고 이미지 http 요청 취소
		if(defImageCommand!=null)
		{
			defImageCommand.cancel();
			defImageCommand=null;
		}
		
		// Cancels the pending default-ad delay so the base onServerConfigReady does not run after
		// a stop.
		if(defaultAdTimeCommand!=null)
		{
			defaultAdTimeCommand.cancel();
			defaultAdTimeCommand=null;
		}
	}
	
	void processOutAnimation()
	{
		if(adAnimation==AdAnimation.None)
			return;
		if(currentAdapter==null)
			return;
		
		if(adImageCacheView==null)
		{
			adImageCacheView=new ImageView(getContext());
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			adImageCacheView.setLayoutParams(lp);
			adImageCacheView.setScaleType(ImageView.ScaleType.FIT_XY);
			
			contentView.addView(adImageCacheView);
		}
		
		View adapterView=currentAdapter.getView();
		
		if(adapterView!=null)
		{
			Animation animation=getOutAnimation();
		
			// A view with zero size cannot be captured, so the out-animation is skipped.
			if(animation!=null && adapterView.getWidth()>0 && adapterView.getHeight()>0)
			{
				Bitmap bmp=ImageUtil.createBitmapFromView(adapterView);
				adImageCacheView.setImageBitmap(bmp);
			
				if(currentAdapter.getAdapterName()!=AdAdapter.ADAPTER_SHALLWE) // 예전 어댑터들 쉘위 어댑터의 경우.
				{
					adImageCacheView.setVisibility(View.VISIBLE);
					adImageCacheView.bringToFront();
				}
				
				// fillAfter keeps the snapshot at its end position; the 5000 ms out-animation
				// outlasts the 500 ms in-animation, whose end hides the snapshot.
				animation.setFillAfter(true);
				animation.setDuration(5000);
				adImageCacheView.startAnimation(animation);
			}
		}
	}
	
	void processInAnimation()
	{
		if(adAnimation==AdAnimation.None)
			return;
		
		if(currentAdapter==null)
			return;
		
		Animation animation=getInAnimation();
		View adapterView=currentAdapter.getView();
		
		if(animation!=null && adapterView!=null)
		{
			// Circle runs for 1000 ms, every other style for 500 ms.
			if(adAnimation==AdAnimation.Circle)
				animation.setDuration(1000);
			else
				animation.setDuration(500);
			
			// Registering this view makes onAnimationEnd hide the outgoing snapshot once the new
			// ad is in place.
			animation.setAnimationListener(this);
			adapterView.startAnimation(animation);
		}
	}
	
	/**
	 * 광고를 수신하거나 광고가 바뀌었을때 애니메이션 처리와 함께 새로운 광고로 화면을 갱신시킴
	 */
	@Override
	public void onAdReceived(String adapterName)
	{
		if(loadingAdapter==null)
			return;
		
		// If the same adapter reloaded, only the base notification runs, with no swap or
		// animation.
		boolean isReEnable=(currentAdapter==loadingAdapter);
			
		if(isReEnable)
			super.onAdReceived(adapterName);
		else
		{
			// The snapshot must be taken before closeAdapter removes the current view.
			processOutAnimation();
			
			if(currentAdapter!=null)
			{
				closeAdapter(currentAdapter,contentView);
				currentAdapter=null;
			}
			
			if(loadingAdapter!=null)
			{
				View view=loadingAdapter.getView();
				
				if(view!=null)
				{
					// The ShallWe adapter is revealed through showView; the others are made
					// visible and raised above the snapshot.
					if(loadingAdapter.getAdapterName()!=AdAdapter.ADAPTER_SHALLWE)
					{
						view.setVisibility(View.VISIBLE);
						view.bringToFront();
					}
					else
						loadingAdapter.showView();
				}
			}
			
			super.onAdReceived(adapterName);
			
			processInAnimation();
		}
			
		startReloadTimer(getRollingInterval());
		
		// The first real ad removes the default image for good; later clicks go to the adapter
		// path.
		if(defaultAdView!=null)
		{
			removeView(defaultAdView);
			defaultAdView=null;
		}
	}
	
	long getRollingInterval()
	{
		if(testReloadAdInterval>0)
			return testReloadAdInterval*1000;
		
		return AdMixerManager.getInstance().getReloadAdInterval();
	}
	
	Animation getInAnimation()
	{
		Animation animation=null;
		int w=getWidth();
		
		switch(adAnimation)
		{
		case LeftSlide:
			// The slide-in starts one view width away and ends at 0; the slide-out in
			// getOutAnimation uses the display width instead.
			animation=new TranslateAnimation(w, 0, 0, 0);
			break;
		case RightSlide:
			animation=new TranslateAnimation(-w, 0, 0, 0);
			break;
		case TopSlide:
			animation=new TranslateAnimation(0,0, this.getHeight(), 0);
			break;
		case BottomSlide:
			animation=new TranslateAnimation(0, 0, -this.getHeight(), 0);
			break;
		case FadeIn:
			animation=new AlphaAnimation(0, 1);
			break;
		case Circle:
			animation=new Rotate3dAnimation(0, 359.9f, w/2, 0, 0, false);
			break;
		}
		
		return animation;
	}
	
	Animation getOutAnimation()
	{
		Animation animation=null;
		int w=DisplayUtil.getDisplayWidth(getContext());
		
		switch(adAnimation)
		{
		case LeftSlide:
			animation=new TranslateAnimation(0, -w, 0, 0);
			break;
		case RightSlide:
			animation=new TranslateAnimation(0, w, 0, 0);
			break;
		case TopSlide:
			animation=new TranslateAnimation(0,0, 0, -this.getHeight());
			break;
		case BottomSlide:
			animation=new TranslateAnimation(0, 0, 0, this.getHeight());
			break;
		case FadeIn:
			animation=new AlphaAnimation(1, 0);
			break;
		case Circle:
			// Null makes processOutAnimation skip the snapshot for Circle.
			return null;
		}
		
		return animation;
	}
	
	@Override
	public void onAnimationEnd(Animation animation)
	{
		if(adImageCacheView!=null)
			adImageCacheView.setVisibility(View.GONE);
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		
	}
	
	@Override
	public void onAnimationStart(Animation animation) 
	{
		
	}
	
	/**
	 * A click needs both DOWN and UP inside the ad area; every UP resets this flag.
	 */
	boolean isTouchDown;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) 
	{
		 switch(ev.getAction() )
		 {
		 case MotionEvent.ACTION_DOWN:
			 if(isValidTouch(ev))
				 isTouchDown=true;
			 break;
		 case MotionEvent.ACTION_UP:
			 if(isTouchDown && isValidTouch(ev))
			 {
				 if(currentAdapter!=null)
				 {
					 sendClickLog();
					 fireOnAdClicked(currentAdapter.getAdapterName());
				 }
				 else
					 fireOnAdClicked("ax_default");
			 }
			 
			 isTouchDown=false;
			 break;
		 }

		 // Events always reach the children, so adapters still receive their own touches.
		 return super.dispatchTouchEvent(ev);
	}
	/**
	 * 이 메소드는 dispatchTouchEvent에서 호출되는데
	 * 이벤트 좌표가 기본 광고 뷰 또는 현재 로딩된 어댑터 뷰 안에 있을 경우에만 true를 리턴한다.
	 */
	boolean isValidTouch(MotionEvent ev) 
	{
		if(defaultAdView==null && currentAdapter==null)
			return false;
		
		// The default view is tested instead of the adapter view while it exists.
		View v=(defaultAdView!=null) ? defaultAdView : currentAdapter.getView();
		
		if(v!=null)
		{
			int x=(int) ev.getX();
			int y=(int) ev.getY();
				
			Rect rt=new Rect(0, 0, v.getWidth(), v.getHeight());
			// Converts the child's bounds into this view's coordinates, the same space as ev's x
			// and y here.
			offsetDescendantRectToMyCoords(v, rt);
			if(rt.contains(x, y))
				return true;
		}
		
		return false;
	}
	
	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		
		if(visibility==View.VISIBLE)
		{
			isVisible=true;
			startLoad(loadOnly);
		}
		else
		{
			// Stops the load before clearing isVisible; stopLoad(true) re-arms the deferred start
			// for the next visible state.
			stopLoad(true);
			isVisible=false;
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		if(currentAdapter!=null)
		{
			closeAdapter(currentAdapter,contentView);
			currentAdapter=null;
		}
	}
	
	@Override
	protected void processHandlerMessage(Message msg)
	{
		switch(msg.what)
		{
		case 3: // 로드 시작
			// Clearing the flag first lets the following startLoad pass its first check.
			isDelayedLoad=false;
			startLoad(loadOnly);
			break;
		case 5: // 로드 중지
			stopLoad(true);
			break;
		default:
			super.processHandlerMessage(msg);
			break;
		}
	}
	
	@Override
	protected void fireOnAdClicked(String adapterName)
	{
		if(defaultAdView!=null)
		{
			try
			{
				String url=ServerConfigLoader.getInstance().getConfigData().getString("default_ad_landing_url");
				
				if(!url.contains(":"))
					url="http://"+url;
				
				try
				{
					Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// 이 인텐트를 처리할 수 있는 설치된 패키지 이름을 찾음.
					String packageName="";
					PackageManager pm=getContext().getPackageManager(); 
					
					List<ResolveInfo> appList=pm.queryIntentActivities(intent, 0);
					int size=appList.size();
					
					// The first resolving activity whose package info lookup succeeds pins the
					// intent to that package; with none, the intent stays unpinned.
					for(int i=0; i<size; i++){
					    ResolveInfo ri=appList.get(i);
					    packageName=ri.activityInfo.applicationInfo.packageName;
					    
					    try
					    {
					    	pm.getApplicationInfo( packageName, PackageManager.GET_META_DATA);
					    }
					    catch(PackageManager.NameNotFoundException e)
					    {
					    	packageName="";
					    }
					    
					    if(packageName.length()>0)
					    	break;
					}
					
					if(packageName!=null && packageName.length()>0)
						intent.setPackage(packageName);
					
					Logger.writeLog(LogLevel.Debug, "Opening packageName : "+packageName);
					
					getContext().startActivity(intent);
				}
				catch(Exception e)
				{
					return;
				}
			}
			catch(Throwable t)
			{
				// A missing config key or any launch failure returns before the listener, so
				// onClickedAd is not called then.
				return;
			}
		}
		
		if(listener != null)
			listener.onClickedAd(adapterName, AdView.this);
	}
	
	@Override
	public void onServerConfigReady() {
		String defAdUrl=null;
		
		try
		{
			defAdUrl=ServerConfigLoader.getInstance().getConfigData().getString("default_ad_url");
		}
		catch(JSONException e)
		{
		}
		
		// With no default URL, every cached default image is deleted and config handling
		// continues.
		if(defAdUrl==null || defAdUrl.length()==0)
		{
			clearDefaultAdCache(null);
			delayedOnServerConfigReady();
		}
		else
		{
			// A download already in flight is not restarted.
			if(defImageCommand==null)
			{
				String filePath=Common.getDefAdFilename(getContext(), defAdUrl);
				
				defImageCommand=new HttpCommand();
				defImageCommand.setUrl(defAdUrl);
				defImageCommand.setFilename(filePath);
				// A file already cached under the name derived from the URL is reused instead of
				// downloaded again.
				defImageCommand.setReuseCachedFile(true);
				defImageCommand.setOnCommandResult(this);
				defImageCommand.execute();
			}
		}
	}
	
	DelayedCommand defaultAdTimeCommand=null;
	// Kept here: a command holds its listener only weakly.
	Command.OnCommandCompletedListener defaultAdTimeListener=null;
	@Override
	public void onCommandCompleted(Command command) {
		if(command==defImageCommand)
		{
			if(defImageCommand.getErrorCode()==Command.ERR_SUCCESS)
			{
				// A fresh download deletes the other cached files and keeps this one, so
				// setDefaultAdImage finds it next time.
				if(!defImageCommand.isCacheHit)
					clearDefaultAdCache(defImageCommand.getFilename());
				
				// An image already applied, for example through setDefaultAdImage, is not
				// replaced.
				if(defaultAdView==null)
				{
					Bitmap b=BitmapFactory.decodeFile(defImageCommand.getFilename());
					applyDefaultAdImage(b);
				}
			}
			
			// Success or failure, the field is cleared and config handling continues.
			defImageCommand=null;
			delayedOnServerConfigReady();
		}
	}
	
	void delayedOnServerConfigReady()
	{
		int defaultAdTime=adInfo.getDefaultAdTime();
		// The base handling is delayed only while a default image is on screen; otherwise it runs
		// at once.
		if(defaultAdView==null)
			defaultAdTime=0;
		
		if(defaultAdTime<=0)
			super.onServerConfigReady();
		else
		{
			defaultAdTimeCommand=new DelayedCommand(defaultAdTime);
			defaultAdTimeCommand.setOnCommandResult(defaultAdTimeListener=new Command.OnCommandCompletedListener() {
				@Override
				public void onCommandCompleted(Command command) 
				{
					AdView.super.onServerConfigReady();
				}
			});
			defaultAdTimeCommand.execute();
		}
	}
	
	void clearDefaultAdCache(String saveFile)
	{
		String dirPath=Common.getDefAdBasePath(getContext());
		
		File dir=new File(dirPath);
		File[] files=dir.listFiles();
		File file;
		
		if(files!=null)
		{
			for(int i=0; i<files.length; i++)
			{
				file=files[i];
				
				// A null saveFile deletes every file; directories are left in place.
				if(saveFile==null || !file.getAbsolutePath().equals(saveFile))
				{
					if(file.isFile())
						file.delete();
				}
			}
		}
	}
}
