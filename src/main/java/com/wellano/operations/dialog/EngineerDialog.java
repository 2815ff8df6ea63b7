/*
 * The constructor builds the dialog once from an Engineer: it inflates the layout, fills the
 * photo, name and phone views, and wraps the view in a styled Dialog. show() only displays that
 * prebuilt dialog, so the card's content is fixed when the object is constructed.
 */
package com.wellano.operations.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmelin.support.image.loader.ImageLoaderFactory;
import com.wellano.operations.R;
import com.wellano.operations.model.engineer.Engineer;

/**
 * The engineer's card of an order: photo, name and phone. A tap outside closes it.
 */
public class EngineerDialog {
    private final Dialog dialog;

    public EngineerDialog(Activity activity, Engineer engineer) {
        // The layout is inflated without a parent, so the layout_ attributes of its root are not
        // applied and the dialog window sizes it.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_engineer, null, false);
        ImageLoaderFactory.getImageLoader().loadImage(activity, engineer.getFaceImg(), (ImageView) view.findViewById(R.id.engineer_image));
        ((TextView) view.findViewById(R.id.engineer_name)).setText(engineer.getName());
        ((TextView) view.findViewById(R.id.engineer_phone)).setText(engineer.getPhone());
        dialog = new Dialog(activity, R.style.basisDialogBackground);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
    }

    public void show() {
        dialog.show();
    }
}
