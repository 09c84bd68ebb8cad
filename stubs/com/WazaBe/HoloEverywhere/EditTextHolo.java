// Stands in for HoloEverywhere 1.x's EditTextHolo (com.WazaBe.HoloEverywhere), which no registry serves:
// a plain EditText that layouts can inflate.
package com.WazaBe.HoloEverywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextHolo extends EditText {
	public EditTextHolo(Context context) {
		super(context);
	}

	public EditTextHolo(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
