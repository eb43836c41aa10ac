package com.zentenia.panels.okcancel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.best.photo.app.faceblemishremoval.R;
import com.zentenia.panels.IPanel;

/**
 * A panel with Cancel and OK. OK hands the panel's lock to the listener's onLocked, which decides
 * whether the item is applied or has to be bought first.
 */
public class OKCancelPanel implements IPanel {
	protected final LinearLayout layout;
	protected IOkCancelListener listener;
	private final Button btnOK;
	private IPanel rootPanel;
	private boolean locked = false;

	public OKCancelPanel(ViewGroup container) {
		layout = new LinearLayout(container.getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setVisibility(View.GONE);
		LinearLayout buttons = new LinearLayout(container.getContext());
		Button btnCancel = new Button(container.getContext());
		btnCancel.setId(R.id.btnPanelCancel);
		btnCancel.setText(android.R.string.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onCancel();
			}
		});
		btnOK = new Button(container.getContext());
		btnOK.setId(R.id.btnPanelOK);
		btnOK.setText(android.R.string.ok);
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onLocked(locked);
			}
		});
		buttons.addView(btnCancel);
		buttons.addView(btnOK);
		layout.addView(buttons);
		container.addView(layout);
	}

	public void setOkCancelListener(IOkCancelListener listener) {
		this.listener = listener;
	}

	/** A locked panel's OK shows a lock, and the listener hears isLocked true. */
	public void setLocked(boolean locked) {
		this.locked = locked;
		btnOK.setCompoundDrawablesWithIntrinsicBounds(locked ? android.R.drawable.ic_lock_lock : 0, 0, 0, 0);
	}

	@Override
	public void setRootPanel(IPanel rootPanel) {
		this.rootPanel = rootPanel;
	}

	@Override
	public IPanel getRootPanel() {
		return rootPanel;
	}

	@Override
	public void show() {
		layout.setVisibility(View.VISIBLE);
		listener.onShow();
	}

	@Override
	public void hide() {
		layout.setVisibility(View.GONE);
	}
}
