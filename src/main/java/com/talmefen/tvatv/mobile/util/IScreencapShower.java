package com.talmefen.tvatv.mobile.util;

import android.graphics.drawable.Drawable;

/**
 * Callbacks and a key-based image source for an image viewer. Indices are floats throughout.
 */
public interface IScreencapShower {
	
	public interface IndexChangedListener {
		/**
		 * 索引有变化时的回调处理
		 * @param index 当前索引
		 */
		void onIndexChanged(float index);
	}
	
	/**
	 * getImageKey maps an index to the key that getDrawable is then asked for.
	 */
	public interface DrawableGetter {
		/**
		 * 根据输入的键，应该返回的Drawable(或其子类)对象
		 * @param key 输入的键
		 * @return Drawable(或子类)对象
		 */
		Drawable getDrawable(String key);
		
		/**
		 * 获得当前索引的键
		 * @param index 索引
		 * @return 获得到的键
		 */
		String getImageKey(float index);
	}
	
	public interface ImageSelectedListener {
		/**
		 * 图片被选中时的回调
		 * @param img 图片
		 * @param index 被选图片的当前索引
		 */
		public void onSelected(Drawable img, float index);
	}
	
	public void setDrawableGetter(DrawableGetter drawableGetter);
    public void setIndexChangedListener(IndexChangedListener indexChangedListener);
    public void setImageSelectedListener(ImageSelectedListener imageSelectedListener);
}
