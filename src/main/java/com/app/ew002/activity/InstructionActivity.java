package com.app.ew002.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.app.ew002.views.InstructionAdapter;
import com.huawei.cmh1c.R;

public class InstructionActivity extends BaseBleActivity {
	private ExpandableListView elv;
	private InstructionAdapter elvAdapter;

	@Override
	protected void initView() {
		elv = findViewById(R.id.instruction_list);
		// Hides the expand/collapse icon in front of each group.
		elv.setGroupIndicator(null);//去除分组前的图标
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instruction);
		elvAdapter = new InstructionAdapter(this);
		// elv must already be assigned by initView at this point, or this call throws.
		elv.setAdapter(elvAdapter);
	}

	@Override
	protected void initData() {
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InstructionActivity.this.finish();
			}
		});
	}
}
