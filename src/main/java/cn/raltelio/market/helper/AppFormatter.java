/*
 * Turns app data into display values: one method maps a '|'-separated tag string to a drawable id,
 * and three static size formatters divide a long by 1024 and print at most one decimal with a
 * unit. All three formatters use the same threshold: a scaled value below 1000 keeps the smaller
 * unit, otherwise it is divided by 1024 once more.
 */
package cn.raltelio.market.helper;

import android.content.Context;

import cn.raltelio.market.R;
import cn.raltelio.market.util.text.StringUtils;

import java.text.DecimalFormat;

/**
 * 应用格式化
 */
public class AppFormatter {
	
	/**
	 * 获取tag图标
	 */
	public static int getTagIcon(Context context, String tags){
		int resId = 0;
		if(!StringUtils.isEmpty(tags)){
			// Splits on a literal '|' and needs an exact segment match. The five loops each scan
			// the whole array, so the loop order sets the priority, not the order in tags:
			// segments equal to the xiugai text and then the yuanchuang text still give
			// ic_yuanchuang. Returns 0 when tags is empty or nothing matches.
			final String[] tagStrings = tags.split("\\|");	
			final String yuanchuang = context.getString(R.string.yuanchuang);
			for(int i = 0;  i < tagStrings.length; i++){
				final String tagString = tagStrings[i];
				if(yuanchuang.equals(tagString)){
					resId = R.drawable.ic_yuanchuang;
					return resId;
				}
			}
			
			final String pojie = context.getString(R.string.pojie);
			for(int i = 0;  i < tagStrings.length; i++){
				final String tagString = tagStrings[i];
				if(pojie.equals(tagString)){
					resId = R.drawable.ic_pojie;
					return resId;
				}
			}
			
			final String xiugai = context.getString(R.string.xiugai);
			for(int i = 0;  i < tagStrings.length; i++){
				final String tagString = tagStrings[i];
				if(xiugai.equals(tagString)){
					resId = R.drawable.ic_xiugai;
					return resId;
				}
			}
			
			final String jingpin = context.getString(R.string.jingpin);
			for(int i = 0;  i < tagStrings.length; i++){
				final String tagString = tagStrings[i];
				if(jingpin.equals(tagString)){
					resId = R.drawable.ic_jingpin;
					return resId;
				}
			}
			
			final String zhongwen = context.getString(R.string.zhongwen);
			for(int i = 0;  i < tagStrings.length; i++){
				final String tagString = tagStrings[i];
				if(zhongwen.equals(tagString)){
					resId = R.drawable.ic_zhongwen;
					return resId;
				}
			}
		}
		
		return resId;
	}
	
	/**
	 * 格式化文件大小
	 */
    public static String formatSizeKb(long size){
    	String sizeText = null;
    	// Size is read as bytes: 1,536,000 / 1024 = 1500, which is not below 1000, so 1500 / 1024
    	// ≈ 1.46 prints "1.5MB"; 512,000 prints "500KB".
    	double s = size/1024.0;
    	DecimalFormat dFormat = new DecimalFormat("#.#");
    	if (s < 1000) {
    		sizeText = dFormat.format(s) + "KB";
    	}else{
    		s=s/1024;
    		sizeText = dFormat.format(s) + "MB";
    	}
    	
    	return sizeText;
	}
    
    /**
	 * 格式化文件大小
	 */
    public static String formatSizeMb(long size){
    	String sizeText = null;
    	// Same arithmetic with units one step up, so the labels fit only a size in kilobytes:
    	// 2,048 gives "2MB".
    	double s = size/1024.0;
    	DecimalFormat dFormat = new DecimalFormat("#.#");
    	if (s < 1000) {
    		sizeText = dFormat.format(s) + "MB";
    	}else{
    		s=s/1024;
    		sizeText = dFormat.format(s) + "GB";
    	}
    	
    	return sizeText;
	}
    
    /**
	 * 格式化文件大小2
	 */
    public static String formatSizeGb(long size){
    	String sizeText = null;
    	// Divides twice, reading size as bytes: 3,221,225,472 is 3072 MB, not below 1000, so it
    	// prints "3GB".
    	double s = size/1024.0/1024.0;
    	DecimalFormat dFormat = new DecimalFormat("#.#");
    	if (s < 1000) {
    		sizeText = dFormat.format(s) + "MB";
    	}else{
    		s=s/1024;
    		sizeText = dFormat.format(s) + "GB";
    	}
    	
    	return sizeText;
	}
    
}
