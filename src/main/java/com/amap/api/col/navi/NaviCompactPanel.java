package com.amap.api.col.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.model.InnerNaviInfo;
import com.amap.api.navi.utils.FormatUtils;
import com.amap.api.navi.utils.ResourceUtils;

/**
 * 导航面板视图
 */
public final class NaviCompactPanel extends BaseNaviPanel{
	//横屏布局响应的控件
	private RelativeLayout primaryLayout;			//横竖屏切换：主视图
	private RelativeLayout secondaryLayout;			//横竖屏切换：次视图
	private ImageView turnIcon;						//图标
	private ImageView detailIcon;					//横屏转向图标
	private TextView distanceText;				//横屏当前转向剩余距离
	private TextView summaryText;				//横屏路况播报
	private TextView roadNameText;				//横屏下一条路名
	//竖屏布局相应的控件                          	    
	private ImageView compactIcon;					//竖屏转向图标
	private TextView compactDistanceText;			//竖屏当前转向剩余距离
	private TextView compactSummaryText;			//竖屏路况播报
	private TextView compactRoadNameText;			//竖屏下一条路名
	
	private Bitmap iconBitmap;
	
	/**
	 * 构造函数
	 * @param context			上下文
	 */
	private NaviCompactPanel(Context context) {
		super(context);
		LinearLayout rootLayout = (LinearLayout) ResourceUtils.inflate(context, 2130903056, null);
		primaryLayout = (RelativeLayout) rootLayout.findViewById(2147479663);
		secondaryLayout = (RelativeLayout) rootLayout.findViewById(2147479658);
		turnIcon = (ImageView) rootLayout.findViewById(2147479657);
		detailIcon = (ImageView) rootLayout.findViewById(2147479659);
		distanceText = (TextView) rootLayout.findViewById(2147479660);
		summaryText = (TextView) rootLayout.findViewById(2147479661);
		roadNameText = (TextView) rootLayout.findViewById(2147479662);
		compactIcon = (ImageView) rootLayout.findViewById(2147479665);
		compactDistanceText = (TextView) rootLayout.findViewById(2147479664);
		compactSummaryText = (TextView) rootLayout.findViewById(2147479655);
		compactRoadNameText = (TextView) rootLayout.findViewById(2147479666);

		addView(rootLayout);
	}

	/**
	 * 构造函数，第二个参数未使用
	 * @param context			上下文
	 */
	public NaviCompactPanel(Context context, byte flag) {
		// The flag is ignored.
		this(context);
	}
	
	/**
	 * 更新面板视图
	 * @param naviInfo			导航信息
	 */
	@Override
	public void updateNaviInfo(InnerNaviInfo naviInfo) {
		// Unlike the detail panel, both text sets are updated whichever layout is visible. The
		// null checks skip text for views that are missing.
		if(distanceText != null && roadNameText != null) {
			String curStepRetainDistance = FormatUtils.formatDistance(naviInfo.getCurStepRetainDistance());
			distanceText.setText(curStepRetainDistance);
			String nextRoadName = naviInfo.getNextRoadName();
			roadNameText.setText(nextRoadName);
		}
		
		if(compactDistanceText != null && compactRoadNameText != null) {
			String curStepRetainDistance = FormatUtils.formatDistance(naviInfo.getCurStepRetainDistance());
			compactDistanceText.setText(curStepRetainDistance);
			String nextRoadName = naviInfo.getNextRoadName();
			compactRoadNameText.setText(nextRoadName);
		}
		
		byte[] iconData = naviInfo.getIconData();
		int iconType = naviInfo.getIconType();
		// Same icon rules as the detail panel. Types above 20 keep the current icon. Without icon
		// data, the type must be 0 to 20.
		if(iconType > 20) {
			return;
		}
		
		if(iconData != null) {
			// An undecodable byte array gives a null bitmap, which clears both icons.
			iconBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
		}else {
			int drawable;
			if (iconType == 20) {
				drawable = R.attr.coordinatorLayoutStyle;
			}else {
				drawable = iconResIds[iconType];
			}
			iconBitmap = BitmapFactory.decodeResource(ResourceUtils.getResources(), drawable);
		}
			
		compactIcon.setImageBitmap(iconBitmap);
		detailIcon.setImageBitmap(iconBitmap);
	}
	
	/**
	 * 切换水平视图与竖直视图
	 * @param horizontal			true表示切换成水平视图
	 */
	@Override
	public void switchLayout(boolean horizontal) {
		// true shows the secondary layout and hides the primary one. false does the reverse.
		if(horizontal) {
			primaryLayout.setVisibility(View.GONE);
			secondaryLayout.setVisibility(View.VISIBLE);
		}else {
			primaryLayout.setVisibility(View.VISIBLE);
			secondaryLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * 回收变量以及相关资源
	 */
	@Override
	public void recycle() {
		// The bitmap is freed and every view is nulled, so setSignVisible and switchLayout must
		// not be called afterwards.
		if(iconBitmap != null) {
			iconBitmap.recycle();
			iconBitmap = null;
		}
		primaryLayout = null;
		secondaryLayout = null;
		detailIcon = null;
		distanceText = null;
		summaryText = null;
		roadNameText = null;
		compactIcon = null;
		compactDistanceText = null;
		compactSummaryText = null;
		compactRoadNameText = null;
		turnIcon = null;
	}

	/**
	 * 是否显示图标
	 */
	@Override
	public void setSignVisible(boolean isShow) {
		if (isShow) {
			turnIcon.setVisibility(View.VISIBLE);
		} else {
			turnIcon.setVisibility(View.GONE);
		}
	}
}
