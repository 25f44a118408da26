/*
 * Shows an announcement page in a WebView under a coloured header, with a button that saves or
 * unsaves the application's current chat room object. onCreate runs the application-instance
 * check, then reads the link, header colours and header text from the intent extras and styles the
 * header. It configures the WebView (JavaScript, DOM storage, a geolocation prompt, SSL-error
 * cancelling and a progress bar) and loads the link. resetSaveBtn picks the button label and click
 * action from the saved state; each click flips that state and calls resetSaveBtn again so the
 * button follows it. The back key walks the WebView history before closing.
 */
package com.velvetec.tabs.chat.train;

import air.com.velvetec.velvetec.R;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvetec.application.VelveTecApplication;
import com.velvetec.main.BaseActivity;

import org.acra.ACRA;

public class ViewAnnouncementActivity extends BaseActivity {

	private VelveTecApplication myApp;
	private WebView webView;
	
	private RelativeLayout header;
	private TextView headerLabel;
	private RelativeLayout saveBtnHolder;
	private Button saveBtn;
	private ProgressBar progressBar;
	private int headerStartColor;
	private int headerEndColor;
	private String headerText;
	private int headerTextColor;
	private Bundle bundle;
	private String contentLink;
	private Handler handler;
	
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor sharedPrfEditor;
	private Boolean isNewApp;
	
	/**
	 * On a back key-down the page goes back in web history if it can, otherwise the screen
	 * finishes; true is returned either way so default back handling never runs. Every other key
	 * or action falls through to super.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
 
        switch (event.getAction()) {
           case KeyEvent.ACTION_DOWN: {
              switch (keyCode) {
                 case KeyEvent.KEYCODE_BACK: {
                      if (webView.canGoBack()) {
                           webView.goBack();
                        }
                      else
                      {
                    	  finish();
                      }
                      return true;
                    }
              }
           }
        }
 
        result = super.onKeyDown(keyCode, event);
 
        return result;
     }

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.view_announcement);
		
		sharedPreferences = this.getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		String lastAppId = sharedPreferences.getString("appId", "");
		myApp = (VelveTecApplication) getApplication(); 
		// A toString different from the stored "appId" marks a new application instance, whose
		// state is then reloaded from file.
		if(myApp.toString().equalsIgnoreCase(lastAppId)){
			isNewApp = false;
		}else{
			isNewApp = true;
		}
		
		sharedPrfEditor = sharedPreferences.edit();
		sharedPrfEditor.putString("appId", myApp.toString());
		sharedPrfEditor.commit();
		
		
		if(isNewApp){
			myApp.resetFromFile();
			ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", toString());
		}
		
		
		// Without extras, contentLink and headerText stay null and the three colours stay 0, which
		// makes the header gradient fully transparent.
		bundle = this.getIntent().getExtras();
		
		if(bundle != null){
			contentLink = bundle.getString("link");
			headerStartColor = bundle.getInt("subtypeStartColor");
			headerEndColor = bundle.getInt("subtypeEndColor");
			headerText = bundle.getString("topTextData");
			headerTextColor = bundle.getInt("topTextColor");
		}
		
		webView = (WebView)findViewById(R.id.view_ann_webview);
		
		header = (RelativeLayout)findViewById(R.id.view_ann_header);
		headerLabel = (TextView)findViewById(R.id.view_ann_header_text);
		saveBtnHolder = (RelativeLayout)findViewById(R.id.save_btn_holder);
		progressBar = (ProgressBar)findViewById(R.id.progress_bar);
		saveBtn = (Button)findViewById(R.id.save_btn);
		
		// Vertical gradient from the start colour at the top to the end colour at the bottom, with
		// square corners.
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {headerStartColor, headerEndColor});
		gradient.setCornerRadius(0f);
		header.setBackgroundDrawable(gradient);

		// Fixed ARGB gradient for the button bar: opaque dark grey 0xFF333333 fading to opaque
		// black.
		GradientDrawable saveBtnHolderGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {0xFF333333, 0xFF000000});
		saveBtnHolderGradient.setCornerRadius(0f);
		saveBtnHolder.setBackgroundDrawable(saveBtnHolderGradient);
		
		
		headerLabel.setText(headerText);
		headerLabel.setTextColor(headerTextColor);
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true); 
		
	    // The page's request for location shows a dialog. Allow grants it; Deny or cancelling
	    // refuses. The third argument false means the choice is not retained, so the page asks
	    // again on later requests.
	    webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	            new AlertDialog.Builder(ViewAnnouncementActivity.this)
	                .setMessage(origin + " would like to use your location.")
	                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        callback.invoke(origin, true, false);
	                    }
	                })
	                .setNegativeButton("Deny", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        callback.invoke(origin, false, false);
	                    }
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        callback.invoke(origin, false, false);
	                    }
	                })
	                .show();
	          }
	      });
		    
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Any SSL error cancels the load instead of showing the page.
				handler.cancel();

			}
		  
		    @Override
		    public void onPageStarted(WebView view, String url, Bitmap favicon){
		     // The progress bar is visible from the start to the finish of each page load.
		     progressBar.setVisibility(View.VISIBLE);
		    }
		  
		    @Override
		    public void onLoadResource (WebView view, String url){
		    }
	
		    @Override
		    public void onPageFinished(WebView view, String url){
		      progressBar.setVisibility(View.GONE);
		      
		    }
	
	    });
	    
	    // Hidden until the first onPageStarted, in case the layout shows it by default.
	    progressBar.setVisibility(View.GONE);
	    webView.loadUrl(contentLink);
	    
	    // Must run after saveBtn is found, since it sets the button's text and listener.
	    this.resetSaveBtn();
	    
	}
	
	private void showAlert(String title) {

		// A new Handler per call, created on the UI thread, dismisses the dialog 1500 ms after it
		// is shown.
		handler = new Handler() {
		};

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		TextView myMsg = new TextView(this);

		myMsg.setText(title);
		myMsg.setPadding(12, 12, 12, 12);
		myMsg.setGravity(Gravity.CENTER);

		dialogBuilder.setView(myMsg);

		final AlertDialog dialog = dialogBuilder.create();

		dialog.show();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dialog.dismiss();
			}
		}, 1500);
	}
	
	private void resetSaveBtn(){
		
		// The saved state is read afresh each time. Each listener flips the state, then calls
		// resetSaveBtn to swap the label and replace itself with the opposite action.
		Boolean itemIsSaved = myApp.isItemSaved(myApp.getCurrentChatRoomObject());
		
		if(itemIsSaved){ //set to "Unsave"
			saveBtn.setText("Unsave");
			saveBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					showAlert("Removed from MyTC");
					myApp.deleteItem(myApp.getCurrentChatRoomObject());
					resetSaveBtn();
				}
				
			});
		}else{
			saveBtn.setText("Save");
			saveBtn.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					showAlert("Saved to MyTC");
					myApp.saveItem(myApp.getCurrentChatRoomObject());
					resetSaveBtn();
				}
				
			});
		}
		
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState){
		super.onSaveInstanceState(savedInstanceState);
		// Saves application state so a rebuilt instance can restore it in onCreate.
		myApp.writeToFile();
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
}
