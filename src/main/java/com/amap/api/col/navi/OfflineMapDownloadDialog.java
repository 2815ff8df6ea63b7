package com.amap.api.col.navi;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.pelmelin.support.R;

/**
 * Dialog acting on one offline map download. What the pause/resume button does depends on the
 * state code last passed to updateState.
 */
public final class OfflineMapDownloadDialog extends BaseDialog implements
	View.OnClickListener {

	private TextView titleText, pauseResumeText, removeText, cancelText;

	private View contentView;
	private int state;
	private OfflineMapManager mMapManager;
	private String mCityName;

	public OfflineMapDownloadDialog(Context paramContext,OfflineMapManager paramOfflineMapManager) {
		super(paramContext);
		mMapManager = paramOfflineMapManager;
	}


	@Override
	protected final void initViews() {
		this.contentView = ViewInflater.inflate(getContext(), R.bool.abc_allow_stacked_button_bar);
		setContentView(this.contentView);
		
		// A tap on the content view outside the three buttons closes the dialog.
		this.contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View paramView) {
				dismiss();
			}
		});
		this.titleText = ((TextView) this.contentView.findViewById(com.wellano.operations.R.id.SHIFT));
		this.pauseResumeText = ((TextView) this.contentView.findViewById(com.wellano.operations.R.id.SYM));
		this.removeText = ((TextView) this.contentView.findViewById(com.wellano.operations.R.id.Scale));
		cancelText = ((TextView) this.contentView.findViewById(com.wellano.operations.R.id.Translate));

		pauseResumeText.setText("\u6682\u505c\u4e0b\u8f7d");
		this.pauseResumeText.setOnClickListener(this);
		removeText.setOnClickListener(this);
		cancelText.setOnClickListener(this);
	}

	/**
	 * Sets the title and button labels for a state code and stores the code and city name for
	 * onClick. Codes other than 0, 2, 3, 4, -1 and 101 to 103 change only the title. Codes -1 and
	 * 101 to 103 leave the remove label as it was.
	 */
	public final void updateState(int layoutCode, String title) {
		titleText.setText(title);
		if (layoutCode == 0) {
			pauseResumeText.setText("\u6682\u505c\u4e0b\u8f7d");
			pauseResumeText.setVisibility(View.VISIBLE);
			removeText.setText("\u53d6\u6d88\u4e0b\u8f7d");
		}
		if (layoutCode == 2) {
			pauseResumeText.setVisibility(View.GONE);
			removeText.setText("\u53d6\u6d88\u4e0b\u8f7d");
		}else if (layoutCode == -1 || layoutCode == 101 || layoutCode == 102
				|| layoutCode == 103) {
			pauseResumeText.setText("\u7ee7\u7eed\u4e0b\u8f7d");
			pauseResumeText.setVisibility(View.VISIBLE);
		}else if (layoutCode == 3) {
			pauseResumeText.setVisibility(View.VISIBLE);
			pauseResumeText.setText("\u7ee7\u7eed\u4e0b\u8f7d");
			removeText.setText("\u53d6\u6d88\u4e0b\u8f7d");
		}else if (layoutCode == 4) {
			removeText.setText("\u5220\u9664");
			pauseResumeText.setVisibility(View.GONE);
		}
		this.state = layoutCode;
		this.mCityName = title;
	}

	@Override
	public final void onClick(View paramView) {
		try {
			int id = paramView.getId();
			if (id == com.wellano.operations.R.id.SYM) {

				// Only state 0 pauses. States 3, -1 and 101 to 103 restart the download by city
				// name. Any other state just closes the dialog.
				if (state == 0) {
					this.pauseResumeText.setText("\u7ee7\u7eed\u4e0b\u8f7d");
					mMapManager.pause();

				}else if (this.state == 3 || this.state == -1 || this.state == 101 || this.state == 102 || this.state == 103) {
					this.pauseResumeText.setText("\u6682\u505c\u4e0b\u8f7d");
					this.mMapManager.downloadByCityName(this.mCityName);
				}

				dismiss();
			} else {
				if (id == com.wellano.operations.R.id.Scale) {
					// With no city name, remove does nothing and the dialog stays open.
					if (!TextUtils.isEmpty(this.mCityName)) {
						this.mMapManager.remove(this.mCityName);
						dismiss();
					}
				} else if (id == com.wellano.operations.R.id.Translate) {
					dismiss();
				}
			}

		} catch (Exception localException) {
			localException.printStackTrace();
		}

	}

}
