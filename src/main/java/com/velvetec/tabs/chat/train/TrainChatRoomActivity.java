/*
 * Runs the chat screen for one transit route's room. On creation it reads the room, route and
 * destination from the shared application object and asks the API for the room's last messages.
 * Once they arrive, a java.util.Timer polls for newer messages every 6 seconds while the screen is
 * started, and every 60 seconds after onStop. Results come back as local broadcasts: receivers
 * merge new messages by id into the static listOfChat, store the newest id in
 * HomePageActivity.lastMessageId for the next poll, and answer each poll success with a location
 * and cell heartbeat whose reply sets the next stop, the population and may add an announcement
 * row. Failures lead to a relogin tagged with a selector string, and the relogin's reply decides
 * whether to refetch the last messages, re-enter the room or show a retry dialog.
 */
package com.velvetec.tabs.chat.train;

import air.com.velvetec.velvetec.R;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetec.api.RouteInfo;
import com.velvetec.application.VelveTecApplication;
import com.velvetec.beans.ChatRoomObject;
import com.velvetec.http.RequestParams;
import com.velvetec.main.BaseActivity;
import com.velvetec.network.API;
import com.velvetec.tabs.chat.HomePageActivity;
import com.velvetec.tabs.chat.listAdapters.ListAdapterTrainChatRoom;
import com.velvetec.tabs.mytc.AnnouncementTypeFeedsActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only OnScrollListener is declared here; the click, item-click and long-click interfaces that
 * onCreate registers with this activity must come through BaseActivity, since their overrides
 * compile.
 */
public class TrainChatRoomActivity extends BaseActivity implements AbsListView.OnScrollListener {

    /**
     * Selector strings passed to reloginWithSelector and read back from the "selectorName" extra
     * of the relogin broadcasts, to pick the follow-up step.
     */
    public static final String REENTER_ROOM_ALERT = "reenterRoomAlert";
    public static final String LAST_MESSAGES_ALERT = "lastMessagesAlert";
    private static String routeID;
    /**
     * Static, so it is readable outside this instance; exitRoom empties it when the room is left.
     */
    public static String roomName;
    public static String nextStop;
    /**
     * Stays null until a heartbeat reply carries "ns"; while null, updateUI leaves the location
     * text as it is.
     */
    public static String nextStopName = null;
    public static String roomPopulation;
    /**
     * The messages the list shows, newest at the end, since its last id is what each poll asks
     * from. A last-messages reply replaces it; after that, polls and heartbeat announcements only
     * append to it.
     */
    public static ArrayList<ChatRoomObject> listOfChat;

    private API apiCalls;
    private String screenName, currentAlert, currentDestination;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPrfEditor;
    public ProgressDialog progressDialog;
    private TextView listOfChatters;
    private TextView populationText;
    private TextView headerTitle;
    private TextView headerSubtitle;
    private TextView locationInfoTextView;
    private Button headerIcon;
    private RelativeLayout header;
    private RelativeLayout userPanel;
    private RelativeLayout showHidePanelBtn;
    private ListView listView;
    private TextView screenNameTextView;
    private TextView screenNamePanelTextView;
    private ProgressBar chatListLoader;
    private ProgressBar progressIndicator;
    private AlertDialog.Builder dialog;
    private EditText enterMessageTextView;
    private Button setFeedsBtn;
    private Button sendMessageBtn;
    private ListAdapterTrainChatRoom adapter;
    private ImageView dropShadow;
    protected static double CURRENT_LAT;
    protected static double CURRENT_LON;
    private Vibrator hapticFeedback;
    private String transitType;
    /**
     * Horizontal offset seen on the last scroll callback, put back when a touch scroll starts so
     * the list does not drift sideways.
     */
    public int currentXScrollPosition;
    /**
     * Replaced by a new Timer whenever polling is rescheduled, because a cancelled Timer cannot
     * take new tasks.
     */
    private Timer getNewMessagesTimer;
    private TimerTask onNewMessagesTimer;
    /**
     * Set once the first last-messages reply has started polling; onStart and onStop reschedule
     * only when it is true.
     */
    private Boolean getNewMessagesTimerIsRunning;
    /**
     * True when the stored application id differs from the current application object; decides
     * whether to load messages or leave at once.
     */
    private Boolean isNewApp;
    private VelveTecApplication myApp;
    private String routeStatus;
    /**
     * Non-null only while a poll reply is being merged; a reply that finds it set is not merged.
     */
    private ArrayList<ChatRoomObject> messagesSinceList;
    /**
     * Posts interactionRunnable to end the "interacting" window that keeps updateUI from
     * auto-scrolling.
     */
    private Handler interactionHandler = new Handler();
    private Boolean isInteracting;
    /**
     * Tracks the user panel, so the panel button and Back both close it before Back leaves the
     * room.
     */
    private Boolean userPanelShowing = false;
    private Runnable interactionRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // this prevents the device from sleeping while chatting
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout must be set before any findViewById below, or every lookup returns null.
        setContentView(R.layout.conversation_chat);

		//Used for checking if the application object was recreated
        sharedPreferences = getSharedPreferences("DeviceInfo", Context.MODE_PRIVATE);
		String lastAppId = sharedPreferences.getString("appId", "");

        // instantiating haptic feedback vibrator
        hapticFeedback = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
		//Retrieve my global application object
        myApp = (VelveTecApplication) getApplication();
		
		// The string form of the application object is stored on every creation; a different value
		// from last time marks the application object as rebuilt.
		if (myApp.toString().equalsIgnoreCase(lastAppId)){
			isNewApp = false;
		}else{
			isNewApp = true;
		}
		
		// Written on every creation so the next creation compares against this instance.
		sharedPrfEditor = sharedPreferences.edit();
        sharedPrfEditor.putString("appId", myApp.toString());
        sharedPrfEditor.commit();
		
		// A rebuilt application object is reloaded, and the crash report records which activity
		// was showing when that happened.
		if(isNewApp != false){
            myApp.resetFromFile();
            ACRA.getErrorReporter().putCustomData("Rebuilt App on Activity = ", this.toString());
        }
		

        // Read only after the possible reload above, so they reflect the restored state.
        currentDestination = myApp.getCurrentDestination();
        routeID = myApp.getCurrentRouteID();
        transitType = myApp.getCurrentTransitType();
        roomName = myApp.getCurrentRoomName();
        isInteracting = false;
        // Created but left empty here; the first task is scheduled when the last-messages reply
        // arrives.
        getNewMessagesTimer = new Timer();
        // Ends the 20-second interaction window started in onScrollStateChanged.
        interactionRunnable = new Runnable() {
            @Override
            public void run() {
                isInteracting = false;
            }
        };
        getNewMessagesTimerIsRunning = false;

		

        // Each value is attached to crash reports before it is dereferenced, so a later report
        // carries the state that led to a failed lookup here; the failure itself is only logged.
        try{
            if(myApp!=null){
                String appString = myApp.toString();
                ACRA.getErrorReporter().putCustomData("myApp", appString);
            }
            if(myApp==null){
                ACRA.getErrorReporter().putCustomData("myApp", "IS NULL");
            }
            if(myApp.getMasterTransitMap()==null){
                ACRA.getErrorReporter().putCustomData("myApp.getMasterTransitMap()", "IS NULL");
            }

            ACRA.getErrorReporter().putCustomData("routeID", routeID);
            if(myApp.getMasterTransitMap().get(routeID)==null){
                ACRA.getErrorReporter().putCustomData("((JSONArray) myApp.getMasterTransitMap().get(routeID))", "IS NULL");
            }
            if(myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.SERVICE_STATUS)==null){
                ACRA.getErrorReporter().putCustomData("((JSONArray) myApp.getMasterTransitMap().get(routeID)).getString(RouteInfo.SERVICE_STATUS)", "IS NULL");
            }
            // If any lookup above throws, routeStatus stays null and the header subtitle gets that
            // null.
            routeStatus = myApp.getMasterTransitMap().get(routeID).getString(RouteInfo.SERVICE_STATUS);
        }catch(Exception e1){
            e1.printStackTrace();
        }

        // An empty string when no name has been stored.
        screenName = sharedPreferences.getString("userName", "");

        apiCalls = new API(myApp);


        //initialize controls
        screenNameTextView = (TextView) findViewById(R.id.screen_name);
        locationInfoTextView = (TextView) findViewById(R.id.location_info);
        progressIndicator = (ProgressBar) findViewById(R.id.network_indicator);
        // Hidden until a request starts; getLastMessages and each poll show it, and the matching
        // replies hide it again.
        progressIndicator.setVisibility(View.INVISIBLE);
        setFeedsBtn = (Button) findViewById(R.id.feeds_btn);
        sendMessageBtn = (Button) findViewById(R.id.send_message_btn);
        sendMessageBtn.requestFocus();
        enterMessageTextView = (EditText) findViewById(R.id.enter_message);
        listView = (ListView) findViewById(R.id.listview);
        headerTitle = (TextView) findViewById(R.id.header_title);
        headerSubtitle = (TextView) findViewById(R.id.header_subtitle);
        headerIcon = (Button) findViewById(R.id.header_icon);
        header = (RelativeLayout) findViewById(R.id.header);
        userPanel = (RelativeLayout) findViewById(R.id.user_panel);
        showHidePanelBtn = (RelativeLayout) findViewById(R.id.show_hide_panel);
        listOfChatters = (TextView) findViewById(R.id.list_of_chatters);
        screenNamePanelTextView = (TextView) findViewById(R.id.screen_name_panel);
        chatListLoader = (ProgressBar) findViewById(R.id.chat_list_loader);
        populationText = (TextView) findViewById(R.id.population_text);
        dropShadow = (ImageView) findViewById(R.id.drop_shadow);
        // Stays hidden until a heartbeat reply reports the room population.
        showHidePanelBtn.setVisibility(View.INVISIBLE);

        screenNameTextView.setText(screenName);
        screenNamePanelTextView.setText(screenName);
        chatListLoader.setVisibility(View.GONE);
        listOfChatters.setText("");

        // displaying destination and route status
        headerTitle.setText(currentDestination);
        headerSubtitle.setText(routeStatus);
        // Static, so it is cleared here to drop a value left from an earlier room.
        nextStopName = null;

        // allow text view to handle multiple lines of text and set max 3 lines
        enterMessageTextView.setSingleLine(false);
        // Lets a message wrap onto at most three lines before the field scrolls.
        enterMessageTextView.setMaxLines(3);

        // Rail routes show an icon looked up by name: routeID "Red" gives "drawable/red_list".
        // Every other transit type shows the route id as text instead.
        if("cta-rail".equalsIgnoreCase(transitType)){
            // instantiate rail icon images to drawable
            String iconUri = "drawable/" + routeID.toLowerCase() + "_list";
            int iconResource = getResources().getIdentifier(iconUri, null, getPackageName());
            Drawable iconDrawable = getResources().getDrawable(iconResource);
            headerIcon.setBackgroundDrawable(iconDrawable);
        }else{
            headerIcon.setText(routeID);
        }

        listView.setSmoothScrollbarEnabled(true);
        // This activity gets scroll callbacks, which it uses to pin horizontal scroll and to pause
        // auto-scrolling.
        listView.setOnScrollListener(this);

        // hide the keyboard and reset the horizontal scroll on touch
        listView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                InputMethodManager inputManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                listView.scrollTo(listView.getScrollX(),0);
                return false;
            }
        });
        // Item click opens announcements and long click shares plain messages; both decide by the
        // item's subtype.
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        sendMessageBtn.setOnClickListener(this);

        // Called on the UI thread, so runOnUiThread runs this at once. The dialog appears only
        // when messages are about to load, and the last-messages reply dismisses it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
				if(isNewApp == false){
                    progressDialog = new ProgressDialog(TrainChatRoomActivity.this);

                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Getting recent messages...");
                    progressDialog.show();
                }
            }
        });

        /* ---------------- get broadcasts -----------------------*/
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onGetLastMessagesSuccess, new IntentFilter("getLastMessagesSuccess"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onGetMessagesSinceSuccess, new IntentFilter("getMessagesSinceSuccess"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onSendMessageSuccess, new IntentFilter("sendMessageSuccess"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onSendHeartbeatSuccess, new IntentFilter("sendHeartbeatSuccess"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onReloginSuccess, new IntentFilter("reloginSuccess"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onGetUsersSuccess, new IntentFilter("getUsersSuccess"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onGetMessagesSinceFailure, new IntentFilter("getMessagesSinceFailure"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onGetMessagesSinceFailure, new IntentFilter("getMessagesSinceIOFailure"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onGetLastMessagesFailure, new IntentFilter("getLastMessagesFailure"));
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).registerReceiver(onReloginFailure, new IntentFilter("reloginFailure"));

        // Each bringChildToFront puts its child on top, so after these three calls the header lies
        // above the shadow, which lies above the panel.
        RelativeLayout viewParent = (RelativeLayout) userPanel.getParent();

        viewParent.bringChildToFront(userPanel);
        viewParent.bringChildToFront(dropShadow);
        viewParent.bringChildToFront(header);

        showHidePanelBtn.setOnClickListener(this);
        setFeedsBtn.setOnClickListener(this);

        // Lets a long list of names scroll inside its TextView.
        listOfChatters.setMovementMethod(new ScrollingMovementMethod());

		// With a rebuilt application object no messages are loaded; onBackPressed leaves the room
		// instead, because the user panel is hidden at this point.
		if(isNewApp == false){
            getLastMessages(roomName);
        }else{
            onBackPressed();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Pairs with myApp.resetFromFile() in onCreate, which runs when the application object
        // turns out to be new.
        myApp.writeToFile();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Items with an empty subtype are plain chat messages and can be shared; any other subtype
        // marks an announcement, which onItemClick opens instead.
        ChatRoomObject tempObject = listOfChat.get(position);
        if(tempObject.getSubtype().equalsIgnoreCase("")){
            String sharingID;
            // A 50 ms buzz confirms the long press.
            hapticFeedback.vibrate(50);

            // share the message
            sharingID = listOfChat.get(position).getId();
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, "https://chatapp.example/portals/messagebyid.php?id=" + sharingID);
            // Sends a text link built from the message id through the system chooser.
            startActivity(Intent.createChooser(intent, "Share via"));
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Claims only the start of a gesture, for any view this activity listens to as a touch
        // listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Recorded on every scroll callback so onScrollStateChanged can restore it.
        currentXScrollPosition = view.getScrollX();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // When the list settles, the user counts as interacting for 20 seconds (20000 ms). During
        // that time updateUI does not jump to the newest message. Each new settle restarts the 20
        // seconds.
        if(scrollState == SCROLL_STATE_TOUCH_SCROLL){
            // Puts back the horizontal offset seen at the last scroll callback when the user
            // starts dragging.
            view.scrollTo(currentXScrollPosition, 0);
        }else if(scrollState == SCROLL_STATE_IDLE){
            isInteracting = true;
            interactionHandler.removeCallbacks(interactionRunnable);
            interactionHandler.postDelayed(interactionRunnable, 20000);
        }
    }

    @Override
    public void initializeControls(){
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Nothing is scheduled before the first last-messages reply; that reply starts polling
        // itself.
        if(getNewMessagesTimerIsRunning){
            getNewMessagesTimer.cancel();
            onNewMessagesTimer = new TimerTask() {
                @Override
                public void run() {
                    // TimerTask.run happens on the Timer's own thread, so the view change is
                    // posted to the UI thread, while the API call is made from the timer thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressIndicator.setVisibility(View.VISIBLE);
                        }
                    });
                    // Asks for messages after the newest id seen so far; the reply arrives as a
                    // getMessagesSinceSuccess or a failure broadcast.
                    apiCalls.getMessagesSince(roomName, HomePageActivity.lastMessageId);
                }
            };
            getNewMessagesTimer = new Timer();
            getNewMessagesTimer.schedule(onNewMessagesTimer, 0, 6000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.v("TrainChatRoomActivity", "onPause");
    }
    @Override
    public void onResume() {
        super.onResume();
        Log.v("TrainChatRoomActivity", "onResume");
    }
    @Override
    protected void onStop() {
        super.onStop();
        if(getNewMessagesTimerIsRunning){
            getNewMessagesTimer.cancel();
            onNewMessagesTimer = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressIndicator.setVisibility(View.VISIBLE);
                        }
                    });
                    apiCalls.getMessagesSince(roomName, HomePageActivity.lastMessageId);
                }
            };
            getNewMessagesTimer = new Timer();
            getNewMessagesTimer.schedule(onNewMessagesTimer, 60000, 60000);
        }
    }

    /**
     * Shows the network indicator and asks for the room's recent messages; the outcome arrives
     * through onGetLastMessagesSuccess or onGetLastMessagesFailure.
     */
    private void getLastMessages(String roomNameString) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressIndicator.setVisibility(View.VISIBLE);
            }
        });
        apiCalls.getLastMessages(roomNameString);
    }

    @Override
    public void onClick(View v) {
        if(v == sendMessageBtn){
            // An empty field sends nothing.
            if(enterMessageTextView.length() > 0){
                sendMessage();
            }
        }else if(v == showHidePanelBtn){
            // Opening the panel also shows the list loader and asks for the room's users;
            // onGetUsersSuccess fills in the names and hides the loader.
            if(!userPanelShowing){
                showHidePanelBtn.setBackgroundColor(0xFF202020);
                userPanelShowing = true;
                chatListLoader.setVisibility(View.VISIBLE);
                userPanel.setVisibility(View.VISIBLE);
                dropShadow.setVisibility(View.VISIBLE);
                apiCalls.getUsers(roomName);
            }else{
                showHidePanelBtn.setBackgroundResource(R.drawable.show_hide_bkg);
                userPanelShowing = false;
                userPanel.setVisibility(View.INVISIBLE);
                dropShadow.setVisibility(View.INVISIBLE);
            }
        }else if(v == setFeedsBtn){
			
            System.out.println("===> worked");
            Intent feedsActivity = new Intent(this, AnnouncementTypeFeedsActivity.class);
		    startActivity(feedsActivity);
        }
    }

    /**
     * The room name is copied before the static field is emptied, so the API call still receives
     * the room being left.
     */
    public void exitRoom(){
        String myLocalRoom = roomName;
        roomName = "";
        apiCalls.exitRoom(myLocalRoom);
        finish();
        // Lets the device sleep again once the chat is no longer shown.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the user panel, and only leaves the room when the panel is already
        // hidden.
        if(!userPanelShowing){
            exitRoom();
        }else{
            showHidePanelBtn.setBackgroundResource(R.drawable.show_hide_bkg);
            userPanelShowing = false;
            userPanel.setVisibility(View.INVISIBLE);
            dropShadow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ChatRoomObject tempObject = listOfChat.get(position);
        // Only announcements, which have a non-empty subtype, open the detail screen; plain
        // messages do nothing on a tap.
        if(!tempObject.getSubtype().equalsIgnoreCase("")){
            // The whole object goes through the application object, while the link and colours
            // also go as extras.
            myApp.setCurrentChatRoomObject(listOfChat.get(position));
            Intent viewAnnActivity = new Intent(this, ViewAnnouncementActivity.class);
            viewAnnActivity.putExtra("link", listOfChat.get(position).getLink());
            viewAnnActivity.putExtra("subtypeColor", listOfChat.get(position).getSubtypeColor());
            viewAnnActivity.putExtra("subtypeStartColor", listOfChat.get(position).getSubtypeGradientStartColor());
            viewAnnActivity.putExtra("subtypeEndColor", listOfChat.get(position).getSubtypeGradientEndColor());
            viewAnnActivity.putExtra("topTextColor", listOfChat.get(position).getTopTextColor());
            viewAnnActivity.putExtra("topTextData", listOfChat.get(position).getTopTextData());
            startActivity(viewAnnActivity);
        }
    }

    /**
     * Refreshes the list only when it has grown since the last refresh: with 20 rows shown and a
     * poll adding 3, 23 > 20, so the adapter is told and the list scrolls to row 22. It does not
     * scroll while the user is in the 20-second interaction window.
     */
    private void updateUI() {
        if((listOfChat != null) && (adapter != null)){

            if( lastSizeOfList < listOfChat.size()){
                lastSizeOfList = listOfChat.size();
                adapter.notifyDataSetChanged();
                if(!isInteracting){
                    listView.smoothScrollToPosition(listOfChat.size() - 1);
                }
            }
        }
        // "NOT RUNNING", in any case, is shown in red as "Not Running"; any other next stop name
        // is shown in white as it came.
        if(nextStopName != null){
            if(nextStopName.equalsIgnoreCase("NOT RUNNING")){
                locationInfoTextView.setTextColor(Color.parseColor("#FFFF0000"));
                locationInfoTextView.setText("Not Running");
            }else{
                locationInfoTextView.setTextColor(Color.parseColor("#FFFFFFFF"));
                locationInfoTextView.setText(nextStopName);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both the timer and its task are cancelled and cleared, so no poll runs after the
        // activity is gone.
        if(getNewMessagesTimer != null){
            getNewMessagesTimer.cancel();
            getNewMessagesTimer = null;
        }
        if(onNewMessagesTimer != null){
            onNewMessagesTimer.cancel();
            onNewMessagesTimer = null;
        }
        // Unregisters every receiver that onCreate registered; onGetMessagesSinceFailure was
        // registered for two actions and is removed from both by one call.
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onGetLastMessagesSuccess);
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onGetMessagesSinceSuccess);
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onSendMessageSuccess);
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onSendHeartbeatSuccess);
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onGetUsersSuccess);
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onReloginSuccess);
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onGetMessagesSinceFailure);
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onGetLastMessagesFailure);
        LocalBroadcastManager.getInstance(TrainChatRoomActivity.this).unregisterReceiver(onReloginFailure);
    }

    private void sendMessage() {
        String body = enterMessageTextView.getText().toString();

        // The field is cleared and the keyboard hidden before the request goes out; the only
        // feedback is the toast from onSendMessageSuccess.
        enterMessageTextView.setText("");
        InputMethodManager inputManager = (InputMethodManager) TrainChatRoomActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(TrainChatRoomActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        RequestParams bodyParams = new RequestParams();
        // The text is sent as the "body" parameter.
        bodyParams.put("body", body);

        apiCalls.sendMessage(roomName, bodyParams);
    }
    
    /**
     * Always dismisses any progress dialog, but only the last-messages alert builds and shows a
     * dialog.
     */
    private void showErrorAlert(final String alertToShow) {
        currentAlert = alertToShow;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialog != null){
                    dialog = null;
                }
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                dialog = new AlertDialog.Builder(TrainChatRoomActivity.this);
                // Not cancelable, so the user must pick Retry or Exit Room.
                dialog.setCancelable(false);

                if(currentAlert == LAST_MESSAGES_ALERT){
                    dialog.setTitle("We're Sorry");
                    dialog.setMessage("There was a problem getting the last messages.  Please make sure you are connected to the internet and try again.");
                    // Retry logs in again with the last-messages selector; onReloginSuccess then
                    // fetches the last messages, and onReloginFailure brings this alert back.
                    dialog.setPositiveButton("Retry", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if(progressDialog != null){
                                        progressDialog.dismiss();
                                    }
                                    progressDialog = new ProgressDialog(TrainChatRoomActivity.this);

                                    progressDialog.setCancelable(false);
                                    progressDialog.setMessage("Getting recent messages...");
                                    progressDialog.show();
                                }
                            });
                            RequestParams params = new RequestParams();

                            apiCalls.reloginWithSelector(myApp, params, LAST_MESSAGES_ALERT);
                        }
                    });
                    // Exit Room goes through onBackPressed, which leaves the room unless the user
                    // panel is open.
                    dialog.setNegativeButton("Exit Room", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if(progressDialog != null){
                                        progressDialog.dismiss();
                                    }
                                    onBackPressed();
                                }
                            });
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    /**
     * Handles the first load: it replaces the message list, builds a fresh adapter, and starts
     * polling on the existing timer every 6 seconds from now.
     */
    private BroadcastReceiver onGetLastMessagesSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String getLastMessagesString = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + getLastMessagesString);
            // The parsed list replaces any earlier list outright, which is what a retry after
            // relogin needs.
            listOfChat = HomePageActivity.parseJSONChatRoomDataObject(getLastMessagesString);
            // A room with no messages, or a reply that doesn't parse, starts as an empty list.
            if (listOfChat == null) {
                listOfChat = new ArrayList<ChatRoomObject>();
            }

            // set last message Id in order to get new messages after last one; with none, the
            // first poll asks for every message
            HomePageActivity.lastMessageId = listOfChat.isEmpty() ? null : listOfChat.get(listOfChat.size() - 1).getId();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (listOfChat != null) {
                        adapter = new ListAdapterTrainChatRoom(TrainChatRoomActivity.this);
                        // Stacking from the bottom keeps the newest messages in view when the list
                        // is shorter than the screen.
                        listView.setStackFromBottom(true);
                        listView.setAdapter(adapter);
                        progressIndicator.setVisibility(View.INVISIBLE);
                        // The progress dialog is shown from onCreate and from the Retry button,
                        // and this reply closes it.
                        progressDialog.dismiss();
                    }
                }
            });
            if(onNewMessagesTimer != null){
                onNewMessagesTimer = null;
            }

            onNewMessagesTimer = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressIndicator.setVisibility(View.VISIBLE);
                        }
                    });
                    apiCalls.getMessagesSince(roomName, HomePageActivity.lastMessageId);
                }
            };
            // The first poll runs at once, then every 6000 ms; onStart and onStop later swap this
            // schedule for their own.
            getNewMessagesTimer.schedule(onNewMessagesTimer, 0, 6000);
			
			// From here on onStart and onStop reschedule polling.
			getNewMessagesTimerIsRunning = true;
        }
    };

    /**
     * Number of rows the adapter was last told about; updateUI refreshes only when listOfChat
     * grows past it.
     */
    private int lastSizeOfList = 0;

    /**
     * Merges a poll reply into the list, refreshes the view, and always answers with a heartbeat,
     * even when the reply is "false".
     */
    private BroadcastReceiver onGetMessagesSinceSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String getMessagesSinceString = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + getMessagesSinceString);
            // A reply of "false" carries no messages and is not parsed.
            if(!getMessagesSinceString.toString().equals("false") && (messagesSinceList==null)){
                messagesSinceList = HomePageActivity.parseJSONChatRoomDataObject(getMessagesSinceString);
                // set last message Id in order to get new messages after last one; an unset id
                // (an empty room) takes every message the poll brings
                if(listOfChat != null){
                    // Only ids not already in the list are appended, compared without regard to
                    // case. With ids [a, b, c] and a reply [c, d], only d is added and
                    // lastMessageId becomes d.
                    if((messagesSinceList != null) && (messagesSinceList.size() > 0)){
                        ArrayList<ChatRoomObject> tempArray = new ArrayList<ChatRoomObject>();
                        for (int i = 0; i < messagesSinceList.size(); i++) {
                            Boolean matchFound = false;
                            for (int j = 0; j < listOfChat.size(); j++) {
                                if (messagesSinceList.get(i).getId().equalsIgnoreCase(listOfChat.get(j).getId())) {
                                    matchFound = true;
                                }
                            }
                            if (matchFound == false) {
                                tempArray.add(messagesSinceList.get(i));
                            }
                        }
                        listOfChat.addAll(tempArray);
                        // Taken from the list, not the reply, so a reply made only of known ids
                        // leaves the id where it was.
                        HomePageActivity.lastMessageId = listOfChat.get(listOfChat.size() - 1).getId();
                    }
                }
                // Cleared so the next reply is merged.
                messagesSinceList = null;
            }

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (listOfChat != null) {
                        updateUI();
                        progressIndicator.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Each poll success reports location, speed, accuracy and cell data for the room; the
            // reply comes back in onSendHeartbeatSuccess.
            RequestParams heartbeatParams = new RequestParams();
            heartbeatParams.put("latitude", myApp.getLocationLatitude());
            heartbeatParams.put("longitude", myApp.getLocationLongitude());
            heartbeatParams.put("speed", myApp.getLocationSpeed());
            // Accuracy is turned into a string here, while the other values go in as the getters
            // return them.
            heartbeatParams.put("horizontalAccuracy", ""+myApp.getLocationAccuracy());
            heartbeatParams.put("cell_mcc", myApp.getCellMcc());
            heartbeatParams.put("cell_mnc", myApp.getCellMnc());
            heartbeatParams.put("cell_id1", myApp.getCellId1());
            heartbeatParams.put("cell_id2", myApp.getCellId2());
            heartbeatParams.put("cell_id3", myApp.getCellId3());
            heartbeatParams.put("cell_data_state", myApp.getCellDataState());
            heartbeatParams.put("cell_data_network_type", myApp.getCellDataNetworkType());

            apiCalls.sendHeartbeat(roomName, heartbeatParams);

        }
    };

    private BroadcastReceiver onMessagesSinceSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String getMessagesSinceString = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + getMessagesSinceString);

        }
    };

    private BroadcastReceiver onSendMessageSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sending clears the field at once, and this toast is the only success notice.
            Toast.makeText(TrainChatRoomActivity.this, "Sent successfully.", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Reads the optional keys of a heartbeat reply: "ns" for the next stop, "p" for the population
     * and "a" for announcements. A reply that is not valid JSON is only logged.
     */
    private BroadcastReceiver onSendHeartbeatSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String heartbeatString = intent.getStringExtra("message");
            try {
                JSONObject tempObj = new JSONObject(heartbeatString);
                if(tempObj.has("ns")){
                    if(tempObj != null){
                        // The "ns" key only signals a status, which is read from "rider_status".
                        nextStopName = tempObj.getString("rider_status");
                    }
                }
                if(tempObj.has("p")) {
                    if(tempObj != null){
                        populationText.setText(String.valueOf(tempObj.getInt("p")));
                        // The panel button first becomes visible once a population count is known.
                        showHidePanelBtn.setVisibility(View.VISIBLE);
                    }
                }
                if(tempObj.has("a")){
                    if(tempObj != null){
                        JSONArray jsonArray = tempObj.getJSONArray("a");
                        // Only the first announcement in the array is used; any others are
                        // ignored.
                        if(jsonArray.length() > 0){
                            // this is a JSON array with objects
                            JSONObject tempAnnObject = jsonArray.getJSONObject(0);
                            String type = tempAnnObject.getString("type");
                            String subtype = tempAnnObject.getString("subtype");
                            String prefsKey = type + "_" + subtype;
                            // Styling for each type and subtype pair comes from preferences under
                            // "type_subtype"; when none is stored, the "none" default is not JSON,
                            // so the JSONException is caught and no row is added.
                            JSONObject tempAnnParamsObject = new JSONObject(sharedPreferences.getString(prefsKey, "none"));
                            ChatRoomObject heartbeatObject = new ChatRoomObject();

                            String subtypeStartColor = tempAnnParamsObject.getJSONArray("cell_background_colors").get(0).toString();
                            String subtypeEndColor = tempAnnParamsObject.getJSONArray("cell_background_colors").get(1).toString();
                            // A six-digit hex colour minus 0x1000000 becomes an opaque ARGB int:
                            // "00FF00" is 65280, and 65280 - 16777216 = -16711936, which is
                            // 0xFF00FF00.
                            heartbeatObject.setHeaderTextColor(Integer.parseInt(tempAnnParamsObject.getString("header_color"), 16) - 16777216);
                            heartbeatObject.setTopTextColor(Integer.parseInt(tempAnnParamsObject.getString("top_color"), 16) - 16777216);
                            heartbeatObject.setTopDataTextColor(Integer.parseInt(tempAnnParamsObject.getString("top_data_color"), 16) - 16777216);
                            heartbeatObject.setBodyTextColor(Integer.parseInt(tempAnnParamsObject.getString("body_color"), 16) - 16777216);
                            heartbeatObject.setFooter1TextColor(Integer.parseInt(tempAnnParamsObject.getString("footer1_color"), 16) - 16777216);
                            heartbeatObject.setTimeTextColor(Integer.parseInt(tempAnnParamsObject.getString("location_color"), 16) - 16777216);
                            heartbeatObject.setLocationTextColor(Integer.parseInt(tempAnnParamsObject.getString("location_color"), 16) - 16777216);
                            heartbeatObject.setFooter2TextColor(Integer.parseInt(tempAnnParamsObject.getString("footer2_color"), 16) - 16777216);
                            heartbeatObject.setSubtypeColor(Integer.parseInt(tempAnnParamsObject.getString("content_header_color"), 16) - 16777216);
                            heartbeatObject.setSubtypeGradientStartColor(Integer.parseInt(subtypeStartColor, 16) - 16777216);
                            heartbeatObject.setSubtypeGradientEndColor(Integer.parseInt(subtypeEndColor, 16) - 16777216);
                            heartbeatObject.setTopTextData(tempAnnParamsObject.getString("top_text"));
                            heartbeatObject.setUseTopData(tempAnnParamsObject.getString("use_top_data"));
                            heartbeatObject.setLink(tempAnnObject.getString("l"));
                            heartbeatObject.setBody(tempAnnObject.getString("body"));
                            heartbeatObject.setRoute(tempAnnObject.getString("route"));
                            heartbeatObject.setTransitType(tempAnnObject.getString("transit_type"));
                            heartbeatObject.setId(tempAnnObject.getString("id"));
                            heartbeatObject.setType(tempAnnObject.getString("type"));
                            heartbeatObject.setSubtype(tempAnnObject.getString("subtype"));
                            heartbeatObject.setHeaderTextData(tempAnnObject.getString("header"));
                            heartbeatObject.setLocationData(tempAnnObject.getString("location"));
                            heartbeatObject.setFooter1TextData(tempAnnObject.getString("footer1"));
                            heartbeatObject.setTimeData(tempAnnObject.getString("use_date"));
                            heartbeatObject.setFooter2TextData(tempAnnObject.getString("footer2"));
                            // Appended and shown at once, so the list view never sees more
                            // rows than it was told of.
                            listOfChat.add(heartbeatObject);
                            updateUI();
                        }
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Finishes the step that needed a fresh login, chosen by the selector sent with the relogin:
     * re-enter the room after a poll failure, or fetch the last messages after the Retry button.
     */
    private BroadcastReceiver onReloginSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String selectorName = intent.getStringExtra("selectorName");
            
            if (selectorName == REENTER_ROOM_ALERT) {
            	apiCalls.reenterRoom(roomName);
            }else if(selectorName == LAST_MESSAGES_ALERT){
                getLastMessages(roomName);
            }
        }
    };


    /**
     * Only a failed last-messages relogin brings the alert back; a failed re-entry relogin is not
     * acted on here.
     */
    private BroadcastReceiver onReloginFailure = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {    	
            String selectorName = intent.getStringExtra("selectorName");            
            if(selectorName == LAST_MESSAGES_ALERT){
                showErrorAlert(LAST_MESSAGES_ALERT);
            }
        }
    };

    /**
     * Registered for both poll failure actions and told apart by the "message" extra: an IO
     * failure is dropped and the next timer run tries again, while any other failure logs in again
     * to re-enter the room.
     */
    private BroadcastReceiver onGetMessagesSinceFailure = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String getMessagesSinceString = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + getMessagesSinceString);
            if (getMessagesSinceString.equalsIgnoreCase("getMessagesSinceIOFailure")) {
                return;
            }
            if(getMessagesSinceString.equalsIgnoreCase("getMessagesSinceFailure")){
                RequestParams params = new RequestParams();
                apiCalls.reloginWithSelector(myApp, params, REENTER_ROOM_ALERT);
            }
        }
    };

    /**
     * Any failure of the first load shows the retry or exit dialog.
     */
    private BroadcastReceiver onGetLastMessagesFailure = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	showErrorAlert(LAST_MESSAGES_ALERT);
        }
    };

    /**
     * Builds the user panel's name list from the "u" field of each entry: [{"u":"ann"},{"u":"bo"}]
     * gives "ann, bo, ", cut to "ann, bo". An empty array gives an empty string.
     */
    private BroadcastReceiver onGetUsersSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String getUsersString = intent.getStringExtra("message");
            Log.d("receiver", "Got message: " + getUsersString);
            // The loader is hidden before parsing, so it also goes away when the reply is not
            // valid JSON.
            chatListLoader.setVisibility(View.GONE);
            try {
                JSONArray tempArray = new JSONArray(getUsersString);
                String chattersListSubString;
                String chattersList = "";
                for(int i = 0; i < tempArray.length(); i++){
                    chattersList += tempArray.getJSONObject(i).getString("u") + ", ";
                }
                // drop the trailing separator, if any
                chattersListSubString = chattersList.length() >= 2 ? chattersList.substring(0, chattersList.length()-2) : chattersList;
                listOfChatters.setText(chattersListSubString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
}
