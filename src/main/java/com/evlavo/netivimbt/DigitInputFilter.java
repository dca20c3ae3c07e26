package com.evlavo.netivimbt;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DigitInputFilter implements InputFilter {
	
	Pattern mPattern;
	
	/**
	 * Both counts are reduced by one. For example, (3, 2) yields
	 * "[0-9]{0,2}+((\.[0-9]{0,1})?)||(\.)?".
	 */
	public DigitInputFilter (int DigitsBeforeZero,int DigitsAfterZero){
		mPattern = Pattern.compile("[0-9]{0,"+(DigitsBeforeZero-1)+"}+((\\.[0-9]{0,"+(DigitsAfterZero-1)+"})?)||(\\.)?");
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		Matcher matcher;
		// Matches dest, the text before this edit, not source. Returning "" drops the insertion,
		// and null accepts it unchanged.
		matcher = mPattern.matcher(dest);
		if(!matcher.matches()){
			return "";
		}
		return null;
	}

}
