// Stand-in for the pull-to-refresh ListView library class the app copied into its own package.
package com.velvetec.widget;

import air.com.velvetec.velvetec.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A ListView whose row 0 is a refresh header. Pulling the list down past the header's height
 * while it is at the top and letting go, or tapping the header, calls the OnRefreshListener; call
 * onRefreshComplete when the new data is in.
 */
public class PullToRefreshListView extends ListView {

	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener onRefreshListener;
	private View refreshView;
	private TextView refreshViewText;
	private ImageView refreshViewImage;
	private ProgressBar refreshViewProgress;
	private int refreshState;
	private int refreshOriginalTopPadding;
	private int refreshViewHeight;
	private float startY = -1;	//y where the pull began, -1 when not pulling

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		refreshViewText = (TextView) refreshView.findViewById(R.id.pull_to_refresh_text);
		refreshViewImage = (ImageView) refreshView.findViewById(R.id.pull_to_refresh_image);
		refreshViewProgress = (ProgressBar) refreshView.findViewById(R.id.pull_to_refresh_progress);
		refreshOriginalTopPadding = refreshView.getPaddingTop();
		//tapping the header refreshes too (the click does not reach the list's item listener)
		refreshView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (refreshState != REFRESHING) {
					startRefresh();
				}
			}
		});
		addHeaderView(refreshView);
		resetHeader();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	//the refresh is done: back to the "tap to refresh" header
	public void onRefreshComplete() {
		resetHeader();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startY = -1;
				break;
			case MotionEvent.ACTION_MOVE:
				if (refreshState == REFRESHING || !isAtTop()) {
					break;
				}
				if (startY == -1) {
					startY = y;
					refreshViewHeight = refreshView.getHeight();
				}
				int pull = (int) (y - startY);
				if (pull > 0) {
					//stretch the header by the pulled distance
					refreshView.setPadding(refreshView.getPaddingLeft(), refreshOriginalTopPadding + pull,
							refreshView.getPaddingRight(), refreshView.getPaddingBottom());
					setState(pull > refreshViewHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				} else if (refreshState != TAP_TO_REFRESH) {
					resetHeader();
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				startY = -1;
				if (refreshState == RELEASE_TO_REFRESH) {
					startRefresh();
				} else if (refreshState == PULL_TO_REFRESH) {
					resetHeader();
				}
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	//true when the header row is fully shown at the top
	private boolean isAtTop() {
		return getFirstVisiblePosition() == 0 && getChildCount() > 0 && getChildAt(0).getTop() >= 0;
	}

	private void startRefresh() {
		refreshView.setPadding(refreshView.getPaddingLeft(), refreshOriginalTopPadding,
				refreshView.getPaddingRight(), refreshView.getPaddingBottom());
		setState(REFRESHING);
		if (onRefreshListener != null) {
			onRefreshListener.onRefresh();
		}
	}

	private void resetHeader() {
		refreshView.setPadding(refreshView.getPaddingLeft(), refreshOriginalTopPadding,
				refreshView.getPaddingRight(), refreshView.getPaddingBottom());
		setState(TAP_TO_REFRESH);
	}

	//shows the label, arrow and progress of a state
	private void setState(int state) {
		refreshState = state;
		switch (state) {
			case TAP_TO_REFRESH:
				refreshViewText.setText(R.string.pull_to_refresh_tap_label);
				break;
			case PULL_TO_REFRESH:
				refreshViewText.setText(R.string.pull_to_refresh_pull_label);
				break;
			case RELEASE_TO_REFRESH:
				refreshViewText.setText(R.string.pull_to_refresh_release_label);
				break;
			case REFRESHING:
				refreshViewText.setText(R.string.pull_to_refresh_refreshing_label);
				break;
		}
		refreshViewImage.setVisibility(state == PULL_TO_REFRESH || state == RELEASE_TO_REFRESH ? View.VISIBLE : View.GONE);
		refreshViewProgress.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
	}
}
