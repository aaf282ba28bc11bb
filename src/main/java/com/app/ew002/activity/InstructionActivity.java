/*
 * Shows usage instructions in an ExpandableListView filled by InstructionAdapter, and the back
 * button closes the screen.
 */
package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.app.ew002.views.InstructionAdapter;
import com.huawei.cmh1c.R;

public class InstructionActivity extends BaseBleActivity {
	private ExpandableListView instructionList;
	private InstructionAdapter instructionAdapter;

	@Override
	protected void initView() {
		instructionList = findViewById(R.id.instruction_list);
		instructionList.setGroupIndicator(null);//去除分组前的图标
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);
		// The adapter is built with this activity as its context, after the layout has been set.
		instructionAdapter = new InstructionAdapter(this);
		// instructionList must already be assigned by initView at this point, or this call throws.
		instructionList.setAdapter(instructionAdapter);
	}

	@Override
	protected void initData() {
		// Back finishes only this activity, returning to the screen that started it.
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InstructionActivity.this.finish();
			}
		});
	}
}
