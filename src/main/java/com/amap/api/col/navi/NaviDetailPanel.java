package com.amap.api.col.navi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.R;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.model.InnerNaviInfo;
import com.amap.api.navi.utils.FormatUtils;
import com.amap.api.navi.utils.ResourceUtils;

/**
 * 导航面板详情视图
 */
public final class NaviDetailPanel extends BaseNaviPanel{

	private ImageView turnIcon;
	private RelativeLayout detailLayout;			//展开导航信息视图
	private RelativeLayout compactLayout;			//缩小导航信息视图
	private ImageView detailIcon;					//展开转向图标
	private TextView distanceText;				//展开当前转向剩余距离
	private TextView roadNameText;				//展开下一条路名
	private ImageView compactIcon;					//缩小转向图标
	private TextView compactDistanceText;			//缩小当前转向剩余距离
	private TextView compactRoadNameText;			//缩小下一条路名
	private Button speedButton;						//时速按钮
	private TextView remainTimeText;				//剩余时间
	private TextView remainDistanceText;			//剩余距离
	private TextView arrivalText;					//预计到达

	private String highlightColor = "#FFFFFF"; // 高亮颜色
	private String normalColor = "#FFFFFF"; // 普通颜色
	
	private Bitmap iconBitmap;
	
	/**
	 * 构造方法
	 * @param context			上下文
	 */
	private NaviDetailPanel(Context context) {
		super(context);
		LinearLayout rootLayout = (LinearLayout) ResourceUtils.inflate(context, 2130903055, null);		
		turnIcon = (ImageView) rootLayout.findViewById(2147479639);
		detailLayout = (RelativeLayout) rootLayout.findViewById(2147479640);
		compactLayout = (RelativeLayout) rootLayout.findViewById(2147479652);
		detailIcon = (ImageView) rootLayout.findViewById(2147479642);
		distanceText = (TextView) rootLayout.findViewById(2147479641);
		roadNameText = (TextView) rootLayout.findViewById(2147479644);
		compactIcon = (ImageView) rootLayout.findViewById(2147479653);
		compactDistanceText = (TextView) rootLayout.findViewById(2147479654);
		compactRoadNameText = (TextView) rootLayout.findViewById(2147479656);
		speedButton = (Button) rootLayout.findViewById(2147479650);
		remainTimeText = (TextView) rootLayout.findViewById(2147479649);
		remainDistanceText = (TextView) rootLayout.findViewById(2147479648);
		arrivalText = (TextView) rootLayout.findViewById(2147479647);
		
		addView(rootLayout);
	}

	/**
	 * 构造方法，第二个参数未使用
	 * @param context			上下文
	 */
	public NaviDetailPanel(Context context, byte flag) {
		// The flag is ignored.
		this(context);
	}
	
	/**
	 * 更新导航信息视图
	 * @param naviInfo			导航信息
	 */
	@Override
	public void updateNaviInfo(InnerNaviInfo naviInfo) {
		// Only the visible layout gets new text. After switchLayout, the other layout shows stale
		// values until the next update.
		if(detailLayout.getVisibility() == View.VISIBLE) {
			String curStepRetainDistance = FormatUtils.formatDistance(naviInfo.getCurStepRetainDistance());
			distanceText.setText(curStepRetainDistance);
			String nextRoadName = naviInfo.getNextRoadName();
			roadNameText.setText(nextRoadName);
			
			String pathRetainTime = FormatUtils.formatTime(naviInfo.getPathRetainTime());
			// Remaining time and distance are coloured HTML. Both colours are currently "#FFFFFF",
			// so the highlighted part looks the same as the rest.
			Spanned tempTimeText = Html.fromHtml(FormatUtils.toColoredHtml(pathRetainTime, highlightColor, normalColor));
			String pathRetainDistance = FormatUtils.distanceToColoredHtml(naviInfo.getPathRetainDistance(), highlightColor, normalColor);
			Spanned tempDistanceText = Html.fromHtml(pathRetainDistance);
			remainTimeText.setText(tempTimeText);
			remainDistanceText.setText(tempDistanceText);
		}
		
		if (compactLayout.getVisibility() == View.VISIBLE) {
			String curStepRetainDistance = FormatUtils.formatDistance(naviInfo.getCurStepRetainDistance());
			compactDistanceText.setText(curStepRetainDistance);
			String nextRoadName = naviInfo.getNextRoadName();
			compactRoadNameText.setText(nextRoadName);
		}
		byte[] iconData = naviInfo.getIconData();
		int iconType = naviInfo.getIconType();
		// An icon type above 20 leaves both icons unchanged. Without icon data, the type must be 0
		// to 20, and iconResIds needs an entry for every type from 0 to 19.
		if(iconType > 20) {
			return;
		}
		
		// Icon bytes in the info take precedence over the built-in resources. If the bytes cannot
		// be decoded, BitmapFactory returns null and the icons are cleared.
		if(iconData != null) {
			iconBitmap = BitmapFactory.decodeByteArray(iconData, 0, iconData.length);
		}else {
			int drawable;
			if (iconType == 20) {
				// Type 20 uses a fixed resource instead of the iconResIds table.
				drawable = R.attr.coordinatorLayoutStyle;
			}else {
				drawable = iconResIds[iconType];
			}
			iconBitmap = BitmapFactory.decodeResource(ResourceUtils.getResources(), drawable);
		}
		detailIcon.setImageBitmap(iconBitmap);
		compactIcon.setImageBitmap(iconBitmap);
	}

	/**
	 * 切换导航面板视图显示
	 * @param expand			true表示切换正常视图，false表示切换缩小视图
	 */
	@Override
	public void switchLayout(boolean expand) {
		// Exactly one of the two layouts is visible after this call.
		if (!expand) {
			compactLayout.setVisibility(View.VISIBLE);
			detailLayout.setVisibility(View.GONE);
		}else {
			compactLayout.setVisibility(View.GONE);
			detailLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 更新按钮信息
	 */
	@Override
	public void updateButtons(boolean show) {
		super.updateButtons(show);
		AMapNavi aMapNavi = AMapNavi.getInstance(getContext());
		
		// Navi type 2 always shows the speed button and hides time, distance and arrival, whatever
		// show is.
		if(aMapNavi != null && aMapNavi.getNaviType() == 2) {
			speedButton.setVisibility(View.VISIBLE);
			remainTimeText.setVisibility(View.GONE);
			arrivalText.setVisibility(View.GONE);
			remainDistanceText.setVisibility(View.GONE);
		}else {
			if(show) {
				speedButton.setVisibility(View.VISIBLE);
				remainTimeText.setVisibility(View.GONE);
				arrivalText.setVisibility(View.GONE);
				remainDistanceText.setVisibility(View.GONE);
			}else {
				speedButton.setVisibility(View.GONE);
				remainTimeText.setVisibility(View.VISIBLE);
				arrivalText.setVisibility(View.VISIBLE);
				remainDistanceText.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 回收变量以及相关资源
	 */
	@Override
	public void recycle() {
		// Every view is nulled after this, so no other method may be called once the panel is
		// recycled.
		if(iconBitmap != null) {
			iconBitmap.recycle();
			iconBitmap = null;
		}
		iconBitmap = null;
		turnIcon = null;
		detailLayout = null;
		compactLayout = null;
		detailIcon = null;
		distanceText = null;
		roadNameText = null;
		compactIcon = null;
		compactDistanceText = null;
		compactRoadNameText = null;
		speedButton = null;
		remainTimeText = null;
		remainDistanceText = null;
		arrivalText = null;
	}

	/**
	 * 根据速度等级更新速度按钮文字
	 */
	@Override
	public void setSpeedLevel(int speedLevel) {
		// Levels other than 1 to 3 leave the button text unchanged.
		switch (speedLevel) {
		case 1:
			speedButton.setText("低速");
			break;
		case 2:
			speedButton.setText("中速");
			break;
		case 3:
			speedButton.setText("高速");
			break;
		default:
			break;
		}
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

	@Override
	public Button getSpeedButton() {
		// Returns null after recycle.
		return speedButton;
	}
}
