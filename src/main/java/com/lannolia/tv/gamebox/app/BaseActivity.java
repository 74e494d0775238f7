/*
 * Gives every activity in the app a context field and one no-network dialog that is built lazily
 * and reused. Subclasses open the dialog with their own button listener and close it again when
 * the network returns.
 */
package com.lannolia.tv.gamebox.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.lannolia.tv.gamebox.R;

public class BaseActivity extends Activity {

	/**
	 * Set in onCreate, so it is null until super.onCreate has run in a subclass.
	 */
	protected Activity mContext;

	private Dialog networkDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
	}

	/**
	 * 显示网络未连接的对话框，按钮点击交给listener
	 */
	protected void openNetworkDialog(View.OnClickListener listener) {
		// The dialog is built only once; later calls reuse it and replace only the button
		// listener.
		if (networkDialog == null) {
			networkDialog = new Dialog(this);
			networkDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			networkDialog.setContentView(R.layout.network_dialog);
		}
		networkDialog.findViewById(R.id.btn_network_setting)
				.setOnClickListener(listener);
		// Showing it only when hidden keeps repeated calls from stacking dialogs.
		if (!networkDialog.isShowing()) {
			networkDialog.show();
		}
	}

	protected void dismissNetworkDialog() {
		// Does nothing if the dialog was never created or is already hidden.
		if (networkDialog != null && networkDialog.isShowing()) {
			networkDialog.dismiss();
		}
	}
}
