package com.ixrania.audiodsp.views;

import android.content.Context;
import android.util.AttributeSet;

import com.ixrania.audiodsp.ItemElement;
import com.ixrania.audiodsp.MetaFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * The effect list: one item per MetaFilter.FilterType, in enum order, so that the item index is
 * the FilterType ordinal.
 */
public class EffectView extends MenuView {

	public EffectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		List<ItemElement> effects = new ArrayList<ItemElement>();
		for (MetaFilter.FilterType filterType : MetaFilter.FilterType.values())
			effects.add(new ItemElement(filterType.getName(), null, false));
		setItemList(effects, 0);
	}

	@Override
	protected void setOnItemChangeMessage(int position) {
		mHandler.sendEmptyMessage(EventMessage.EventEnum.ONEFFECTITEMCHANGE.ordinal());
	}
}
